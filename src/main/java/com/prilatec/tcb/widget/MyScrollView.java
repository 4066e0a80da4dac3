/*
 * A ScrollView that takes over a touch stream only when its own intercept logic agrees and a
 * gesture detector sees a mostly vertical drag, leaving horizontal drags to its children.
 */
package com.prilatec.tcb.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * MyScrollView
 * 
 */
public class MyScrollView extends ScrollView {

    // 声明
    private GestureDetector mGestureDetector;

    public MyScrollView(Context context) {
        super(context);
        mGestureDetector = new GestureDetector(context, new YScrollDetector());
    }

    // 重写两个参数的构造方法
    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new YScrollDetector());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Because of short-circuit evaluation, the detector is fed an event only when ScrollView's
        // own intercept check returns true for it.
        return super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev);
    }

    class YScrollDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Vertical-dominant drags return true. For example, distanceY 10 and distanceX 4 gives
            // true; distanceY 3 and distanceX 8 gives false.
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }
}
