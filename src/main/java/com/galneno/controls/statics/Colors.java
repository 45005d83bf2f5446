package com.galneno.controls.statics;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Color helper methods
 */
public class Colors
{
    /**
     * Returns a color associated with a particular resource ID.
     * If the resource holds a complex ColorStateList, then the
     * default color from the set is returned.
     */
    public static int Color(int resource)
    {
        return Application.context.getResources().getColor(resource);
    }

    public static int Color(String resource)
    {
        // A missing '#' is added, so "ff0000" and "#ff0000" both parse. A null input throws, and a
        // malformed one throws IllegalArgumentException.
        if (!resource.startsWith("#"))
        {
            resource = "#" + resource;
        }

        return Color.parseColor(resource);
    }
    
    /**
     * Moves each channel toward white by factor and drops alpha. For example, r=100 with factor
     * 0.5 gives 100+155*0.5 = 177.
     */
    public static int Tint(int color, float factor)
    {
        final int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        
        return Color.rgb((int) (r + (255 - r) * factor), (int) (g + (255 - g) * factor), (int) (b + (255 - b) * factor));
    }
    
    /**
     * Moves each channel toward black by factor and drops alpha. For example, r=200 with factor
     * 0.25 gives 150.
     */
    public static int Shade(int color, float factor)
    {
        final int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        
        return Color.rgb((int) (r * (1f - factor)), (int) (g * (1f - factor)), (int) (b * (1f - factor)));
    }
    
    /**
     * Linear blend from color (factor 0) to overlayColor (factor 1). The result is always opaque.
     */
    public static int Overlay(int color, int overlayColor, float factor)
    {
        final int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        
        return Color.rgb((int) (r + (Color.red(overlayColor) - r) * factor), (int) (g + (Color.green(overlayColor) - g) * factor), (int) (b + (Color.blue(overlayColor) - b) * factor));
    }

    public static int Get(final int resource_id)
    {
        return Application.context.getResources().getColor(resource_id);
    }

    public static int get(final int resource_id)
    {
        return Get(resource_id);
    }

    public static int GetColor(final int target)
    {
        // getColor(int, Theme) exists only from API 23, so earlier versions use the deprecated
        // overload.
        if (Build.VERSION.SDK_INT < 23)
        {
            return Application.context.getResources().getColor(target);
        }
        else
        {
            return Application.context.getResources().getColor(target, Application.context.getTheme());
        }
    }

    /**
     * Gets the expected status bar color for the target activity, dialog or window.
     * For whatever reason there should be an error, return 0.
     */
    public static int GetStatusBarColor(final Object object)
    {
        // Returns 0 both for errors and for unsupported types, so 0 cannot be told apart from a
        // real transparent color.
        try
        {
            if (object != null)
            {
                if (object instanceof Activity)
                {
                    return GetStatusBarColor((Activity)object);
                }
                else if (object instanceof Dialog)
                {
                    return GetStatusBarColor((Dialog)object);
                }
                else if (object instanceof Window)
                {
                    return GetStatusBarColor((Window)object);
                }
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }

        return 0;
    }

    /**
     * Gets the expected status bar color for the target activity.
     * For whatever reason there should be an error, return 0.
     */
    public static int GetStatusBarColor(final Activity target_activity)
    {
        try
        {
            if (target_activity != null && target_activity.getWindow() != null)
            {
                return GetStatusBarColor(target_activity.getWindow());
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }

        return 0;
    }

    /**
     * Gets the expected status bar color for the target modal.
     * For whatever reason there should be an error, return 0.
     */
    public static int GetStatusBarColor(final Dialog target_dialog)
    {
        try
        {
            if (target_dialog != null && target_dialog.getWindow() != null)
            {
                return GetStatusBarColor(target_dialog.getWindow());
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }

        return 0;
    }

    /**
     * Gets the expected status bar color for the target window.
     * For whatever reason there should be an error, return 0.
     */
    public static int GetStatusBarColor(final Window target_window)
    {
        try
        {
            if (target_window != null)
            {
                return target_window.getStatusBarColor();
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }

        return 0;
    }

    /**
     * Adjust status bar color
     * @param target_container Accepts `Activity`, `Dialog` or `Window`
     * @param color_arg color value
     */
    public static void ColorStatusBar(final Object target_container, final int color_arg)
    {
        try
        {
            Window window = null;

            if (target_container instanceof Activity)
            {
                window = ((Activity)target_container).getWindow();
            }
            else if (target_container instanceof Dialog)
            {
                window = ((Dialog)target_container).getWindow();
            }
            else if (target_container instanceof Window)
            {
                window = (Window)target_container;
            }
            else
            {
                return;
            }

            if (window != null)
            {
                // Black status and navigation bars together mean the system draws no bar
                // backgrounds, so the flag is cleared. Any other color needs the flag set, or
                // setStatusBarColor has no effect.
                if (color_arg == Color.BLACK && window.getNavigationBarColor() == Color.BLACK)
                {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                }
                else
                {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                }

                window.setStatusBarColor(color_arg);
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Mix two colors
     *
     * @param color_a
     * @param color_b
     * @param fade_intensity The fraction [0-1] of the first color to mix with the second one.
     * @return
     */
    public static int Mix(int color_a, int color_b, float fade_intensity)
    {
        // fade_intensity is the weight of color_a. For example, with 0.25, a channel of 200 in a
        // and 0 in b gives 50. Values outside 0 to 1 wrap because of the & 0xff mask.
        float opposite_fade_intensity = 1 - fade_intensity;

        int blue = (int)((0xff & color_a) * fade_intensity + (0xff & color_b) * opposite_fade_intensity) & 0xff;

        int alpha = (int)((0xff & (color_a >> 24)) * fade_intensity + (0xff & (color_b >> 24)) * opposite_fade_intensity) & 0xff;
        int red = (int)((0xff & (color_a >> 16)) * fade_intensity + (0xff & (color_b >> 16)) * opposite_fade_intensity) & 0xff;
        int green = (int)((0xff & (color_a >> 8)) * fade_intensity + (0xff & (color_b >> 8)) * opposite_fade_intensity) & 0xff;
        return ((alpha << 24) | (red << 16) | (green << 8) | blue);
    }

    public static final Map<String, Integer> alias = new HashMap<>();
}
