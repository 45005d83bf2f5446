package com.galneno.controls.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.galneno.controls.statics.Views;

/**
 * ViewPager whose page change animation can be slowed down or sped up.
 */
public class nvkViewPager extends ViewPager {

    public nvkViewPager(Context context) {
        super(context);
    }

    public nvkViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Multiplies the duration of every page change scroll by factor: 5.0 makes it five times
     * slower.
     */
    public void SetScrollFactor(double factor) {
        Views.SetViewPagerSpeed(this, factor);
    }
}
