/*
 * Text-edit view that keeps its display settings (outline stroke, drawable size and tint,
 * auto-size range, marquee, square box, strikethrough, gradient, height cap) in package-visible
 * fields, which the same-package TextViewUtils helper reads and changes. Most public setters only
 * hand this view to TextViewUtils. The overridden layout callbacks re-run text fitting while
 * auto-size is on, and in_fit_process stops them from starting a new fit during one already in
 * progress. onDraw adds an outline pass and a diagonal strike line, and the focus callbacks are
 * skipped while marquee is on.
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

import androidx.appcompat.widget.AppCompatEditText;

import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;

@SuppressWarnings("unused")
public class nvkEditText extends androidx.appcompat.widget.AppCompatEditText
{
	/**
	 * Exposes the parent widget class as a value for code that needs it at runtime.
	 */
	public static final Class super_class=androidx.appcompat.widget.AppCompatEditText.class;

	protected boolean autofill=true;

	/**
	 * These fields are protected, not private, because TextViewUtils sits in the same package and
	 * reads and writes them directly; max_height at or below zero means no height cap.
	 */
	protected Typeface font=null;protected int stroke_color=Color.BLACK;protected int drawable_color=Color.BLACK;protected float stroke_width=0f;protected float min_text_size=8f;protected float max_text_size=25f;protected float max_height=-1f;protected float font_size=0f;protected float font_size_multiplier=1f;protected float marquee_speed=30f;protected float drawable_width=0,drawable_height=0;protected boolean custom_size_drawable=false, is_auto_size =false, is_marquee =false, is_box =false, is_strikethrough=false, lined_strikethrough=false, in_fit_process=false, html_auto_links=false, gradient_text=false;protected int strikethrough_color=Color.GRAY,gradient_text_start_color=Color.BLACK,gradient_text_end_color=Color.BLACK;

	/**
	 * Only the constructors that take attributes call Initialize, so a view built from code alone
	 * skips the TextViewUtils setup.
	 */
	public nvkEditText(Context context){super(context);}
	public nvkEditText(Context context, AttributeSet attrs){super(context, attrs); Initialize(context, attrs);}
	public nvkEditText(Context context, AttributeSet attrs, int defStyleAttr){super(context, attrs, defStyleAttr); Initialize(context, attrs);}

	private void Initialize(Context context, AttributeSet attrs)
	{
		TextViewUtils.Initialize(this,context, attrs);
	}

	/**
	 * While auto-size is on and no fit is running, a size change triggers FitText in place of the
	 * default handling; during a fit, or with auto-size off, the default handling runs.
	 */
	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh){if(!is_auto_size||in_fit_process)super.onSizeChanged(w, h, oldw, oldh); else TextViewUtils.FitText(this,getText().toString());}
	/**
	 * Empty text always takes the default path, even with auto-size on, so there is nothing to
	 * fit.
	 */
	@Override protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter){if(text.length()>0&&is_auto_size&&!in_fit_process)TextViewUtils.FitText(this,text.toString()); else super.onTextChanged(text, start, lengthBefore, lengthAfter);}
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Fitting runs after the default measurement, so it works from the dimensions just
		// measured.
		if(is_auto_size&&!in_fit_process) FitText(getText().toString());

		// Box mode makes the view square using its larger side: a measured size of 120x80 becomes
		// 120x120, and the same size is also passed to Views.SetDimensions. Otherwise a positive
		// max_height clips a taller measured height.
		if(is_box)
		{
			final int max= Math.max(getMeasuredWidth(), getMeasuredHeight());
			if(getMeasuredWidth()!=getMeasuredHeight())
			{
				setMeasuredDimension(max,max);
				Views.SetDimensions(this,(float)max,(float)max);
			}
		}
		else if(max_height>0&&getMeasuredHeight()>max_height) setMeasuredDimension(getMeasuredWidth(),(int) max_height);
	}

	public float[] GetDrawableSize(){return new float[]{drawable_width,drawable_height};}
	public float GetDrawableWidth(){return drawable_width;}
	public float GetDrawableHeight(){return drawable_height;}
	public boolean isCustomSizeDrawable(){return custom_size_drawable;}
	public int GetDrawableColor(){return drawable_color;}
	public void SetDrawableColor(int color)
	{
		drawable_color=color;
		TextViewUtils.RedrawDrawable(this);
	}
	public void SetCustomSizeDrawable(boolean custom_size_drawable)
	{
		this.custom_size_drawable=custom_size_drawable;
		TextViewUtils.RedrawDrawable(this);
	}
	/**
	 * A single value gives a square drawable size.
	 */
	public void SetCustomSizeDrawable(float size){SetCustomSizeDrawable(size, size);}
	public void SetCustomSizeDrawable(float width, float height)
	{
		custom_size_drawable=true;
		drawable_height=height;
		drawable_width=width;
		TextViewUtils.RedrawDrawable(this);
	}

	//region setting same text but from html
	public void SetHtmlText(String text){TextViewUtils.SetHtmlText(this,text);}
	public void SetHtmlText(String text, boolean to_auto_link){TextViewUtils.SetHtmlText(this,text,to_auto_link);}
	public void SetHtmlText(int text_resource){TextViewUtils.SetHtmlText(this,text_resource);}
	public void SetHtmlText(int text_resource, boolean to_auto_link){TextViewUtils.SetHtmlText(this,text_resource,to_auto_link);}
	//endregion

	public void SetStrikethrough(boolean is_strikethrough)
	{
		TextViewUtils.SetStrikethrough(this,is_strikethrough);
	}
	public void SetStrikethrough(boolean is_strikethrough,int strike_color)
	{
		TextViewUtils.SetStrikethrough(this,is_strikethrough,strike_color);
	}
	public void SetFontSize(float size)
	{
		TextViewUtils.SetFontSize(this,size);
	}
	/**
	 * Only stores the cap; it takes effect at the next measure pass.
	 */
	public void SetMaxHeight(float max_height){this.max_height=max_height;}
	public float GetMaxHeight(){return max_height;}

	public void SetFontSize(Metrics.TextSize text_size)
	{
		TextViewUtils.SetFontSize(this,text_size);
	}

	public void SetGradientText(final int start_color,final int end_color)
	{
		TextViewUtils.SetGradientText(this,start_color,end_color);
	}
	public void SetGradientTextOff()
	{
		TextViewUtils.SetGradientTextOff(this);
	}

	public void SetMarquee(final boolean marquee)
	{
		TextViewUtils.SetMarquee(this,marquee);
	}
	public void SetMarqueeSpeed(final float speed)
	{
		marquee_speed=speed;
		TextViewUtils.SetMarqueeSpeed(this,speed);
	}

	private void FitText(String text)
	{
		TextViewUtils.FitText(this,text);
	}
	/**
	 * Reuses the multiplier already stored in font_size_multiplier.
	 */
	public void SetAutoSize(final float min_text_size, final float max_text_size) {TextViewUtils.SetAutoSize(this,min_text_size, max_text_size, font_size_multiplier);}
	public void SetAutoSize(final float min_text_size, final float max_text_size,final float font_size_multiplier)
	{
		TextViewUtils.SetAutoSize(this,min_text_size, max_text_size, font_size_multiplier);
	}
	public void SetAutoSizeOff()
	{
		TextViewUtils.SetAutoSizeOff(this);
	}

	public void SetFont(String font_path)
	{
		TextViewUtils.SetFont(this,font_path);
	}
	public Typeface GetFont(){return font;}

	public void SetStroke(int stroke_color,float stroke_width)
	{
		this.stroke_color=stroke_color;
		this.stroke_width=stroke_width;
	}
	public int GetStrokeColor(){return stroke_color;}
	public float GetStrokeWidth(){return stroke_width;}

	@Override protected void onDraw(Canvas canvas)
	{
		final Paint paint=getPaint();
		// With a positive stroke width the text is drawn twice: first as an outline in
		// stroke_color, then filled in the normal color on top of it.
		if(stroke_width>0.0f)
		{
			// Saves the default text color because setTextColor replaces it for the outline pass.
			int color=getTextColors().getDefaultColor();
			setTextColor(stroke_color);
			paint.setStrokeWidth(stroke_width);
			paint.setStyle(Paint.Style.STROKE);

			super.onDraw(canvas);

			setTextColor(color);
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);

			super.onDraw(canvas);
		}
		if(is_strikethrough&&lined_strikethrough)
		{
			paint.setColor(strikethrough_color);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(2.0f);
			// The line runs from the bottom-left to the top-right of the padded area. For a 200x50
			// view with 10 padding on every side, it goes from (10,30) to (180,10).
			canvas.drawLine(getPaddingLeft(),getHeight()-getPaddingTop()-getPaddingBottom(),getWidth()-getPaddingLeft()-getPaddingRight(),getPaddingTop(),paint);
		}
		// This default draw runs whatever the flags are, so with a stroke the text is drawn a
		// third time.
		super.onDraw(canvas);
	}

	public void setAutoHtmlLinks(boolean auto_html_links)
	{
		TextViewUtils.SetAutoHtmlLinks(this,auto_html_links);
	}

	@Override protected void onFocusChanged(boolean focused,int direction, Rect previouslyFocusedRect)
	{
		if(is_marquee) return; //keep marquee running
		else
		{
			super.onFocusChanged(focused,direction,previouslyFocusedRect);
		}
	}
	@Override public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		if(is_marquee) return; //keep marquee running
		else super.onWindowFocusChanged(hasWindowFocus);
	}

	public boolean isAutoSized(){return is_auto_size;}

	@Override public int getAutofillType()
	{
		// Reports text autofill while autofill is true, and no autofill otherwise.
		return autofill?View.AUTOFILL_TYPE_TEXT:View.AUTOFILL_TYPE_NONE;
	}

	@Override public void selectAll()
	{
		// Routes the platform select-all through TextViewUtils; SelectAll below calls this
		// override, so both names follow the same path.
		TextViewUtils.SelectAll(this);
	}
	public void SelectAll()
	{
		selectAll();
	}
}
