/*
 * Keeps one state pair: mCurrentItem and mScrollingOffset, the pixel shift of the rows from rest.
 * Touch moves and fling steps both feed doScroll, which turns whole rows of offset into changes of
 * the current item. On release, or when a fling runs out, justify snaps the leftover offset to the
 * nearest row. onDraw paints from this pair alone, and setCurrent is the one place that notifies
 * listeners.
 */
package com.prilatec.common.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import com.prilatec.common.widget.wheel.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker: the adapter's items in rows, the current one in the middle between two lines.
 * Dragging or flinging moves the rows; on release the nearest row becomes current. Every change
 * of the current item is reported to the changing listeners.
 */
public class WheelView extends View {
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint();
    private final int mItemHeight;
    private final Scroller mScroller;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
    private ArrayWheelAdapter<?> mAdapter;
    private int mVisibleItems = 5;
    private int mCurrentItem;
    /**
     * Positive when the rows have been dragged down, toward earlier items.
     */
    private int mScrollingOffset;
    private float mLastY;
    private int mLastFlingY;
    private VelocityTracker mVelocityTracker;

    private final Runnable mFlingStep = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                int y = mScroller.getCurrY();
                doScroll(y - mLastFlingY);
                mLastFlingY = y;
                // Feeds the scroller's change since the last step into doScroll about every 16 ms.
                // When the fling is done, justify snaps to a row.
                mHandler.postDelayed(this, 16);
            } else {
                justify();
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                getResources().getDisplayMetrics());
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics()));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setColor(0xFFCCCCCC);
        mScroller = new Scroller(context);
    }

    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        mAdapter = adapter;
        // A new adapter resets to item 0 and rest position directly, without notifying listeners.
        mCurrentItem = 0;
        mScrollingOffset = 0;
        invalidate();
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        requestLayout();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    private int getItemsCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    private void setCurrent(int index) {
        // An equal index is ignored, so listeners see only real changes.
        if (index == mCurrentItem) {
            return;
        }
        int old = mCurrentItem;
        mCurrentItem = index;
        for (OnWheelChangedListener listener : mChangingListeners) {
            listener.onChanged(this, old, index);
        }
    }

    private void doScroll(int delta) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        mScrollingOffset += delta;
        // Integer division truncates toward zero, so only whole rows of offset move the current
        // item. With 80 px rows, current 3 and offset 170: 170 / 80 = 2, pos = 1, and the offset
        // becomes 170 - 160 = 10.
        int pos = mCurrentItem - mScrollingOffset / mItemHeight;
        pos = Math.max(0, Math.min(count - 1, pos));
        mScrollingOffset -= (mCurrentItem - pos) * mItemHeight;
        // At either end, offset pulling past the first or last row is dropped: dragging item 0
        // down by 30 px leaves offset 0.
        if ((pos == 0 && mScrollingOffset > 0) || (pos == count - 1 && mScrollingOffset < 0)) {
            mScrollingOffset = 0;
        }
        setCurrent(pos);
        invalidate();
    }

    private void justify() {
        // Being more than half a row off rest moves one row. With 80 px rows, offset 50 selects
        // the previous item and 30 stays put.
        if (mScrollingOffset > mItemHeight / 2 && mCurrentItem > 0) {
            setCurrent(mCurrentItem - 1);
        } else if (mScrollingOffset < -mItemHeight / 2 && mCurrentItem < getItemsCount() - 1) {
            setCurrent(mCurrentItem + 1);
        }
        mScrollingOffset = 0;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops any running fling, both the scroller and its pending step.
                mScroller.forceFinished(true);
                mHandler.removeCallbacks(mFlingStep);
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                doScroll((int) (event.getY() - mLastY));
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity is in pixels per second. A fling needs more than four rows a second:
                // 320 px/s with 80 px rows.
                mVelocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) mVelocityTracker.getYVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                if (Math.abs(velocity) > mItemHeight * 4) {
                    // The fling starts from 0, so mLastFlingY must start there too for the first
                    // step's delta. The huge bounds leave clamping to doScroll.
                    mLastFlingY = 0;
                    mScroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                    mHandler.post(mFlingStep);
                } else {
                    justify();
                }
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height fits the visible rows, 5 × 80 = 400 px by default at density 2; the width
        // takes whatever the parent offers.
        int height = resolveSize(mVisibleItems * mItemHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerY = getHeight() / 2;
        int half = mItemHeight / 2;
        canvas.drawLine(0, centerY - half, getWidth(), centerY - half, mLinePaint);
        canvas.drawLine(0, centerY + half, getWidth(), centerY + half, mLinePaint);
        int count = getItemsCount();
        float textOffset = (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        // One extra row on each side, so rows sliding in during a scroll are drawn: five visible
        // rows give i from -3 to 3.
        int range = mVisibleItems / 2 + 1;
        for (int i = -range; i <= range; i++) {
            int index = mCurrentItem + i;
            if (index < 0 || index >= count) {
                continue;
            }
            mTextPaint.setColor(i == 0 ? 0xFF333333 : 0xFF999999);
            // Subtracting the average of ascent and descent centres the text on the row's middle;
            // the scroll offset shifts every row alike.
            float y = centerY + i * mItemHeight + mScrollingOffset - textOffset;
            canvas.drawText(mAdapter.getItemText(index).toString(), getWidth() / 2f, y, mTextPaint);
        }
    }
}
