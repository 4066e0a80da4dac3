package com.prilatec.common.widget.bank.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

/**
 * A countdown button like TimeButton, but a click starts the countdown only after the click
 * listener has called setFlag(true). The countdown's end time is kept in the static map under
 * "end": setting map to null (a rejected send) stops the countdown at its next tick. isAgain
 * tells that the last send was accepted; only then does onCreate resume a countdown still running.
 */
public class TimeButton1 extends TimeButton {
    public static Map<String, Long> map;
    public static boolean isAgain;

    private boolean mFlag;

    public TimeButton1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFlag(boolean flag) {
        mFlag = flag;
    }

    @Override
    protected boolean isRunning() {
        return isAgain && map != null;
    }

    @Override
    protected boolean start(long endTime) {
        if (!mFlag) {
            return false;
        }
        mFlag = false;
        map = new HashMap<String, Long>();
        map.put("end", endTime);
        return true;
    }

    @Override
    protected long endTime() {
        return map == null ? 0 : map.get("end");
    }

    @Override
    protected void end() {
        map = null;
    }
}
