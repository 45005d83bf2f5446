package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.galneno.controls.R;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.statics.Views;

/**
 * Collection of utils to be used inside views
 */
public class TextViewUtils {

  /**
   * Initialize a specific view with properties and attributes
   * @param view The specific view to be initialized
   * @param enviroment The enviroment the view is running in
   * @param attrs The attributes of the view
   */
  public static void Initialize(TextView view, Context enviroment, AttributeSet attrs)
  {
    try
    {
      if(view instanceof nvkTextView)
      {
        // Every attribute falls back to the view's current field value, so defaults set in the
        // view before this call survive when the attribute is absent.
        TypedArray a = enviroment.obtainStyledAttributes(attrs, R.styleable.nvkTextView);
        String font_asset_file = a.getString(R.styleable.nvkTextView_font_asset_file);
        ((nvkTextView)view).stroke_width = a.getDimensionPixelSize(R.styleable.nvkTextView_stroke_width,0);
        ((nvkTextView)view).stroke_color = a.getColor(R.styleable.nvkTextView_stroke_color,((nvkTextView)view).stroke_color);
        ((nvkTextView)view).min_text_size = a.getFloat(R.styleable.nvkTextView_min_text_size,((nvkTextView)view).min_text_size);
        ((nvkTextView)view).max_text_size = a.getFloat(R.styleable.nvkTextView_max_text_size,((nvkTextView)view).max_text_size);
        ((nvkTextView)view).max_height = a.getFloat(R.styleable.nvkTextView_view_max_height,((nvkTextView)view).max_height);
        // font_size may be written either as a plain number or as a dimension; the float read is
        // tried first and the dimension read is the fallback when the float read throws.
        try
        {
          ((nvkTextView)view).font_size = a.getFloat(R.styleable.nvkTextView_font_size,((nvkTextView)view).font_size);
        }catch(Exception font_exp)
        {
          try
          {
            ((nvkTextView)view).font_size = a.getDimension(R.styleable.nvkTextView_font_size,((nvkTextView)view).font_size);
          }catch(Exception font_exp2)
          {
            Log.e("TEXT_VIEW_UTILS","Cannot set font size");
          }
        }
        ((nvkTextView)view).font_size_multiplier = a.getFloat(R.styleable.nvkTextView_font_size_multiplier,((nvkTextView)view).font_size_multiplier);
        ((nvkTextView)view).is_auto_size = a.getBoolean(R.styleable.nvkTextView_is_auto_size,((nvkTextView)view).is_auto_size);
        ((nvkTextView)view).is_marquee = a.getBoolean(R.styleable.nvkTextView_is_marquee,((nvkTextView)view).is_marquee);
        ((nvkTextView)view).marquee_speed = a.getFloat(R.styleable.nvkTextView_marquee_speed,((nvkTextView)view).marquee_speed);
        ((nvkTextView)view).html_auto_links = a.getBoolean(R.styleable.nvkTextView_html_auto_links,((nvkTextView)view).html_auto_links);
        ((nvkTextView)view).is_strikethrough = a.getBoolean(R.styleable.nvkTextView_is_strikethrough,((nvkTextView)view).is_strikethrough);
        ((nvkTextView)view).lined_strikethrough = a.getBoolean(R.styleable.nvkTextView_lined_strikethrough,((nvkTextView)view).lined_strikethrough);
        ((nvkTextView)view).strikethrough_color = a.getColor(R.styleable.nvkTextView_strikethrough_color,((nvkTextView)view).strikethrough_color);
        ((nvkTextView)view).is_box = a.getBoolean(R.styleable.nvkTextView_is_box,((nvkTextView)view).is_box);
        ((nvkTextView)view).custom_size_drawable = a.getBoolean(R.styleable.nvkTextView_custom_size_drawable,((nvkTextView)view).custom_size_drawable);
        ((nvkTextView)view).drawable_width = a.getDimensionPixelSize(R.styleable.nvkTextView_drawable_width,0);
        ((nvkTextView)view).drawable_height = a.getDimensionPixelSize(R.styleable.nvkTextView_drawable_height,0);
        ((nvkTextView)view).drawable_color = a.getColor(R.styleable.nvkTextView_drawable_color,((nvkTextView)view).drawable_color);
        ((nvkTextView)view).autofill = a.getBoolean(R.styleable.nvkTextView_autofill,true);
        ((nvkTextView)view).gradient_text = a.getBoolean(R.styleable.nvkTextView_gradient_text,false);
        ((nvkTextView)view).gradient_text_start_color = a.getColor(R.styleable.nvkTextView_gradient_text_start_color,((nvkTextView)view).gradient_text_start_color);
        ((nvkTextView)view).gradient_text_end_color = a.getColor(R.styleable.nvkTextView_gradient_text_end_color,((nvkTextView)view).gradient_text_end_color);

        // Drawables are resized after every attribute is read, since RedrawDrawable reads the size
        // and color fields set above.
        if(((nvkTextView)view).custom_size_drawable)
        {
          RedrawDrawable(view);
        }

        if(((nvkTextView)view).html_auto_links)
        {
          SetAutoHtmlLinks(view,true);
        }

        // A font named on the view wins; the app-wide font asset is only the fallback when none is
        // given.
        if(!Strings.isEmptyOrNull(font_asset_file))
        {
          ((nvkTextView)view).SetFont(font_asset_file);
        }else if(!Strings.isEmptyOrNull(Application.global_font_asset_file))
        {
          ((nvkTextView)view).SetFont(Application.global_font_asset_file);
        }

        // Only negative codes are applied here; a positive font_size from the attributes is stored
        // but not applied by this method.
        if(((nvkTextView)view).font_size < 0)
        {
          ((nvkTextView)view).SetFontSize(((nvkTextView)view).font_size);
        }

        // The paint flag is only for plain strikethrough; with lined_strikethrough the line is
        // left to the view's own drawing.
        if(((nvkTextView)view).is_strikethrough&&!((nvkTextView)view).lined_strikethrough)
        {
          view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // Applied after the font and size steps because the gradient height comes from the
        // measured font size.
        if(((nvkTextView)view).gradient_text)
        {
          SetGradientText(view,((nvkTextView)view).gradient_text_start_color,((nvkTextView)view).gradient_text_end_color);
        }

        // Marquee only scrolls when the text is single line, ellipsized with MARQUEE and selected;
        // focus is requested too.
        if(((nvkTextView)view).is_marquee)
        {
          view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
          view.setSingleLine(true);
          view.setMaxLines(1);
          view.setSelected(true);
          SetMarqueeSpeed(view,((nvkTextView)view).marquee_speed);
          // A repeat limit of -1 makes the marquee scroll forever.
          view.setMarqueeRepeatLimit(-1);
          view.requestFocus();
        }

        // The styled attribute array is returned to its pool only on the success path; an
        // exception above skips the recycle.
        a.recycle();

      }else if (view instanceof nvkButton)
      {
        // Reads the button's own styleable, except max_height, which uses the text view's index.
        TypedArray a = enviroment.obtainStyledAttributes(attrs, R.styleable.nvkButton);
        String font_asset_file = a.getString(R.styleable.nvkButton_font_asset_file);
        ((nvkButton)view).stroke_width = a.getDimensionPixelSize(R.styleable.nvkButton_stroke_width,0);
        ((nvkButton)view).stroke_color = a.getColor(R.styleable.nvkButton_stroke_color,((nvkButton)view).stroke_color);
        ((nvkButton)view).min_text_size = a.getFloat(R.styleable.nvkButton_min_text_size,((nvkButton)view).min_text_size);
        ((nvkButton)view).max_text_size = a.getFloat(R.styleable.nvkButton_max_text_size,((nvkButton)view).max_text_size);
        ((nvkButton)view).max_height = a.getFloat(R.styleable.nvkTextView_view_max_height,((nvkButton)view).max_height);
        try
        {
          ((nvkButton)view).font_size = a.getFloat(R.styleable.nvkButton_font_size,((nvkButton)view).font_size);
        }catch(Exception font_exp)
        {
          try
          {
            ((nvkButton)view).font_size = a.getDimension(R.styleable.nvkButton_font_size,((nvkButton)view).font_size);
          }catch(Exception font_exp2)
          {
            Log.e("TEXT_VIEW_UTILS","Cannot set font size");
          }
        }
        ((nvkButton)view).font_size_multiplier = a.getFloat(R.styleable.nvkButton_font_size_multiplier,((nvkButton)view).font_size_multiplier);
        ((nvkButton)view).is_auto_size = a.getBoolean(R.styleable.nvkButton_is_auto_size,((nvkButton)view).is_auto_size);
        ((nvkButton)view).is_marquee = a.getBoolean(R.styleable.nvkButton_is_marquee,((nvkButton)view).is_marquee);
        ((nvkButton)view).marquee_speed = a.getFloat(R.styleable.nvkButton_marquee_speed,((nvkButton)view).marquee_speed);
        ((nvkButton)view).html_auto_links = a.getBoolean(R.styleable.nvkButton_html_auto_links,((nvkButton)view).html_auto_links);
        ((nvkButton)view).is_strikethrough = a.getBoolean(R.styleable.nvkButton_is_strikethrough,((nvkButton)view).is_strikethrough);
        ((nvkButton)view).lined_strikethrough = a.getBoolean(R.styleable.nvkButton_lined_strikethrough,((nvkButton)view).lined_strikethrough);
        ((nvkButton)view).strikethrough_color = a.getColor(R.styleable.nvkButton_strikethrough_color,((nvkButton)view).strikethrough_color);
        ((nvkButton)view).is_box = a.getBoolean(R.styleable.nvkButton_is_box,((nvkButton)view).is_box);
        ((nvkButton)view).custom_size_drawable = a.getBoolean(R.styleable.nvkButton_custom_size_drawable,((nvkButton)view).custom_size_drawable);
        ((nvkButton)view).drawable_width = a.getDimensionPixelSize(R.styleable.nvkButton_drawable_width,0);
        ((nvkButton)view).drawable_height = a.getDimensionPixelSize(R.styleable.nvkButton_drawable_height,0);
        ((nvkButton)view).drawable_color = a.getColor(R.styleable.nvkButton_drawable_color,((nvkButton)view).drawable_color);
        ((nvkButton)view).autofill = a.getBoolean(R.styleable.nvkButton_autofill,true);
        ((nvkButton)view).gradient_text = a.getBoolean(R.styleable.nvkButton_gradient_text,false);
        ((nvkButton)view).gradient_text_start_color = a.getColor(R.styleable.nvkButton_gradient_text_start_color,((nvkButton)view).gradient_text_start_color);
        ((nvkButton)view).gradient_text_end_color = a.getColor(R.styleable.nvkButton_gradient_text_end_color,((nvkButton)view).gradient_text_end_color);
        if(((nvkButton)view).custom_size_drawable)
        {
          RedrawDrawable(view);
        }

        if(((nvkButton)view).html_auto_links)
        {
          SetAutoHtmlLinks(view,true);
        }

        if(!Strings.isEmptyOrNull(font_asset_file))
        {
          ((nvkButton)view).SetFont(font_asset_file);
        }else if(!Strings.isEmptyOrNull(Application.global_font_asset_file))
        {
          ((nvkButton)view).SetFont(Application.global_font_asset_file);
        }

        if(((nvkButton)view).font_size < 0)
        {
          ((nvkButton)view).SetFontSize(((nvkButton)view).font_size);
        }

        if(((nvkButton)view).is_strikethrough&&!((nvkButton)view).lined_strikethrough)
        {
          view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        if(((nvkButton)view).gradient_text)
        {
          SetGradientText(view,((nvkButton)view).gradient_text_start_color,((nvkButton)view).gradient_text_end_color);
        }

        if(((nvkButton)view).is_marquee)
        {
          view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
          view.setSingleLine(true);
          view.setMaxLines(1);
          view.setSelected(true);
          SetMarqueeSpeed(view,((nvkButton)view).marquee_speed);
          view.setMarqueeRepeatLimit(-1);
          view.requestFocus();
        }

        a.recycle();

      }else if(view instanceof nvkEditText)
      {
        // The edit text branch obtains the text view styleable but reads most values with edit
        // text indexes, so each index must line up in both.
        TypedArray a = enviroment.obtainStyledAttributes(attrs, R.styleable.nvkTextView);
        String font_asset_file = a.getString(R.styleable.nvkTextView_font_asset_file);
        ((nvkEditText)view).stroke_width = a.getDimensionPixelSize(R.styleable.nvkEditText_stroke_width,0);
        ((nvkEditText)view).stroke_color = a.getColor(R.styleable.nvkEditText_stroke_color,((nvkEditText)view).stroke_color);
        ((nvkEditText)view).min_text_size = a.getFloat(R.styleable.nvkEditText_min_text_size,((nvkEditText)view).min_text_size);
        ((nvkEditText)view).max_text_size = a.getFloat(R.styleable.nvkEditText_max_text_size,((nvkEditText)view).max_text_size);
        ((nvkEditText)view).max_height = a.getFloat(R.styleable.nvkTextView_view_max_height,((nvkEditText)view).max_height);
        try
        {
          ((nvkEditText)view).font_size = a.getFloat(R.styleable.nvkEditText_font_size,((nvkEditText)view).font_size);
        }catch(Exception font_exp)
        {
          try
          {
            ((nvkEditText)view).font_size = a.getDimension(R.styleable.nvkEditText_font_size,((nvkEditText)view).font_size);
          }catch(Exception font_exp2)
          {
            Log.e("TEXT_VIEW_UTILS","Cannot set font size");
          }
        }
        ((nvkEditText)view).font_size_multiplier = a.getFloat(R.styleable.nvkEditText_font_size_multiplier,((nvkEditText)view).font_size_multiplier);
        ((nvkEditText)view).is_auto_size = a.getBoolean(R.styleable.nvkEditText_is_auto_size,((nvkEditText)view).is_auto_size);
        ((nvkEditText)view).is_marquee = a.getBoolean(R.styleable.nvkEditText_is_marquee,((nvkEditText)view).is_marquee);
        ((nvkEditText)view).marquee_speed = a.getFloat(R.styleable.nvkEditText_marquee_speed,((nvkEditText)view).marquee_speed);
        ((nvkEditText)view).html_auto_links = a.getBoolean(R.styleable.nvkEditText_html_auto_links,((nvkEditText)view).html_auto_links);
        ((nvkEditText)view).is_strikethrough = a.getBoolean(R.styleable.nvkEditText_is_strikethrough,((nvkEditText)view).is_strikethrough);
        ((nvkEditText)view).lined_strikethrough = a.getBoolean(R.styleable.nvkEditText_lined_strikethrough,((nvkEditText)view).lined_strikethrough);
        ((nvkEditText)view).strikethrough_color = a.getColor(R.styleable.nvkEditText_strikethrough_color,((nvkEditText)view).strikethrough_color);
        ((nvkEditText)view).is_box = a.getBoolean(R.styleable.nvkEditText_is_box,((nvkEditText)view).is_box);
        ((nvkEditText)view).custom_size_drawable = a.getBoolean(R.styleable.nvkEditText_custom_size_drawable,((nvkEditText)view).custom_size_drawable);
        ((nvkEditText)view).drawable_width = a.getDimensionPixelSize(R.styleable.nvkEditText_drawable_width,0);
        ((nvkEditText)view).drawable_height = a.getDimensionPixelSize(R.styleable.nvkEditText_drawable_height,0);
        ((nvkEditText)view).drawable_color = a.getColor(R.styleable.nvkEditText_drawable_color,((nvkEditText)view).drawable_color);
        ((nvkEditText)view).autofill = a.getBoolean(R.styleable.nvkEditText_autofill,true);
        ((nvkEditText)view).gradient_text = a.getBoolean(R.styleable.nvkEditText_gradient_text,false);
        ((nvkEditText)view).gradient_text_start_color = a.getColor(R.styleable.nvkEditText_gradient_text_start_color,((nvkEditText)view).gradient_text_start_color);
        ((nvkEditText)view).gradient_text_end_color = a.getColor(R.styleable.nvkEditText_gradient_text_end_color,((nvkEditText)view).gradient_text_end_color);

        if(((nvkEditText)view).custom_size_drawable)
        {
          RedrawDrawable(view);
        }

        if(((nvkEditText)view).html_auto_links)
        {
          SetAutoHtmlLinks(view,true);
        }

        if(!Strings.isEmptyOrNull(font_asset_file))
        {
          ((nvkEditText)view).SetFont(font_asset_file);
        }else if(!Strings.isEmptyOrNull(Application.global_font_asset_file))
        {
          ((nvkEditText)view).SetFont(Application.global_font_asset_file);
        }

        if(((nvkEditText)view).font_size < 0)
        {
          ((nvkEditText)view).SetFontSize(((nvkEditText)view).font_size);
        }

        if(((nvkEditText)view).is_strikethrough&&!((nvkEditText)view).lined_strikethrough)
        {
          view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        if(((nvkEditText)view).gradient_text)
        {
          SetGradientText(view,((nvkEditText)view).gradient_text_start_color,((nvkEditText)view).gradient_text_end_color);
        }

        if(((nvkEditText)view).is_marquee)
        {
          view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
          view.setSingleLine(true);
          view.setMaxLines(1);
          view.setSelected(true);
          SetMarqueeSpeed(view,((nvkEditText)view).marquee_speed);
          view.setMarqueeRepeatLimit(-1);
          view.requestFocus();
        }
        a.recycle();
      }
    }catch (Exception ex)
    {
      Log.e("INFLATE_ERROR",ErrorHandler.PrintError(ex));
    }
  }

  /**
   * Redraws the drawable of the view
   * @param view Specific view to have its drawable redrawn
   */
  public static void RedrawDrawable(TextView view)
  {
    try
    {
      // Each custom type can opt out; only views with the custom size flag set get resized
      // drawables.
      if(view instanceof nvkTextView&&!((nvkTextView)view).isCustomSizeDrawable())
        return;

      if(view instanceof nvkEditText&&!((nvkEditText)view).isCustomSizeDrawable())
        return;

      if(view instanceof nvkButton&&!((nvkButton)view).isCustomSizeDrawable())
        return;

      float[] size;
      int color;

      if(view instanceof nvkTextView)
      {
        size = ((nvkTextView)view).GetDrawableSize();
        color = ((nvkTextView)view).GetDrawableColor();
      }else if(view instanceof nvkEditText)
      {
        size = ((nvkEditText)view).GetDrawableSize();
        color = ((nvkEditText)view).GetDrawableColor();
      }else if(view instanceof nvkButton)
      {
        size = ((nvkButton)view).GetDrawableSize();
        color = ((nvkButton)view).GetDrawableColor();
      }else
      {
        // Plain TextViews have no stored size or color, so they are left as they are.
        return;
      }

      Drawable[] drawables = view.getCompoundDrawables();

      if(drawables != null && drawables.length > 0)
      {
        for(Drawable d : drawables)
        {
          if(d != null)
          {
            // All four compound drawables get the same bounds and tint, from the top-left corner.
            d.setBounds(0,
                    0,
                    (int)size[0],
                    (int)size[1]);
            DrawableCompat.setTint(d, color);
          }
        }

        // Setting the same drawables back makes the view pick up the new bounds, which
        // setCompoundDrawables uses as they are.
        view.setCompoundDrawables(drawables[0], drawables[1],
                drawables[2], drawables[3]);

      }
    }catch(Exception ex)
    {
      ErrorHandler.PrintError(ex);
    }
  }

  /**
   * Sets an html text for a specific view
   * @param view The view to have its text set
   * @param text The text to be set
   */
  public static void SetHtmlText(TextView view, String text) {
    view.setText(Strings.Html(Strings.NullToEmpty(text)));
  }

  /**
   * Sets an html text for a specific view
   * @param view The view to have its text set
   * @param text The text to be set
   * @param read_more_link_click Flag passed on to Strings.Html
   */
  public static void SetHtmlText(TextView view, String text, boolean read_more_link_click) {
    view.setText(Strings.Html(Strings.NullToEmpty(text), read_more_link_click));
  }

  /**
   * Sets an html text for a specific view
   * @param view The view to have its text set
   * @param text The text to be set
   */
  public static void SetHtmlText(TextView view, int text) {
    view.setText(Strings.Html(text));
  }

  /**
   * Sets an html text for a specific view
   * @param view The view to have its text set
   * @param text The text to be set
   * @param read_more_link_click Flag passed on to Strings.Html
   */
  public static void SetHtmlText(TextView view, int text, boolean read_more_link_click) {
    view.setText(Strings.Html(text, read_more_link_click));
  }

  /**
   * Applies a gradient text color to the view
   * @param view The specific view to apply color to
   * @param starting_color Gradient starting color
   * @param ending_color Gradient ending color
   */
  public static void SetGradientText(TextView view, int starting_color, int ending_color)
  {
    if(view instanceof nvkTextView)
    {
      ((nvkTextView)view).gradient_text = true;
    }else if(view instanceof nvkButton)
    {
      ((nvkButton)view).gradient_text = true;
    }else if(view instanceof nvkEditText)
    {
      ((nvkEditText)view).gradient_text = true;
    }
    // The gradient runs vertically from y 0 to the font size, so it spans one line of text; CLAMP
    // holds the end color below that on later lines.
    LinearGradient gradient=new LinearGradient(0,0,0,GetMeasuredFontSize(view),new int[]{starting_color,ending_color},new float[]{0,1}, Shader.TileMode.CLAMP);
    view.getPaint().setShader(gradient);
  }

  /**
   * Removes gradient text from the view
   * @param view The view to have the text gradient removed
   */
  public static void SetGradientTextOff(TextView view)
  {
    // A gradient between two equal colors draws plain text in the current color; the flag is
    // cleared only after that, because SetGradientText sets it to true.
    SetGradientText(view,view.getCurrentTextColor(),view.getCurrentTextColor());
    if(view instanceof nvkTextView)
    {
      ((nvkTextView)view).gradient_text = false;
    }else if(view instanceof nvkButton)
    {
      ((nvkButton)view).gradient_text = false;
    }else if(view instanceof nvkEditText)
    {
      ((nvkEditText)view).gradient_text = false;
    }
  }

  /**
   * Sets a strickethrough line for the view
   * @param view The view to have the strikethrough set
   * @param strikethrough_on If true the strikethrough will be on
   */
  public static void SetStrikethrough(TextView view, boolean strikethrough_on)
  {
    if(view instanceof nvkTextView)
    {
      ((nvkTextView)view).is_strikethrough = strikethrough_on;
      try
      {
        if(((nvkTextView)view).is_strikethrough&&!((nvkTextView)view).lined_strikethrough)
        {
          view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }else
        {
          // The flag is only cleared when present, so a view without it has its paint flags left
          // untouched.
          if((view.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG)>0)
            view.setPaintFlags(view.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }
      }catch (Exception ex)
      {
        ErrorHandler.PrintError(ex);
      }
    }else if(view instanceof nvkEditText)
    {
      ((nvkEditText)view).is_strikethrough = strikethrough_on;
      try
      {
        if(((nvkEditText)view).is_strikethrough&&!((nvkEditText)view).lined_strikethrough)
        {
          view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }else
        {
          if((view.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG)>0)
            view.setPaintFlags(view.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }
      }catch (Exception ex)
      {
        ErrorHandler.PrintError(ex);
      }
    }else if (view instanceof nvkButton)
    {
      ((nvkButton)view).is_strikethrough = strikethrough_on;
      try
      {
        if(((nvkButton)view).is_strikethrough&&!((nvkButton)view).lined_strikethrough)
        {
          view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }else
        {
          if((view.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG)>0)
            view.setPaintFlags(view.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }
      }catch (Exception ex)
      {
        ErrorHandler.PrintError(ex);
      }
    }
  }

  /**
   * Sets a strikethrough line for the view
   * @param view The view to have strikethrough set
   * @param is_lined If true a lined strikethrough is turned on, otherwise the strikethrough is turned off
   * @param strikethrough_color The color of the strikethrough
   */
  public static void SetStrikethrough(TextView view, boolean is_lined, int strikethrough_color)
  {
    if(view instanceof nvkTextView)
    {
      ((nvkTextView)view).strikethrough_color = strikethrough_color;
      // is_lined false does not reset lined_strikethrough; it only passes false on, which turns
      // the strikethrough off.
      if(is_lined)
      {
        ((nvkTextView)view).lined_strikethrough = true;
      }
    }else if(view instanceof nvkEditText)
    {
      ((nvkEditText)view).strikethrough_color = strikethrough_color;
      if(is_lined)
      {
        ((nvkEditText)view).lined_strikethrough = true;
      }
    }else if (view instanceof nvkButton)
    {
      ((nvkButton)view).strikethrough_color = strikethrough_color;
      if(is_lined)
      {
        ((nvkButton)view).lined_strikethrough = true;
      }
    }
    // Passing is_lined as the on flag means a lined request turns strikethrough on, but the paint
    // flag stays off because lined_strikethrough is set.
    SetStrikethrough(view,is_lined);
  }

  /**
   * Gets the measured font size of the view
   * @param view The view to get the measured font size for
   * @return Float with the measured font size
   */
  public static float GetMeasuredFontSize(TextView view)
  {
    // A view that is none of the three custom types keeps 0 here.
    float font_size_to_use=0;

    if (view instanceof nvkTextView)
    {
      font_size_to_use = ((nvkTextView) view).font_size;
    }else if(view instanceof nvkEditText)
    {
      font_size_to_use = ((nvkEditText) view).font_size;
    }else if(view instanceof nvkButton)
    {
      font_size_to_use = ((nvkButton) view).font_size;
    }

    try {
      // Negative font sizes are codes for the named Metrics sizes, from -1 for the smallest to -15
      // for the largest; any other value is returned unchanged as a real size.
      if (font_size_to_use == -1) {
        font_size_to_use = Metrics.TEXT_SIZE_PICO;
      } else if (font_size_to_use == -2) {
        font_size_to_use = Metrics.TEXT_SIZE_PICO_TINY;
      } else if (font_size_to_use == -3) {
        font_size_to_use = Metrics.TEXT_SIZE_TINY;
      } else if (font_size_to_use == -4) {
        font_size_to_use = Metrics.TEXT_SIZE_TINY_SMALL;
      } else if (font_size_to_use == -5) {
        font_size_to_use = Metrics.TEXT_SIZE_SMALL;
      } else if (font_size_to_use == -6) {
        font_size_to_use = Metrics.TEXT_SIZE_SMALL_MEDIUM;
      } else if (font_size_to_use == -7) {
        font_size_to_use = Metrics.TEXT_SIZE_MEDIUM;
      } else if (font_size_to_use == -8) {
        font_size_to_use = Metrics.TEXT_SIZE_MEDIUM_LARGE;
      } else if (font_size_to_use == -9) {
        font_size_to_use = Metrics.TEXT_SIZE_LARGE;
      } else if (font_size_to_use == -10) {
        font_size_to_use = Metrics.TEXT_SIZE_LARGE_BIG;
      } else if (font_size_to_use == -11) {
        font_size_to_use = Metrics.TEXT_SIZE_BIG;
      } else if (font_size_to_use == -12) {
        font_size_to_use = Metrics.TEXT_SIZE_BIG_ENORMOUS;
      } else if (font_size_to_use == -13) {
        font_size_to_use = Metrics.TEXT_SIZE_ENORMOUS;
      } else if (font_size_to_use == -14) {
        font_size_to_use = Metrics.TEXT_SIZE_ENORMOUS_GIGA;
      } else if (font_size_to_use == -15) {
        font_size_to_use = Metrics.TEXT_SIZE_GIGA;
      }
    }catch (Exception ex)
    {

    }
    return font_size_to_use;
  }

  /**
   * Sets the font size for the view
   * @param view The view to have the font size set
   * @param font_size The font size used for the view
   */
  public static void SetFontSize(TextView view, float font_size) {

    if(view instanceof nvkTextView)
    {
      ((nvkTextView)view).font_size = font_size;
    }else if(view instanceof nvkEditText)
    {
      ((nvkEditText)view).font_size = font_size;
    }else if(view instanceof nvkButton)
    {
      ((nvkButton)view).font_size = font_size;
    }

    try {
      // Same negative codes as GetMeasuredFontSize; the value is stored on the view first so later
      // reads see the code, not the resolved size.
      if (font_size == -1) {
        Views.SetTextSize(view, Metrics.TEXT_SIZE_PICO);
      } else if (font_size == -2) {
        Views.SetTextSize(view, Metrics.TEXT_SIZE_PICO_TINY);
      } else if (font_size == -3) {
        Views.SetTextSize(view, Metrics.TEXT_SIZE_TINY);
      } else if (font_size == -4) {
        Views.SetTextSize(view, Metrics.TEXT_SIZE_TINY_SMALL);
      } else if (font_size == -5) {
        Views.SetTextSize(view, Metrics.TEXT_SIZE_SMALL);
      } else if (font_size == -6) {
        Views.SetTextSize(view, Metrics.TEXT_SIZE_SMALL_MEDIUM);
      } else if (font_size == -7) {
        Views.SetTextSize(view, Metrics.TEXT_SIZE_MEDIUM);
      } else if (font_size == -8) {
        Views.SetTextSize(view, Metrics.TEXT_SIZE_MEDIUM_LARGE);
      } else if (font_size == -9) {
        Views.SetTextSize(view, Metrics.TEXT_SIZE_LARGE);
      } else if (font_size == -10) {
        Views.SetTextSize(view, Metrics.TEXT_SIZE_LARGE_BIG);
      } else if (font_size == -11) {
        Views.SetTextSize(view, Metrics.TEXT_SIZE_BIG);
      } else if (font_size == -12) {
        Views.SetTextSize(view, Metrics.TEXT_SIZE_BIG_ENORMOUS);
      } else if (font_size == -13) {
        Views.SetTextSize(view, Metrics.TEXT_SIZE_ENORMOUS);
      } else if (font_size == -14) {
        Views.SetTextSize(view, Metrics.TEXT_SIZE_ENORMOUS_GIGA);
      } else if (font_size == -15) {
        Views.SetTextSize(view, Metrics.TEXT_SIZE_GIGA);
      } else {
        Views.SetTextSize(view,font_size);
      }
    }catch (Exception ex)
    {

    }
  }

  /**
   * Set the font size to be one of the sizes provided by Metrics.TextSize
   * @param view The view to have the font size specified
   * @param font_size The font size provided by Metrics.TextSize
   */
  public static void SetFontSize(TextView view, Metrics.TextSize font_size) {
    try {
      // Each case applies the size directly; unlike the float version, the value is not stored in
      // the view's font_size field.
      switch (font_size)
      {
        case PICO:
          Views.SetTextSize(view, Metrics.TEXT_SIZE_PICO);
          return;
        case PICO_TINY:
          Views.SetTextSize(view, Metrics.TEXT_SIZE_PICO_TINY);
          return;
        case TINY:
          Views.SetTextSize(view, Metrics.TEXT_SIZE_TINY);
          return;
        case TINY_SMALL:
          Views.SetTextSize(view, Metrics.TEXT_SIZE_TINY_SMALL);
          return;
        case SMALL:
          Views.SetTextSize(view, Metrics.TEXT_SIZE_SMALL);
          return;
        case SMALL_MEDIUM:
          Views.SetTextSize(view, Metrics.TEXT_SIZE_SMALL_MEDIUM);
          return;
        case MEDIUM:
          Views.SetTextSize(view, Metrics.TEXT_SIZE_MEDIUM);
          return;
        case MEDIUM_LARGE:
          Views.SetTextSize(view, Metrics.TEXT_SIZE_MEDIUM_LARGE);
          return;
        case LARGE:
          Views.SetTextSize(view, Metrics.TEXT_SIZE_LARGE);
          return;
        case LARGE_BIG:
          Views.SetTextSize(view, Metrics.TEXT_SIZE_LARGE_BIG);
          return;
        case BIG:
          Views.SetTextSize(view, Metrics.TEXT_SIZE_BIG);
          return;
        case BIG_ENORMOUS:
          Views.SetTextSize(view, Metrics.TEXT_SIZE_BIG_ENORMOUS);
          return;
        case ENORMOUS:
          Views.SetTextSize(view, Metrics.TEXT_SIZE_ENORMOUS);
          return;
        case ENORMOUS_GIGA:
          Views.SetTextSize(view, Metrics.TEXT_SIZE_ENORMOUS_GIGA);
          return;
        case GIGA:
          Views.SetTextSize(view, Metrics.TEXT_SIZE_GIGA);
          return;
      }
    }catch (Exception ex)
    {

    }
  }

  /**
   * Setup the marquee effect on the view
   * @param view The view to have the marquee applied
   * @param is_marquee If the marquee effect will be applied to the view
   */
  public static void SetMarquee(TextView view, boolean is_marquee)
  {
    if(view instanceof nvkTextView)
    {
      ((nvkTextView)view).is_marquee = is_marquee;
    }else if(view instanceof nvkEditText)
    {
      ((nvkEditText)view).is_marquee = is_marquee;
    }else if(view instanceof nvkButton)
    {
      ((nvkButton)view).is_marquee = is_marquee;
    }
    // Turning marquee off only clears the field; ellipsize, single line and selection stay as they
    // were.
    if(is_marquee)
    {
      view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
      view.setSingleLine(true);
      view.setMaxLines(1);
      view.setSelected(true);
      view.requestFocus();
    }
  }

  /**
   * Set the marquee effect speed for the view
   * @param view The specific view to have the marquee effect speed set
   * @param speed The speed of the marquee effect
   */
  public static void SetMarqueeSpeed(TextView view, float speed)
  {
    // Setting a speed also marks the view as a marquee view, though the ellipsize and single line
    // settings are not applied here.
    if(view instanceof nvkTextView)
    {
      ((nvkTextView)view).is_marquee = true;
    }else if(view instanceof nvkEditText)
    {
      ((nvkEditText)view).is_marquee = true;
    }else if(view instanceof nvkButton)
    {
      ((nvkButton)view).is_marquee = true;
    }

    Views.SetMarqueeSpeed(view,speed);
  }

  /**
   * Removed the autosizing of the specific view
   * @param view The view to have the autosize removed
   */
  public static void SetAutoSizeOff(TextView view)
  {
    if(view instanceof nvkTextView)
    {
      ((nvkTextView)view).is_auto_size = false;
    }else if(view instanceof nvkEditText)
    {
      ((nvkEditText)view).is_auto_size = false;
    }else if(view instanceof nvkButton)
    {
      ((nvkButton)view).is_auto_size = false;
    }

    try
    {
      view.invalidate();
    }catch (Exception e)
    {

    }
  }

  /**
   * Set the font asset file of the view
   * @param view The view to have the font set
   * @param font_asset_file The font asset file to be set
   */
  public static void SetFont(TextView view, String font_asset_file)
  {
    try
    {
      if (view instanceof nvkTextView) {
        // An empty or null asset name keeps the font already loaded and applies it again, so this
        // also restores a view's stored typeface.
        if (!Strings.isEmptyOrNull(font_asset_file))
          ((nvkTextView) view).font = Typeface.createFromAsset(Application.context.getAssets(), font_asset_file);
        if (((nvkTextView) view).font != null)
          view.setTypeface(((nvkTextView) view).font);
      }else if(view instanceof nvkEditText)
      {
        if (!Strings.isEmptyOrNull(font_asset_file))
          ((nvkEditText) view).font = Typeface.createFromAsset(Application.context.getAssets(), font_asset_file);
        if (((nvkEditText) view).font != null)
          view.setTypeface(((nvkEditText) view).font);
      }else if(view instanceof nvkButton)
      {
        if (!Strings.isEmptyOrNull(font_asset_file))
          ((nvkButton) view).font = Typeface.createFromAsset(Application.context.getAssets(), font_asset_file);
        if (((nvkButton) view).font != null)
          view.setTypeface(((nvkButton) view).font);
      }
    }catch (Exception ex)
    {
      ErrorHandler.PrintError(ex);
    }
  }

  /**
   * Set the autolinks from html to be clickable
   * @param view The view to have the links set
   * @param autolinks If the autolinks will be created
   */
  public static void SetAutoHtmlLinks(TextView view, boolean autolinks)
  {
    if(view instanceof nvkTextView)
    {
      ((nvkTextView)view).html_auto_links = autolinks;
    }else if(view instanceof nvkEditText)
    {
      ((nvkEditText)view).html_auto_links = autolinks;
    }else if(view instanceof nvkButton)
    {
      ((nvkButton)view).html_auto_links = autolinks;
    }

    if (autolinks)
    {
      try {

        // Linkify scans the current text only; text set later is not linked by this call.
        Linkify.addLinks(view, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
        // Without LinkLinkMovementMethod the linked spans would show but not react to taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
      } catch (Exception ex) {

      }
    }
  }

  /**
   * Fit a text to a specific view
   * @param view The view to have the text auto fitted
   * @param text Text to be fitted into text view
   */
  public static void FitText(TextView view, String text) {

    if(view instanceof nvkTextView)
    {
      nvkTextView temp_view = (nvkTextView)view;
      // Guard against re-entry: setTextSize below can trigger a layout that calls back into the
      // fit, and the flag stops that nested run.
      if (((nvkTextView) view).in_fit_process)
        return;

      temp_view.in_fit_process = true;

      float test_size = temp_view.max_text_size; //Start with the maximum text Size

      try {

        // An unmeasured view reports width 0, which would make every text seem too wide and shrink
        // it to the minimum; measuring first gives a real width.
        if (view.getMeasuredWidth() == 0)
          view.measure(view.getLayoutParams().width, view.getLayoutParams().height);

        final int view_width = view.getMeasuredWidth();

        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, test_size);

        // Steps down one pixel at a time from max_text_size. Example: max 30, min 12 and text that
        // fits at 25 stops after five steps at 25; if it never fits the size ends at 12. If max is
        // not above min the loop is skipped and max is used.
        while (test_size > temp_view.min_text_size) {
          // The measured width is scaled by font_size_multiplier, so a multiplier above 1 makes
          // text count as wider and shrinks it sooner. Example: 180 px of text with multiplier 1.2
          // counts as 216 px.
          final int text_width = (int) (view.getPaint().measureText(text) * temp_view.font_size_multiplier);

          // Compare Width of textBox and Width of text

          if (text_width > view_width) {
            // If text size is greater than TextBox, Decrease the text size
            test_size = test_size - 1;
            // Clamps to the minimum rather than going under it, so text that still does not fit at
            // min_text_size is left overflowing.
            if (test_size <= temp_view.min_text_size) { // Decrease the text size until it is greater than the min_text_size

              test_size = temp_view.min_text_size;
              break;
            }

            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, test_size);
          } else {
            break; // if Text Size is even lesser than the view's width, Exit the loop
          }
        }

      } catch (Exception ex) {
        // Sometimes width of the view is unknown and exception occurs
      }
      // Set the final text size
      view.setTextSize(TypedValue.COMPLEX_UNIT_PX, test_size);

      // Cleared only after the final size is set, so the layout it triggers does not start another
      // fit.
      temp_view.in_fit_process = false;
    }else if(view instanceof nvkEditText)
    {
      nvkEditText temp_view = (nvkEditText)view;
      // Same re-entry guard and shrink loop as the text view branch, using the edit text's own
      // bounds and multiplier.
      if (((nvkEditText) view).in_fit_process)
        return;

      temp_view.in_fit_process = true;

      float test_size = temp_view.max_text_size; //Start with the maximum text Size

      try {

        if (view.getMeasuredWidth() == 0)
          view.measure(view.getLayoutParams().width, view.getLayoutParams().height);

        final int view_width = view.getMeasuredWidth();

        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, test_size);

        while (test_size > temp_view.min_text_size) {
          final int text_width = (int) (view.getPaint().measureText(text) * temp_view.font_size_multiplier);

          // Compare Width of textBox and Width of text

          if (text_width > view_width) {
            // If text size is greater than TextBox, Decrease the text size
            test_size = test_size - 1;
            if (test_size <= temp_view.min_text_size) { // Decrease the text size until it is greater than the min_text_size

              test_size = temp_view.min_text_size;
              break;
            }

            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, test_size);
          } else {
            break; // if Text Size is even lesser than the view's width, Exit the loop
          }
        }

      } catch (Exception ex) {
        // Sometimes width of the view is unknown and exception occurs
      }
      // Set the final text size
      view.setTextSize(TypedValue.COMPLEX_UNIT_PX, test_size);

      temp_view.in_fit_process = false;
    }else if(view instanceof nvkButton)
    {
      nvkButton temp_view = (nvkButton)view;
      // Same re-entry guard and shrink loop as the text view branch, using the button's own bounds
      // and multiplier.
      if (((nvkButton) view).in_fit_process)
        return;

      temp_view.in_fit_process = true;

      float test_size = temp_view.max_text_size; //Start with the maximum text Size

      try {

        if (view.getMeasuredWidth() == 0)
          view.measure(view.getLayoutParams().width, view.getLayoutParams().height);

        final int view_width = view.getMeasuredWidth();

        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, test_size);

        while (test_size > temp_view.min_text_size) {
          final int text_width = (int) (view.getPaint().measureText(text) * temp_view.font_size_multiplier);

          // Compare Width of textBox and Width of text

          if (text_width > view_width) {
            // If text size is greater than TextBox, Decrease the text size
            test_size = test_size - 1;
            if (test_size <= temp_view.min_text_size) { // Decrease the text size until it is greater than the min_text_size

              test_size = temp_view.min_text_size;
              break;
            }

            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, test_size);
          } else {
            break; // if Text Size is even lesser than the view's width, Exit the loop
          }
        }

      } catch (Exception ex) {
        // Sometimes width of the view is unknown and exception occurs
      }
      // Set the final text size
      view.setTextSize(TypedValue.COMPLEX_UNIT_PX, test_size);

      temp_view.in_fit_process = false;
    }
  }

  /**
   * Set autosize properties for the view
   * @param view The view to be autosized
   * @param min_size Minimum autosize
   * @param max_size Maximum autosize
   * @param multiplier The multiplier for the autosize
   */
  public static void SetAutoSize(TextView view, float min_size, float max_size, float multiplier) {

    // Only stores the limits and flag; invalidate triggers a redraw for the view to apply them.
    if(view instanceof nvkTextView)
    {
      ((nvkTextView)view).is_auto_size = true;
      ((nvkTextView) view).min_text_size = min_size;
      ((nvkTextView) view).max_text_size = max_size;
      ((nvkTextView) view).font_size_multiplier = multiplier;
    }else if(view instanceof nvkEditText)
    {
      ((nvkEditText)view).is_auto_size = true;
      ((nvkEditText) view).min_text_size = min_size;
      ((nvkEditText) view).max_text_size = max_size;
      ((nvkEditText) view).font_size_multiplier = multiplier;
    }else if(view instanceof nvkButton)
    {
      ((nvkButton)view).is_auto_size = true;
      ((nvkButton) view).min_text_size = min_size;
      ((nvkButton) view).max_text_size = max_size;
      ((nvkButton) view).font_size_multiplier = multiplier;
    }
    // Errors from invalidate are ignored; the stored settings stay in place.
    try
    {
      view.invalidate();
    }catch (Exception e)
    {

    }
  }

  /**
   * Autosize a group of views at the same size
   * @param group The group of views to be autosized
   */
  public static void AutoSizeGroup(final TextView[] group)
  {
    // Null or empty groups are ignored; a null entry inside the group makes the loop throw, and
    // the error is printed.
    if(group == null || group.length == 0)
      return;

    try {
      for(int i = 0; i < group.length; i++)
      {
        // Setting the text again to itself makes each view redo its sizing before the delayed step
        // compares sizes.
        group[i].setText(group[i].getText().toString());
      }

      // Runs 100 ms later so each view can lay out and autosize with the text just set before its
      // size is read; reading at once would see the old sizes.
      Threads.RunOnUIDelayed(new Runnable() {
        @Override
        public void run() {
          try
          {
            // Seed above any expected text size; the loop lowers it to the smallest current size
            // in the group, so a group whose sizes all exceed 1000 px keeps 1000.
            float min_size = 1000;

            for(int i = 0;i < group.length;i ++)
            {
              if(min_size > group[i].getTextSize())
                min_size = group[i].getTextSize();
            }

            for(int i = 0;i < group.length;i ++)
            {
              group[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, min_size);

              // Min and max both become the shared smallest size, so a later fit keeps each member
              // at that size instead of growing back.
              if(group[i] instanceof  nvkTextView)
                SetAutoSize(group[i],min_size,min_size,((nvkTextView) group[i]).font_size_multiplier);
              else if(group[i] instanceof nvkEditText)
                SetAutoSize(group[i],min_size,min_size,((nvkEditText) group[i]).font_size_multiplier);
              else if(group[i] instanceof  nvkButton)
                SetAutoSize(group[i],min_size,min_size,((nvkButton) group[i]).font_size_multiplier);

              group[i].requestLayout();
            }

          }catch (Exception e)
          {
            ErrorHandler.PrintError(e);
          }
        }
      },100);
    }catch (Exception ex)
    {
      ErrorHandler.PrintError(ex);
    }
  }

  /**
   * Select all the text of an EditText
   * @param editText The EditText to have text selected
   */
  public static void SelectAll(final EditText editText)
  {
    if(editText == null)
      return;

    // Posted so the selection runs after any pending text or layout change on the UI thread; it
    // selects from 0 to the text length.
    editText.post(()->editText.setSelection(0, Strings.NullToEmpty(editText.getText().toString()).length()));
  }

}
