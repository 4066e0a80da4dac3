/*
 * A TextView whose whole drawing is turned 45 degrees clockwise around a point one third of the
 * way into its measured size.
 */
package com.prilatec.tcb.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * RotateTextView
 * 
 */
public class RotateTextView extends TextView {

    // 添加两个构造函数
    public RotateTextView(Context context) {
        super(context);
    }

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 覆盖onDraw方法
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // 使Canvas顺时针旋转45度
        canvas.rotate(45, getMeasuredWidth() / 3, getMeasuredHeight() / 3);
        // The rotation must come before super.onDraw so the text is painted on the rotated canvas.
        // For a 90 by 60 view, integer division puts the pivot at (30, 20).
        super.onDraw(canvas);
    }
}
