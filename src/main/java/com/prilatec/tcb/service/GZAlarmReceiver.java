/*
 * Schedules a repeating wake-up alarm whose broadcasts arrive here. Each broadcast makes
 * GZLocationService start its location client and possibly request a fix. startAlarmManager arms
 * the alarm and cancelAlarmManager disarms it.
 */
package com.prilatec.tcb.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

//接收定时器广播，防止系统把service进程杀掉
public class GZAlarmReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = GZAlarmReceiver.class.getSimpleName();

    public static void startAlarmManager(Context context) {
        Intent intent = new Intent(context, GZAlarmReceiver.class);
        // Both methods build the PendingIntent from the same explicit intent and request code 0,
        // so cancelAlarmManager matches this alarm. Changing either value in only one method would
        // leave the alarm running. From API 19 on, setRepeating is inexact, so the interval can
        // drift.
        final PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
                0);
        // 获取AlarmManager系统服务
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // 设置定时器马上开始，并且循环，间隔3分钟
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
                1000 * 60 * 3, pi);

    }

    public static void cancelAlarmManager(Context context) {
        Intent intent = new Intent(context, GZAlarmReceiver.class);
        final PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        GZLocationService.onReceive();
    }
}
