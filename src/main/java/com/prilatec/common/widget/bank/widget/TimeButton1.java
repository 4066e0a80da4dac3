package com.prilatec.common.widget.bank.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

/**
 * A countdown button like TimeButton, but a click starts the countdown only after the click
 * listener has called setFlag(true). The countdown's end time is kept in the static map under
 * "end": setting map to null (a rejected send) stops the countdown at its next tick. isAgain
 * tells that the last send was accepted; only then does onCreate resume a countdown still running.
 */
public class TimeButton1 extends Button implements View.OnClickListener {
    public static Map<String, Long> map;
    public static boolean isAgain;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };
    private long mLength = 60 * 1000;
    private String mTextBefore = "发送验证码";
    private String mTextAfter = "秒后重发";
    private boolean mFlag;
    private OnClickListener mListener;

    public TimeButton1(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(this);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (isAgain && map != null) {
            mHandler.post(mTick);
        }
    }

    public void onDestroy() {
        mHandler.removeCallbacks(mTick);
    }

    public TimeButton1 setTextAfter(String textAfter) {
        mTextAfter = textAfter;
        return this;
    }

    public TimeButton1 setTextBefore(String textBefore) {
        mTextBefore = textBefore;
        setText(textBefore);
        return this;
    }

    public TimeButton1 setLenght(long length) {
        mLength = length;
        return this;
    }

    public void setFlag(boolean flag) {
        mFlag = flag;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mListener = l;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onClick(v);
        }
        if (!mFlag) {
            return;
        }
        mFlag = false;
        map = new HashMap<String, Long>();
        map.put("end", SystemClock.elapsedRealtime() + mLength);
        update();
    }

    private void update() {
        mHandler.removeCallbacks(mTick);
        long left = map == null ? 0 : map.get("end") - SystemClock.elapsedRealtime();
        if (left <= 0) {
            map = null;
            setEnabled(true);
            setText(mTextBefore);
            return;
        }
        setEnabled(false);
        setText((left + 999) / 1000 + mTextAfter);
        mHandler.postDelayed(mTick, Math.min(1000, left));
    }
}
