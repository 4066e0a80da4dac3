/*
 * Builds the badge in its constructor and splices it into the target's place in the view tree.
 * After that, show() and hide() only toggle visibility, and setBadgeBackgroundColor recolours the
 * drawable the badge already uses.
 */
package com.prilatec.common.widget.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small rounded badge over the top-right corner of a target view. The target is moved into a
 * FrameLayout that takes its place (and its layout params) in the parent; the badge sits in that
 * FrameLayout above the target. Hidden until show().
 */
public class BadgeView extends TextView {
    private final GradientDrawable mBackground = new GradientDrawable();

    public BadgeView(Context context, View target) {
        super(context);
        // One dp in pixels, truncated to int. At density 1.5 this is 1, so the corner radius is 6
        // px rather than 9.
        int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics());
        mBackground.setColor(Color.RED);
        mBackground.setCornerRadius(6 * dp);
        setBackground(mBackground);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setGravity(Gravity.CENTER);
        setMinWidth(12 * dp);
        setMinHeight(12 * dp);
        setPadding(3 * dp, 0, 3 * dp, 0);
        setVisibility(View.GONE);

        // The target must already sit in a ViewGroup. Its index and params are read before removal
        // so the container takes exactly its slot and size.
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        // A view can have only one parent, so the target is detached before it goes into the
        // container.
        parent.removeView(target);
        FrameLayout container = new FrameLayout(context);
        parent.addView(container, index, targetParams);
        container.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT);
        badgeParams.setMargins(0, 4 * dp, 4 * dp, 0);
        // Added after the target, so the FrameLayout draws the badge on top of it.
        container.addView(this, badgeParams);
    }

    public void setBadgeBackgroundColor(int color) {
        mBackground.setColor(color);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
