/*
 * Builds a horizontally scrolling strip of text tabs with an indicator bar under them. Initialize
 * nests a vertical wrapper inside the scroll view that holds a horizontal tab row and, below it,
 * the indicator view. AddView appends TextView tabs to that row. SetCurrentTab stores the index,
 * scrolls the chosen tab into view, animates the indicator's margin and width toward it, and
 * recolours the TextView tabs. Some accessors use the cached row field, while others walk the
 * hierarchy from the scroll view's first child, so they all depend on the layout Initialize
 * builds.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.Animations;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Views;

public class nvkScrollTab extends HorizontalScrollView implements CommonViewInterface {

    /**
     * SetCurrentTab applies these text colours: selectedColor to the tab at selectedTab and
     * unselectedColor to every other TextView tab.
     */
    public int selectedColor = Color.BLACK;
    public int unselectedColor = Color.parseColor("#777777");
    /**
     * Read only in Initialize, which runs inside the constructor before a caller can assign this
     * field, so assigning it later does not repaint the indicator.
     */
    public int indicatorColor = Color.BLACK;
    /**
     * When false, onDetachedFromWindow calls ForceDestroy. When true, the views survive detaching.
     */
    public boolean keep_contents = true;

    private Context context;
    private LinearLayout viewTabsContainer;
    private View viewIndicator;
    /**
     * May hold an index past the last tab, because SetCurrentTab stores it before any bounds
     * check.
     */
    private int selectedTab = 0;

    /**
     * Padding applied to each tab that AddView creates, set once in Initialize.
     */
    private int paddingHorizontal;
    private int paddingVertical;

    public nvkScrollTab(Context context) {
        super(context, null);
        Initialize(context);
    }

    public nvkScrollTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        Initialize(context);
    }

    public nvkScrollTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Initialize(context);
    }

    /**
     * Shared by all three constructors. Any exception goes to ErrorHandler.PrintError and is not
     * rethrown, so construction still completes.
     */
    private void Initialize(Context attached_context) {
        try {
            context = attached_context;
            paddingHorizontal = Metrics.DIPS_15;
            paddingVertical = Metrics.DIPS_10;

            // A HorizontalScrollView accepts only one direct child, so it is emptied before the
            // vertical wrapper is added as that child.
            this.removeAllViews();

            LinearLayout viewLinear = new LinearLayout(context);
            viewLinear.setOrientation(LinearLayout.VERTICAL);
            this.addView(viewLinear, Views.newLayoutParams_Wrap_Wrap());

            viewTabsContainer = new LinearLayout(context);
            viewTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
            viewTabsContainer.setGravity(Gravity.CENTER);

            viewLinear.addView(viewTabsContainer, Views.newLayoutParams_Wrap_Wrap());

            viewIndicator = new View(context);
            // The indicator starts 10 by 4 dips at the left edge. SetCurrentTab later rewrites its
            // left margin and width through these same LayoutParams.
            viewLinear.addView(viewIndicator, new LinearLayout.LayoutParams(Metrics.DIPS_10, Metrics.DIPS_04));
            viewIndicator.setBackgroundColor(indicatorColor);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    public int GetCurrentTab() {
        return selectedTab;
    }

    public void SetCurrentTab(int index) {
        // Stored first, so GetCurrentTab returns the index even when it is out of range.
        selectedTab = index;
        try {

            // An index at or beyond the tab count skips scrolling and the indicator, but the
            // recolouring loop below still runs.
            if(index<viewTabsContainer.getChildCount()) {
                View selectedView = viewTabsContainer.getChildAt(index);
                Views.measureView(selectedView);

                // Child positions are in container coordinates, so they are compared with the
                // visible range given by the scroll offset and this view's width.
                if(selectedView.getLeft()<getScrollX()) {
                    // The tab starts left of the visible range, so the view scrolls until the
                    // tab's left edge sits at its left edge.
                    smoothScrollTo(Math.abs(selectedView.getLeft()), 0);
                }
                else if (selectedView.getLeft()>getScrollX()+getWidth()) {
                    smoothScrollTo(Math.abs(selectedView.getLeft()), 0);
                }
                else if (selectedView.getRight()>getScrollX()+getWidth()) {
                    // Only the right end is hidden. Example: with scroll 0, width 300 and a tab
                    // spanning 250 to 380, the view scrolls to 380 - 300 = 80, which brings the
                    // tab's right edge to the view's right edge.
                    smoothScrollTo(Math.abs(selectedView.getRight()-getWidth()), 0);
                }

                final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)viewIndicator.getLayoutParams();
                // Both endpoints are captured before animating. The tab's left in the row is used
                // directly as the indicator's margin, because both the row and the indicator are
                // laid out from the left of the same vertical wrapper.
                final int start_left = lp.leftMargin;
                final int end_left = selectedView.getLeft();
                final int start_width = viewIndicator.getMeasuredWidth();
                final int end_width = selectedView.getMeasuredWidth();

                Animations.ValueAnimation(viewIndicator, 0.0f, 100.0f, 500, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // Interpolates linearly, using msg.arg1 as progress on a scale of 1000,
                        // and multiplies before dividing so integer division keeps precision.
                        // Example: a margin going from 0 to 200 with arg1 at 500 gives 0 +
                        // 200*500/1000 = 100.
                        lp.leftMargin = start_left + (end_left-start_left)*msg.arg1/1000;
                        lp.width = start_width + (end_width-start_width)*msg.arg1/1000;
                        // Reassigning the params requests a new layout, which is what makes the
                        // changed margin and width take effect.
                        viewIndicator.setLayoutParams(lp);
                        return true;
                    }
                });
            }

            // For an out-of-range selectedTab no index matches, so every TextView tab gets
            // unselectedColor.
            for (int i=0; i < viewTabsContainer.getChildCount(); i++) {
                View view = viewTabsContainer.getChildAt(i);
                if(view instanceof TextView) {
                    TextView viewText = (TextView)view;
                    viewText.setTextColor(i==selectedTab ? selectedColor : unselectedColor);
                }
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    public void DisableUserScroll() {
        // Returning true for ACTION_MOVE consumes moves before the scroll view's own touch
        // handling, so dragging no longer scrolls. Other actions return false and pass through,
        // and smoothScrollTo still works.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction()==MotionEvent.ACTION_MOVE);
            }
        });
    }

    public void EnableUserScroll() {
        // Clearing the listener restores normal dragging. It also removes any other touch listener
        // set on this view.
        this.setOnTouchListener(null);
    }

    public void SetItemOnClickListener(int index, OnClickListener listener) {
        try {
            // Reaches the row through the hierarchy Initialize built: the wrapper is the only
            // child and the row is its first child. An out-of-range index gives a null view, and
            // the resulting exception is only reported.
            LinearLayout viewLinear = (LinearLayout)this.getChildAt(0);
            LinearLayout viewInnerLinear = (LinearLayout)viewLinear.getChildAt(0);
            View view = viewInnerLinear.getChildAt(index);
            view.setOnClickListener(listener);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    public View GetItemView(int index) {
        try {
            LinearLayout viewLinear = (LinearLayout)this.getChildAt(0);
            LinearLayout viewInnerLinear = (LinearLayout)viewLinear.getChildAt(0);
            // Returns null both for an out-of-range index, since getChildAt does, and when the
            // lookup throws.
            return viewInnerLinear.getChildAt(index);

        } catch (Exception e) {
            ErrorHandler.PrintError(e);
            return null;
        }
    }

    public int GetViewIndex(View view) {
        try {
            for(int i=0; i<viewTabsContainer.getChildCount(); i++){
                // Views compare by identity here. Returns -1 when the view is not a tab or the
                // lookup fails.
                if(viewTabsContainer.getChildAt(i).equals(view)) {
                    return i;
                }
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

        return -1;
    }

    public TextView AddView(String text) {
        try {
            TextView viewText = new TextView(context);
            viewTabsContainer.addView(viewText, Views.newLayoutParams_Wrap_Wrap());
            viewText.setText(Strings.Html(text));

            viewText.setMinHeight(Metrics.DIPS_40);
            // Every tab is exactly two lines tall, and at least 40 dips, so labels of one and two
            // lines give tabs of equal height.
            viewText.setLines(2);
            Views.SetTextSize(viewText, Metrics.TEXT_SIZE_SMALL_MEDIUM);
            viewText.setGravity(Gravity.CENTER);

            viewText.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);

            // Returns null if setup throws. Otherwise the view can be passed to GetViewIndex or
            // given its own listeners.
            return viewText;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return null;
    }

    public void ClearViews() {
        try {
            // Removes only the tabs. The indicator keeps its last position and width, and
            // selectedTab is not reset.
            viewTabsContainer.removeAllViews();

        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(keep_contents) return;
        this.ForceDestroy();
    }

    @Override
    public void ForceDestroy() {
        // Initialize is private, so once these are cleared the strip cannot be rebuilt. Later
        // calls that touch the row or the indicator only report their exceptions.
        viewTabsContainer = null;
        viewIndicator = null;
        context = null;

        try {this.removeAllViews(); } catch (Exception e) {}
    }
}
