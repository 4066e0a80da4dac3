/*
 * A three-tab bar inflated from view_tab. Clicks on the three buttons map to indices 0 to 2, and
 * setCurrentTab takes the same path, so programmatic changes also notify the listener. switchState
 * clears all selection, selects the matching button, and passes that button's tag as a string, or
 * null, to OnTabChangeListener.
 */
package com.prilatec.tcb.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.prilatec.tcb.R;

/**
 * Tabview
 * 
 */
public class TabView extends LinearLayout implements View.OnClickListener {
    private final LinearLayout mStateButton1;
    private final LinearLayout mStateButton2;
    private final LinearLayout mStateButton3;

    /**
     * Starts at -1, no tab, so the first tab selected, index 0 too, is shown selected and reported.
     */
    private int mState = -1;

    public interface OnTabChangeListener {
        void onTabChange(String id);
    }

    private OnTabChangeListener mOnTabChangedListener;

    public TabView(Context context) {
        this(context, null);
    }

    public TabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        // Inflates view_tab with this view as parent, so the buttons become its children and the
        // findViewById calls below can reach them.
        inflate(context, R.layout.view_tab, this);
        mStateButton1 = (LinearLayout) findViewById(R.id.button_state1);
        mStateButton2 = (LinearLayout) findViewById(R.id.button_state2);
        mStateButton3 = (LinearLayout) findViewById(R.id.button_state3);

        mStateButton1.setOnClickListener(this);
        mStateButton2.setOnClickListener(this);
        mStateButton3.setOnClickListener(this);
    }

    public void setOnTabChangeListener(OnTabChangeListener onTabChangedListener) {
        mOnTabChangedListener = onTabChangedListener;

    }

    /**
     * Goes through switchState, so the listener fires here too unless index is already current.
     */
    public void setCurrentTab(int index) {
        switchState(index);
    }

    private void switchState(int index) {
        // Repeated selections are ignored. Tapping the same tab twice notifies the listener only
        // once.
        if (mState == index) {
            return;
        }
        mState = index;

        mStateButton1.setSelected(false);
        mStateButton2.setSelected(false);
        mStateButton3.setSelected(false);

        View button = null;
        // Any index outside 0 to 2 leaves button null: all tabs end up unselected, and the
        // listener receives null.
        switch (mState) {
            case 0:
                button = mStateButton1;
                break;
            case 1:
                button = mStateButton2;
                break;
            case 2:
                button = mStateButton3;
                break;
        }

        Object tag = null;
        if (button != null) {
            button.setSelected(true);
            tag = button.getTag();
        }

        // The listener is called after selection state is updated. A button without a tag is also
        // reported as null.
        if (mOnTabChangedListener != null) {
            if (tag != null && mOnTabChangedListener != null) {
                mOnTabChangedListener.onTabChange(tag.toString());
            } else {
                mOnTabChangedListener.onTabChange(null);
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_state1:
                switchState(0);
                break;
            case R.id.button_state2:
                switchState(1);
                break;
            case R.id.button_state3:
                switchState(2);
                break;
        }
    }

}
