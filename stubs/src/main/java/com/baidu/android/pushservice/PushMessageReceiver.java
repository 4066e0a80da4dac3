// Stand-in for the Baidu push SDK's message receiver base. There is no push service here: a pushed message arrives
// as the broadcast ACTION_MESSAGE carrying the text in EXTRA_MESSAGE (and EXTRA_CUSTOM_CONTENT), which is handed to
// onMessage.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_MESSAGE.equals(intent.getAction())) {
            onMessage(context, intent.getStringExtra(EXTRA_MESSAGE), intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
        }
    }

    public abstract void onMessage(Context context, String message, String customContentString);
}
