package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.galneno.controls.R;
import com.galneno.controls.statics.ErrorHandler;

/**
 * A view that will display a box.
 */
@SuppressWarnings({"unused"})
public class nvkBoxView extends RelativeLayout {

    /**
     * Default Constructor.
     */
    public nvkBoxView(Context context) {
        super(context);
    }

    /**
     * Custom constructor.
     */
    public nvkBoxView(Context context, AttributeSet attrs) {
        // The single-argument constructor skips the attributes, so change_height_to_width stays
        // true there.
        super(context, attrs);

        Initialize(context, attrs);
    }

    /**
     * Custom constructor.
     */
    @SuppressWarnings("all")
    public nvkBoxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Initialize(context, attrs);
    }

    /**
     * Should we change height to width? By default, we do.
     */
    private boolean change_height_to_width = true;

    /**
     * Common initialization.
     */
    private void Initialize(Context context, AttributeSet attrs) {
        try {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.nvkBoxView);
            // The current field value is the fallback, so a missing attribute keeps the default of
            // true.
            change_height_to_width = a.getBoolean(R.styleable.nvkBoxView_change_height_to_width, change_height_to_width);
            a.recycle();
        }
        catch(Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Changes the height of the box to use the width.
     */
    public void ChangeHeightToWidth(){
        change_height_to_width = true;
    }

    /**
     * Changes the width of the box to use the height.
     */
    public void ChangeWidthToHeight(){
        change_height_to_width = false;
    }

    /**
     * On measure.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The same spec goes to both dimensions, so the box is as tall as it is wide by default,
        // or as wide as it is tall after ChangeWidthToHeight.
        super.onMeasure(change_height_to_width ? widthMeasureSpec : heightMeasureSpec,
                        !change_height_to_width ? heightMeasureSpec : widthMeasureSpec);
    }
}
