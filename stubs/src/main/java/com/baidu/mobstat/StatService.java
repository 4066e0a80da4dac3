// Stand-in for the Baidu mobile statistics SDK's StatService. No statistics are collected here, so these do nothing.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
