/*
 * Extends the AppCompat text view with extra text styling: outlined text, a diagonal strike line,
 * gradient text, a marquee, auto-fit sizing, sized compound drawables, a square box shape and a
 * height cap. The settings live in protected fields, and most setters hand the view itself to
 * TextViewUtils. The view's own code does the measuring, drawing and focus handling. Auto-fit runs
 * from onSizeChanged, onTextChanged and onMeasure, but only while is_auto_size is on and
 * in_fit_process is off. The one-argument constructor skips Initialize, so the attribute-driven
 * setup runs only when an AttributeSet is supplied.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatTextView;

import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;

public class nvkTextView extends androidx.appcompat.widget.AppCompatTextView {

    // Class definitions
    public static final Class super_class = AppCompatTextView.class;

    // Members
    protected Typeface font = null;
    protected int stroke_color = Color.BLACK;
    protected int drawable_color = Color.BLACK;
    /**
     * Outline width handed to Paint.setStrokeWidth in onDraw. A value of 0 or less turns off the
     * two-pass outlined drawing.
     */
    protected float stroke_width = 0;
    protected float min_text_size = 8;
    protected float max_text_size = 25;
    /**
     * A value of -1 means no cap. onMeasure clamps the height only when this is positive and
     * is_box is false.
     */
    protected float max_height = -1;
    protected float font_size = 0;
    /**
     * Used by the two-argument SetAutoSize as the multiplier it passes on.
     */
    protected float font_size_multiplier = 1;
    protected float marquee_speed = 30;
    protected float drawable_width = 0;
    protected float drawable_height = 0;
    protected boolean custom_size_drawable = false;
    protected boolean is_auto_size = false;
    protected boolean is_marquee = false;
    protected boolean is_box = false;
    protected boolean is_strikethrough = false;
    /**
     * Only takes effect together with is_strikethrough. When both are on, onDraw paints a diagonal
     * line across the text area.
     */
    protected boolean lined_strikethrough = false;
    /**
     * While true, all three auto-fit triggers skip fitting, so a fit in progress is not restarted
     * by the size and text changes it causes itself.
     */
    protected boolean in_fit_process = false;
    protected boolean html_auto_links = false;
    protected int strikethrough_color = Color.GRAY;

    /**
     * Read by getAutofillType: true reports text autofill, false reports none.
     */
    protected boolean autofill = true;
    protected boolean gradient_text = false;
    protected int gradient_text_start_color = Color.BLACK;
    protected int gradient_text_end_color = Color.BLACK;

    /**
     * Constructors
     */
    public nvkTextView(Context context) {
        // Doesn't call Initialize, so no XML-driven setup runs for views built this way in code.
        super(context);
    }

    public nvkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Initialize(context, attrs);
    }

    public nvkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Initialize(context, attrs);
    }

    /**
     * Initialize
     * @param context
     * @param attrs
     */
    private void Initialize(Context context, AttributeSet attrs) {
        TextViewUtils.Initialize(this, context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // When auto-size fits here, super.onSizeChanged is not called for this change.
        if (is_auto_size && !in_fit_process)
            TextViewUtils.FitText(this, this.getText().toString());
        else super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        // Empty text never triggers fitting. Also, super.onTextChanged is skipped whenever a fit
        // runs.
        if (text.length() > 0 && is_auto_size && !in_fit_process)
            TextViewUtils.FitText(this, text.toString());
        else super.onTextChanged(text, start, before, after);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs first so the measured width and height exist before fitting, squaring or clamping
        // reads them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (is_auto_size && !in_fit_process)
            FitText(this.getText().toString());
        if (is_box) {
            // The square takes the larger side: for example, 120x80 becomes 120x120.
            int dim = Math.max(this.getMeasuredWidth(), this.getMeasuredHeight());
            if (this.getMeasuredWidth() != this.getMeasuredHeight()) {
                this.setMeasuredDimension(dim, dim);
                // Also pushes the square size to the view's dimensions through
                // Views.SetDimensions, not just to this measure pass.
                Views.SetDimensions(this, (float) dim, (float) dim);
            }
        }
        else if (max_height > 0 && this.getMeasuredHeight() > max_height)
            this.setMeasuredDimension(this.getMeasuredWidth(), (int)max_height);
    }

    // region Getters

    public float[] GetDrawableSize() {
        // Returns a new array on each call, width first, then height.
        return new float[] { drawable_width, drawable_height };
    }

    public float GetDrawableWidth() {
        return drawable_width;
    }

    public float GetDrawableHeight() {
        return drawable_height;
    }

    public boolean isCustomSizeDrawable() {
        return custom_size_drawable;
    }

    public int GetDrawableColor() {
        return drawable_color;
    }

    // endregion Getters

    // region Setters

    public void SetDrawableColor(int color) {
        drawable_color = color;
        TextViewUtils.RedrawDrawable(this);
    }

    /**
     * Only switches the flag. The stored width and height are kept as they are.
     */
    public void SetCustomSizeDrawable(boolean val) {
        custom_size_drawable = val;
        TextViewUtils.RedrawDrawable(this);
    }

    /**
     * A single size gives a square drawable.
     */
    public void SetCustomSizeDrawable(float val) {
        SetCustomSizeDrawable(val, val);
    }

    public void SetCustomSizeDrawable(float width, float height) {
        // Giving explicit dimensions always turns custom sizing on before the redraw.
        custom_size_drawable = true;
        drawable_height = height;
        drawable_width = width;
        TextViewUtils.RedrawDrawable(this);
    }

    // endregion Setters

    /**
     * Set html text
     * @param html
     */
    public void SetHtmlText(String html) {
        TextViewUtils.SetHtmlText(this, html);
    }

    /**
     * Set html text
     * @param html
     * @param makeLinks
     */
    public void SetHtmlText(String html, boolean makeLinks) {
        TextViewUtils.SetHtmlText(this, html, makeLinks);
    }

    /**
     * Set html text
     * @param resId
     */
    public void SetHtmlText(int resId) {
        TextViewUtils.SetHtmlText(this, resId);
    }

    /**
     * Set html text
     * @param resId
     * @param makeLinks
     */
    public void SetHtmlText(int resId, boolean makeLinks) {
        TextViewUtils.SetHtmlText(this, resId, makeLinks);
    }

    /**
     * Strikethrough text
     * @param val
     */
    public void SetStrikethrough(boolean val) {
        TextViewUtils.SetStrikethrough(this, val);
    }

    /**
     * Strikethrough text
     * @param val
     * @param color
     */
    public void SetStrikethrough(boolean val, @ColorInt int color) {
        TextViewUtils.SetStrikethrough(this, val, color);
    }

    /**
     * Set font size
     * @param size
     */
    public void SetFontSize(float size) {
        TextViewUtils.SetFontSize(this, size);
    }

    /**
     * Set font size
     * @param big_small
     */
    public void SetFontSize(Metrics.TextSize big_small) {
        TextViewUtils.SetFontSize(this, big_small);
    }

    public void SetGradientText(@ColorInt int colorStart, @ColorInt int colorEnd) {
        TextViewUtils.SetGradientText(this, colorStart, colorEnd);
    }

    public void SetGradientTextOff() {
        TextViewUtils.SetGradientTextOff(this);
    }

    /**
     * Set marquee
     * @param val
     */
    public void SetMarquee(boolean val) {
        TextViewUtils.SetMarquee(this, val);
    }

    /**
     * Sets marquee speed
     * @param val
     */
    public void SetMarqueeSpeed(float val) {
        // Stored here, and the same value is passed on to TextViewUtils.
        marquee_speed = val;
        TextViewUtils.SetMarqueeSpeed(this, val);
    }

    /**
     * Auto fit text
     * @param text
     */
    private void FitText(String text) {
        // Used only by onMeasure. The other triggers call TextViewUtils.FitText directly.
        TextViewUtils.FitText(this, text);
    }

    /**
     * Max height
     * @param max_height
     */
    public void SetMaxHeight(float max_height) {
        // Only stores the value and doesn't request a layout, so it applies on the next measure
        // pass.
        this.max_height = max_height;
    }

    public float GetMaxHeight() {
        return max_height;
    }

    /**
     * Auto size
     * @param minSize
     * @param maxSize
     */
    public void SetAutoSize(float minSize, float maxSize) {
        // Reuses the current font_size_multiplier field.
        TextViewUtils.SetAutoSize(this, minSize, maxSize, this.font_size_multiplier);
    }

    /**
     * Auto size
     * @param minSize
     * @param maxSize
     * @param font_size_multiplier
     */
    public void SetAutoSize(float minSize, float maxSize, float font_size_multiplier) {
        TextViewUtils.SetAutoSize(this, minSize, maxSize, font_size_multiplier);
    }

    /**
     * Set auto size off
     */
    public void SetAutoSizeOff() {
        TextViewUtils.SetAutoSizeOff(this);
    }

    /**
     * Sets font
     * From assets
     * @param font_asset
     */
    public void SetFont(String font_asset) {
        TextViewUtils.SetFont(this, font_asset);
    }

    /**
     * Gets font
     * @return
     */
    public Typeface GetFont() {
        return font;
    }

    /**
     * Sets stroke
     * @param color
     * @param size
     */
    public void SetStroke(int color, float size) {
        // Stores the values without invalidating, so the outline appears on the next draw.
        stroke_color = color;
        stroke_width = size;
    }

    /**
     * Gets stroke color
     * @return
     */
    public int GetStrokeColor() {
        return stroke_color;
    }

    /**
     * Gets stroke width
     * @return
     */
    public float GetStrokeWidth() {
        return stroke_width;
    }

    /**
     * On draw
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        final Paint paint = getPaint();
        if (stroke_width > 0) {
            // Keeps the normal text color so it can be restored after the outline pass.
            final int c = getTextColors().getDefaultColor();
            setTextColor(stroke_color);
            paint.setStrokeWidth(stroke_width);
            // The first pass draws only the glyph outlines in stroke_color. The second pass below
            // fills the glyphs in the normal color over them.
            paint.setStyle(Paint.Style.STROKE);
            super.onDraw(canvas);
            setTextColor(c);
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            super.onDraw(canvas);
        }
        if (is_strikethrough && lined_strikethrough) {
            paint.setColor(strikethrough_color);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(2);
            // Runs from (paddingLeft, height minus top and bottom padding) to (width minus left
            // and right padding, paddingTop). For a 200x40 view with 10px padding on every side,
            // the line goes from (10,20) to (180,10). It is drawn before the final super.onDraw,
            // so the text is painted over it.
            canvas.drawLine(getPaddingLeft(), getHeight() - getPaddingTop() - getPaddingBottom(), getWidth() - getPaddingLeft() - getPaddingRight(), getPaddingTop(), paint);
        }

        // Always runs, so when a stroke is set the fill pass is drawn once more here.
        super.onDraw(canvas);
    }

    /**
     * Set auto html links
     * @param val
     */
    public void setAutoHtmlLinks(boolean val) {
        TextViewUtils.SetAutoHtmlLinks(this, val);
    }

    /**
     * On focus changed
     * @param gainFocus
     * @param direction
     * @param previouslyFocusedRect
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // While marquee is on, focus changes are dropped without calling super, so the view
        // doesn't react to gaining or losing focus.
        if (is_marquee) return;
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    /**
     * On window focus changed
     * @param hasWindowFocus
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // The same applies to window focus while marquee is on.
        if (is_marquee) return;
        super.onWindowFocusChanged(hasWindowFocus);
    }

    public boolean isAutoSized() {
        return is_auto_size;
    }

    @Override
    public int getAutofillType() {
        return (autofill ? View.AUTOFILL_TYPE_TEXT : View.AUTOFILL_TYPE_NONE);
    }
}
