/*
 * Acquires the shared wake lock on screen-off and releases it on screen-on; any other action is
 * ignored.
 */
package com.prilatec.tcb.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.prilatec.tcb.views.MainActivity;

//屏幕关闭时持有MainActivity.wakeLock，让定位继续；屏幕点亮时释放
public class PowerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager.WakeLock wakeLock = MainActivity.wakeLock;
        // With no lock yet there is nothing to hold or release.
        if (wakeLock == null) {
            return;
        }
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            // The isHeld checks stop repeated broadcasts from acquiring twice or releasing a lock
            // that is not held, which can throw.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
}
