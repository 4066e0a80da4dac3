/*
 * Drives its header by one number, the header content's height, plus a three-valued state. A pull
 * at the top of the list grows the height, and the state turns ready once it passes the full
 * height. Release either starts a refresh with the header held open or collapses the header. The
 * footer works separately through mLoading. Only stopRefresh and stopLoadMore lead back out of a
 * refresh or a load.
 */
package com.prilatec.common.widget.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prilatec.tcb.R;

/**
 * A ListView with a pull-down-to-refresh header (list position 0) and a "查看更多" footer.
 * Pulling the header past its height and releasing calls onPreRefresh() then onRefresh();
 * clicking the footer calls onLoadMore(). stopRefresh()/stopLoadMore() end either state.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onPreRefresh();

        void onLoadMore();
    }

    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_REFRESHING = 2;
    private static final float PULL_RATIO = 1.8f;

    private IXListViewListener mListener;
    private final View mHeaderContent;
    private final TextView mHeaderHint;
    private final TextView mHeaderTime;
    private final TextView mFooterHint;
    /**
     * Full header height, taken from the layout's fixed height. The pull must exceed it to be
     * ready, and a refresh holds the header at it.
     */
    private final int mHeaderHeight;
    private boolean mPullRefreshEnable = true;
    private boolean mPullLoadEnable = true;
    private boolean mLoading;
    private int mState = STATE_NORMAL;
    /**
     * Last raw Y of the gesture, or -1 when no DOWN has been seen since the last release.
     */
    private float mLastY = -1;
    /**
     * True once a pull has taken over the gesture, so the release is consumed too.
     */
    private boolean mPulling;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);

        View header = inflater.inflate(R.layout.xlistview_header, this, false);
        mHeaderContent = header.findViewById(R.id.xlistview_header_content);
        mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
        mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
        mHeaderHeight = mHeaderContent.getLayoutParams().height;
        // Starts collapsed to zero height until pulled.
        setHeaderHeight(0);
        addHeaderView(header, null, false);

        View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
        mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
        mFooterHint.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footer, null, false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
        // A refresh in progress keeps its header open until stopRefresh.
        if (!enable && mState != STATE_REFRESHING) {
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoadEnable = enable;
        mFooterHint.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void setRefreshTime(String time) {
        mHeaderTime.setText("上次更新：" + time);
    }

    public void stopRefresh() {
        if (mState == STATE_REFRESHING) {
            setState(STATE_NORMAL);
            setHeaderHeight(0);
        }
    }

    public void stopLoadMore() {
        if (mLoading) {
            mLoading = false;
            mFooterHint.setText("查看更多");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates keep the delta independent of the list moving under the
                // finger.
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mLastY == -1) {
                    mLastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                int visible = mHeaderContent.getLayoutParams().height;
                // A pull needs the header row in view and either an already opened header or a
                // downward move. So pushing back up closes a pull before the list scrolls.
                if (mPullRefreshEnable && mState != STATE_REFRESHING && getFirstVisiblePosition() == 0
                        && (visible > 0 || deltaY > 0)) {
                    if (!mPulling) {
                        mPulling = true;
                        // On the first pulling move, the list's own handling gets a copy as CANCEL
                        // so it drops any press or scroll it began.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    // Finger travel is damped by 1.8: 90 px of drag opens 50 px of header. With a
                    // 60 px header, ready needs more than 108 px of drag.
                    setHeaderHeight(visible + (int) (deltaY / PULL_RATIO));
                    setState(mHeaderContent.getLayoutParams().height > mHeaderHeight
                            ? STATE_READY : STATE_NORMAL);
                    // Keeps the list pinned to its top while the header grows.
                    setSelection(0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                if (mState == STATE_READY) {
                    // The header is held at full height, and onPreRefresh runs before onRefresh.
                    setState(STATE_REFRESHING);
                    setHeaderHeight(mHeaderHeight);
                    if (mListener != null) {
                        mListener.onPreRefresh();
                        mListener.onRefresh();
                    }
                } else if (mState != STATE_REFRESHING) {
                    setHeaderHeight(0);
                }
                // A release that ends a pull is consumed here and never reaches the list's own
                // handling.
                if (mPulling) {
                    mPulling = false;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startLoadMore() {
        // Ignores clicks while disabled or while a load is running, so onLoadMore is not called
        // again before stopLoadMore.
        if (!mPullLoadEnable || mLoading) {
            return;
        }
        mLoading = true;
        mFooterHint.setText("正在加载...");
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    private void setState(int state) {
        mState = state;
        if (state == STATE_READY) {
            mHeaderHint.setText("松开刷新");
        } else if (state == STATE_REFRESHING) {
            mHeaderHint.setText("正在刷新");
        } else {
            mHeaderHint.setText("下拉刷新");
        }
    }

    private void setHeaderHeight(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
        // Clamped at 0; the cast requires the header content to sit in a LinearLayout.
        lp.height = Math.max(0, height);
        mHeaderContent.setLayoutParams(lp);
    }
}
