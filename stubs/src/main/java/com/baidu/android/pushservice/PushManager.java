// Stand-in for the Baidu push SDK's PushManager. There is no push server here: startWork only records that push was
// started.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
    private static boolean started;

    public static void startWork(Context context, int loginType, String apiKey) {
        started = true;
        Log.i("PushManager", "push started, api key " + apiKey);
    }

    public static boolean isPushEnabled(Context context) {
        return started;
    }
}
