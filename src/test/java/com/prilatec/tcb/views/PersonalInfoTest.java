/*
 * Tests of the personal tab in MainActivity. They cover the user fields shown, the rows that start
 * other screens, the about screen's version label, and the exit flow. personalTab switches to the
 * third tab and returns that fragment's view. The exit test first lets location tracking and the
 * alarm start, then checks that cancelling the dialog changes nothing and that confirming it tears
 * everything down.
 */
package com.prilatec.tcb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.prilatec.common.widget.bank.activity.AddBankCardActivity;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.service.GZLocationService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

public class PersonalInfoTest extends AppTest {

    static View personalTab(MainActivity main) {
        main.findViewById(R.id.button_state3).performClick();
        idleFor(10);
        // The short idle lets the fragment transaction run before the fragment is looked up by its
        // tag.
        return main.getSupportFragmentManager().findFragmentByTag("PersonalInfoFragment").getView();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUserAndOpensItsScreens() {
        loginAs("13800000002", "123456", 2);
        MainActivity main = start(MainActivity.class);
        View tab = personalTab(main);
        assertEquals("13800000002", text(tab, R.id.tv_personinfo_phone));
        assertEquals("积分：100", text(tab, R.id.tv_personinfo_jifen));
        assertEquals("我是司机", text(tab, R.id.tv_title));
        // The title selector is invisible, and the team and driver rows are hidden.
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.iv_titleselector).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.ll_myteam).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.ll_mydriver).getVisibility());
        int[] rows = {R.id.ll_driver_infro, R.id.ll_paynum, R.id.ll_about, R.id.ll_addteam};
        Class<?>[] opens = {DriverInfoActivity.class, AddBankCardActivity.class, AboutActivity.class, AddedTeamActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tab.findViewById(rows[i]).performClick();
            // Each row starts its screen directly, checked by the full class name of the started
            // intent.
            assertEquals(opens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aboutShowsTheInstalledVersion() {
        loginAs("13800000001", "123456", 1);
        MainActivity main = start(MainActivity.class);
        personalTab(main).findViewById(R.id.ll_about).performClick();
        AboutActivity about = follow(main, AboutActivity.class);
        assertEquals("关于", ((TextView) about.findViewById(R.id.tv_title)).getText().toString());
        // The label is built from the app's version name, "1.0".
        assertEquals("版本号：1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        about.findViewById(R.id.iv_lefttop).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void exitAsksThenStopsTrackingAndTheAlarmAndEndsTheProcess() {
        // Location permissions are granted before the login, so the started MainActivity can
        // register location listeners.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The tracker is a process-wide singleton; an earlier test's one is bound to that test's application.
        GZLocationService.instance = null;
        loginAs("13800000001", "123456", 1);
        MainActivity main = start(MainActivity.class);
        // A long idle lets tracking and the alarm be set up before both are asserted.
        idleFor(2000);
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());
        SharedPreferences setting = main.getSharedPreferences("userSetting", 0);
        // tm_logout is removed first, so the later check proves that this exit wrote it.
        setting.edit().remove("tm_logout").commit();

        View tab = personalTab(main);
        tab.findViewById(R.id.ll_stop).performClick();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("您确认退出吗？", ask.getContentView().getText().toString());
        ask.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(ask.isShowing());
        // Cancelling closes the dialog and leaves the alarm scheduled.
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());

        tab.findViewById(R.id.ll_stop).performClick();
        clickDialog(DialogAction.POSITIVE);
        // Confirming cancels the alarm, removes the location listeners, stores the logout time,
        // clears App.isLoging, finishes the activity and kills the process.
        assertNull(shadowOf(am).peekNextScheduledAlarm());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertTrue(setting.getLong("tm_logout", 0) > 0);
        assertFalse(App.isLoging);
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
