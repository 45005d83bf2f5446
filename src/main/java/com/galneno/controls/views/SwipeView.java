package com.galneno.controls.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;

/**
 * A layout that reveals the views behind its front view by swiping left or right.
 */
@SuppressWarnings("ALL")
public class SwipeView extends FrameLayout implements CommonViewInterface {

    /**
     * Constants
     */
    private static final int SWIPE_THRESHOLD = 50;
    private static final int SWIPE_VELOCITY_THRESHOLD = 50;

    /**
     * Default constructor.
     */
    public SwipeView(Context context) {
        super(context);
    }

    /**
     * Custom constructor.
     */
    public SwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Custom constructor.
     */
    public SwipeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * When the new view is added.
     */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Runs after every child is added, so the side and front views are picked up in any order
        // and a later child can replace an earlier match.
        Initialize();
    }

    /**
     * Open the view on the left.
     */
    public void OpenLeft() {
        // The opposite side is closed before this side opens, so at most one margin is non-zero
        // and the front view never shifts both ways at once.
        OpenClose(false, false);
        OpenClose(true, true);
        // opened stays 0 when there is no left view, so a later swipe is read as coming from the
        // closed state.
        opened = viewLeft != null ? -1 : 0;
    }

    /**
     * Open the view on the right.
     */
    public void OpenRight() {
        // Mirror of OpenLeft: the left margin returns to 0 before the right margin grows.
        OpenClose(false, true);
        OpenClose(true, false);
        opened = viewRight != null ? 1 : 0;
    }

    /**
     * Close the contents.
     */
    public void Close() {
        // Both margins go back to 0; a side with no view is skipped inside OpenClose.
        OpenClose(false, true);
        OpenClose(false, false);
        opened = 0;
    }

    /**
     * Animate the front view's margin to open or close one side view.
     */
    private void OpenClose(final boolean open, final boolean left) {
        // A missing side view has no width to open to, so the call does nothing for that side.
        if (left && viewLeft == null) return;
        if (!left && viewRight == null) return;

        try {
            // The animation starts from the current margin, so a second call mid-animation
            // continues from where the first left off; the target is the side view's measured
            // width when opening and 0 when closing, e.g. a 240 px wide back_left slides the front
            // view's left margin from 0 to 240.
            ValueAnimator slideAnimator = ValueAnimator.ofInt(left ? params.leftMargin : params.rightMargin, (open ? (left ? viewLeft : viewRight).getMeasuredWidth() : 0));
            slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        if (left) {
                            // The animator was built with ofInt, so the animated value is always
                            // an Integer.
                            params.leftMargin = (Integer) animation.getAnimatedValue();
                        } else {
                            params.rightMargin = (Integer) animation.getAnimatedValue();
                        }
                        // Changing the layout params field alone does not move the view; a new
                        // layout pass applies the margin.
                        requestLayout();
                    }
                    catch(Exception ignored) { }
                }
            });
            slideAnimator.setDuration(500);
            slideAnimator.setInterpolator(new DecelerateInterpolator());
            slideAnimator.start();
        }
        catch(Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Close the right view.
     */
    public void CloseRight() {
        // Only the right margin is animated back; opened becomes 0 when the right view was the
        // open one, otherwise it keeps its value.
        OpenClose(false, false);

        if(opened == 1) {
            opened = 0;
        }
    }

    /**
     * Close the left view.
     */
    public void CloseLeft() {
        // Only the left margin is animated back; opened becomes 0 when the left view was the
        // open one, otherwise it keeps its value.
        OpenClose(false, true);

        if(opened == -1) {
            opened = 0;
        }
    }

    /**
     * The app keeps reference to frame layout used for setting margins
     */
    private View viewLeft;
    private View viewRight;
    private View viewFront;
    private FrameLayout.LayoutParams params;

    /**
     * To know what is visible 1 for right and -1 for left
     */
    private int opened;

    /**
     * Find the child views by their ids and attach the swipe handling.
     */
    public void Initialize() {
        try {
            // Children are matched by ids named back_left, back_right and front in the package of
            // Application.context.
            int back_left_id = getResources().getIdentifier("back_left", "id", Application.context.getPackageName());
            int back_right_id = getResources().getIdentifier("back_right", "id", Application.context.getPackageName());
            int front_id = getResources().getIdentifier("front", "id", Application.context.getPackageName());

            for (int i = 0, n = getChildCount(); i < n; i++) {
                final View child = getChildAt(i);
                if (child.getId() == back_left_id) {
                    viewLeft = child;
                    continue;
                }
                if (child.getId() == back_right_id) {
                    viewRight = child;
                    continue;
                }
                if (child.getId() == front_id) {
                    viewFront = child;
                    continue;
                }
            }
            // Swiping needs a front view and at least one side view; without them no touch
            // listener is attached and the layout stays static.
            if (viewFront != null && (viewLeft != null || viewRight != null)) {
                // The front view's params object is kept and changed in place, so margin changes
                // act on the same instance the front view lays out with.
                params = (LayoutParams) viewFront.getLayoutParams();
            } else {
                return;
            }

            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gesture_detector.onTouchEvent(event);
                }
            });
        }
        catch(Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Gesture detector
     */
    final GestureDetector gesture_detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down keeps the event stream coming, which the detector needs
            // before it can report a fling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent ev1, MotionEvent ev2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = ev2.getY() - ev1.getY();
                float diffX = ev2.getX() - ev1.getX();
                // Only mostly horizontal gestures count, and they must exceed 50 px of travel and
                // 50 px/s of speed.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            // Swipe Right
                            if (opened == 1) {
                                CloseRight();
                            } else if (opened == 0) {
                                OpenLeft();
                            }
                        } else {
                            // Swipe Left
                            if (opened == -1) {
                                CloseLeft();
                            } else if (opened == 0) {
                                OpenRight();
                            }
                        }
                    }
                }
                // The fling is reported as handled even when it is ignored for being too short,
                // too slow or vertical.
                result = true;
            }
            catch(Exception e) {
                ErrorHandler.PrintError(e);
            }

            return result;
        }
    });

    /**
     * Should the contents be kept when detached from the window?
     */
    public boolean keep_contents = true;

    /**
     * Procedure called when we detach the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // By default the child views and references survive detaching, so the view can be attached
        // again with its contents.
        if(keep_contents) {
            return;
        }

        ForceDestroy();
    }

    /**
     * Destroy whatever we hold as a reference in here.
     */
    @Override
    public void ForceDestroy() {
        // The references are cleared before the children are removed; removeAllViews is also
        // followed by onViewAdded only on later adds, so Initialize may pick up new children then.
        viewLeft = null;
        viewRight = null;
        viewFront = null;
        params = null;

        try {
            removeAllViews();
        }
        catch(Exception ignored) { }
    }
}
