/*
 * Checks the home screen's push badges from start to finish. A login and first launch must log
 * that push started. Push broadcasts then name target screens, and the test reads the badge beside
 * each home tile. home waits and returns the main menu fragment's view, badge reads the visibility
 * of the view drawn next to a tile, and push sends one message broadcast. Badges must survive
 * destroying and relaunching MainActivity. Opening the messages screen from its tile must clear
 * that tile's badge for later launches too.
 */
package com.prilatec.tcb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class PushBadgeTest extends AppTest {

    /**
     * Idles 10 ms first so the fragment is attached and inflated before the tag lookup; before
     * that, findFragmentByTag can return null and getView would throw.
     */
    static View home(MainActivity main) {
        idleFor(10);
        return main.getSupportFragmentManager().findFragmentByTag("MainMenuFragment").getView();
    }

    /** The BadgeView sits beside its target in the frame that took the target's place. */
    static int badge(View home, int target) {
        // Child 0 of the wrapping frame is the target itself and child 1 the badge; a tile with no
        // such wrapper would make this throw.
        return ((ViewGroup) home.findViewById(target).getParent()).getChildAt(1).getVisibility();
    }

    /** Plays the push service: a pushed message arrives as its broadcast, which the app's PushReceiver takes. */
    static void push(String screen) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(PushMessageReceiver.ACTION_MESSAGE).putExtra(PushMessageReceiver.EXTRA_MESSAGE, screen));
        // The idle lets the receiver's work run on the main looper before any badge is read.
        idleFor(10);
    }

    @Test
    public void homeTabStartsPushAndKeepsItsBadgesAcrossARestartUntilTheScreenOpens() {
        loginAs("13800000001", "123456", 1);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        View home = home(first.get());
        assertTrue(ShadowLog.getLogsForTag("PushManager").stream()
                .anyMatch(l -> l.msg.equals("push started, api key tcbPushApiKey")));
        push("OrderActivity");
        // An OrderActivity push leaves the right-top badge hidden, while the MsgActivity push
        // below lights it, so each tile reacts only to its own screens.
        assertEquals(View.GONE, badge(home, R.id.rl_righttop));
        push("MsgActivity");
        push("FeeConfirmListActivity");
        assertEquals(View.VISIBLE, badge(home, R.id.rl_righttop));
        // The first activity is fully torn down, so the next launch must rebuild its badges from
        // stored state rather than from the old views.
        first.pause().stop().destroy();

        MainActivity main = start(MainActivity.class);
        home = home(main);
        assertEquals(View.VISIBLE, badge(home, R.id.rl_righttop));
        // rl_wddd keeps a badge from one of the earlier pushes, while rl_qd, which matched none of
        // them, stays hidden.
        assertEquals(View.VISIBLE, badge(home, R.id.rl_wddd));
        assertEquals(View.GONE, badge(home, R.id.rl_qd));
        home.findViewById(R.id.rl_righttop).performClick();
        follow(main, MsgActivity.class);
        // The badge check reuses the relaunched activity's home view; tapping the tile and opening
        // MsgActivity hides its badge.
        assertEquals(View.GONE, badge(home, R.id.rl_righttop));

        // A third launch shows that the cleared badge stays cleared while the untouched one
        // persists.
        home = home(start(MainActivity.class));
        assertEquals(View.GONE, badge(home, R.id.rl_righttop));
        assertEquals(View.VISIBLE, badge(home, R.id.rl_wddd));
    }
}
