/*
 * Checks that MainActivity starts location tracking and that fixes reach the backend's traces. It
 * expects a registered location listener and a repeating alarm that uploads the last known fix,
 * tagged with the user and device ids. Each fix is first stored as a GPSLocation row and deleted
 * only once the backend accepts it. Fixes that fail to send, with no network or when the backend
 * refuses an empty token, stay queued and go out with the next successful upload. The setup resets
 * the process-wide tracker and the queue, then logs in as driver account 1.
 */
package com.prilatec.tcb.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.alibaba.fastjson.JSONObject;
import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.app.App;
import com.prilatec.tcb.auth.UserMgr;
import com.prilatec.tcb.database.DBManager;
import com.prilatec.tcb.database.GPSLocation;
import com.prilatec.tcb.views.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

public class LocationTrackingTest extends AppTest {
    private LocationManager lm;

    @Before
    public void tracker() {
        // Both location permissions are granted before any activity starts; the first test expects
        // MainActivity to have registered a location listener.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The tracker and the database are process-wide; earlier tests' ones are bound to their applications.
        GZLocationService.instance = null;
        // Clears rows left by earlier tests so queued() counts only this test's fixes; the second
        // test asserts exact counts of 1 and then 2.
        DBManager.getInstance().daoSession.getGPSLocationDao().deleteAll();
        lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The first test expects the uploaded point to carry userId 1, which is this account.
        loginAs("13800000001", "123456", 1);
    }

    /**
     * Elapsed realtime is set from the same milliseconds, times 1,000,000, so both clocks on the
     * fix agree; for example time 1000 ms gives 1,000,000,000 ns.
     */
    static Location fix(double lon, double lat, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lon);
        l.setLatitude(lat);
        l.setTime(time);
        l.setElapsedRealtimeNanos(time * 1000000L);
        return l;
    }

    /**
     * The fixes still waiting in the local table, that is, those the backend has not yet accepted.
     */
    private List<GPSLocation> queued() {
        return DBManager.getInstance().daoSession.getGPSLocationDao().loadAll();
    }

    /**
     * Locks the backend while reading, as the other reads here do, since uploads arrive on the
     * app's network threads.
     */
    private int traces() {
        synchronized (backend) {
            return backend.all("traces").size();
        }
    }

    @Test
    public void mainActivityTracksAndTheAlarmAsksForAFixEveryThreeMinutes() {
        MainActivity main = start(MainActivity.class);
        AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // The alarm MainActivity scheduled during setup; its type and interval are checked before
        // it is fired.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // 3 * 60 * 1000 gives 180000 ms, a three-minute repeat.
        assertEquals(3 * 60 * 1000, alarm.interval);
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // The last known GPS location is set before the alarm fires, so the alarm has this fix to
        // send.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(121.5, 31.2, 1764583200000L));
        shadowOf(am).fireAlarm(alarm);
        // Waits for both the upload and the removal of the local row; checking traces alone could
        // pass before the row is deleted.
        waitFor(() -> traces() == 1 && queued().isEmpty());
        JSONObject p;
        synchronized (backend) {
            p = backend.all("traces").getJSONObject(0);
        }
        assertEquals(121.5, p.getDoubleValue("Lon"), 1e-9);
        assertEquals(31.2, p.getDoubleValue("Lat"), 1e-9);
        assertEquals(1, p.getIntValue("userId"));
        assertEquals(App.gDeviceId, p.getString("deviceId"));
    }

    @Test
    public void pointsThatFailToGoStayForTheNextTry() {
        start(MainActivity.class);
        // With no active network the fix is kept locally and not sent.
        setNetwork(false);
        shadowOf(lm).simulateLocation(fix(121.5, 31.2, 1764583200000L));
        // Lets the main looper deliver the simulated fix before the queue is counted.
        idleFor(100);
        assertEquals(1, queued().size());

        setNetwork(true);
        String token = UserMgr.getInstance().getToken();
        // An empty token makes the backend refuse the upload; its log line with the refusal
        // message is what the next line waits for.
        UserMgr.getInstance().setToken("");
        shadowOf(lm).simulateLocation(fix(121.6, 31.3, 1764583260000L));
        waitFor(() -> backend.log.stream().anyMatch(l -> l.contains("请先登录")));
        // Gives the refused answer time to be handled before the queue is counted, so the
        // assertion sees the final state.
        idleFor(100);
        // Both fixes remain queued and none reached the backend.
        assertEquals(2, queued().size());
        assertEquals(0, traces());

        UserMgr.getInstance().setToken(token);
        shadowOf(lm).simulateLocation(fix(121.7, 31.4, 1764583320000L));
        // Once the token is restored, a third fix sends all three queued points and empties the
        // queue.
        waitFor(() -> traces() == 3 && queued().isEmpty());
    }
}
