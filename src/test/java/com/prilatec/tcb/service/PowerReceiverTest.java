/*
 * Checks MainActivity's static keepAlive wake lock against screen broadcasts. A screen-off must
 * acquire it and a screen-on must release it. Two screen-offs are followed by a single screen-on
 * that still leaves the lock released. After the activity is destroyed, a screen-off must leave it
 * unheld.
 */
package com.prilatec.tcb.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.views.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PowerReceiverTest extends AppTest {

    /**
     * Sends the broadcast app-wide and idles the main looper 10 ms so receivers run before the
     * caller asserts.
     */
    private static void screen(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        idleFor(10);
    }

    @Test
    public void screenOffHoldsTheWakeLockUntilTheScreenComesOn() {
        // Static: an earlier test's activity made it with that test's PowerManager.
        MainActivity.wakeLock = null;
        loginAs("13800000001", "123456", 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The lock is created during setup but is not yet held.
        PowerManager.WakeLock lock = MainActivity.wakeLock;
        assertEquals("keepAlive", shadowOf(lock).getTag());
        assertFalse(lock.isHeld());
        screen(Intent.ACTION_SCREEN_OFF);
        assertTrue(lock.isHeld());
        // The second screen-off comes while the lock is already held, and the single screen-on
        // after it must still release the lock.
        screen(Intent.ACTION_SCREEN_OFF);
        screen(Intent.ACTION_SCREEN_ON);
        assertFalse(lock.isHeld());

        // After destroy, a screen-off must no longer acquire the lock.
        main.pause().stop().destroy();
        screen(Intent.ACTION_SCREEN_OFF);
        assertFalse(lock.isHeld());
    }
}
