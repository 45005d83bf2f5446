package com.galneno.controls.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that can fit its own measured size to the aspect of its image.
 */
public class nvkImageView extends AppCompatImageView {

    /**
     * Lets onMeasure change the measured size; the two flags below choose how.
     */
    public boolean AlowChangeBoundsOnMeasure = false;
    /**
     * Keeps the measured width and sets the height from the image's aspect.
     */
    public boolean ChangeHeightByAspect = false;
    /**
     * Takes the largest size with the image's aspect that fits in the measured bounds.
     */
    public boolean StretchInBoundsWithAspect = false;

    public nvkImageView(Context context) {
        super(context);
    }

    public nvkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public nvkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!AlowChangeBoundsOnMeasure) return;

        Drawable drawable = getDrawable();
        // Without an image of known size the measure stays as the ImageView made it.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) return;

        float aspect = (float) drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth();
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if (ChangeHeightByAspect) {
            // For example, a 200x100 image in a 300 px wide view gives a height of 150 px.
            height = Math.round(width * aspect);
        } else if (StretchInBoundsWithAspect) {
            if (width * aspect <= height) {
                height = Math.round(width * aspect);
            } else {
                width = Math.round(height / aspect);
            }
        } else {
            return;
        }
        setMeasuredDimension(width, height);
    }
}
