/*
 * Shows a slideshow of images, given either as URLs or as drawable resource ids, by stacking two
 * full-size ImageViews and fading the top one in or out, with a row of bullet dots marking the
 * current image. FadeToNext and FadeToPrevious move showingIndex, then ActuallyFade loads that
 * image into whichever view is about to become visible and starts the fade, passing runSchedule to
 * the animation helper. runSchedule queues runToggle after toggleDelay, and runToggle calls
 * FadeToNext, which keeps the cycle going while allowFade stays true. ScheduleFade starts the
 * cycle and StopFade ends it.
 */
package com.galneno.controls.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galneno.controls.R;
import com.galneno.controls.interfaces.CommonViewInterface;
import com.galneno.controls.objects.ImageDownloaderSimple;
import com.galneno.controls.statics.Animations;
import com.galneno.controls.statics.Bitmaps;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Views;

public class nvkImageFader2 extends FrameLayout implements CommonViewInterface {
    /**
     * When true, each touch gesture that starts on this view asks the parent chain not to
     * intercept it; see onInterceptTouchEvent.
     */
    public boolean DisallowParentsTouchEvents = false;
    public boolean allowFade = true;
    /**
     * Passed to Animations.FadeIn and Animations.FadeOut for each transition.
     */
    public int fadeDuration = 1000;
    /**
     * Milliseconds that runSchedule waits before posting runToggle; also the delay used by
     * ScheduleFade().
     */
    public int toggleDelay = 7000;
    public boolean showBullets = true;
    public int bulletsGravity = Gravity.BOTTOM | Gravity.RIGHT;
    /**
     * When false, detaching from the window calls ForceDestroy and drops the child views; the
     * default true keeps them.
     */
    public boolean keep_contents = true;
    private Context context;
    private ImageView viewBack;
    private ImageView viewFront;
    private LinearLayout viewBulletContainer;
    /**
     * The index and guard logic test whichever of the two sets is non-null, and InitializeLayout
     * re-applies the URL set in preference to the resource set.
     */
    private String[] ImageUrlSet;
    private int[] ImageResourceSet;


    /**
     * Index into the active set of the image currently shown; each setter resets it to 0.
     */
    private int showingIndex;
    /**
     * True while viewFront is the visible image; ActuallyFade flips it before each transition, so
     * it decides which view receives the next image.
     */
    private boolean showingfront = false;
    /**
     * Queued by runSchedule and ScheduleFade. It re-checks allowFade when it runs, so StopFade also
     * stops a toggle that is already queued.
     */
    private Runnable runToggle = new Runnable() {
        @Override
        public void run() {
            if (allowFade) FadeToNext();
        }
    };
    /**
     * Passed as the fade animation callback; queues runToggle after toggleDelay unless fading has
     * been turned off, and ignores any exception from posting.
     */
    private Runnable runSchedule = new Runnable() {
        @Override
        public void run() {
            if (allowFade)
                try {
                    postDelayed(runToggle, toggleDelay);
                } catch (Exception e) {
                }
        }
    };

    /**
     * Code-only construction skips attribute parsing, so the field defaults declared above apply.
     */
    public nvkImageFader2(Context context) {
        super(context);
        this.context = context;
        InitializeLayout();
    }

    public nvkImageFader2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        InitializeProperties(context, attrs);
    }

    public nvkImageFader2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        InitializeProperties(context, attrs);
    }

    private void InitializeProperties(Context context, AttributeSet attrs) {
        // Each attribute falls back to the field's current value, so attributes missing from the
        // XML keep the defaults declared above.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.nvkImageFader);
        DisallowParentsTouchEvents = a.getBoolean(R.styleable.nvkImageFader_disallowParentsTouchEvents, DisallowParentsTouchEvents);
        allowFade = a.getBoolean(R.styleable.nvkImageFader_allowFade, allowFade);
        showBullets = a.getBoolean(R.styleable.nvkImageFader_showBullets, showBullets);
        fadeDuration = a.getInt(R.styleable.nvkImageFader_fadeDuration, fadeDuration);
        toggleDelay = a.getInt(R.styleable.nvkImageFader_toggleDelay, toggleDelay);
        bulletsGravity = a.getInt(R.styleable.nvkImageFader_bulletsGravity, bulletsGravity);
        // Attributes are read before InitializeLayout because it uses showBullets and
        // bulletsGravity.
        a.recycle();
        InitializeLayout();
    }

    public void Reset() {
        // Destroy clears both image sets before the layout is rebuilt, so the new views stay empty
        // until SetImageUrlSet or SetImageResourceSet is called again.
        Destroy();
        InitializeLayout();
    }

    /**
     * Called by Reset; unlike ForceDestroy it keeps context, so InitializeLayout can build new
     * views afterwards.
     */
    public void Destroy() {
        Bitmaps.RecycleViewDrawables(this);
        removeAllViews();
        viewBack = null;
        viewFront = null;
        viewBulletContainer = null;
        ImageUrlSet = null;
        ImageResourceSet = null;
    }

    private void InitializeLayout() {
        try {
            // Children are added back, front, bullets; FrameLayout draws later children on top, so
            // viewFront covers viewBack and the bullets sit above both.
            viewBack = new ImageView(context);
            addView(viewBack, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            viewBack.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewBack.setDrawingCacheEnabled(false);

            viewFront = new ImageView(context);
            addView(viewFront, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            viewFront.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // viewFront starts hidden, so viewBack shows the first image until the first fade.
            viewFront.setVisibility(View.INVISIBLE);
            viewFront.setDrawingCacheEnabled(false);

            // The container is added with WRAP_CONTENT params, and its gravity is then written
            // into those same FrameLayout.LayoutParams to place the bullet row, bottom-right by
            // default.
            viewBulletContainer = new LinearLayout(context);
            addView(viewBulletContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            viewBulletContainer.setVisibility(showBullets ? View.VISIBLE : View.GONE);
            viewBulletContainer.setPadding(Metrics.DIPS_05, Metrics.DIPS_05, Metrics.DIPS_05, Metrics.DIPS_05);

            ((LayoutParams) viewBulletContainer.getLayoutParams()).gravity = bulletsGravity;
            viewBulletContainer.requestLayout();

            // If a set is still stored, it is pushed into the new views, the URL set taking
            // precedence.
            if (ImageUrlSet != null) SetImageUrlSet(ImageUrlSet);
            else if (ImageResourceSet != null) SetImageResourceSet(ImageResourceSet);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Resets to the first image and hides viewFront, then downloads the first URL into viewBack
     * and the second into viewFront so the first fade has its image ready. A null array only
     * clears the stored set; an empty one downloads nothing and removes all bullets.
     */
    public void SetImageUrlSet(final String[] ImageUrlSet) {
        try {
            this.ImageUrlSet = ImageUrlSet;
            if (ImageUrlSet != null) {
                showingIndex = 0;
                showingfront = false;
                // Stops any running fade on viewFront before hiding it, so the new set starts from
                // viewBack.
                viewFront.clearAnimation();
                viewFront.setVisibility(View.INVISIBLE);

                if (ImageUrlSet.length >= 1) {
                    final ImageDownloaderSimple dlBack = new ImageDownloaderSimple();
                    dlBack.DownloadImage(ImageUrlSet[0], false, new Runnable() {
                        @Override
                        public void run() {
                            Bitmaps.setBitmapFromFile(viewBack, dlBack.localFile);
                        }
                    });
                }

                if (ImageUrlSet.length >= 2) {
                    final ImageDownloaderSimple dlFront = new ImageDownloaderSimple();
                    dlFront.DownloadImage(ImageUrlSet[1], false, new Runnable() {
                        @Override
                        public void run() {
                            Bitmaps.setBitmapFromFile(viewFront, dlFront.localFile);
                        }
                    });
                }
                CreateBullets(ImageUrlSet.length);
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is handled, so the request is made once at the start of each gesture;
        // returning false means this layout never takes events away from its children.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            if (DisallowParentsTouchEvents) {
                ViewParent parent = getParent();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
            }
        return false;
    }

    /**
     * Resource counterpart of SetImageUrlSet: the first two ids are set at once into viewBack and
     * viewFront, and one bullet is made per id.
     */
    public void SetImageResourceSet(int[] ImageResourceSet) {
        try {
            this.ImageResourceSet = ImageResourceSet;
            if (ImageResourceSet != null) {
                showingIndex = 0;
                showingfront = false;
                viewFront.clearAnimation();
                viewFront.setVisibility(View.INVISIBLE);
                if (ImageResourceSet.length >= 1) viewBack.setImageResource(ImageResourceSet[0]);
                if (this.ImageResourceSet.length >= 2) viewFront.setImageResource(ImageResourceSet[1]);
                CreateBullets(this.ImageResourceSet.length);
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Rebuilds one bullet per image, each Metrics.DIPS_10 + Metrics.DIPS_02 square with a
     * Metrics.DIPS_03 left margin; the first starts highlighted to match showingIndex 0.
     */
    private void CreateBullets(int ImageCount) {
        try {
            viewBulletContainer.removeAllViews();
            for (int i = 0; i < ImageCount; i++) {
                View bullet = new View(context);
                viewBulletContainer.addView(bullet, new LinearLayout.LayoutParams(Metrics.DIPS_10 + Metrics.DIPS_02, Metrics.DIPS_10 + Metrics.DIPS_02));
                Views.setBackground(bullet, i == 0 ? R.drawable.bullet_on : R.drawable.bullet_off);
                ((LinearLayout.LayoutParams) bullet.getLayoutParams()).leftMargin = Metrics.DIPS_03;
                bullet.requestLayout();
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Highlights the bullet at index and turns off all others; an index beyond the bullet count
     * leaves them all off.
     */
    private void HighlightBullet(int index) {
        try {
            for (int i = 0; i < viewBulletContainer.getChildCount(); i++) {
                Views.setBackground(viewBulletContainer.getChildAt(i), (i == index ? R.drawable.bullet_on : R.drawable.bullet_off));
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Advances showingIndex with wrap-around and starts a download of the following URL with no
     * callback, ahead of its turn. Example with three URLs: showingIndex 2 becomes 3, wraps to 0,
     * and URL 1 is requested. Does nothing while a non-null set has fewer than two images.
     */
    private void SetNextIndex() {
        try {
            if ((ImageUrlSet == null || ImageUrlSet.length > 1) && (ImageResourceSet == null || ImageResourceSet.length > 1)) {
                showingIndex++;
                if ((ImageUrlSet != null && showingIndex > ImageUrlSet.length - 1))
                    showingIndex = 0;
                else if (ImageResourceSet != null && showingIndex > ImageResourceSet.length - 1)
                    showingIndex = 0;

                int next_index = showingIndex + 1;
                if ((ImageUrlSet != null && next_index > (ImageUrlSet.length - 1)) || (ImageResourceSet != null && next_index > (ImageResourceSet.length - 1)))
                    next_index = 0;

                String image_to_preload = ImageUrlSet != null && next_index < ImageUrlSet.length ? ImageUrlSet[next_index] : null;
                if (image_to_preload != null)
                    new ImageDownloaderSimple().DownloadImage(image_to_preload, false, null);
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Mirror of SetNextIndex stepping backwards. Example with three URLs: showingIndex 0 becomes
     * -1, wraps to 2, and URL 1, the one a further step back would show, is requested ahead of
     * time.
     */
    private void SetPreviousIndex() {
        try {
            if ((ImageUrlSet == null || ImageUrlSet.length > 1) && (ImageResourceSet == null || ImageResourceSet.length > 1)) {
                showingIndex--;
                if (ImageUrlSet != null && showingIndex < 0)
                    showingIndex = ImageUrlSet.length - 1;
                else if (ImageResourceSet != null && showingIndex < 0)
                    showingIndex = ImageResourceSet.length - 1;

                int next_index = showingIndex - 1;
                if (ImageUrlSet != null && next_index < 0)
                    next_index = ImageUrlSet.length - 1;
                else if (ImageResourceSet != null && next_index < 0)
                    next_index = ImageResourceSet.length - 1;

                String image_to_preload = ImageUrlSet != null && next_index < ImageUrlSet.length ? ImageUrlSet[next_index] : null;
                if (image_to_preload != null)
                    new ImageDownloaderSimple().DownloadImage(image_to_preload, false, null);
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Removes queued runToggle and runSchedule posts from this view and from viewFront and cancels
     * any running fade on viewFront, so only one transition is pending at a time.
     */
    public void ClearPendingRunnables() {
        try {
            removeCallbacks(runToggle);
            removeCallbacks(runSchedule);
            viewFront.removeCallbacks(runToggle);
            viewFront.removeCallbacks(runSchedule);
            viewFront.clearAnimation();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    /**
     * Pending posts are cleared first so a queued toggle cannot fire right after this step.
     * Ignored when allowFade is false or a non-null set has fewer than two images.
     */
    public void FadeToNext() {
        if ((ImageUrlSet == null || ImageUrlSet.length > 1) && (ImageResourceSet == null || ImageResourceSet.length > 1)) {
            if (allowFade) {
                ClearPendingRunnables();
                SetNextIndex();
                ActuallyFade();
            }
        }
    }

    public void FadeToPrevious() {
        if ((ImageUrlSet == null || ImageUrlSet.length > 1) && (ImageResourceSet == null || ImageResourceSet.length > 1)) {
            if (allowFade) {
                ClearPendingRunnables();
                SetPreviousIndex();
                ActuallyFade();
            }
        }
    }

    /**
     * Flips showingfront: when the front becomes active the image goes into viewFront and it fades
     * in over viewBack; otherwise the image goes into viewBack and viewFront fades out to reveal
     * it. Trace after SetImageUrlSet: first call, index 1, viewFront gets URL 1 and fades in;
     * second call, index 2, viewBack gets URL 2 and viewFront fades out.
     */
    private void ActuallyFade() {
        try {
            if (!allowFade) return;
            if ((ImageUrlSet == null || ImageUrlSet.length > 1) && (ImageResourceSet == null || ImageResourceSet.length > 1)) {
                HighlightBullet(showingIndex);
                showingfront = !showingfront;
                if (showingfront) {
                    if (ImageUrlSet != null) {
                        // A temp file already present for the URL is used at once; otherwise the
                        // image is downloaded and the fade starts from the download callback.
                        if (LocalFiles.GetTempFileByUrl(ImageUrlSet[showingIndex]).exists()) {
                            Bitmaps.setBitmapFromFile(viewFront, LocalFiles.GetTempFileByUrl(ImageUrlSet[showingIndex]));
                            Animations.FadeIn(viewFront, fadeDuration, runSchedule);
                        } else {
                            final ImageDownloaderSimple dl = new ImageDownloaderSimple();
                            dl.DownloadImage(ImageUrlSet[showingIndex], false, new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The callback's work is posted to viewFront so the bitmap
                                        // is set and the animation started on the UI thread.
                                        viewFront.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Bitmaps.setBitmapFromFile(viewFront, dl.localFile);
                                                    Animations.FadeIn(viewFront, fadeDuration, runSchedule);
                                                } catch (Exception e) {
                                                    ErrorHandler.PrintError(e);
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        ErrorHandler.PrintError(e);
                                    }
                                }
                            });
                        }
                    } else if (ImageResourceSet != null) {
                        viewFront.setImageResource(ImageResourceSet[showingIndex]);
                        Animations.FadeIn(viewFront, fadeDuration, runSchedule);
                    }
                } else {
                    if (ImageUrlSet != null) {
                        if (LocalFiles.GetTempFileByUrl(ImageUrlSet[showingIndex]).exists()) {
                            Bitmaps.setBitmapFromFile(viewBack, LocalFiles.GetTempFileByUrl(ImageUrlSet[showingIndex]));
                            Animations.FadeOut(viewFront, fadeDuration, runSchedule);
                        } else {
                            final ImageDownloaderSimple dl = new ImageDownloaderSimple();
                            dl.DownloadImage(ImageUrlSet[showingIndex], false, new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        viewFront.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Bitmaps.setBitmapFromFile(viewBack, dl.localFile);
                                                    Animations.FadeOut(viewFront, fadeDuration, runSchedule);
                                                } catch (Exception e) {
                                                    ErrorHandler.PrintError(e);
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        ErrorHandler.PrintError(e);
                                    }
                                }
                            });
                        }
                    } else if (ImageResourceSet != null) {
                        viewBack.setImageResource(ImageResourceSet[showingIndex]);
                        Animations.FadeOut(viewFront, fadeDuration, runSchedule);
                    }
                }
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        System.gc();
    }

    /**
     * Clearing allowFade also makes any runToggle or runSchedule that still runs do nothing.
     */
    public void StopFade() {
        allowFade = false;
        ClearPendingRunnables();
    }

    public void ScheduleFade() {
        ScheduleFade(toggleDelay);
    }

    /**
     * Turns fading back on and queues a single toggle after delay milliseconds, replacing anything
     * pending; later toggles are chained through runSchedule. With a non-null set of fewer than
     * two images nothing happens and allowFade is left unchanged.
     */
    public void ScheduleFade(final int delay) {
        if ((ImageUrlSet == null || ImageUrlSet.length > 1) && (ImageResourceSet == null || ImageResourceSet.length > 1)) {
            allowFade = true;
            ClearPendingRunnables();
            postDelayed(runToggle, delay);
        }
    }

    /**
     * Updates the stored gravity and the bullet container's FrameLayout params, then requests a
     * layout so the row moves at once.
     */
    public void setBulletsGravity(int gravity) {
        this.bulletsGravity = gravity;
        try {
            ((LayoutParams) viewBulletContainer.getLayoutParams()).gravity = this.bulletsGravity;
            viewBulletContainer.requestLayout();
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    public void hideBullets() {
        showBullets = false;
        try {
            viewBulletContainer.setVisibility(View.GONE);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    public void showBullets() {
        showBullets = true;
        try {
            viewBulletContainer.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With keep_contents false, detaching releases the children and context via ForceDestroy.
        if (!keep_contents) ForceDestroy();
    }

    /**
     * Unlike Destroy, this also clears context, keeps the stored image sets and does not recycle
     * drawables.
     */
    @Override
    public void ForceDestroy() {
        context = null;
        viewBack = null;
        viewFront = null;
        viewBulletContainer = null;
        try {
            removeAllViews();
        } catch (Exception e) {
        }
    }
}
