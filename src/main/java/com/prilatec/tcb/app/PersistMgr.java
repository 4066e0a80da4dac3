/*
 * Static accessors over three preference files: the push URL in "pushSetting", the token in
 * "tokenSetting", and a first-login flag in "userSetting". Each call reopens the file through
 * App.getInstance(), so it must not run before App.onCreate. Missing values read as an empty
 * string or false.
 */
package com.prilatec.tcb.app;

import android.app.Activity;
import android.content.SharedPreferences;

public class PersistMgr {

    /**
     * 存取推送URL
     */
    public static String getMemoryPushURL() {
        SharedPreferences setting = App.getInstance().getSharedPreferences("pushSetting",
                Activity.MODE_PRIVATE);
        return setting.getString("url", "");
    }

    public static void setMemoryPushURL(String url) {
        SharedPreferences setting = App.getInstance().getSharedPreferences("pushSetting",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString("url", url);
        // commit writes synchronously and blocks the caller until the value is stored;
        // setFirstLogin uses asynchronous apply instead.
        editor.commit();
    }


    /**
     * 存取Token
     */
    public static String getMemoryToken() {
        SharedPreferences setting = App.getInstance().getSharedPreferences("tokenSetting",
                Activity.MODE_PRIVATE);
        return setting.getString("token", "");
    }

    public static void setMemoryToken(String Token) {
        SharedPreferences setting = App.getInstance().getSharedPreferences("tokenSetting",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString("token", Token);
        editor.commit();
    }

    public static boolean isFirstLogin() {
        SharedPreferences settings = App.getInstance().getSharedPreferences("userSetting",
                Activity.MODE_PRIVATE);
        // Returns true only after setFirstLogin has been called at least once; nothing here clears
        // it.
        return settings.getBoolean("isFirstLogin", false);
    }

    public static void setFirstLogin() {
        SharedPreferences settings = App.getInstance().getSharedPreferences("userSetting",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isFirstLogin", true);
        editor.apply();
    }
}
