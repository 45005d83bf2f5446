/*
 * Provides a vertical ScrollView that can keep chosen child types from taking focus through it,
 * cap its measured height and stop ancestors from intercepting its gestures. It also tracks its
 * scroll offsets and reports scroll changes and pull-down overscroll to an optional listener. XML
 * attributes set DisallowParentsTouchEvents and max_height, and the public fields are read again
 * on every focus request, measure pass and intercepted touch. scrollToDeepChild sums offsets up to
 * this view to bring a nested child on screen. Unless keep_contents is set, detaching drops the
 * listener and removes all children.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;

public class nvkScrollView	extends ScrollView implements CommonViewInterface {

    /**
     * onScrollChanged mirrors each scroll change. onOverScroll reports how far a finger has pulled
     * down while the content is at its top, together with the MotionEvent action that produced it.
     */
    public interface nvkScrollListener {

        void onScrollChanged(nvkScrollView viewScroll, int x, int y, int oldX, int oldY);
        void onOverScroll(nvkScrollView viewScroll, int offset, int action);
    }

    /**
     * Each flag, when true, lets a focus request from that child type reach ScrollView's handling.
     * All of them default to false.
     */
    public boolean allowEditTextToGetFocus = false;
    public boolean allowTextViewToGetFocus = false;
    public boolean allowWebViewToGetFocus = false;
    public boolean allowListViewToGetFocus = false;
    public boolean allowGridViewToGetFocus = false;
    public boolean allowHorizontalScrollViewToGetFocus = false;
    /**
     * When true, each ACTION_DOWN seen in onInterceptTouchEvent asks the parent chain not to
     * intercept the rest of that gesture.
     */
    public boolean DisallowParentsTouchEvents = false;
    public boolean keep_contents = false;
    /**
     * Cap in pixels applied in onMeasure. A value of 0 or less means no cap.
     */
    public int max_height = 0;
    public int scroll_x = 0;
    public int scroll_y = 0;
    public nvkScrollListener scrollListener = null;

    /**
     * Overscroll tracking: downY is the Y of the last ACTION_DOWN, and offsetY is the pull
     * distance from the latest downward move at the top.
     */
    private int downY = 0;
    private int offsetY = 0;

    public nvkScrollView(Context context) {
        // Without attributes initializeProperties is skipped, so the field defaults stay.
        super(context);
    }

    public nvkScrollView(Context context, AttributeSet attributes) {
        super(context, attributes);
        initializeProperties(context, attributes);
    }

    public nvkScrollView(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
        initializeProperties(context, attributes);
    }

    private void initializeProperties(Context context, AttributeSet attrs) {
        // The current field values act as fallbacks, so attributes missing from XML leave the
        // defaults unchanged.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.nvkScrollView);

            DisallowParentsTouchEvents = ta.getBoolean(R.styleable.nvkScrollView_disallowParentsTouchEvents, DisallowParentsTouchEvents);
            max_height = ta.getInt(R.styleable.nvkScrollView_max_height, max_height);

        ta.recycle();
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // Returning early skips super, so ScrollView neither scrolls to the newly focused child
        // nor passes the focus request on to its own parent.
        if(focused instanceof EditText && !allowEditTextToGetFocus) return;
        if(focused instanceof WebView && !allowWebViewToGetFocus) return;
        if(focused instanceof GridView && !allowGridViewToGetFocus) return;
        if(focused instanceof ListView && !allowListViewToGetFocus) return;
        if(focused instanceof HorizontalScrollView && !allowHorizontalScrollViewToGetFocus) return;

        super.requestChildFocus(child, focused);
    }

    /**
     * Scrolls the view to make the area of interest visible
     * @param child the child view
     * @param smooth whether the scroll is animated
     */
    public void scrollToDeepChild(final View child, final boolean smooth) {
        // Handles a child at any depth, provided this view is one of its ancestors.
        Point deepChildOffset = new Point();
        getDeepChildOffset(child.getParent(), child, deepChildOffset);
        // The rect is in this view's content coordinates. The method returns the vertical distance
        // needed to show it, or 0 if it is already fully visible.
        final int scrollDelta = computeScrollDeltaToGetChildRectOnScreen(new Rect(deepChildOffset.x, deepChildOffset.y,
                deepChildOffset.x + child.getWidth(), deepChildOffset.y + child.getHeight()));

        // The delta is computed now but applied on a later pass of the message queue.
        post(new Runnable() {
            @Override
            public void run() {
                if (smooth)
                    smoothScrollBy(0, scrollDelta);
                else
                    scrollBy(0, scrollDelta);
            }
        });
    }

    /**
     * Accumulates the offsets of the view and its parents until the parent is this scroll view.
     * @param parent   The parent view
     * @param child     The child view
     * @param accumulatedOffset the offset summed so far
     */
    private void getDeepChildOffset (ViewParent parent, View child, Point accumulatedOffset) {
        // Recursion stops at this view. Example: a child at top 40 inside a container at top 100
        // accumulates y = 140. If this view is not an ancestor, the walk climbs until a parent
        // that is not a ViewGroup fails the cast.
        ViewGroup parentGroup = (ViewGroup)parent;
        accumulatedOffset.x += child.getLeft();
        accumulatedOffset.y += child.getTop();
        if (parentGroup == this)
            return;
        getDeepChildOffset(parentGroup.getParent(), parentGroup, accumulatedOffset);
    }

    public void setScrollViewListener(nvkScrollListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);

        this.scroll_x = x;
        this.scroll_y = y;

        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // Example: with max_height 500, a spec of EXACTLY 800 becomes AT_MOST 500 and a spec
            // of 300 becomes AT_MOST 300. The mode becomes AT_MOST even when no cap applies.
            int desired_height = MeasureSpec.getSize(heightMeasureSpec);

            if (max_height > 0) {
                if (desired_height > max_height) {
                    desired_height = max_height;
                }
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(desired_height, MeasureSpec.AT_MOST);
        }
        catch (Exception ignored) { }
        finally {
            // super.onMeasure must run to set the measured size, so it sits in finally and runs
            // even when the spec rewrite throws.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if ( DisallowParentsTouchEvents && ev.getActionMasked() == MotionEvent.ACTION_DOWN ) {
            ViewParent parent = this.getParent();
            if ( parent != null ) {
                // The request travels up through every ancestor and holds until the gesture ends.
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }

        if(scrollListener != null) {
            try {
                // Overscroll only counts while the content is at its top, meaning a scroll Y of 0
                // or less.
                int top = this.getScrollY();

                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        downY = (int) ev.getY();
                        offsetY = 0;
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // Example: down at Y 100 and a last move at 150 give offsetY 50.
                        // onOverScroll fires, and because 50 > 30 the up is intercepted, so
                        // children get a cancel instead of a tap.
                        if (top <= 0 && offsetY > 0) {
                            scrollListener.onOverScroll(this, offsetY, MotionEvent.ACTION_UP);
                            return offsetY > 30;
                        }
                        // Every other release returns false here and bypasses ScrollView's own
                        // intercept logic.
                        return false;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        int movedY = (int) ev.getY();
                        // downY - movedY < 0 means the finger is below its start point, i.e.
                        // pulling down. Returning false leaves the gesture with the children, so
                        // ScrollView does not start its own drag on this move. offsetY keeps its
                        // last value if the finger later moves back up.
                        if(top <= 0 && downY - movedY < 0) {
                            offsetY = Math.abs(downY - movedY);
                            scrollListener.onOverScroll(this, offsetY, MotionEvent.ACTION_MOVE);

                            return false;
                        }
                        break;
                    }
                }
            } catch (Exception ignored) {}
        }

        // Reached for ACTION_DOWN, for moves that are not a pull at the top, for other actions,
        // and whenever no listener is set or an exception was caught.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(keep_contents) return;
        this.ForceDestroy();
    }

    @Override
    public void ForceDestroy() {
        // Only the listener and the children are dropped. max_height and the flags keep their
        // values.
        this.scrollListener = null;
        try {this.removeAllViews(); } catch (Exception e) {}
    }
}
