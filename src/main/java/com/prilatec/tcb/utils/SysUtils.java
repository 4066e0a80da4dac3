/*
 * Static helpers for device and app state: whether this app's process is in the foreground, a
 * one-line device description, GPS provider state, a permission check, a dialog leading to the app
 * settings page, and an MD5 hex digest. Each method works on its own, and none calls another.
 */
package com.prilatec.tcb.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import java.security.MessageDigest;
import java.util.List;

public class SysUtils {

    public static boolean isRunningBackground = false;

    public static boolean isRunningForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The system may return null; that is treated as not in the foreground.
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // Only the process whose name equals the package name is judged, and only
            // IMPORTANCE_FOREGROUND counts; visible or service importance gives false.
            if (info.processName.equals(context.getPackageName())) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static String getSysInfo() {
        // Fields are joined with "|" behind their labels, for example
        // "品牌:…|型号:…|Android:9|SDK:28".
        return "品牌:" + Build.BRAND
                + "|型号:" + Build.MODEL
                + "|Android:" + Build.VERSION.RELEASE
                + "|SDK:" + Build.VERSION.SDK_INT;
    }

    public static boolean isGpsEnable(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; network location being on does not count.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean selfPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tells the user the named permission is missing; "设置" opens this app's settings page.
     */
    public static void showMissingPermissionDialog(final Activity activity, String name) {
        // Cancel just dismisses; Settings opens the system details page for this package, where
        // permissions can be turned on.
        new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage("当前应用缺少" + name + "权限，请在设置中打开。")
                .setNegativeButton("取消", null)
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    }
                })
                .show();
    }

    public static String string2MD5(String str) {
        try {
            // Hashes the UTF-8 bytes. Any failure, including a null str throwing
            // NullPointerException inside the try, returns "".
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // & 0xff turns a negative byte into 0-255, so -1 prints "ff", and %02x pads 10 to
                // "0a"; the result is always 32 lowercase hex chars.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
