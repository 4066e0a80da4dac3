/*
 * Passes each push message text on unchanged as the "message" extra of an app broadcast; the
 * custom content string is dropped.
 */
package com.prilatec.tcb.service;

import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushMessageReceiver;

//接收推送消息，交给首页显示对应入口的提示标记
public class PushReceiver extends PushMessageReceiver {

    @Override
    public void onMessage(Context context, String message, String customContentString) {
        context.sendBroadcast(new Intent("com.prilatec.tcb.fragment.MainMenuFragment.MyReceiver").putExtra("message", message));
    }
}
