/*
 * Reports whether a service whose class name matches the given name is among the running services
 * that ActivityManager returns.
 */
package com.prilatec.common.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Iterator;
import java.util.List;

public  class ServiceUtils {
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        // At most 40 running services come back, so a service past that limit reads as not
        // running; the name must equal the fully qualified class name exactly.
        List<ActivityManager.RunningServiceInfo> servicesList = am.getRunningServices(40);
        Iterator<ActivityManager.RunningServiceInfo> iterator = servicesList.iterator();
        while (iterator.hasNext()) {
            ActivityManager.RunningServiceInfo si = iterator.next();
            if (si.service.getClassName().equals(serviceName)) {
                return true;
            }
        }
        return false;
    }
}
