/*
 * Draws the dots itself. setViewPager subscribes to the pager's page events and to its adapter's
 * data changes. Those callbacks update the current page and offset, then redraw. Every page event
 * is also passed on to the one listener set through setOnPageChangeListener, so a caller can still
 * receive them through this view.
 */
package com.prilatec.common.widget.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A row of dots, one per page of a ViewPager, with the current page's dot filled. Without snap the
 * filled dot follows the page while it is being dragged; with snap it moves only once a page is
 * selected.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius, 4 dp; spacing, size and stroke width all derive from it.
     */
    private final float mRadius;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private boolean mSnap;
    private int mCurrentPage;
    /**
     * Fraction of the way from mCurrentPage to the next page, as reported while scrolling; read
     * only when snap is off.
     */
    private float mPageOffset;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setStrokeWidth(mRadius / 4);
        mPaintStroke.setColor(0xFF999999);
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(0xFF2196F3);
    }

    public void setViewPager(ViewPager view) {
        mViewPager = view;
        view.addOnPageChangeListener(this);
        // The pager must already have an adapter. The dot count sets the measured width, so a data
        // change needs a new layout, not just a redraw.
        view.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                requestLayout();
                invalidate();
            }
        });
        mCurrentPage = view.getCurrentItem();
        invalidate();
    }

    public void setSnap(boolean snap) {
        mSnap = snap;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    private int getCount() {
        return mViewPager == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot takes 4 radii of width. At density 2, r = 8 px, so five pages need 160 px plus
        // padding; the height is 3 radii, 24 px.
        int width = (int) (getPaddingLeft() + getPaddingRight() + getCount() * 4 * mRadius);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 3 * mRadius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        float step = 4 * mRadius;
        // Centres the row in the full width, padding aside: width 200, five dots and step 32 give
        // x = 36, 68, 100, 132, 164.
        float startX = (getWidth() - (count - 1) * step) / 2;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * step, y, mRadius, mPaintStroke);
        }
        // Without snap, page 1 at offset 0.5 puts the filled dot at 36 + 1.5 × 32 = 84, halfway
        // between the second and third dots.
        float current = mSnap ? mCurrentPage : mCurrentPage + mPageOffset;
        canvas.drawCircle(startX + current * step, y, mRadius, mPaintFill);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (!mSnap) {
            mCurrentPage = position;
            mPageOffset = positionOffset;
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (mSnap) {
            mCurrentPage = position;
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
