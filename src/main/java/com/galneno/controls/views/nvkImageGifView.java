/*
 * Plays an animated GIF through android.graphics.Movie, decoded from a raw resource or supplied
 * directly. onMeasure shrinks the movie to fit the measure spec without enlarging it, onLayout
 * centres it, and onDraw picks the frame from the uptime elapsed since mMovieStart. While not
 * paused each draw asks for another frame, but only while mVisible is true, which the visibility
 * callbacks keep current. Optional Events callbacks report the start and end of each loop, and
 * single_shot makes the view start paused.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.statics.ErrorHandler;

public class nvkImageGifView extends View implements CommonViewInterface {
    private static final int DEFAULT_MOVIEW_DURATION = 1000;
    private int mMovieResourceId;
    private Movie mMovie;
    private long mMovieStart;
    private int mCurrentAnimationTime = 0;
    private float mLeft;
    private float mTop;
    private float mScale;
    private int mMeasuredMovieWidth;
    private int mMeasuredMovieHeight;
    private volatile boolean mPaused = false;
    private boolean mVisible = true;
    private Events events;
    /**
     * Set from the single_shot attribute; forces the view to start paused, so playback begins only
     * after Play or setPaused(false).
     */
    private boolean single_shot;
    /**
     * Set once the clock reaches the end of a loop; nothing in this class clears it.
     */
    private boolean one_loop_completed;

    public nvkImageGifView(Context context) {
        this(context, null);
    }

    public nvkImageGifView(Context context, AttributeSet attrs) {
        this(context, attrs, R.styleable.CustomTheme_ImageGifViewStyle);
    }

    public nvkImageGifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setViewAttributes(context, attrs, defStyle);
    }

    public void SetEvents(Events events) {
        this.events = events;
    }

    private void setViewAttributes(Context context, AttributeSet attrs, int defStyle) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.nvkImageGifView, defStyle,
                R.style.Widget_ImageGifView);
        // Without a gif attribute the id stays -1 and no movie is decoded, so the view measures to
        // its suggested minimum until one is set.
        mMovieResourceId = a.getResourceId(R.styleable.nvkImageGifView_gif, -1);
        mPaused = a.getBoolean(R.styleable.nvkImageGifView_paused, false);
        single_shot = a.getBoolean(R.styleable.nvkImageGifView_single_shot, false);
        if (single_shot) mPaused = true;
        a.recycle();
        if (mMovieResourceId != -1)
            mMovie = Movie.decodeStream(getResources().openRawResource(mMovieResourceId));
    }

    public void setMovieResource(int movieResId) {
        this.mMovieResourceId = movieResId;
        mMovie = Movie.decodeStream(getResources().openRawResource(mMovieResourceId));
        requestLayout();
    }

    public void setMovie(Movie movie) {
        this.mMovie = movie;
        requestLayout();
    }

    public Movie getMovie() {
        return mMovie;
    }

    public void setMovieTime(int time) {
        mCurrentAnimationTime = time;
        invalidate();
    }

    public void Play() {
        setPaused(false);
    }

    public void setPaused(boolean paused) {
        this.mPaused = paused;

        // Resuming back-dates mMovieStart by the current frame time so playback continues where it
        // stopped: paused at 400 ms and resumed at uptime 10000 gives a start of 9600 and the next
        // frame at 400.
        if (!paused) {
            mMovieStart = SystemClock.uptimeMillis() - mCurrentAnimationTime;
        }
        invalidate();
    }

    public boolean isPaused() {
        return this.mPaused;
    }

    @SuppressWarnings("deprecation")
    public void SetSoftwareAccelaration(boolean softwareAcceleration) {
        setLayerType(softwareAcceleration ? LAYER_TYPE_SOFTWARE : LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Scales the movie down to fit each bounded dimension and never up. Example: an 800x600 movie
     * with a width limit of 400 and a height limit of 1000 gives scaleW 2, scaleH 1, mScale 0.5
     * and a 400x300 measure. EXACTLY and AT_MOST limits are treated the same.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie != null) {
            final int movieWidth = mMovie.width();
            final int movieHeight = mMovie.height();

            float scaleH = 1f;
            float scaleW = 1f;

            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                final int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
                if (movieWidth > maximumWidth) scaleW = (float) movieWidth / (float) maximumWidth;
            }

            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                final int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
                if (movieHeight > maximumHeight) scaleH = (float) movieHeight / (float) maximumHeight;
            }

            mScale = 1f / Math.max(scaleH, scaleW);
            mMeasuredMovieWidth = (int) (movieWidth * mScale);
            mMeasuredMovieHeight = (int) (movieHeight * mScale);
            setMeasuredDimension(mMeasuredMovieWidth, mMeasuredMovieHeight);
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Centres the movie in the laid-out size; a 500 px wide view holding a 400 px movie gets
        // mLeft 50.
        mLeft = (getWidth() - mMeasuredMovieWidth) / 2f;
        mTop = (getHeight() - mMeasuredMovieHeight) / 2f;
        mVisible = getVisibility() == View.VISIBLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie != null) {
            // Paused views redraw the frame at mCurrentAnimationTime without advancing it, which
            // is how setMovieTime shows a chosen frame.
            if (!mPaused) {
                updateAnimationTime();
                drawMovieFrame(canvas);
                // Requests the next frame, keeping the animation running until paused or hidden.
                invalidateView();
            } else {
                drawMovieFrame(canvas);
            }
        }
    }

    private void invalidateView() {
        if (mVisible) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void ForceDestroy() {
    }

    public void ForceRedraw() {
        // Zeroing mMovieStart makes updateAnimationTime restart the clock from now; removing and
        // re-adding the view at the same index forces its parent to lay it out again.
        mMovieStart = 0;
        mCurrentAnimationTime = 0;
        setVisibility(View.VISIBLE);
        mVisible = true;
        if (getParent() != null) {
            try {
                final ViewGroup parent = (ViewGroup) getParent();
                final int index = parent.indexOfChild(this);
                parent.removeView(this);
                parent.addView(this, index);
            } catch (Exception e) {
                ErrorHandler.PrintError(e);
            }
        }

        updateAnimationTime();
        forceLayout();
        invalidateView();
        postInvalidate();
    }

    private void updateAnimationTime() {
        final long now = SystemClock.uptimeMillis();

        // A start of 0 means the clock has not started yet.
        if (mMovieStart == 0) {
            mMovieStart = now;
        }

        int duration = mMovie.duration();

        if (duration == 0) {
            duration = DEFAULT_MOVIEW_DURATION;
        }

        // Example with a 2000 ms movie: 4970 ms after the start gives frame time 970.
        mCurrentAnimationTime = (int) ((now - mMovieStart) % duration);
        // Loop end is any frame in the last 2 percent, 1960 ms or later for a 2000 ms movie, and
        // start is any frame in the first 1 percent; both checks run on every drawn frame, so a
        // callback can fire on several frames of one loop, or on none if no frame lands in the
        // window.
        if (mCurrentAnimationTime > 0 && mCurrentAnimationTime >= (int) (duration * 0.98)) {
            one_loop_completed = true;
            if (events != null) events.OneLoopCompleted();
        }
        if (mCurrentAnimationTime > 0 && mCurrentAnimationTime < (int) (duration * 0.01)) {
            if (events != null) events.MovieStarted();
        }
    }

    public boolean HasCompleteOneLoop() {
        return one_loop_completed;
    }

    private void drawMovieFrame(Canvas canvas) {
        mMovie.setTime(mCurrentAnimationTime);
        canvas.save();
        canvas.scale(mScale, mScale);
        // The canvas is scaled, so the offsets are divided by mScale to land at mLeft and mTop in
        // view pixels: mLeft 50 at scale 0.5 is drawn at 100 in scaled units.
        mMovie.draw(canvas, mLeft / mScale, mTop / mScale);
        canvas.restore();
    }

    /**
     * Screen and visibility changes update mVisible; invalidateView restarts the frame loop when
     * it turns true.
     */
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        mVisible = screenState == SCREEN_STATE_ON;
        invalidateView();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        mVisible = visibility == VISIBLE;
        invalidateView();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        mVisible = visibility == VISIBLE;
        invalidateView();
    }

    public static interface Events {
        void OneLoopCompleted();

        void MovieStarted();
    }
}
