/*
 * Animates a view's weight inside its LinearLayout from one value to another, so a pane grows or
 * shrinks as the animation runs; the view must already sit in a LinearLayout, or the cast below
 * throws ClassCastException.
 */
package com.pelravia.torrentsearch;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Moves a view's share of its LinearLayout, its layout weight, from one value to another.
 */
public class ExpandAnimation extends Animation {

    private final float from;
    private final float to;
    private final View view;

    public ExpandAnimation(float from, float to, View view) {
        this.from = from;
        this.to = to;
        this.view = view;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        // A straight blend between the two ends: with from 0, to 1 and interpolatedTime 0.25 the
        // weight becomes 0.25; requestLayout is needed so the new weight is measured.
        params.weight = from + (to - from) * interpolatedTime;
        view.requestLayout();
    }
}
