/*
 * Generic findViewById that casts to whatever type the caller assigns to; a wrong type throws
 * ClassCastException at the call site.
 */
package com.prilatec.tcb.utils;

import android.app.Activity;
import android.view.View;

public class V {

    @SuppressWarnings("unchecked")
    public static <T extends View> T f(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T f(View view, int id) {
        return (T) view.findViewById(id);
    }
}
