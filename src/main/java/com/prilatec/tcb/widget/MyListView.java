/*
 * A ListView that measures itself at the full height of all its rows instead of scrolling, so it
 * can sit inside another scrolling container.
 */
package com.prilatec.tcb.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Listview
 *
 */
public class MyListView extends ListView {
    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps the mode in the top two bits, so the size is shifted right by 2 to
        // fit. AT_MOST with this huge bound lets every row be measured.
        int     expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
