package com.galneno.controls.statics;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galneno.controls.R;
import com.galneno.controls.objects.cmnScroller;
import gr.cyravio.plus4u.statics.Compatibility;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

// This class contains static methods for manipulating the views
public class Views {

    // Layout size constants and the view id counter
    public static final int WRAP_CONTENT = -2;
    public static final int MATCH_PARENT = -1;
    public static final int FILL_PARENT = -1;
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    // Retrieves a unique identifier
    public static int GenerateViewId() {
        return View.generateViewId();
    }

    // Used to consume touch (and probably other) events in a view
    public static final View.OnTouchListener on_touch_consume = new View.OnTouchListener() { public boolean onTouch(View view, MotionEvent motionEvent) { return true; } };
    public static final View.OnClickListener on_click_consume = new View.OnClickListener() {@Override public void onClick(View view) { }};
    public static final View.OnLongClickListener on_long_click_consume = new View.OnLongClickListener() {@Override public boolean onLongClick(View view) { return true; }};

    // Shows / Hides a view
    public static void Show(View view) {
        try { view.setVisibility(View.VISIBLE); } catch (Exception ex) { }
    }

    public static void Hide(View view) {
        try { view.setVisibility(View.GONE); } catch (Exception ex) { }
    }

    public static void Invisible(View view) {
        try { view.setVisibility(View.INVISIBLE); } catch (Exception ex) { }
    }

    // Sets the width / height of a view through its layout parameters
    public static void SetWidth(View view, float new_width) {
        // Silently does nothing when the view has no layout params yet.
        try { view.getLayoutParams().width = (int)new_width; view.requestLayout(); } catch (Exception ex) { }
    }

    public static void SetWidthWrap(View view) {
        try { view.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT; view.requestLayout(); } catch (Exception ex) { }
    }

    public static void SetWidthMatch(View view) {
        try { view.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT; view.requestLayout(); } catch (Exception ex) { }
    }

    public static void SetHeightWrap(View view) {
        try { view.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT; view.requestLayout(); } catch (Exception ex) { }
    }

    public static void SetHeightMatch(View view) {
        try { view.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT; view.requestLayout(); } catch (Exception ex) { }
    }

    public static void SetHeight(View view, float new_height) {
        try { view.getLayoutParams().height = (int)new_height; view.requestLayout(); } catch (Exception ex) { }
    }

    public static void SetDimensions(View view, float new_width, float new_height) {
        try { view.getLayoutParams().width = (int)new_width; view.getLayoutParams().height = (int)new_height; view.requestLayout(); } catch (Exception ex) { }
    }

    // Used to force a view to be measured - Needed when the view is not yet attached to a controller
    public static int[] measureView(View view) {
        // Measure the view
        view.measure(Metrics.screenWidth, Metrics.screenHeight);
        // Return an array containing the width / height that was measured - measured width & height is in pixels
        return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
    }

    // Creates new LayoutParams with the given width and height
    public static ViewGroup.LayoutParams newLayoutParams(float width, float height) {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int)width, (int)height);
        return layoutParams;
    }
    public static ViewGroup.LayoutParams newLayoutParams_Match_Wrap() { return newLayoutParams(Views.MATCH_PARENT, Views.WRAP_CONTENT);}
    public static ViewGroup.LayoutParams newLayoutParams_Match_Match() { return newLayoutParams(Views.MATCH_PARENT, Views.MATCH_PARENT);}
    public static ViewGroup.LayoutParams newLayoutParams_Wrap_Wrap() { return newLayoutParams(Views.WRAP_CONTENT, Views.WRAP_CONTENT);}
    public static ViewGroup.LayoutParams newLayoutParams_Wrap_Match() { return newLayoutParams(Views.WRAP_CONTENT, Views.MATCH_PARENT);}

    // Set the width of a view
    public static ViewGroup.LayoutParams setWidth(View view, float width) {
        // Use the parent's layout params : The layout params depend on the parent
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof RelativeLayout.LayoutParams) ((RelativeLayout.LayoutParams)params).width = (int)width;
        else if (params instanceof LinearLayout.LayoutParams) ((LinearLayout.LayoutParams)params).width = (int)width;
        else if (params instanceof FrameLayout.LayoutParams) ((FrameLayout.LayoutParams)params).width = (int)width;
        else params.width = (int)width;
        view.setLayoutParams(params);
        // Return the updated parameters
        return params;
    }

    // Set the height of a view
    public static ViewGroup.LayoutParams setHeight(View view, float height) {
        // Use the parent's layout params : The layout params depend on the parent
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof RelativeLayout.LayoutParams) ((RelativeLayout.LayoutParams)params).height = (int)height;
        else if (params instanceof LinearLayout.LayoutParams) ((LinearLayout.LayoutParams)params).height = (int)height;
        else if (params instanceof FrameLayout.LayoutParams) ((FrameLayout.LayoutParams)params).height = (int)height;
        else params.height = (int)height;
        view.setLayoutParams(params);
        // Return the updated parameters
        return params;
    }

    // Sets the gravity of a view within a Linear layout - e.g. LEFT, CENTER_HORIZONTAL, RIGHT, etc.
    public static void setLayoutGravity(View view, int gravity) {
        // Throws ClassCastException when the parent is not a LinearLayout, or a
        // NullPointerException when the view has no params. Nothing is caught, and no relayout is
        // requested.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
        params.gravity = gravity;
    }

    // Sets the weight of a view within a LinearLayout
    public static void setWeight(View view, float weight) {
        // Failures, such as a parent that is not a LinearLayout, are silently ignored. No relayout
        // is requested, so the new weight takes effect on the next layout pass.
        try { ((LinearLayout.LayoutParams)view.getLayoutParams()).weight = weight; } catch (Exception ex) {}
    }

    // Sets the size of a textview
    public static void SetTextSize(TextView view, float text_size) {
        // The size is in raw pixels, not scaled sp. The Metrics constants are therefore expected
        // to be already in pixels.
        try { view.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size); } catch (Exception ex) { }
    }

    public static void SetTextSizeTiny(TextView view) {
        SetTextSize(view, Metrics.TEXT_SIZE_TINY);
    }

    public static void SetTextSizeTinySmall(TextView view) {
        SetTextSize(view, Metrics.TEXT_SIZE_TINY_SMALL);
    }

    public static void SetTextSizeSmall(TextView view) {
        SetTextSize(view, Metrics.TEXT_SIZE_SMALL);
    }

    public static void SetTextSizeSmallMedium(TextView view) {
        SetTextSize(view, Metrics.TEXT_SIZE_SMALL_MEDIUM);
    }

    public static void SetTextSizeMedium(TextView view) {
        SetTextSize(view, Metrics.TEXT_SIZE_MEDIUM);
    }

    public static void SetTextSizeMediumLarge(TextView view) {
        SetTextSize(view, Metrics.TEXT_SIZE_MEDIUM_LARGE);
    }

    public static void SetTextSizeLarge(TextView view) {
        SetTextSize(view, Metrics.TEXT_SIZE_LARGE);
    }

    public static void SetTextSizeLargeBig(TextView view) {
        SetTextSize(view, Metrics.TEXT_SIZE_LARGE_BIG);
    }

    public static void SetTextSizeBig(TextView view) {
        SetTextSize(view, Metrics.TEXT_SIZE_BIG);
    }

    public static void SetTextSizeDefault(TextView view) {
        SetTextSize(view, Metrics.TEXT_SIZE_DEFAULT);
    }

    // Strikes through a TextView
    public static void StrikeThrough(TextView view) {
        try { view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); } catch (Exception ex) { }
    }

    // Make text in a text view bold
    public static void MakeTextBold(TextView view) {
        try { view.setTypeface(null, Typeface.BOLD); } catch (Exception ex) { }
    }

    public static void MakeTextNormal(TextView view) {
        try { view.setTypeface(null, Typeface.NORMAL); } catch (Exception ex) { }
    }

    public static void MakeTextItalic(TextView view) {
        try { view.setTypeface(null, Typeface.ITALIC); } catch (Exception ex) { }
    }

    public static void MakeTextBoldItalic(TextView view) {
        try { view.setTypeface(null, Typeface.BOLD_ITALIC); } catch (Exception ex) { }
    }

    // Sets the padding of a view
    public static void setPadding(View view, int padding) {
        view.setPadding(padding, padding, padding, padding);
    }

    // Add / Set the Layout Margin of a view
    public static void setMargin(View view, int margin) {
        setMargin(view, margin, margin, margin, margin);
    }

    /**
     * Only LinearLayout, RelativeLayout and FrameLayout params are handled. For any other parent,
     * the margins are left unchanged without an error.
     */
    public static void setMargin(View view, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams params = null;
        // Use the parent's layout params : The layout params depend on the parent
        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) params = (LinearLayout.LayoutParams) view.getLayoutParams();
        else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // If the layout params were not found, do nothing
        if (params == null) { return; }
        // Otherwise, we have the layout parameters that we can use to set the margin
        params.leftMargin = left;
        params.rightMargin = right;
        params.topMargin = top;
        params.bottomMargin = bottom;
        // Set the layout params of the view to the new params
        view.setLayoutParams(params);
        view.requestLayout();
    }
    public static void SetMarginLeft(View view, int left) {
        ViewGroup.MarginLayoutParams params = null;
        // Use the parent's layout params : The layout params depend on the parent
        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) params = (LinearLayout.LayoutParams) view.getLayoutParams();
        else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // If the layout params were not found, do nothing
        if (params == null) { return; }
        // Otherwise, we have the layout parameters that we can use to set the margin
        params.leftMargin = left;
        // Set the layout params of the view to the new params
        view.setLayoutParams(params);
        view.requestLayout();
    }
    public static void SetMarginRight(View view, int right) {
        ViewGroup.MarginLayoutParams params = null;
        // Use the parent's layout params : The layout params depend on the parent
        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) params = (LinearLayout.LayoutParams) view.getLayoutParams();
        else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // If the layout params were not found, do nothing
        if (params == null) { return; }
        // Otherwise, we have the layout parameters that we can use to set the margin
        params.rightMargin = right;
        // Set the layout params of the view to the new params
        view.setLayoutParams(params);
        view.requestLayout();
    }
    public static void SetMarginTop(View view, int top) {
        ViewGroup.MarginLayoutParams params = null;
        // Use the parent's layout params : The layout params depend on the parent
        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) params = (LinearLayout.LayoutParams) view.getLayoutParams();
        else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // If the layout params were not found, do nothing
        if (params == null) { return; }
        // Otherwise, we have the layout parameters that we can use to set the margin
        params.topMargin = top;
        // Set the layout params of the view to the new params
        view.setLayoutParams(params);
        view.requestLayout();
    }
    public static void SetMarginBottom(View view, int bottom) {
        ViewGroup.MarginLayoutParams params = null;
        // Use the parent's layout params : The layout params depend on the parent
        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) params = (LinearLayout.LayoutParams) view.getLayoutParams();
        else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // If the layout params were not found, do nothing
        if (params == null) { return; }
        // Otherwise, we have the layout parameters that we can use to set the margin
        params.bottomMargin = bottom;
        // Set the layout params of the view to the new params
        view.setLayoutParams(params);
        view.requestLayout();
    }

    // Scrolls a scroll view to a given view
    public static void ScrollToView(final ScrollView scroll_view, final View view_to_scroll) {
        ScrollToView(scroll_view, view_to_scroll, 0);
    }
    /**
     * Adds up the top offsets of each ancestor until the scroll view or its single direct child is
     * reached. This gives the target's y position inside the scrolled content. For example, a
     * target at top 40 inside a layout at top 300 inside the content child scrolls to 340 +
     * extra_margin.
     */
    public static void ScrollToView(final ScrollView scroll_view, final View view_to_scroll, int extra_margin) {
        try {
            View scroll_view_child = scroll_view.getChildAt(0);
            // Starts from the view's own top plus the caller's extra margin. A negative margin
            // stops the scroll above the view.
            int bottom = view_to_scroll.getTop()+extra_margin;
            // Retrieve the first parent of the view to scroll
            View parent = (View)view_to_scroll.getParent();
            // The walk stops at the scroll view's content child, because the child's own top is
            // not part of the scroll offset.
            while (parent != null && !parent.equals(scroll_view) && !parent.equals(scroll_view_child)) {
                bottom += parent.getTop();
                parent = (View)parent.getParent();
            }
            // If we have found a parent, scroll to the height of each parent level
            if (parent != null) {
                scroll_view.smoothScrollTo(0, bottom);
            }
        } catch (Exception ex) { }
    }

    // Retrieves the top coordinate of a given view based on a parent / ancestor view
    public static int GetTop(View child, View parent) { return GetCoords(child, parent)[1]; }
    public static int GetLeft(View child, View parent) { return GetCoords(child, parent)[0]; }

    // Retrieves the top / left coordinate of a given view based on a parent / ancestor view
    public static int[] GetCoords(View child, View parent) {
        int[] coords = new int[]{0, 0};
        // Validate parameters, and the fact that for our use, the parent of the child must be a viewgroup
        if (child == null || parent == null || !(parent instanceof ViewGroup)) return coords;

        // Add to the method that will be returned
        coords[0] += child.getLeft(); coords[1] += child.getTop();

        // If the parent of the view is not the 'parent' passed by the caller
        if (child.getParent() instanceof View && child.getParent() != parent) {
            int[] prm = GetCoords((View)child.getParent(), parent);
            coords[0] += prm[0]; coords[1] += prm[1];
        }
        return coords;
    }

    // Scrolls a scroll view vertically
    public static void ScrollVerticalTo(final ScrollView viewScroll, int y, int duration) {
        try {
            ValueAnimator animator = ValueAnimator.ofInt(viewScroll.getScrollY(), y);
            animator.setDuration(duration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    try { viewScroll.scrollTo(0, (Integer) valueAnimator.getAnimatedValue()); } catch (Exception ex) { }
                }
            });
            animator.start();
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }

    // Scrolls a scroll view horizontally
    public static void ScrollHorizontalTo(final HorizontalScrollView viewScroll, int x, int duration) {
        try {
            ValueAnimator animator = ValueAnimator.ofInt(viewScroll.getScrollX(), x);
            animator.setDuration(duration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    try { viewScroll.scrollTo((Integer) valueAnimator.getAnimatedValue(), 0); } catch (Exception ex) { }
                }
            });
            animator.start();
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }

    // Extends a text view by enabling HTML Patterns
    public static void EnableHtmlTextView(TextView text_view) {
        // Process links and make links clickable
        try {
            Linkify.addLinks(text_view, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
            text_view.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }

    // Changes the default speed of the marquee in a TextView
    public static void SetMarqueeSpeed(final TextView tv, final float speed) {
        try {
            tv.setSelected(true);
            // Use a post in case the text view has not yet loaded
            tv.post(new Runnable() {
                @Override
                public void run() {
                    // Use reflection to find the 'marquee' object and its 'pixelsPerSecond' field
                    try {
                        // These are platform-internal field names. If a platform version renames
                        // them, the lookup throws, the error is logged, and the speed stays at its
                        // default.
                        Field f_mMarquee = TextView.class.getDeclaredField("mMarquee");
                        f_mMarquee.setAccessible(true);
                        Object mMarquee = f_mMarquee.get(tv);
                        // If the marquee object is not null, then we can change its speed
                        if (mMarquee != null) {
                            Field f_mPixelsPerSecond = mMarquee.getClass().getDeclaredField("mPixelsPerSecond");
                            f_mPixelsPerSecond.setAccessible(true);
                            f_mPixelsPerSecond.setFloat(mMarquee, speed);
                        }
                    } catch (Exception ex) { ErrorHandler.PrintError(ex); }
                }
            });
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }

    // Scrolls to the bottom / top of a scrollview
    public static void ScrollToBottom(final ScrollView scroll_view) {
        Threads.RunOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                try { scroll_view.fullScroll(View.FOCUS_DOWN); } catch (Exception ex) { }
            }
        }, 100);
    }
    public static void ScrollToTop(final ScrollView scroll_view) {
        Threads.RunOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                try { scroll_view.fullScroll(View.FOCUS_UP); } catch (Exception ex) { }
            }
        }, 100);
    }

    // Scrolls to the left / right of a scrollview
    public static void ScrollToLeft(final HorizontalScrollView scroll_view) {
        Threads.RunOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                try { scroll_view.fullScroll(View.FOCUS_LEFT); } catch (Exception ex) { }
            }
        }, 100);
    }
    public static void ScrollToRight(final HorizontalScrollView scroll_view) {
        Threads.RunOnUIDelayed(new Runnable() {
            @Override
            public void run() {
                try { scroll_view.fullScroll(View.FOCUS_RIGHT); } catch (Exception ex) { }
            }
        }, 100);
    }

    // Reset the password font
    public static void FixPasswordFont(EditText edit_text) {
        try {
            edit_text.setTypeface(Typeface.DEFAULT);
            edit_text.setTransformationMethod(new PasswordTransformationMethod());
        } catch (Exception ex) { }
    }

    // Finds all views with a given tag contained in a 'root' view group
    public static List<View> FindViewsWithTag(ViewGroup root, String tag) {
        List<View> views = new ArrayList<View>();
        if (root == null || Strings.isEmptyOrNull(tag))
            return views;
        try {
            if (root.getTag() != null && root.getTag().equals(tag)) {
                views.add(root);
            }
        } catch (Exception ex) { }
        // Then process its children
        GetChildren(root, views, tag);
        return views;
    }

    // Returns the first parent view of a given 'child' view with the given string tag
    public static ViewGroup FindParentWithTag(View child, String tag) {
        if (child == null || Strings.isEmptyOrNull(tag))
            return null;
        ViewGroup parent = child.getParent() instanceof ViewGroup ? (ViewGroup)child.getParent() : null;
        if (parent == null)
            return null;
        if (parent.getTag() != null && parent.getTag() instanceof String && parent.getTag().equals(tag))
            return parent;
        return FindParentWithTag(parent, tag);
    }

    // Returns the first child view of a given view with the given string tag
    public static View FindChildWithTag(ViewGroup parent, String tag) {
        if (parent == null || Strings.isEmptyOrNull(tag))
            return null;
        int count = parent.getChildCount();
        if (count == 0)
            return null;
        for (int i = 0; i < count; i++) {
            View view = parent.getChildAt(i);
            if (view.getTag() != null && view.getTag() instanceof String && view.getTag().equals(tag))
                return view;
            else if (view instanceof ViewGroup) {
                View found = FindChildWithTag((ViewGroup)view, tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    // Retrieves the children of a view group with a given string tag
    private static void GetChildren(ViewGroup root, List<View> views, String tag) {
        // Count the number of children
        int count = root.getChildCount();
        for (int i = 0; i < count; i++) {
            // Get a reference to the child at the i-th position
            View child = root.getChildAt(i);
            // If the child has the specified tag, add it to the result
            if (child.getTag() != null && child.getTag().equals(tag))
                views.add(child);
            // If the child is a view group itself, find the views having the specified tag
            if (child instanceof ViewGroup)
                GetChildren((ViewGroup)child, views, tag);
        }
    }

    // Retrieves the visible rectangle of a given view
    public static Rect GetVisibleRectangle(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect;
    }

    // Compares the on-screen top of a view with the on-screen bottom of another view
    public static boolean IsViewVisible(View view, View parent) {
        Rect rect = new Rect();
        int[] parent_location = new int[2];
        parent.getLocationOnScreen(parent_location);
        rect.set(parent_location[0], parent_location[1], parent_location[0] + parent.getWidth(), parent_location[1] + parent.getHeight());
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        // Uses a strict comparison, so a top exactly equal to the bottom edge returns false.
        return (location[1] < rect.bottom);
    }

    // Methods that measure a view with the given layout size constants
    public static View Measure_MatchWrap(View view) { view.measure(Views.MATCH_PARENT, Views.WRAP_CONTENT); return view; }
    public static View Measure_MatchMatch(View view) { view.measure(Views.MATCH_PARENT, Views.MATCH_PARENT); return view; }
    public static View Measure_WrapWrap(View view) { view.measure(Views.WRAP_CONTENT, Views.WRAP_CONTENT); return view; }

    // Sets the style of a text view
    public static View SetStyle(TextView text_view, int style) {
        // setTextAppearance(int) only exists from API 23. Older versions need the Context
        // overload.
        if (Build.VERSION.SDK_INT < 23)
            text_view.setTextAppearance(text_view.getContext(), style);
        else
            text_view.setTextAppearance(style);
        return text_view;
    }

    // Sets the View ID of a view
    public static void SetViewId(View view, int id) {
        View.generateViewId();
        view.setId(id);
    }

    // Changes the alpha value of a view
    public static void SetAlpha(View view, float alpha) {
        // Fades from alpha to the same alpha with a duration of 0, which sets the alpha
        // immediately.
        Animations.FadeTo(view, alpha, alpha, 0);
    }

    // Retrieves the drawable object with the given resource id
    public static Drawable getDrawable(int resource_id) {
        // Uses the application context's theme, so theme attributes resolve against the
        // application theme instead of an activity theme.
        return Application.context.getResources().getDrawable(resource_id, Application.context.getTheme());
    }

    // Sets the background drawable of a view
    public static void setBackground(View view, int background_id) {
        // A resource id of 0 clears the background instead of looking up a drawable.
        setBackground(view, background_id == 0 ? null : getDrawable(background_id), false);
    }

    public static void setBackground(View view, int background_id, boolean clear_padding) {
        setBackground(view, background_id == 0 ? null : getDrawable(background_id), clear_padding);
    }

    public static void setBackground(View view, Drawable background) {
        setBackground(view, background, false);
    }

    /**
     * When clear_padding is false, the padding is read before the background change and re-applied
     * afterwards. This matters because setting a drawable can replace the view's padding with the
     * drawable's own padding.
     */
    public static void setBackground(View view, Drawable background, boolean clear_padding) {
        // Does not maintain padding
        if (clear_padding) {
            try {
                if (Compatibility.AndroidAPIVersion >= 16)
                    view.setBackground(background);
                else
                    view.setBackgroundDrawable(background);
            } catch (Exception ex) { }
        // Maintains the padding for the view
        } else {
            try {
                int left = view.getPaddingLeft();
                int right = view.getPaddingRight();
                int top = view.getPaddingTop();
                int bottom = view.getPaddingBottom();

                // This has its own try, so that a failure to set the background still lets the
                // saved padding be restored below.
                try {
                    if (Compatibility.AndroidAPIVersion >= 16)
                        view.setBackground(background);
                    else
                        view.setBackgroundDrawable(background);
                } catch (Exception ex) { }

                view.setPadding(left, top, right, bottom);
            } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        }
    }
    /**
     * Returns the color only for a plain ColorDrawable background. Any other drawable, or no
     * background, gives 0, which is the same value as a fully transparent color.
     */
    public static int getBackgroundColor(View view) {
        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            return ((ColorDrawable)background).getColor();
        }
        return 0;
    }

    // Executes the code in 'run' after the view's size has been retrieved
    public static void MeasureView(final View view, final Runnable runnableCallBack) { MeasureView(view, runnableCallBack, 50, 100); }
    /**
     * Polls the view until it reports a non-zero measured width and height, then runs the callback
     * on the UI thread. The first check runs on the next pass of the view's message queue, and
     * each retry waits delayForRetry milliseconds. With the defaults of 50 retries and 100 ms, the
     * check gives up after about 5 seconds, logs an error and never runs the callback.
     */
    public static void MeasureView(final View view, final Runnable runnableCallBack, final int maxRetries, final int delayForRetry) {
        try {
            // A one-element array so the anonymous Runnable can increment a counter shared across
            // all of its re-posts, since captured locals must be final.
            final int[] retries = new int[1];
            view.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The counter is incremented before the comparison, so the check runs at
                        // most maxRetries times. With maxRetries of 0, the first pass already
                        // exceeds the limit.
                        if (++retries[0] > maxRetries) {
                            Log.e("MeasureView","Retries exceeded limit");
                            return;
                        }
                        // A zero in either dimension means layout has not finished yet. A view
                        // whose real size is 0 in one dimension keeps retrying until the limit is
                        // reached.
                        if (view.getMeasuredWidth() == 0 || view.getMeasuredHeight() == 0) {
                            // Re-posts this same Runnable instance, so the retry counter carries
                            // over between attempts.
                            view.postDelayed(this, delayForRetry); return;
                        }
                    } catch (Exception ex) { ErrorHandler.PrintError(ex); return; }
                    try {
                        // Exceptions thrown by the callback are swallowed here, so a failing
                        // callback does not reach the error handler.
                        runnableCallBack.run();
                    } catch (Exception ex) { }
                }
            });
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }

    // Measures the view and calls the callback method once the dimensions of the view are available
    public static void MeasureView(final View view, final Handler.Callback callback) { MeasureView(view, callback, 50, 100); }
    /**
     * Same polling as the Runnable variant, but the measured width and height are delivered in
     * message.arg1 and message.arg2. The same Message object is filled on every attempt and handed
     * to the callback once.
     */
    public static void MeasureView(final View view, final Handler.Callback callback, final int maxRetries, final int delayForRetry) {
        final Message message = new Message();
        try {
            final int[] retries = new int[1];
            view.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (++retries[0] > maxRetries) {
                            Log.e("MeasureView","Retries exceeded limit");
                            return;
                        }
                        message.arg1 = view.getMeasuredWidth();
                        message.arg2 = view.getMeasuredHeight();
                        // Retries while either dimension is zero. arg1 and arg2 are overwritten on
                        // each attempt, so the callback sees only the final measurement.
                        if (message.arg1 == 0 || message.arg2 == 0) {
                            view.postDelayed(this, delayForRetry); return;
                        } else {
                            // The callback is posted once more rather than called inline, so it
                            // runs on a later pass of the view's queue. A null callback still lets
                            // the polling run, but nothing is delivered.
                            if (callback != null) view.post(new Runnable() { @Override public void run() { try { callback.handleMessage(message); } catch (Exception ex) { } } });
                        }
                    } catch (Exception ex) { ErrorHandler.PrintError(ex); }
                }
            });
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }

    // Makes all the views have the same width based on the view that has the largest width
    public static void MakeEqualWidth(View[] views) {
        try {
            View view;
            // ideal_width starts at 0, so an empty array, or one holding only nulls, changes
            // nothing.
            int width, ideal_width = 0;
            // Walk through the array of views and find the largest width
            for (int i = 0, n = views.length; i < n; i++) {
                view = views[i];
                if (view == null) continue;
                // Find the actual width of the view
                view.measure(Views.WRAP_CONTENT, Views.WRAP_CONTENT);
                width = view.getMeasuredWidth();
                // If the width is larger than largest width found until now, set it as the largest width
                if (ideal_width < width) { ideal_width = width; }
            }
            // Walk through the views and set their width to the largest width that has been found
            for (View v : views) {
                if (v == null) continue;
                SetWidth(v, ideal_width);
            }
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }

    // Runs a given action when the user presses the Enter / Tab key on a hardware keyboard
    public static void onEnterOrTabKey(View view, final Runnable runnable) {
        if (view == null || runnable == null) { return; }
        // Set the listener for the view
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int key_code, KeyEvent key_event) {
                if (key_event != null && key_event.getAction() == KeyEvent.ACTION_UP && (key_code == KeyEvent.KEYCODE_TAB || key_code == KeyEvent.KEYCODE_ENTER)) {
                    runnable.run(); return true;
                }
                return false;
            }
        });
    }

    // Runs a given action when the user presses the Enter key on a hardware keyboard
    public static void onEnterKey(View view, final Runnable runnable) {
        if (view == null || runnable == null) { return; }
        // Set the listener for the view
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int key_code, KeyEvent key_event) {
                if (key_event != null && key_event.getAction() == KeyEvent.ACTION_UP && key_code == KeyEvent.KEYCODE_ENTER) {
                    runnable.run(); return true;
                }
                return false;
            }
        });
    }

    // Runs a given action when the user presses the Tab key on a hardware keyboard
    public static void onTabKey(View view, final Runnable runnable) {
        if (view == null || runnable == null) { return; }
        // Set the listener for the view
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int key_code, KeyEvent key_event) {
                if (key_event != null && key_event.getAction() == KeyEvent.ACTION_UP && key_code == KeyEvent.KEYCODE_TAB) {
                    runnable.run(); return true;
                }
                return false;
            }
        });
    }

    // Consumes touch / click events on a view
    public static void ConsumeTouch(View view) {
        try { view.setOnTouchListener(on_touch_consume); } catch (Exception ex) { }
    }
    public static void ConsumeClick(View view) {
        try { view.setOnClickListener(on_click_consume); } catch (Exception ex) { }
    }
    public static void ConsumeLongClick(View view) {
        try { view.setOnLongClickListener(on_long_click_consume); } catch (Exception ex) { }
    }
    public static void ConsumeClickAndLongClick(View view) {
        ConsumeClick(view);
        ConsumeLongClick(view);
    }

    // Makes the EditText readonly - Also allows changing of the text color
    public static void DisableEditText(EditText edittext) {
        try { DisableEditText(edittext, edittext.getCurrentTextColor()); } catch (Exception ex) { }
    }
    /**
     * Makes the EditText read-only with the given text color. The original input type and color
     * are stored under the tag_controls key only on the first call. Repeated disable calls
     * therefore keep the first saved values, so a later EnableEditText restores the real
     * originals.
     */
    public static void DisableEditText(EditText edittext, int text_color) {
        try {
            // Save the input type and text color in the tag in case it needs to be retrieved later
            Object[] tag_data = new Object[2];
            if (edittext.getTag(R.string.tag_controls) == null) {
                tag_data[0] = edittext.getInputType();
                tag_data[1] = edittext.getCurrentTextColor();
                edittext.setTag(R.string.tag_controls, tag_data);
            }

            // Set the text color to the given text color
            edittext.setTextColor(text_color);
            // Disable the edittext
            edittext.setEnabled(false);
            // Clear the input type so that the text cannot be edited
            edittext.setInputType(InputType.TYPE_NULL);
            // Set the key listener to null
            edittext.setKeyListener(null);
        } catch (Exception ex) { }
    }

    /**
     * Restores the input type and text color saved by DisableEditText, then clears the tag.
     * Calling this first clears the tag and enables the view without changing the input type or
     * color.
     */
    public static void EnableEditText(EditText edittext) {
        try {
            // Set the edittext attributes based on the original input type and text color attributes in the tag
            if (edittext.getTag(R.string.tag_controls) != null) {
                Object[] tag_data = (Object[]) edittext.getTag(R.string.tag_controls);
                edittext.setInputType((Integer) tag_data[0]);
                edittext.setTextColor((Integer) tag_data[1]);
            }
            edittext.setTag(R.string.tag_controls, null);
            // Re-enable the view
            edittext.setEnabled(true);
        } catch (Exception ex) { }
    }

    // Determines if a view is within a subfragment or within the main fragment
    public static boolean isInSubfragment(View view) {
        if (view == null) { return false; }
        try {
            // Retrieve a reference to the root view of the main activity
            View root = view.getRootView();
            if (root == null) { return false; }
            // Use the R to retrieve a reference to the subfragment view
            View subfragment = root.findViewById(R.id.subfragment_container);
            if (subfragment == null) { return false; }
            // Through various levels of ascension, determine if the given view is part of the subfragement
            while (view != null) {
                if (view.equals(subfragment)) { return true; }
                // getParent can return a non-View at the top of the hierarchy. The failed cast
                // ends the walk instead of throwing.
                try { view = (View)view.getParent(); } catch (Exception ex) { view = null; }
            }
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
        return false;
    }

    // Sets the max height of a spinner
    public static void SetSpinnerMaxHeight(Spinner spinner, final int max_height) {
        // Reaches the spinner's private popup through reflection. The cast fails for a spinner in
        // dialog mode, and a popup of another type raises an exception that is logged, leaving the
        // height unchanged.
        try {
            Field f = Spinner.class.getDeclaredField("mPopup");
            f.setAccessible(true);
            ListPopupWindow popupWindow = (ListPopupWindow)f.get(spinner);
            popupWindow.setHeight(max_height);
        }
        catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }

    // Blurs a capture of the current activity and sets it as the background of the view
    public static void BlurBackground(View view) { BlurBackground(view, Metrics.DIPS_10); }
    /**
     * Captures the current activity's window as a bitmap, blurs it, and sets the result as the
     * view's background while keeping the view's padding. If either the capture or the blur
     * returns null, the existing background stays unchanged.
     */
    public static void BlurBackground(View view, int blur_radius) {
        try {
            Bitmap bitmap = Bitmaps.GetBitmapFromView(Application.current_activity.getWindow().getDecorView());
            if (bitmap == null) { return; }

            // Apply the blur to the captured image
            bitmap = Bitmaps.BlurImage(bitmap, blur_radius);
            // If blurring the bitmap was unsuccessful, exit this method without changing the background
            if (bitmap == null) { return; }

            // Set the blurred image as the background of the view
            setBackground(view, new BitmapDrawable(Application.context.getResources(), bitmap));
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }

    /**
     * Replaces the ViewPager's private scroller with a cmnScroller. The new scroller is built with
     * the pager's static interpolator so the easing stays the same, and it is given a duration
     * factor. Reflection failures are logged and leave the pager's default scroller in place.
     */
    public static void SetViewPagerSpeed(ViewPager viewPager, double factor){
        try {
            Field flingViewPagerScrollerField = ViewPager.class.getDeclaredField("mScroller");
            flingViewPagerScrollerField.setAccessible(true);

            // The interpolator is a static field, which is why get(null) is passed no instance.
            Field flingViewPagerInterpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            flingViewPagerInterpolatorField.setAccessible(true);

            cmnScroller customScroller = new cmnScroller(viewPager.getContext(), (Interpolator) flingViewPagerInterpolatorField.get(null));
            flingViewPagerScrollerField.set(viewPager, customScroller);

            // The factor is applied after the new scroller is installed in the pager.
            customScroller.setScrollDurationFactor(factor);
        } catch (Exception ex) { ErrorHandler.PrintError(ex); }
    }
}
