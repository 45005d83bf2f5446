package com.galneno.controls.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;

/**
 * This class will display a button with many styling options.
 */
@SuppressWarnings("unused")
public class nvkButton extends AppCompatButton implements CommonViewInterface {

    /**
     * Super class.
     */
    public static final Class super_class = AppCompatButton.class;

    /**
     * Default constructor.
     */
    public nvkButton(Context context) {
        super(context);
    }

    /**
     * Constructor.
     */
    public nvkButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        Initialize(context, attrs);
    }

    /**
     * Constructor.
     */
    public nvkButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Initialize(context, attrs);
    }

    /**
     * Initialize element from XML attributes.
     */
    private void Initialize(Context context, AttributeSet attrs) {
        TextViewUtils.Initialize(this, context, attrs);
    }

    /**
     * Hold the font for drawing purposes.
     */
    protected Typeface font = null;

    /**
     * Hold the stroke_color of the text drawn on the canvas.
     * @readonly
     */
    protected int  stroke_color = Color.BLACK;
    /**
     * Hold the color of the drawable.
     * @readonly
     */
    protected int drawable_color = Color.BLACK;
    /**
     * Hold the width of the text stroke.
     * @readonly
     */
    protected float  stroke_width = 0.0f;
    /**
     * Hold the minimum size of the auto size font.
     * @readonly
     */
    protected float min_text_size = 8.0f;
    /**
     * Hold the maximum size of the auto size font.
     * @readonly
     */
    protected float max_text_size = 25.0f;
    /**
     * Hold the max height of the text element.
     * @readonly
     */
    protected float max_height = -1.0f;
    /**
     * Will hold the font size.
     */
    protected float font_size = 0;
    /**
     * Will hold the font size multiplier.
     */
    protected float font_size_multiplier = 1.0f;
    /**
     * Hold the marquee speed.
     */
    protected float marquee_speed = 30.0f;
    /**
     * Hold the width of the drawable.
     */
    protected float drawable_width  = 0;
    /**
     * Hold the height of the drawable.
     */
    protected float drawable_height = 0;
    /**
     * Should we force custom size on drawable?
     */
    protected boolean custom_size_drawable = false;
    /**
     * Is size automatically set?
     */
    protected boolean is_auto_size = false;
    /**
     * Is marquee on?
     */
    protected boolean is_marquee = false;
    /**
     * Is this a box?
     */
    protected boolean is_box = false;
    /**
     * Should display strikethrough?
     */
    protected boolean is_strikethrough = false;
    /**
     * Should display strikethrough as a line?
     */
    protected boolean lined_strikethrough = false;
    /**
     * The element is now in font fit process.
     */
    protected boolean in_fit_process = false;
    /**
     * Should add automatic links to the HTML texts?
     */
    protected boolean html_auto_links = false;
    /**
     * Which color to use for strikethrough effects?
     */
    protected int strikethrough_color = Color.GRAY;
    /**
     * Should this element be auto-filled?
     */
    protected boolean autofill = true;
    /**
     * Should this element hold gradient text?
     */
    protected boolean gradient_text = false;
    /**
     * The starting color of the gradient text mode.
     */
    protected int gradient_text_start_color = Color.BLACK;
    /**
     * The ending color of the gradient text mode.
     */
    protected int gradient_text_end_color = Color.BLACK;

    /**
     * When the element is resized.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        // in_fit_process stops re-entry, since FitText changes the text size, which can trigger
        // resizing again.
        if(is_auto_size && !in_fit_process) {
            TextViewUtils.FitText(this, getText().toString());
        }
        else {
            super.onSizeChanged(width, height, oldwidth, oldheight);
        }
    }

    /**
     * When the text is getting changed.
     * @param text The new text.
     * @param start The start position of the changed text.
     * @param before Is the number of characters which were replaced by the text.
     * @param count The length of the added text.
     */
    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
        // Empty text is never fitted and goes to the default handling.
        if(text.length() > 0 && is_auto_size && !in_fit_process) {
            TextViewUtils.FitText(this, text.toString());
        }
        else {
            super.onTextChanged(text, start, before, count);
        }
    }

    /**
     * Measures the element.
     * @param widthMeasureSpec The new width.
     * @param heightMeasureSpec The new height.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Fitting runs after the default measurement, so it works from the measured size of this
        // pass.
        if(is_auto_size && !in_fit_process) {
            FitText(getText().toString());
        }

        if (is_box)
        {
            // Box mode squares the element on its larger side, e.g. 120 by 48 becomes 120 by 120;
            // max_height is ignored in this mode.
            int size = Math.max(getMeasuredWidth(), getMeasuredHeight());

            if (getMeasuredWidth() != getMeasuredHeight())
            {
                setMeasuredDimension(size, size);
                // The layout dimensions are also set to the square size, so later passes start
                // from equal sides.
                Views.SetDimensions(this, (float) size, (float) size);
            }
        }
        else
        if (this.max_height > 0 && getMeasuredHeight() > this.max_height)
        {
            // The measured height is cut down to max_height, truncated to whole pixels.
            setMeasuredDimension(getMeasuredWidth(), (int)this.max_height);
        }
    }

    /**
     * Get the size of the drawable inside the button.
     * @return The size of the drawable, an array that holds two numbers.
     */
    public float[] GetDrawableSize() {
        // A new array is returned on each call, holding width first and then height.
        return new float[] { drawable_width, drawable_height };
    }

    /**
     * Get the drawable width.
     * @return The width of the drawable.
     */
    public float GetDrawableWidth() {
        return drawable_width;
    }

    /**
     * Get the drawable height.
     * @return The height of the drawable.
     */
    public float GetDrawableHeight() {
        return drawable_height;
    }

    /**
     * Return whether this element uses a custom size drawable.
     * @return Whether this element uses a custom size drawable.
     */
    public boolean isCustomSizeDrawable() {
        return custom_size_drawable;
    }

    /**
     * Get the drawable_color of the drawable.
     * @return The color of the drawable.
     */
    public int GetDrawableColor() {
        return drawable_color;
    }

    /**
     * Set the color for the drawable.
     * @param color The new color of the drawable.
     */
    public void SetDrawableColor(int color) {
        drawable_color = color;
        TextViewUtils.RedrawDrawable(this);
    }

    /**
     * Used to force the drawable custom measurements.
     * @param custom_size True if the attribute should be set. False otherwise.
     */
    public void SetCustomSizeDrawable(boolean custom_size) {
        custom_size_drawable = custom_size;
        TextViewUtils.RedrawDrawable(this);
    }

    /**
     * Set drawable size.
     * @param size The size for both width and height.
     */
    public void SetCustomSizeDrawable(float size) {
        // A single size gives a square drawable.
        SetCustomSizeDrawable(size, size);
    }

    /**
     * Set the drawable custom size rule and assign directly the dimension of it.
     * @param width The width of the drawable.
     * @param height The height of the drawable.
     */
    public void SetCustomSizeDrawable(float width, float height) {
        // Setting a size also turns custom sizing on, so the dimensions take effect straight away.
        custom_size_drawable    = true;
        drawable_height = height;
        drawable_width  = width;

        TextViewUtils.RedrawDrawable(this);
    }

    /**
     * Set the html text for this element.
     * @param text The text to set.
     */
    public void SetHtmlText(final String text) {
        TextViewUtils.SetHtmlText(this, text);
    }

    /**
     * Set the html text for this element, optionally with automatic links.
     * @param text The html input text.
     * @param auto_links Should add automatic links?
     */
    public void SetHtmlText(final String text, final boolean auto_links) {
        TextViewUtils.SetHtmlText(this, text, auto_links);
    }

    /**
     * Set the HTML text based on string resource ID.
     * @param res_id The string resource int identificator.
     */
    public void SetHtmlText(final int res_id) {
        TextViewUtils.SetHtmlText(this, res_id);
    }

    /**
     * Set the HTML text based on string resource ID and whether we need auto links or not.
     * @param res_id The string resource int identificator.
     * @param auto_links Should apply auto links?
     */
    public void SetHtmlText(final int res_id, final boolean auto_links) {
        TextViewUtils.SetHtmlText(this, res_id, auto_links);
    }

    /**
     * Set the strikethrough via this method.
     * @param strike The true or false value.
     */
    public void SetStrikethrough(final boolean strike) {
        TextViewUtils.SetStrikethrough(this, strike);
    }

    /**
     * Set strikethrough effects and also assign the color for it.
     * @param strike The true or false value.
     * @param strike_color The strikethrough color. It's default value is gray.
     */
    public void SetStrikethrough(final boolean strike, final int strike_color) {
        TextViewUtils.SetStrikethrough(this, strike, strike_color);
    }

    /**
     * Set font size.
     * @param size The new font size of the text.
     */
    public void SetFontSize(final float size) {
        TextViewUtils.SetFontSize(this, size);
    }

    /**
     * Set max height.
     * @param maxh The max height for the element to be limited to.
     */
    public void SetMaxHeight(float maxh) {
        max_height = maxh;
    }

    /**
     * Get the element max height.
     * @return The max height of the element.
     */
    public float GetMaxHeight() {
        return max_height;
    }

    /**
     * Set fontsize by the font size name.
     * @param size The size set as a constant.
     */
    public void SetFontSize(Metrics.TextSize size) {
        TextViewUtils.SetFontSize(this, size);
    }

    /**
     * Set the gradient text.
     * @param start The gradient start color.
     * @param end The gradient end color.
     */
    public void SetGradientText(int start, int end) {
        TextViewUtils.SetGradientText(this, start, end);
    }

    /**
     * Turn off gradient text mode.
     */
    public void SetGradientTextOff() {
        TextViewUtils.SetGradientTextOff(this);
    }

    /**
     * Turn marquee on or off.
     * @param marquee Should use marquee?
     */
    public void SetMarquee(boolean marquee) {
        TextViewUtils.SetMarquee(this, marquee);
    }

    /**
     * Sets the speed of the Marquee behaviour here. Default is 30.0f.
     * @param speed The marquee speed.
     */
    public void SetMarqueeSpeed(float speed) {
        marquee_speed = speed;
        TextViewUtils.SetMarqueeSpeed(this, speed);
    }

    /**
     * Performs the operation of resizing the text on the canvas.
     */
    private void FitText(String text) {
        TextViewUtils.FitText(this, text);
    }

    /**
     * Resize font to fit given width/height.
     * @param min_size Minimum size.
     * @param max_size Maximum size.
     */
    public void SetAutoSize(final float min_size, final float max_size) {
        TextViewUtils.SetAutoSize(this, min_size, max_size, font_size_multiplier);
    }

    /**
     * Resize font to fit given width/height.
     * @param min_size Minimum size.
     * @param max_size Maximum size.
     * @param multiplier The multipler for the font size.
     */
    public void SetAutoSize(final float min_size, final float max_size, final float multiplier) {
        TextViewUtils.SetAutoSize(this, min_size, max_size, multiplier);
    }

    /**
     * Remove auto size.
     */
    public void SetAutoSizeOff() {
        TextViewUtils.SetAutoSizeOff(this);
    }

    /**
     * Set the font for this element.
     * @param url The font to use.
     */
    public void SetFont(final String url) {
        TextViewUtils.SetFont(this, url);
    }

    /**
     * Get the font used for drawing the text on this element.
     * @return The font object.
     * @readonly
     */
    public Typeface GetFont() {
        return font;
    }

    /**
     * Use stroke.
     * @param color The color use.
     * @param width The width of the stroke.
     */
    public void SetStroke(final int color, final float width) {
        // The stroke values only change drawing; a width of 0 or less turns the stroke pass off.
        stroke_color = color;
        stroke_width = width;
    }

    /**
     * Get the stroke color of this element.
     * @return Stroke color as an integer.
     * @readonly
     */
    public int GetStrokeColor() {
        return stroke_color;
    }

    /**
     * Get the stroke stroke_width.
     * @return The stroke stroke_width.
     */
    public float GetStrokeWidth() {
        return stroke_width;
    }

    /**
     * On draw - override.
     * @param canvas The canvas on which to focus.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();
        // The stroke pass draws the text outline in stroke_color and then the fill in the original
        // color, so the outline sits under the fill.
        if (stroke_width > 0) {
            // Keep the original text color
            int r_color = getTextColors().getDefaultColor();
            // Switch to the stroke settings
            setTextColor(stroke_color);
            paint.setStrokeWidth(stroke_width);
            paint.setStyle(Paint.Style.STROKE);
            // Draw the stroke
            super.onDraw(canvas);
            // Restore the fill settings for the interior of the text
            setTextColor(r_color);
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            // Draw the interior
            super.onDraw(canvas);
        }

        // The line runs from bottom-left to top-right inside the padding, drawn in
        // strikethrough_color at 2 px.
        if (is_strikethrough && lined_strikethrough) {
            // Assign color
            paint.setColor(strikethrough_color);
            // Fill the line
            paint.setStyle(Paint.Style.FILL);
            // Line stroke width
            paint.setStrokeWidth(2f);
            // Line draw
            canvas.drawLine(((float)getPaddingLeft()), ((float)(getHeight() - getPaddingTop() - getPaddingBottom())), ((float)(getWidth() - getPaddingLeft() - getPaddingRight())), ((float)(getPaddingTop())), paint);
        }

        // This last draw always runs, so with a stroke the text is drawn three times, with the
        // final draw over the strike line.
        super.onDraw(canvas);
    }

    /**
     * Set auto HTML links on or off.
     * @param auto Should apply auto links?
     */
    public void setAutoHtmlLinks(boolean auto) {
        TextViewUtils.SetAutoHtmlLinks(this, auto);
    }

    /**
     * Focus changes this function.
     * @param gainFocus Will gain the focus.
     * @param direction Focus change direction.
     * @param previouslyFocusedRect What is the previously focused Rect.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // With marquee on, focus changes are not passed on, which keeps the marquee running when
        // focus leaves.
        if (is_marquee) {
            return;
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    /**
     * When window focus changes.
     * @param hasWindowFocus Does the element have the focus?
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Window focus loss is ignored with marquee on for the same reason.
        if (is_marquee) {
            return;
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * Get whether the text is automatically sized.
     * @return The auto size state.
     */
    public boolean isAutoSized() {
        return is_auto_size;
    }

    /**
     * Autofill type that we should use.
     * @return The type that we are active.
     */
    @Override
    public int getAutofillType() {
        // With autofill off, the element reports no autofill type, so it offers nothing for
        // autofill.
        return autofill ? AUTOFILL_TYPE_TEXT : AUTOFILL_TYPE_NONE;
    }

    /**
     * Nothing to release here.
     */
    @Override
    public void ForceDestroy() {
    }
}
