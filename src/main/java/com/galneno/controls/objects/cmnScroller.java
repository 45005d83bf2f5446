/*
 * Scroller subclass that scales the duration given to its five-argument startScroll by a factor
 * callers may change between scrolls with setScrollDurationFactor. Each constructor starts the
 * factor at 1.0, which leaves durations unchanged.
 */
package com.galneno.controls.objects;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/** 
 * cmnScroller is an {anchor:href=http://developer.android.com/reference/android/widget/Scroller.html}Scroller{/anchor}  
 * with an added method to set the scrolling transition duration factor at any moment in time.<br/>
 */
@SuppressWarnings({"PublicMethodNotExposedInInterface", "OverloadedMethodsWithSameNumberOfParameters"})
public class cmnScroller extends Scroller {
    // Multiplier applied to the duration passed to startScroll. It is read at each call, so a new
    // value affects only later scrolls.
    private double factor;

    public cmnScroller(final Context context) {
        super(context);
        this.factor = 1.0;
    }

    @SuppressWarnings("UnusedDeclaration")
    public cmnScroller(final Context context, final Interpolator interpolator) {
        super(context, interpolator);
        this.factor = 1.0;
    }

    @SuppressWarnings("UnusedDeclaration")
    public cmnScroller(final Context context, final Interpolator interpolator, final boolean flywheel) {
        super(context, interpolator, flywheel);
        this.factor = 1.0;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setScrollDurationFactor(final double factor) {
        this.factor = factor;
     }

    @Override
    public void startScroll(final int startX, final int startY, final int dx, final int dy, final int duration) {
     // The product is truncated to int: 250 ms with factor 2.0 gives 500 ms, and 333 ms with 0.5
     // gives 166 ms.
     super.startScroll(startX, startY, dx, dy, (int)(duration * factor));
 }
}
