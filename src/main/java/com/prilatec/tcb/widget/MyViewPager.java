/*
 * A ViewPager subclass that only forwards both constructors and adds no behaviour of its own.
 */
package com.prilatec.tcb.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * viewpager
 * 
 */
public class MyViewPager extends ViewPager {
    public MyViewPager(Context context, AttributeSet set) {
        super(context, set);
    }

    public MyViewPager(Context context) {
        super(context);
    }
}
