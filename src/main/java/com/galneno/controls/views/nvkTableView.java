/*
 * Lays out added child views as a grid inside one RelativeLayout held by a scroll view, placing
 * each child by setting its left and top margins from a running column and row counter. The view
 * can also show a pull-to-refresh header and a paging footer. addElement posts each placement, so
 * validateAttributes can turn the configured cell sizes (fixed pixels, -1 to fit the width, or -5
 * and below for a percentage) into pixel sizes from measured dimensions. Touch interception grows
 * the header while the user drags down from the top. On release it animates the header shut and
 * runs runnablePullToRefresh if the header was fully open. onScrollChanged forwards scroll changes
 * and reports onBottomReached. The header and footer carry tags so redrawElements can strip them
 * and re-add only the items.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.galneno.controls.R;
import com.galneno.controls.statics.Bitmaps;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;

import java.util.ArrayList;

public class nvkTableView extends ScrollView {

    /**
     * -1 makes validateAttributes split the container width evenly across the columns. Values of
     * -5 or lower are read as a percentage.
     */
    private final static int DEFAULT_CELL_WIDTH = -1; //fit parent
    /**
     * Used as pixels because it is above -5. See validateAttributes.
     */
    private final static int DEFAULT_CELL_HEIGHT = 100;
    private final static int DEFAULT_CELL_MARGIN = 0;
    private final static int DEFAULT_COLUMNS = 1;
    private final static boolean DEFAULT_HAS_PULL_TO_REFRESH = false;

    /**
     * The tags mark the header and footer so that scans of the container can tell them apart from
     * grid items.
     */
    private final static String PULL_TO_REFRESH_TAG = "#PULL_TO_REFRESH_TAG#";
    private final static String PAGING_TAG = "#PAGING_TAG#";

    /**
     * onItemAdded fires for every element added with haveMore true. onMultiItemsAdded fires for
     * the last element of a batch, the one added with haveMore false.
     */
    public interface Listeners {
        void onLayoutReady();
        void onItemAdded(int index);
        void onMultiItemsAdded();
        void onPullToRefresh();
        void onScrollChanged(nvkTableView view, int l, int t, int oldl, int oldt);
        void onBottomReached();
    }

    /**
     * scroll_x and scroll_y hold the last offsets seen by onScrollChanged.
     */
    public int scroll_x;
    public int scroll_y;
    /**
     * While true, detaching from the window keeps all views and references. When false, detaching
     * calls ForceDestroy.
     */
    public boolean keep_contents = true;
    /**
     * These are raw configured values. A value of -5 or lower is a percentage of the container
     * width; for cellHeight it is a percentage of this view's height. The resolved pixel sizes
     * live in mCellWidth, mCellHeight and mCellMargin.
     */
    public int cellWidth = DEFAULT_CELL_WIDTH;
    public int cellHeight = DEFAULT_CELL_HEIGHT;
    public int cellMargin = DEFAULT_CELL_MARGIN;
    public int columns = DEFAULT_COLUMNS;
    public Listeners listeners = null;
    public boolean allowToggleExtenedTextViewRefresh = false;

    /**
     * Gates the touch tracking in onTouchEvent and onInterceptTouchEvent. The header itself is
     * built by addPullToRefresh whether or not this flag is set.
     */
    public boolean hasPullToRefresh = DEFAULT_HAS_PULL_TO_REFRESH;
    public boolean allowPullToRefresh = true;
    /**
     * The maximum header height in pixels. A release with the header at exactly this height
     * triggers the refresh.
     */
    public int heightPullToRefresh = 150;
    public int triggerHeightPullToRefresh = 50;
    public Runnable runnablePullToRefresh = null;
    /**
     * These static texts are shared by every instance and are read each time the header or footer
     * text is set.
     */
    public static String PULL_TO_REFRESH_TEXT = "";
    public static String REFRESHING_TEXT = "";
    public static String RELEASE_TO_REFRESH_TEXT = "";

    /**
     * True while the header shows the pull text and down arrow, false while it shows the release
     * text. Drag handling uses it to change the text only when the threshold is crossed.
     */
    private boolean textIsPullPullToRefresh = true;

    /**
     * Holds the touch-down Y when the gesture began with the view scrolled to the top, otherwise
     * -1. Drags only resize the header when this is above 0.
     */
    private int pointerDownYPullToRefresh = 0;

    /**
     * Decides whether the footer is visible in addPaging and whether HidePaging acts.
     */
    public boolean hasPaging = false;
    public boolean allowPaging = true;
    public Runnable runnablePaging = null;
    public static String PAGING_TEXT = "";

    /**
     * These are the header's layout params. Their height is changed directly during a drag and
     * during the collapse animation.
     */
    private LinearLayout.LayoutParams paramsPullPullToRefresh;
    /**
     * The single direct child that holds the items, the header container and the footer.
     */
    private RelativeLayout container;
    private LinearLayout viewPullToRefreshContainer = null;
    private View viewPullToRefresh = null;
    private ImageView viewPullToRefreshImage = null;
    private Bitmap arrowDown;
    private Bitmap arrowUp;
    private TextView viewPullToRefreshText = null;
    private View viewPaging = null;

    /**
     * Pixel sizes resolved by validateAttributes before each placement. They are computed from the
     * public cell fields.
     */
    private int mCellWidth;
    private int mCellHeight;
    private int mCellMargin;

    private Context context;

    /**
     * Starts at 0 so the first addElement advances it to column 1. currentRow is 1-based.
     */
    private int currentColumn = 0;
    private int currentRow = 1;

    private int pointerDownY = 0;
    private int pointerDiffY = 0;

    /**
     * context must be assigned before resetVariables, because resetVariables loads the arrow
     * bitmaps through it.
     */
    public nvkTableView(Context context) {

        super(context);
        this.context = context;
        resetVariables();

    }

    public nvkTableView(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.context = context;
        resetVariables();
        initializeProperties(context, attrs);

    }

    public nvkTableView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        this.context = context;
        resetVariables();
        initializeProperties(context, attrs);

    }

    /**
     * Reads the styleable attributes. The three dimensions are read as strings and converted by
     * Metrics.ConvertXMLDimension. If reading throws, the method returns before looking up the
     * container. A first child that is not a RelativeLayout makes the cast throw, which is ignored
     * and leaves container null.
     */
    private void initializeProperties(Context context, AttributeSet attrs) {

        try {

            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.nvkTableView);


            for (int i = 0; i < a.getIndexCount(); i++) {
                int attr = a.getIndex(i);
                if (attr == R.styleable.nvkTableView_cellWidth) {
                    cellWidth = (int) Metrics.ConvertXMLDimension( a.getString(attr));
                } else if (attr == R.styleable.nvkTableView_cellHeight) {
                    cellHeight = (int) Metrics.ConvertXMLDimension(a.getString(attr));
                } else if (attr == R.styleable.nvkTableView_cellMargin) {
                    cellMargin = (int) Metrics.ConvertXMLDimension(a.getString(attr));
                } else if (attr == R.styleable.nvkTableView_columns) {
                    // Falls back to 1 column when the attribute has no integer value.
                    columns = a.getInteger(attr, 1);
                } else if (attr == R.styleable.nvkTableView_hasPullToRefresh) {
                    hasPullToRefresh = a.getBoolean(attr, false);
                }

            }

            a.recycle();

        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return;
        }

        try {

            if (container == null) {

                container = (RelativeLayout) this.getChildAt(0);

            }

        } catch (Exception ex) {}

    }

    /**
     * Restores the pull-to-refresh state and the grid counters and reloads both arrow bitmaps.
     * Cell sizes, columns, listeners and paging settings are left unchanged. Clearing container
     * makes the next getContainer call find or create it again.
     */
    public void resetVariables() {

        arrowDown = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.pull_down_arrow)).getBitmap();
        arrowUp = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.pull_up_arrow)).getBitmap();

        hasPullToRefresh = DEFAULT_HAS_PULL_TO_REFRESH;
        allowPullToRefresh = true;
        heightPullToRefresh = 150;
        triggerHeightPullToRefresh = 50;
        runnablePullToRefresh = null;
        paramsPullPullToRefresh = null;
        textIsPullPullToRefresh = true;
        allowToggleExtenedTextViewRefresh = false;
        container = null;
        viewPullToRefresh = null;
        currentColumn = 0;
        currentRow = 1;

    }

    /**
     * Records and forwards every scroll change. Only when listeners is set does it check whether
     * the end of the grid is in view. countItems subtracts the header container and the footer
     * from the child count.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        super.onScrollChanged(l, t, oldl, oldt);

        this.scroll_x = l;

        this.scroll_y = t;

        if (listeners != null) {

            listeners.onScrollChanged(this, l, t, oldl, oldt);

            getContainer();

            int countItems = container.getChildCount() - 2; //minus containers

            if (countItems > 0) {

                // With all rows full (for example 6 items in 3 columns), the bottom counts as
                // reached once the viewport bottom (height plus scrollY) passes the footer's top.
                // A missing footer throws here and the exception is ignored.
                if (countItems % columns == 0) {

                    //we can test if paging is reached

                    try {

                        if (this.getHeight() + this.getScrollY() > viewPaging.getTop()) {

                            listeners.onBottomReached();

                        }

                    } catch (Exception ex) {

                    }

                } else {

                    //we use formula for fill up 1 row

                    if (container.getBottom() - mCellHeight - (this.getHeight() + this.getScrollY()) < 0) {

                        listeners.onBottomReached();

                    }

                }

            }


        }

    }

    /**
     * Re-runs the bottom check at the current scroll position, passing the same old and new Y.
     * Listeners therefore also receive an onScrollChanged call.
     */
    public void testBottomScroll() {

        onScrollChanged(0, this.getScrollY(), 0, this.getScrollY());

    }

    /**
     * Collapses the footer to height 0 instead of removing it. addPaging reuses the existing
     * params, so the footer stays collapsed until redrawElements builds a new one.
     */
    public void HidePaging() {

        if (hasPaging) {

            if (viewPaging != null) {

                viewPaging.getLayoutParams().height = 0;
                viewPaging.requestLayout();

            }

        }

    }

    /**
     * Records the touch-down Y only when pull-to-refresh is active. Touch handling otherwise goes
     * to the ScrollView.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (!isEnabled()) return super.onTouchEvent(ev);

        try {

            if (ev.getAction() == MotionEvent.ACTION_DOWN && hasPullToRefresh && allowPullToRefresh) {

                pointerDownY = (int) ev.getY();
            }

        } catch (Exception ex) {

            ErrorHandler.PrintError(ex);

        }

        return super.onTouchEvent(ev);

    }

    /**
     * On down it records the start point. On up it animates an open header shut. On move it
     * resizes the header. Anything not consumed here falls through to the ScrollView's own
     * interception.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        try {

            if (!isEnabled()) return super.onInterceptTouchEvent(ev);


            int Y = (int) ev.getY();

            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:

                    //pull to refresh needs this for properly detecting the move
                    if (hasPullToRefresh && allowPullToRefresh) {

                        // -1 stops the header from growing for any gesture that starts when the
                        // list is not at the top. A start Y of 0 has the same effect, because the
                        // move check needs a value above 0.
                        this.pointerDownYPullToRefresh = this.getScrollY() > 0 ? -1 : Y;

                    }

                    pointerDownY = Y;
                    break;
                case MotionEvent.ACTION_UP:

                    int currentViewHeight = this.paramsPullPullToRefresh.height;
                    // Moves clamp the height to heightPullToRefresh, so equality means the user
                    // dragged at least that far.
                    boolean runRunnable = currentViewHeight == this.heightPullToRefresh;

                    // With the header closed, the release goes on to normal ScrollView handling.
                    if (currentViewHeight > 0) {

                        viewPullToRefresh.clearAnimation();

                        Animation a = new Animation() {

                            @Override
                            protected void applyTransformation(float interpolatedTime, Transformation t) {
                                try {
                                    // Shrinks the height linearly with the interpolated time, from
                                    // its current value down to 0.
                                    paramsPullPullToRefresh.height = (int) (currentViewHeight * (1.0f - interpolatedTime));
                                    viewPullToRefresh.setLayoutParams(paramsPullPullToRefresh);
                                } catch (Exception ex) {

                                }
                            }
                        };

                        // The duration scales with how far the header is open. With
                        // heightPullToRefresh 150, a height of 75 takes 250 ms and a full 150
                        // takes 500 ms.
                        a.setDuration((int) ((1.0f * currentViewHeight / this.heightPullToRefresh) * 500)); // in ms


                        // A factor of 2 makes the collapse start fast and ease out.
                        a.setInterpolator(new DecelerateInterpolator(2));

                        a.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation arg0) {

                                // Disables the view for the collapse; it is re-enabled here when
                                // no refresh runs or the refresh cannot run, otherwise the refresh
                                // runnable's caller must re-enable it.
                                nvkTableView.this.setEnabled(false);

                                // Only a fully open header shows the refreshing text with no arrow
                                // during the collapse.
                                if (currentViewHeight == heightPullToRefresh) {
                                    viewPullToRefreshText.setText(REFRESHING_TEXT);
                                    viewPullToRefreshImage.setImageBitmap(null);
                                    textIsPullPullToRefresh = true;
                                }

                            }

                            @Override
                            public void onAnimationRepeat(Animation arg0) {

                            }

                            @Override
                            public void onAnimationEnd(Animation arg0) {

                                // Puts the header back in its pull state for the next gesture.
                                viewPullToRefreshText.setText(PULL_TO_REFRESH_TEXT);
                                Bitmaps.SetImageBitmap(viewPullToRefreshImage, arrowDown);
                                textIsPullPullToRefresh = true;

                                // When runnablePullToRefresh throws, or is null, the catch
                                // re-enables the view. After a successful run the view stays
                                // disabled.
                                if (runRunnable) {

                                    try {

                                        runnablePullToRefresh.run();

                                    } catch (Exception ex) {

                                        ErrorHandler.PrintError(ex);
                                        nvkTableView.this.setEnabled(true);

                                    }

                                } else {

                                    nvkTableView.this.setEnabled(true);

                                }

                            }
                        });


                        viewPullToRefresh.startAnimation(a);

                        // Returning true intercepts the gesture, so this view handles the release
                        // instead of its children.
                        return true;
                    }

                    break;

                case MotionEvent.ACTION_MOVE:

                    // The distance from the general touch-down point.
                    pointerDiffY = Y - pointerDownY;

                    //pull to refresh
                    if (hasPullToRefresh && allowPullToRefresh && pointerDownYPullToRefresh > 0) {

                        // Recomputed from the pull-to-refresh anchor, which was set only when the
                        // gesture began at the top.
                        pointerDiffY = Y - pointerDownYPullToRefresh;

                        // An upward drag with the header closed skips this block and scrolls
                        // normally. Once the header is open, upward drags shrink it.
                        if (paramsPullPullToRefresh.height > 0 || pointerDiffY > 0) {

                            // Clamps the drag to the range 0 to heightPullToRefresh. With 150: a
                            // drag of 200 gives 150, 80 gives 80, and -30 gives 0.
                            paramsPullPullToRefresh.height = (pointerDiffY > this.heightPullToRefresh) ? this.heightPullToRefresh : (pointerDiffY > 0 ? pointerDiffY : 0);
                            viewPullToRefresh.setLayoutParams(paramsPullPullToRefresh);

                            // Switches text and arrow only when the threshold is crossed in either
                            // direction, using the flag to avoid resetting them on every move.
                            if (paramsPullPullToRefresh.height < this.heightPullToRefresh && textIsPullPullToRefresh == false) {
                                viewPullToRefreshText.setText(PULL_TO_REFRESH_TEXT);
                                Bitmaps.SetImageBitmap(viewPullToRefreshImage, arrowDown);
                                textIsPullPullToRefresh = true;
                            } else if (paramsPullPullToRefresh.height >= this.heightPullToRefresh && textIsPullPullToRefresh == true) {
                                viewPullToRefreshText.setText(RELEASE_TO_REFRESH_TEXT);
                                Bitmaps.SetImageBitmap(viewPullToRefreshImage, arrowUp);
                                textIsPullPullToRefresh = false;
                            }

                            // Returns false without calling super, so the ScrollView does not
                            // intercept this move while the header is being resized.
                            return false;

                        }

                    }

                    break;
            }


            return super.onInterceptTouchEvent(ev);

        } catch (Exception ex) {

            ErrorHandler.PrintError(ex);

            return false;

        }

    }

    /**
     * Resolves the configured sizes into pixels, margin first because the fit width depends on it.
     * Width percentages use the container's measured width, falling back to this view's width when
     * the container is not yet measured. Height percentages use this view's measured height.
     */
    private void validateAttributes() {

        try {

            int containerWidth = container.getMeasuredWidth() == 0 ? this.getMeasuredWidth() : container.getMeasuredWidth();
            int containerHeight = this.getMeasuredHeight();

            //set cell margin
            if (cellMargin <= -5) {

                // For example, cellMargin -10 on a 1080 px container gives 108 px.
                mCellMargin = (int) ((float) containerWidth * Math.abs(cellMargin) / 100);

            } else {

                mCellMargin = cellMargin;

            }

            //set cell width
            if (cellWidth <= -5) {

                mCellWidth = (int) ((float) containerWidth * Math.abs(cellWidth) / 100);

            } else if (cellWidth == -1) {

                // Leaves room for one margin on each side of every cell. For example, 1080 px, 3
                // columns and a 10 px margin give (1080 - 40) / 3 = 346. With 0 columns the
                // division throws, the catch logs it, and mCellWidth keeps its previous value.
                mCellWidth = (containerWidth - (columns + 1)*mCellMargin) / columns;

            } else {

                // Any other value, including -2 to -4, is used as pixels as given.
                mCellWidth = cellWidth;

            }

            //set cell height
            if (cellHeight <= -5) {

                mCellHeight = (int) ((float) containerHeight * Math.abs(cellHeight) / 100);

            } else {

                mCellHeight = cellHeight;

            }

        } catch (Exception ex) {

            ErrorHandler.PrintError(ex);

        }

    }

    /**
     * Keeps an existing container, or adopts the first child when it is a RelativeLayout.
     * Otherwise it removes every child and installs a new RelativeLayout that matches the width
     * and wraps the content.
     */
    private void getContainer() {

        try {

            if (container != null) {

                return;

            } else if (this.getChildAt(0) instanceof RelativeLayout) {

                container = (RelativeLayout) this.getChildAt(0);

                return;

            }

        } catch (Exception ex) {

            ErrorHandler.PrintError(ex);

            return;

        }

        try {

            this.removeAllViews();

            container = new RelativeLayout(context);
            this.addView(container, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        } catch (Exception ex) {}

    }

    /**
     * Builds the header once per container. Children without a tag throw on getTag().toString(),
     * and the inner catch skips them during the search.
     */
    private void addPullToRefresh() {

        try {

            getContainer();

            boolean found_ptr = false;

            for (int i = 0; i < container.getChildCount(); i++) {

                try {

                    if (container.getChildAt(i).getTag().toString().equals(PULL_TO_REFRESH_TAG)) {

                        found_ptr = true;
                        break;

                    }

                } catch (Exception ex) {

                }

            }

            if (found_ptr) return;

            viewPullToRefreshContainer = new LinearLayout(context);
            viewPullToRefreshContainer.setId(Views.GenerateViewId());
            viewPullToRefreshContainer.setTag(PULL_TO_REFRESH_TAG);
            viewPullToRefreshContainer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            viewPullToRefreshContainer.setOrientation(LinearLayout.VERTICAL);

            // The header container is inserted first and kept in front, so the items can be laid
            // out below it.
            container.addView(viewPullToRefreshContainer, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            viewPullToRefreshContainer.bringToFront();

            viewPullToRefresh = new LinearLayout(context);
            viewPullToRefresh.setId(Views.GenerateViewId());
            viewPullToRefresh.setTag(PULL_TO_REFRESH_TAG);
            ((LinearLayout) viewPullToRefresh).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            ((LinearLayout) viewPullToRefresh).setOrientation(LinearLayout.VERTICAL);
            viewPullToRefresh.setPadding(Metrics.DIPS_20, 0, Metrics.DIPS_20, Metrics.DIPS_20);

            // The header starts at height 0, hidden until a drag or the collapse animation changes
            // paramsPullPullToRefresh.
            viewPullToRefreshContainer.addView(viewPullToRefresh, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

            paramsPullPullToRefresh = (LinearLayout.LayoutParams) viewPullToRefresh.getLayoutParams();

            viewPullToRefreshImage = new AppCompatImageView(context) {};

            Bitmaps.SetImageBitmap(viewPullToRefreshImage, arrowDown);
            viewPullToRefreshImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

            ((LinearLayout) viewPullToRefresh).addView(viewPullToRefreshImage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            viewPullToRefreshText = new TextView(context);
            viewPullToRefreshText.setText(PULL_TO_REFRESH_TEXT);
            viewPullToRefreshText.setTextColor(Color.BLACK);
            viewPullToRefreshText.setGravity(Gravity.CENTER);

            ((LinearLayout) viewPullToRefresh).addView(viewPullToRefreshText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Every existing child is anchored below the header container, so the whole grid moves
            // down as the header grows.
            for (int i = 0; i < container.getChildCount(); i++) {

                try {

                    if (container.getChildAt(i).equals(viewPullToRefreshContainer)) continue;

                    //also adjust position for new element
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getChildAt(i).getLayoutParams();
                    params.addRule(RelativeLayout.BELOW, viewPullToRefreshContainer.getId());
                    container.getChildAt(i).setLayoutParams(params);

                } catch (Exception ex) {

                }

            }

        } catch (Exception ex) {

            ErrorHandler.PrintError(ex);

        }

    }

    /**
     * Adds the footer if it is missing, then places it below the lowest cell. Its visibility is
     * updated on each call from hasPaging.
     */
    private void addPaging() {

        try {

            getContainer();

            boolean found_paging = false;
            int top_margin = 0;

            for (int i = 0; i < container.getChildCount(); i++) {

                try {

                    View view = container.getChildAt(i);

                    if (view.getTag() != null && view.getTag().toString().equals(PAGING_TAG)) {

                        found_paging = true;

                    } else {

                        // Takes the greatest topMargin plus cell height over all other children.
                        // For rows at 0, 110 and 220 with 100 px cells, the footer's top margin
                        // becomes 320.
                        top_margin = Math.max(top_margin, ((RelativeLayout.LayoutParams)view.getLayoutParams()).topMargin + mCellHeight);

                    }

                } catch (Exception ex) {

                }

            }

            // When a footer already exists, the code below relies on viewPaging still referring to
            // it.
            if (!found_paging) {

                viewPaging = new LinearLayout(context);
                viewPaging.setId(Views.GenerateViewId());
                viewPaging.setTag(PAGING_TAG);
                ((LinearLayout) viewPaging).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                ((LinearLayout) viewPaging).setOrientation(LinearLayout.HORIZONTAL);
                viewPaging.setPadding(Metrics.DIPS_20, 0, Metrics.DIPS_20, Metrics.DIPS_20);

                container.addView(viewPaging, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                TextView paging_text = new TextView(context);
                paging_text.setText(PAGING_TEXT);
                paging_text.setTextColor(Color.BLACK);
                paging_text.setGravity(Gravity.CENTER);

                ((LinearLayout)viewPaging).addView(paging_text, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                ImageView paging_icon = new ImageView(context);
                paging_icon.setImageResource(R.drawable.menu_icon_refresh);

                ((LinearLayout)viewPaging).addView(paging_icon, new RelativeLayout.LayoutParams(Metrics.DIPS_30, Metrics.DIPS_30));

                paging_icon.clearAnimation();
                Animation rotation = AnimationUtils.loadAnimation(context, R.anim.rotate);
                // The refresh icon spins for as long as the footer exists.
                rotation.setRepeatCount(Animation.INFINITE);
                paging_icon.startAnimation(rotation);

            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewPaging.getLayoutParams();
            params.topMargin = top_margin;

            if (!found_paging) params.addRule(RelativeLayout.BELOW, viewPullToRefresh.getId());
            viewPaging.setLayoutParams(params);
            viewPaging.bringToFront();

            viewPaging.setVisibility(hasPaging ? View.VISIBLE : View.GONE);

        } catch (Exception ex) {

            ErrorHandler.PrintError(ex);

        }

    }

    /**
     * Repeated calls add no second header, because addPullToRefresh first checks for its tag.
     */
    public void enablePullToRefresh() {

        addPullToRefresh();

        hasPullToRefresh = true;

    }

    public void addElement(View view) {

        addElement(view, false);

    }

    /**
     * Builds the header if needed, then posts the placement so it runs after pending layout work
     * and validateAttributes can read measured sizes. Posted calls run in order, so a batch keeps
     * its sequence. With haveMore false the element is treated as the last of a batch: the footer
     * is updated, onMultiItemsAdded fires and the bottom check runs.
     */
    public void addElement(final View view, final boolean haveMore) {

        try {

            if (viewPullToRefresh == null) {

                addPullToRefresh();

            }

            post(new Runnable() {

                @Override
                public void run() {

                    try {

                        validateAttributes();

                        // Moves across columns and wraps to the next row. With 3 columns,
                        // successive adds land at (1,1), (2,1), (3,1), then (1,2).
                        currentColumn += 1;

                        if (currentColumn > columns) {

                            currentColumn = 1;
                            currentRow += 1;

                        }

                        container.addView(view);

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();

                        // These offsets are measured from below the header container. With a 10 px
                        // margin, 346 px width and 100 px height, column 2 of row 2 gets left 366
                        // and top 120.
                        params.leftMargin = mCellMargin + (currentColumn - 1) * (mCellWidth + mCellMargin);
                        params.topMargin = mCellMargin + (currentRow - 1) * (mCellHeight + mCellMargin);
                        params.width = mCellWidth;
                        params.height = mCellHeight;
                        params.addRule(RelativeLayout.BELOW, viewPullToRefreshContainer.getId());

                        view.setLayoutParams(params);
                        // Keeps the header drawn above the items that were just added.
                        viewPullToRefreshContainer.bringToFront();

                        if (!haveMore) {

                            addPaging();

                        }

                        if (listeners != null) {

                            if (haveMore) {

                                listeners.onItemAdded(container.indexOfChild(view));

                            } else {

                                listeners.onMultiItemsAdded();

                            }

                        }

                        if (!haveMore) {

                            testBottomScroll();

                        }

                    } catch (Exception ex) {

                        ErrorHandler.PrintError(ex);

                    }

                }

            });

        } catch (Exception ex) {

            ErrorHandler.PrintError(ex);

        }

    }


    /**
     * Collects every child that is not the header or footer, clears the container, and resets the
     * counters so the current column and size settings apply. It then re-adds the items in their
     * old order. Only the last item is added with haveMore false, so the footer is rebuilt once.
     */
    public void redrawElements() {

        try {

            getContainer();

            ArrayList<View> views = new ArrayList<View>();

            for (int i = 0; i < container.getChildCount(); i++) {

                String tag = container.getChildAt(i).getTag() != null ? container.getChildAt(i).getTag().toString() : "";

                if (!(tag.equals(PULL_TO_REFRESH_TAG) || tag.equals(PAGING_TAG))) {

                    views.add(container.getChildAt(i));

                }

            }

            container.removeAllViews();

            // With viewPullToRefresh cleared, the first re-added item builds a new header.
            viewPullToRefresh = null;
            viewPaging = null;
            currentColumn = 0;
            currentRow = 1;

            for (int i = 0; i < views.size(); i++) {

                addElement(views.get(i), i < views.size() - 1);

            }

            views.clear();

        } catch (Exception ex) {

            ErrorHandler.PrintError(ex);

        }

    }

    /**
     * Because keep_contents defaults to true, a detached view keeps its items for reattachment
     * unless keep_contents is set to false.
     */
    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        if (keep_contents) {

            return;

        }

        ForceDestroy();

    }

    /**
     * Drops every listener, runnable, view and bitmap reference and removes all children. Because
     * context is also cleared, any later call that creates views or loads the arrows would throw.
     */
    public void ForceDestroy() {

        listeners = null;
        runnablePullToRefresh = null;
        paramsPullPullToRefresh = null;
        runnablePaging = null;

        context = null;
        container = null;
        viewPullToRefreshContainer = null;
        viewPullToRefresh = null;
        viewPullToRefreshImage = null;
        viewPullToRefreshText = null;
        viewPaging = null;

        arrowDown = null;
        arrowUp = null;

        try {

            removeAllViews();

        } catch (Exception ex) {

        }

    }

}
