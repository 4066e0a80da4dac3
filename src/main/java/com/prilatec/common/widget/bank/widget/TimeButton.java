package com.prilatec.common.widget.bank.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * A button that, once clicked, is disabled and shows the seconds left ("60" + textAfter) until
 * the countdown ends, then shows textBefore again. A countdown still running when the screen is
 * destroyed is picked up by the next TimeButton's onCreate.
 */
public class TimeButton extends Button implements View.OnClickListener {
    private static long sEndTime;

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
    private OnClickListener mListener;

    public TimeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(this);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (isRunning()) {
            mHandler.post(mTick);
        }
    }

    /** Whether a countdown is still running for onCreate to resume. */
    protected boolean isRunning() {
        return sEndTime > SystemClock.elapsedRealtime();
    }

    /** Keeps the end time of the countdown a click starts; false when the click starts none. */
    protected boolean start(long endTime) {
        sEndTime = endTime;
        return true;
    }

    protected long endTime() {
        return sEndTime;
    }

    /** Called when the countdown has ended. */
    protected void end() {
    }

    public void onDestroy() {
        mHandler.removeCallbacks(mTick);
    }

    public TimeButton setTextAfter(String textAfter) {
        mTextAfter = textAfter;
        return this;
    }

    public TimeButton setTextBefore(String textBefore) {
        mTextBefore = textBefore;
        setText(textBefore);
        return this;
    }

    public TimeButton setLenght(long length) {
        mLength = length;
        return this;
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
        if (start(SystemClock.elapsedRealtime() + mLength)) {
            update();
        }
    }

    private void update() {
        mHandler.removeCallbacks(mTick);
        long left = endTime() - SystemClock.elapsedRealtime();
        if (left <= 0) {
            end();
            setEnabled(true);
            setText(mTextBefore);
            return;
        }
        setEnabled(false);
        setText((left + 999) / 1000 + mTextAfter);
        mHandler.postDelayed(mTick, Math.min(1000, left));
    }
}
