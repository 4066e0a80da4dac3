/*
 * Tests of the home menu inside MainActivity. They cover tiles that start screens, the disabled
 * invite tile, the banner, push badges and their stored flags, the lifetime of the banner's scroll
 * thread, and tab selection. home logs in the seeded driver and starts MainActivity. opens reduces
 * the intent the clicked tile starts to a short "ClassName [BILLID]" string, so each check is a
 * single string comparison.
 */
package com.prilatec.tcb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.views.fragment.MainMenuFragment;
import com.prilatec.tcb.widget.TabView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainMenuTest extends AppTest {

    private MainActivity home() {
        loginAs("13800000001", "123456", 1);
        return start(MainActivity.class);
    }

    /** Clicks the view and returns the screen it starts, once the fragment has started one. */
    private static String opens(Activity a, int id) {
        a.findViewById(id).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        // Everything up to the last dot is stripped from the class name. For example, a detail
        // intent carrying BILLID DC001 becomes "BillDetailsActivity DC001".
        return i.getComponent().getShortClassName().replaceAll(".*\\.", "") + (i.hasExtra("BILLID") ? " " + i.getStringExtra("BILLID") : "");
    }

    @Test
    public void tasksTileOpensTheListForTwoTasksAndTheDetailForOne() {
        MainActivity main = home();
        assertEquals("BillListsActivity", opens(main, R.id.rl_jdxdd));
        // The task list is changed under the backend's lock. With only one task left, the same
        // tile opens that task's detail directly.
        synchronized (backend) {
            backend.all("tasks").remove(1);
        }
        assertEquals("BillDetailsActivity DC001", opens(main, R.id.rl_jdxdd));
    }

    @Test
    public void otherTilesOpenTheirScreensAndTheBannerShowsItsPage() {
        MainActivity main = home();
        assertEquals("GetOrderActivity", opens(main, R.id.rl_qd));
        assertEquals("FeeConfirmListActivity", opens(main, R.id.rl_wddd));
        assertEquals("FuelCardsActivity", opens(main, R.id.rl_jyk));
        assertEquals("MsgActivity", opens(main, R.id.rl_righttop));
        main.findViewById(R.id.rl_yqhy).performClick();
        assertEquals("功能暂未开放，敬请期待", ShadowToast.getTextOfLatestToast());
        // One banner page comes with one indicator dot.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.viewGroup)).getChildCount());
    }

    @Test
    public void badgesShowFromAPushAndClearWhenTheirScreenOpens() {
        MainActivity main = home();
        String[] messages = {"AcceptOrderActivity", "BillListsActivity", "FeeConfirmListActivity", "MsgActivity"};
        int[] tiles = {R.id.rl_qd, R.id.rl_jdxdd, R.id.rl_wddd, R.id.rl_righttop};
        for (int i = 0; i < tiles.length; i++) {
            // The badge is the second child of the tile's parent. Each message name in the push
            // must light only its own tile's badge, and opening that tile must hide it again.
            View badge = ((ViewGroup) main.findViewById(tiles[i]).getParent()).getChildAt(1);
            assertEquals(View.GONE, badge.getVisibility());
            PushBadgeTest.push(messages[i]);
            assertEquals(messages[i], View.VISIBLE, badge.getVisibility());
            opens(main, tiles[i]);
            assertEquals(messages[i], View.GONE, badge.getVisibility());
        }
        // The badge flags are stored in the "badgeBiewData" preferences, and after every screen
        // has been opened none of them may still be true.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("badgeBiewData", Context.MODE_PRIVATE)
                .getAll().containsValue(true));
    }

    // ---- issue 18: the banner's auto-scroll thread and the tabs ----

    private static long scrollThreads() {
        // Counts the live MainMenuFragment.MyThread threads in the whole JVM. Tests compare
        // against a count taken first, so threads from other tests do not matter.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof MainMenuFragment.MyThread).count();
    }

    @Test
    public void bannerScrollEndsWithItsViewAndStartsWithTheNext() {
        loginAs("13800000001", "123456", 1);
        long before = scrollThreads();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Recreating replaces the fragment. Ending at exactly one thread more than the baseline
        // means the first view's thread stopped and the new one started. Destroying the activity
        // must bring the count back to the baseline.
        c.recreate();
        waitFor(() -> scrollThreads() == before + 1);
        c.pause().stop().destroy();
        waitFor(() -> scrollThreads() == before);
    }

    @Test
    public void choosingTheShownTabAgainKeepsIt() {
        MainActivity main = home();
        // "service" is reported for the tab already on screen, and choosing it again must keep the
        // menu tile visible.
        main.onTabChange("service");
        idleFor(10);
        assertTrue(main.findViewById(R.id.rl_qd).isShown());
    }

    @Test
    public void firstTabChosenFirstIsSelectedAndReported() {
        // A fresh TabView has no tab chosen yet, so selecting index 0 must report "message"
        // exactly once and mark button_state1 as selected.
        TabView tabs = new TabView(home());
        List<String> chosen = new ArrayList<>();
        tabs.setOnTabChangeListener(chosen::add);
        tabs.setCurrentTab(0);
        assertEquals(Arrays.asList("message"), chosen);
        assertTrue(tabs.findViewById(R.id.button_state1).isSelected());
    }
}
