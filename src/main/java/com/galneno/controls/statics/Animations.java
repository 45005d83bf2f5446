/*
 * Provides static helpers that animate Android views: rotation and flips, fades to visible, gone
 * or a given alpha, height and width changes, color changes, and raw value tweens passed to a
 * callback. Most public methods are overload chains that fill in defaults and end in one worker
 * per effect. The workers come in three kinds: view Animation objects (Rotate, Fade, FadeTo,
 * AnimateHeight, AnimateWidth, ValueAnimation), the view's own ViewPropertyAnimator (Flip,
 * FlipView), and ValueAnimator (ChangeColor, ChangeTextColor). The Animation-based workers call
 * clearAnimation before startAnimation, so a new call replaces the running Animation on that view.
 * Completion work goes through listeners, posted with Threads.RunOnUI or View.post, or handed to a
 * Handler.Callback.
 */
package com.galneno.controls.statics;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.galneno.controls.R;

/**
 * Holds no fields. All state lives in the views, their LayoutParams and their
 * ViewPropertyAnimator, so two calls on the same view can interfere.
 */
public class Animations {
    /**
     * Selects an interpolator by name. GetInterpolator turns each constant into a new instance;
     * AnimateHeight, AnimateWidth, ValueAnimation and the FlipView family take it as a parameter.
     */
    public enum INTERPOLATOR {
        ACCELERATE_DECELERATE_INTERPOLATOR,
        ACCELERATE_INTERPOLATOR,
        ANTICIPATE_INTERPOLATOR,
        BOUNCE_INTERPOLATOR,
        CYCLE_INTERPOLATOR,
        DECELERATE_INTERPOLATOR,
        LINEAR_INTERPOLATOR,
        OVERSHOOT_INTERPOLATOR,
    }

    /**
     * Returns a fresh Interpolator on every call, so none is shared between animations. Switching
     * on a null enum throws NullPointerException before any case is tested. Because every constant
     * has a case, the default branch is reached by no current constant.
     */
    public static Interpolator GetInterpolator(INTERPOLATOR interpolator) {
        switch (interpolator) {
            case LINEAR_INTERPOLATOR:
                return new LinearInterpolator();
            case ACCELERATE_INTERPOLATOR:
                return new AccelerateInterpolator();
            case DECELERATE_INTERPOLATOR:
                return new DecelerateInterpolator();
            case ACCELERATE_DECELERATE_INTERPOLATOR:
                return new AccelerateDecelerateInterpolator();
            case ANTICIPATE_INTERPOLATOR:
                return new AnticipateInterpolator();
            case BOUNCE_INTERPOLATOR:
                return new BounceInterpolator();
            case CYCLE_INTERPOLATOR:
                // A CycleInterpolator with one cycle traces one full sine wave and ends back at 0,
                // so AnimateHeight with it goes out toward the target and returns to the start
                // height.
                return new CycleInterpolator(1);
            case OVERSHOOT_INTERPOLATOR:
                return new OvershootInterpolator();
            default:
                return new AccelerateDecelerateInterpolator();
        }
    }

    /**
     * An iteration count of 0 makes Rotate use Animation.INFINITE, so the spin runs until the
     * view's animation is cleared or replaced.
     */
    public static Animation RotateInfinitely(final View view, int speed) {
        return Rotate(view, speed, 0);
    }

    /**
     * Passes 1, which Rotate uses unchanged as the repeat count.
     */
    public static Animation RotateOnce(final View view, int speed) {
        return Rotate(view, speed, 1);
    }

    /**
     * Worker for both rotate entry points. It returns the started Animation so the caller can
     * cancel it, or null if any step threw.
     */
    private static Animation Rotate(final View view, int speed, int iterations) {
        try {
            // Loads a new Animation from the R.anim.rotate resource on each call, so the duration
            // and repeat settings below never leak into another view's rotation.
            Animation rotationAnimation = AnimationUtils.loadAnimation(Application.context, R.anim.rotate);
            // A speed of 0 or less falls back to 1000 ms; for example, -5 gives 1000 and 300 gives
            // 300.
            rotationAnimation.setDuration(speed > 0 ? speed : 1000);
            rotationAnimation.setRepeatCount(iterations > 0 ? iterations : Animation.INFINITE);
            // Clearing first means a view that was already spinning restarts from this animation's
            // first frame instead of keeping the old one.
            view.clearAnimation();
            view.startAnimation(rotationAnimation);
            return rotationAnimation;
        } catch (Exception exception) {
            ErrorHandler.PrintError(exception);
            return null;
        }
    }

    /**
     * Defaults to one extra spin at 1000 ms per spin.
     */
    public static ViewPropertyAnimator Flip(View view) {
        return Flip(view, 1000, 1);
    }

    public static ViewPropertyAnimator Flip(View view, int speed) {
        return Flip(view, speed, 1);
    }

    /**
     * Spins the view once around Y, then uses the end listener to chain more spins. Once
     * restarting stops, the method has given repeat + 1 spins. The duration is not clamped, unlike
     * Rotate.
     */
    public static ViewPropertyAnimator Flip(final View view, int speed, final int repeat) {
        try {
            // A one-element array because the anonymous listener can capture only final locals,
            // yet the counter must grow across several onAnimationEnd calls.
            final int[] repeatCount = {0};
            final int finalSpeed = speed;

            // rotationY animates to an absolute 360, so a view left there by an earlier flip is
            // reset to 0 or this spin would have nothing to rotate.
            view.setRotationY(0.0f);

            ViewPropertyAnimator animator =
                 view.animate()
                     .setDuration(speed)
                     .rotationY(360f)
                     .setListener(repeat == 0 ? null : (new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Traced for repeat 2: the first end makes the count 1 and the view
                            // spins again, the second makes it 2 and it spins again, and the third
                            // makes it 3 > 2, so it stops after three spins. A negative repeat
                            // never passes the repeat > 0 test, so the spin restarts at every end.
                            if (repeat > 0 && ++repeatCount[0] > repeat)
                                return;

                            try {
                                // The restart goes through the same per-view ViewPropertyAnimator
                                // that still holds this listener, which is what brings control
                                // back here after the next spin.
                                view.clearAnimation();
                                // Rotation is reset before animating to 360 again; otherwise the
                                // view would already sit at 360 and the new spin would have no
                                // distance to cover.
                                view.setRotationY(0.0f);
                                view.animate()
                                    .setDuration(finalSpeed)
                                    .rotationY(360f)
                                    .start();
                            } catch (Exception exception) {
                                ErrorHandler.PrintError(exception);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                 }));

            // Starts now rather than on the next frame. The animator is returned so a caller can
            // cancel or add listeners, or null if setup threw.
            animator.start();

            return animator;
        } catch (Exception exception) {
            ErrorHandler.PrintError(exception);
            return null;
        }
    }

    /**
     * Every FadeOut overload calls Fade with fadeIn false. Omitted values default to a 1000 ms
     * duration, no delay, no callback and no visibility change.
     */
    public static Animation FadeOut(View view) {
        return Fade(view, 1000, 0, false, null, false);
    }

    public static Animation FadeOut(View view, boolean changeVisibility) {
        return Fade(view, 1000, 0, false, null, changeVisibility);
    }

    public static Animation FadeOut(View view, int duration) {
        return Fade(view, duration, 0, false, null, false);
    }

    public static Animation FadeOut(View view, int duration, boolean changeVisibility) {
        return Fade(view, duration, 0, false, null, changeVisibility);
    }

    public static Animation FadeOut(View view, int duration, int delay) {
        return Fade(view, duration, delay, false, null, false);
    }

    public static Animation FadeOut(View view, int duration, int delay, boolean changeVisibility) {
        return Fade(view, duration, delay, false, null, changeVisibility);
    }

    public static Animation FadeOut(View view, int duration, Runnable onComplete) {
        return Fade(view, duration, 0, false, onComplete, false);
    }

    public static Animation FadeOut(View view, int duration, Runnable onComplete, boolean changeVisibility) {
        return Fade(view, duration, 0, false, onComplete, changeVisibility);
    }

    public static Animation FadeOut(View view, int duration, int delay, Runnable onComplete) {
        return Fade(view, duration, delay, false, onComplete, false);
    }

    public static Animation FadeOut(View view, int duration, int delay, Runnable onComplete, boolean changeVisibility) {
        return Fade(view, duration, delay, false, onComplete, changeVisibility);
    }

    /**
     * Every FadeIn overload calls Fade with fadeIn true, using the same defaults as FadeOut.
     */
    public static Animation FadeIn(View view) {
        return Fade(view, 1000, 0, true, null, false);
    }

    public static Animation FadeIn(View view, boolean changeVisibility) {
        return Fade(view, 1000, 0, true, null, changeVisibility);
    }

    public static Animation FadeIn(View view, int duration) {
        return Fade(view, duration, 0, true, null, false);
    }

    public static Animation FadeIn(View view, int duration, boolean changeVisibility) {
        return Fade(view, duration, 0, true, null, changeVisibility);
    }

    public static Animation FadeIn(View view, int duration, Runnable onComplete) {
        return Fade(view, duration, 0, true, onComplete, false);
    }

    public static Animation FadeIn(View view, int duration, Runnable onComplete, boolean changeVisibility) {
        return Fade(view, duration, 0, true, onComplete, changeVisibility);
    }

    public static Animation FadeIn(View view, int duration, int delay) {
        return Fade(view, duration, delay, true, null, false);
    }

    public static Animation FadeIn(View view, int duration, int delay, boolean changeVisibility) {
        return Fade(view, duration, delay, true, null, changeVisibility);
    }

    public static Animation FadeIn(View view, int duration, int delay, Runnable onComplete) {
        return Fade(view, duration, delay, true, onComplete, false);
    }

    /**
     * Runs a single alpha animation from 1 to 0 (fade out) or 0 to 1 (fade in). When the fade ends
     * it can run onComplete and set the view VISIBLE or GONE. It returns the started
     * AlphaAnimation, or null if setup threw.
     */
    public static Animation Fade(final View view, int duration, int delay, final boolean fadeIn, final Runnable onComplete, final boolean changeVisibility) {
        try {
            // The view is made visible before animating, so a view that was GONE or INVISIBLE can
            // show the fade; a fade-out therefore also starts from a shown view.
            view.setVisibility(View.VISIBLE);

            // The alpha range depends only on direction, not on the view's current alpha: a
            // fade-in always starts fully transparent.
            final AlphaAnimation alpha = new AlphaAnimation(!fadeIn ? 1.0f : 0.0f, !fadeIn ? 0.0f : 1.0f);
            // The delay is a start offset in milliseconds, added before the alpha change begins.
            alpha.setStartOffset(delay);
            // A duration of 0 or less falls back to 1000 ms, as in Rotate.
            alpha.setDuration(duration > 0 ? duration : 1000);
            alpha.setRepeatCount(0);
            // When visibility is not changed, fill-after keeps the end alpha on screen. When it is
            // changed, the view's visibility carries the end state, so the animation's alpha is
            // dropped once it ends.
            alpha.setFillAfter(!changeVisibility);

            // A listener is attached only when there is completion work. A fade with neither a
            // callback nor a visibility change runs with no listener.
            if (onComplete != null || changeVisibility) {
                alpha.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(final Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        try {
                            // Fade calls clearAnimation before starting a new one, and a cleared
                            // animation can still report its end. Only the animation that is still
                            // current on the view, or one the view cleared on finishing, may run the
                            // completion work, so a superseded fade never hides or reshows the view.
                            Animation current = view.getAnimation();
                            if (current != null && current != alpha)
                                return;

                            if (!alpha.hasEnded())
                                return;
                        } catch (Exception exception) {
                            // If checking the view's state throws, the completion work is skipped
                            // entirely rather than run for an uncertain animation.
                            return;
                        }

                        // onComplete is passed to Threads.RunOnUI, and any exception it throws is
                        // swallowed so it cannot affect the visibility step.
                        if (onComplete != null) {
                            Threads.RunOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    try { onComplete.run(); } catch (Exception exception) { }
                                }
                            });
                        }

                        // Fade-in leaves the view VISIBLE and fade-out makes it GONE, which also
                        // frees its layout space.
                        if (changeVisibility) {
                            Threads.RunOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        view.setVisibility(fadeIn ? View.VISIBLE : View.GONE);
                                    } catch (Exception exception) {
                                        ErrorHandler.PrintError(exception);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                    }
                });
            }

            // Clearing before starting replaces any animation already on the view, including an
            // earlier fade whose end listener then relies on the guard above.
            view.clearAnimation();
            view.startAnimation(alpha);
            return alpha;
        } catch (Exception exception) {
            ErrorHandler.PrintError(exception);
            return null;
        }
    }

    /**
     * Starts from view.getAlpha(), the view's property alpha. AlphaAnimation does not change that
     * property, so an alpha left by an earlier fill-after fade is not the start value here.
     */
    public static Animation FadeTo(View view, float alpha) {
        return FadeTo(view, view.getAlpha(), alpha);
    }

    /**
     * Defaults to 500 ms.
     */
    public static Animation FadeTo(View view, float from, float to) {
        return FadeTo(view, from, to, 500);
    }

    /**
     * Animates between two explicit alphas and keeps the end value with fill-after. The duration
     * is used as given, with no fallback for 0 or less. Returns null if setup threw.
     */
    public static Animation FadeTo(View view, float from, float to, int duration) {
        try {
            AlphaAnimation animation = new AlphaAnimation(from, to);
            animation.setDuration(duration);
            animation.setRepeatCount(0);
            animation.setFillAfter(true);
            view.clearAnimation();
            view.startAnimation(animation);
            return animation;
        } catch (Exception exception) {
            ErrorHandler.PrintError(exception);
            return null;
        }
    }

    /**
     * Starts from the view's current measured height, which is 0 for a view not yet measured.
     */
    public static Animation AnimateHeight(View view, int height, int duration) {
        return AnimateHeight(view, view.getMeasuredHeight(), height, duration);
    }

    public static Animation AnimateHeight(View view, int height, int duration, Runnable onComplete) {
        return AnimateHeight(view, view.getMeasuredHeight(), height, duration, onComplete);
    }

    /**
     * Defaults the easing to accelerate-decelerate.
     */
    public static Animation AnimateHeight(View view, int from, int to, int duration) {
        return AnimateHeight(view, from, to, duration, INTERPOLATOR.ACCELERATE_DECELERATE_INTERPOLATOR);
    }

    public static Animation AnimateHeight(View view, int from, int to, int duration, Runnable onComplete) {
        return AnimateHeight(view, from, to, duration, INTERPOLATOR.ACCELERATE_DECELERATE_INTERPOLATOR, onComplete);
    }

    public static Animation AnimateHeight(View view, int from, int to, int duration, INTERPOLATOR interpolator) {
        return AnimateHeight(view, from, to, duration, interpolator, null);
    }

    public static Animation AnimateHeight(View view, int from, int to, int duration, INTERPOLATOR interpolator, Runnable onComplete) {
        // Passes true so that WRAP_CONTENT or MATCH_PARENT targets are measured before use.
        return AnimateHeight(view, from, to, duration, interpolator, onComplete, true);
    }

    /**
     * Animates layoutParams.height from one value to another on every frame. WRAP_CONTENT and
     * MATCH_PARENT ends are first resolved to pixel heights from the view's measured height.
     * Exceptions are not caught here, except around the parent invalidate, so they reach the
     * caller.
     */
    public static Animation AnimateHeight(final View v, int from, int to, int duration, INTERPOLATOR interpolator, final Runnable onCompleteRunnable, boolean determineDimensions) {
        // Resolves a WRAP_CONTENT end to a pixel height. When determineDimensions is false, the
        // height from the view's last measure pass is used instead.
        if (from == ViewGroup.LayoutParams.WRAP_CONTENT || to == ViewGroup.LayoutParams.WRAP_CONTENT) {
            if (determineDimensions) {
                //todo: remove deprecated method usage
                v.measure(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
            }

            // Only one end is resolved: if both from and to are WRAP_CONTENT, only from is
            // replaced and to stays -2.
            if (from == ViewGroup.LayoutParams.WRAP_CONTENT) {
                from = v.getMeasuredHeight();
            } else {
                to = v.getMeasuredHeight();
            }
        }

        // Resolves a MATCH_PARENT end the same way, replacing only from when both ends match.
        if (from == ViewGroup.LayoutParams.MATCH_PARENT || to == ViewGroup.LayoutParams.MATCH_PARENT) {
            if (determineDimensions) {
                //todo: remove deprecated method usage
                v.measure(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT
                );
            }

            if (from == ViewGroup.LayoutParams.MATCH_PARENT) {
                from = v.getMeasuredHeight();
            } else {
                to = v.getMeasuredHeight();
            }
        }

        // This LayoutParams object is edited in place every frame and set back on the view, so all
        // frames share one object.
        final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        // The start height is clamped to at least 1 pixel before the first frame, so a from of 0
        // or a negative value begins at 1.
        layoutParams.height = Math.max(1, from);

        // Copies into finals because the anonymous Animation can capture only effectively final
        // locals, and from and to were reassigned above.
        final int finalTo = to;
        final int finalFrom = from;

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                // Example: from 0 to 200 at interpolatedTime 0.5 gives 0 + (int)(200 * 0.5) = 100.
                // interpolatedTime already has the chosen interpolator applied, so with overshoot
                // it can pass 1 and take the height past to.
                layoutParams.height = finalFrom + (int) ((finalTo - finalFrom) * interpolatedTime);
                v.setLayoutParams(layoutParams);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setInterpolator(GetInterpolator(interpolator));

        if (onCompleteRunnable != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        // onComplete is posted to the view's queue instead of run inside the end
                        // callback, so it runs after the current animation pass. Anything it
                        // throws is swallowed.
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                try { onCompleteRunnable.run(); } catch (Exception exception) { }
                            }
                        });
                    } catch (Exception exception) {
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        // The duration is used as given; unlike Fade, a value of 0 or less has no fallback.
        animation.setDuration(duration);

        // Clear, request layout, then start: the old animation stops, the 1-pixel-or-more start
        // height set above gets laid out, and the new animation begins from it.
        v.clearAnimation();
        v.requestLayout();
        v.startAnimation(animation);

        // Invalidating the parent redraws the space the view gives up or takes as its height
        // changes. Any failure here is ignored, because the animation has already started.
        try {
            if (v.getParent() != null)
                ((View) v.getParent()).invalidate();
        } catch (Exception exception) {
        }
        return animation;
    }

    /**
     * Defaults to 500 ms with no completion callback.
     */
    public static Animation ToggleHeight(final View v) {
        return ToggleHeight(v, 500);
    }

    public static Animation ToggleHeight(final View v, int duration) {
        return ToggleHeight(v, duration, null);
    }

    public static Animation ToggleHeight(final View v, int duration, final Runnable onComplete) {
        return ToggleHeight(v, duration, onComplete, null, 0, 0);
    }

    /**
     * Opens a collapsed view to its wrapped height or collapses an open view to 0. It can
     * optionally swap an indicator image, and returns the height animation or null if anything
     * threw.
     */
    public static Animation ToggleHeight(final View v, int duration, final Runnable onComplete, ImageView indicator, int closedImageRes, int openImageRes) {
        try {
            // A measured height of 0 or less counts as closed, so the toggle opens the view; any
            // positive height closes it.
            final boolean willOpen = v.getMeasuredHeight() <= 0;

            // The indicator changes only when both image resources are non-zero. It shows the
            // state being moved to, set at the start rather than at the end.
            if (indicator != null && openImageRes != 0 && closedImageRes != 0) {
                indicator.setImageResource(willOpen ? openImageRes : closedImageRes);
            }

            // Calls the four-argument AnimateHeight with a Runnable, so from is the current
            // measured height and to is WRAP_CONTENT (resolved by measuring) or 0.
            Animation animation =
                       AnimateHeight(
                                v,
                                willOpen ? ViewGroup.LayoutParams.WRAP_CONTENT : 0,
                                duration,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Passes -2.0f, the same number as WRAP_CONTENT, when
                                            // opening and 0 when closing. This lets
                                            // Views.setHeight set the final height once the
                                            // animation is done.
                                            Views.setHeight(v, willOpen ? -2.0f : 0.0f);
                                        } catch (Exception exception) { }

                                        // A null onComplete throws NullPointerException inside
                                        // this try and is ignored, so the toggle works without a
                                        // callback.
                                        try { onComplete.run(); } catch (Exception exception) { }
                                    }
                                });
            return animation;
        } catch (Exception exception) {
            ErrorHandler.PrintError(exception);
            return null;
        }
    }

    /**
     * Starts from the view's current measured width.
     */
    public static Animation AnimateWidth(View view, int width, int duration) {
        return AnimateWidth(view, view.getMeasuredWidth(), width, duration);
    }

    public static Animation AnimateWidth(View view, int width, int duration, Runnable onComplete) {
        return AnimateWidth(view, view.getMeasuredWidth(), width, duration, onComplete);
    }

    public static Animation AnimateWidth(View view, int from, int to, int duration) {
        return AnimateWidth(view, from, to, duration, INTERPOLATOR.ACCELERATE_DECELERATE_INTERPOLATOR);
    }

    public static Animation AnimateWidth(View view, int from, int to, int duration, Runnable onComplete) {
        return AnimateWidth(view, from, to, duration, INTERPOLATOR.ACCELERATE_DECELERATE_INTERPOLATOR, onComplete);
    }

    public static Animation AnimateWidth(View view, int from, int to, int duration, INTERPOLATOR interpolator) {
        return AnimateWidth(view, from, to, duration, interpolator, null);
    }

    /**
     * Width counterpart of AnimateHeight. It always measures WRAP_CONTENT and MATCH_PARENT ends,
     * does not clamp the start width, and skips the requestLayout and parent invalidate steps.
     * Exceptions reach the caller.
     */
    public static Animation AnimateWidth(final View v, int from, int to, int duration, INTERPOLATOR interpolator, final Runnable onCompleteRunnable) {
        if (from == ViewGroup.LayoutParams.WRAP_CONTENT || to == ViewGroup.LayoutParams.WRAP_CONTENT) {
            //todo: remove deprecated method usage
            v.measure(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            // As with height, only from is resolved when both ends are WRAP_CONTENT.
            if (from == ViewGroup.LayoutParams.WRAP_CONTENT) {
                from = v.getMeasuredWidth();
            } else {
                to = v.getMeasuredWidth();
            }
        }

        if (from == ViewGroup.LayoutParams.MATCH_PARENT || to == ViewGroup.LayoutParams.MATCH_PARENT) {
            //todo: remove deprecated method usage
            v.measure(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT
            );

            if (from == ViewGroup.LayoutParams.MATCH_PARENT) {
                from = v.getMeasuredWidth();
            } else {
                to = v.getMeasuredWidth();
            }
        }

        final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        // The start width is applied without a minimum, so a from of 0 stays 0 until the first
        // frame.
        layoutParams.width = from;

        final int finalTo = to;
        final int finalFrom = from;

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                // Example: from 100 to 40 at interpolatedTime 0.25 gives 100 + (int)(-60 * 0.25) =
                // 85.
                layoutParams.width = finalFrom + (int) ((finalTo - finalFrom) * interpolatedTime);
                v.setLayoutParams(layoutParams);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setInterpolator(GetInterpolator(interpolator));

        if (onCompleteRunnable != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        // onComplete is posted to the view's queue, and any exception it throws is
                        // swallowed.
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                try { onCompleteRunnable.run(); } catch (Exception exception) { }
                            }
                        });
                    } catch (Exception exception) {
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        animation.setDuration(duration);
        // Clearing then starting replaces any animation on the view.
        v.clearAnimation();
        v.startAnimation(animation);
        return animation;
    }

    /**
     * Uses a linear interpolator by default, so the callback sees values that move evenly with
     * time.
     */
    public static Animation ValueAnimation(View v, float from, float to, long duration, Handler.Callback callback) {
        return ValueAnimation(v, from, to, duration, INTERPOLATOR.LINEAR_INTERPOLATOR, callback);
    }

    public static Animation ValueAnimation(View v, float from, float to, long duration, INTERPOLATOR interpolator, Handler.Callback callback) {
        // Wraps the scalar ends in one-element arrays, so the callback always receives a float[]
        // of length 1 in msg.obj.
        return ValueAnimation(v, new float[] {from}, new float[] {to}, duration, interpolator, callback);
    }

    public static Animation ValueAnimation(View v, float[] from, float[] to, long duration, Handler.Callback callback) {
        return ValueAnimation(v, from, to, duration, INTERPOLATOR.LINEAR_INTERPOLATOR, callback);
    }

    public static Animation ValueAnimation(View v, float[] from, float[] to, long duration, INTERPOLATOR interpolator, Handler.Callback callback) {
        return ValueAnimation(v, from, to, duration, interpolator, callback, true);
    }

    /**
     * Uses a view Animation only as a clock: each frame hands the callback progress and
     * interpolated values, and a final message marks the end. The Animation is returned even if
     * setup threw. from.length sets how many values are produced, so to must be at least that
     * long.
     */
    public static Animation ValueAnimation(final View v, final float[] from, final float[] to, long duration, INTERPOLATOR interpolator, final Handler.Callback callback, boolean clear) {
        // One Message and one array are reused for every frame. A callback that keeps values
        // beyond its own call must copy them, because the next frame overwrites them.
        final Message msgTransformation = new Message();
        final float[] objTransformation = new float[from.length];

        Animation animation
                = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                // arg1 is progress in thousandths: interpolatedTime 0.25 gives 250. arg2 is 0 on
                // every frame and 1 only in the final message.
                msgTransformation.arg1 = (int)(interpolatedTime * 1000);
                msgTransformation.arg2 = 0;

                // Example: from {0} to {10} at interpolatedTime 0.25 gives obj {2.5}.
                for (int i = 0; i < from.length; i++) {
                    objTransformation[i] = from[i] + (to[i] - from[i]) * interpolatedTime;
                }

                msgTransformation.obj = objTransformation;
                // The callback is called directly on the animation's thread, not through a
                // Handler, and its boolean result is ignored.
                callback.handleMessage(msgTransformation);
            }
        };

        try {
            final Message msgInterpolator = new Message();
            final float[] objInterpolator = new float[from.length];

            animation.setInterpolator(GetInterpolator(interpolator));
            animation.setDuration(duration);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The end message is a separate Message and array, so it cannot be overwritten
                    // by a frame update. arg1 1000 and arg2 1 mark completion.
                    msgInterpolator.arg1 = 1000;
                    msgInterpolator.arg2 = 1;

                    for (int i = 0; i < from.length; i++) {
                        // Gives exactly the to values, since from + (to - from) cancels out,
                        // whatever interpolator was used.
                        objInterpolator[i] = from[i] + (to[i] - from[i]);
                    }

                    msgInterpolator.obj = objInterpolator;
                    callback.handleMessage(msgInterpolator);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // With clear false, clearAnimation is skipped before startAnimation.
            if (clear == true) {
                v.clearAnimation();
            }

            v.startAnimation(animation);
        } catch (Exception exception) {
            ErrorHandler.PrintError(exception);
        }
        return animation;
    }

    /**
     * Defaults to a 1000 ms linear spin around the Y axis with no callback.
     */
    public static ViewPropertyAnimator FlipHorizontally(View view) {
        return FlipHorizontally(view, 1000);
    }

    public static ViewPropertyAnimator FlipHorizontally(View view, long duration) {
        return FlipHorizontally(view, duration, INTERPOLATOR.LINEAR_INTERPOLATOR);
    }

    public static ViewPropertyAnimator FlipHorizontally(View view, long duration, INTERPOLATOR interpolator) {
        return FlipHorizontally(view, duration, interpolator, null);
    }

    public static ViewPropertyAnimator FlipHorizontally(View view, long duration, INTERPOLATOR interpolator, final Handler.Callback callback) {
        return FlipView(view, true, duration, interpolator, callback);
    }

    /**
     * Defaults to a 1000 ms linear spin around the X axis with no callback.
     */
    public static ViewPropertyAnimator FlipVertically(View view) {
        return FlipVertically(view, 1000);
    }

    public static ViewPropertyAnimator FlipVertically(View view, long duration) {
        return FlipVertically(view, duration, INTERPOLATOR.LINEAR_INTERPOLATOR);
    }

    public static ViewPropertyAnimator FlipVertically(View view, long duration, INTERPOLATOR interpolator) {
        return FlipVertically(view, duration, interpolator, null);
    }

    public static ViewPropertyAnimator FlipVertically(View view, long duration, INTERPOLATOR interpolator, final Handler.Callback callback) {
        return FlipView(view, false, duration, interpolator, callback);
     }

    /**
     * The FlipView overloads default to 1000 ms, linear easing and no callback.
     */
    public static ViewPropertyAnimator FlipView(View view, boolean horizontally) {
        return FlipView(view, horizontally, 1000);
    }

    public static ViewPropertyAnimator FlipView(View view, boolean horizontally, long duration) {
        return FlipView(view, horizontally, duration, INTERPOLATOR.LINEAR_INTERPOLATOR);
    }

    public static ViewPropertyAnimator FlipView(View view, boolean horizontally, long duration, INTERPOLATOR interpolator) {
        return FlipView(view, horizontally, duration, interpolator, null);
    }

    /**
     * Spins the view one full turn on the Y axis (horizontally) or the X axis, then resets that
     * rotation and calls the callback. It returns the animator, or null if setup threw before it
     * was assigned.
     */
    public static ViewPropertyAnimator FlipView(final View view, final boolean horizontally, long duration, INTERPOLATOR interpolator, final Handler.Callback callback) {
        ViewPropertyAnimator animator = null;

        try {
            // Clears any view Animation and zeroes the chosen axis, so the spin always covers a
            // full 0-to-360 turn even if a previous flip ended at 360.
            view.clearAnimation();

            if (horizontally) {
                view.setRotationY(0.0f);
            } else {
                view.setRotationX(0.0f);
            }

            animator = (horizontally
                        ?
                           view.animate()
                               .setInterpolator(GetInterpolator(interpolator))
                               .setDuration(duration)
                               .rotationY(360f)
                               .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        try {
                                            view.clearAnimation();
                                            // Resetting to 0 at the end leaves the view looking
                                            // the same as at 360, but a later flip then has a full
                                            // turn to cover.
                                            view.setRotationY(0.0f);
                                        } catch (Exception exception) {
                                            ErrorHandler.PrintError(exception);
                                        }

                                        // The callback gets an empty new Message each time, and
                                        // its return value is ignored.
                                        if (callback != null)
                                            callback.handleMessage(new Message());
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                        // On cancel the rotation is reset but the callback is not
                                        // called; the end listener may still run afterwards
                                        // according to the animator's own rules.
                                        try {
                                            view.setRotationY(0.0f);
                                        } catch (Exception exception) { }
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }
                               })
                 :
                           view.animate()
                               .setInterpolator(GetInterpolator(interpolator))
                               .setDuration(duration)
                               .rotationX(360f)
                               .setListener(new Animator.AnimatorListener() {
                                   @Override
                                   public void onAnimationStart(Animator animation) {
                                   }

                                   @Override
                                   public void onAnimationEnd(Animator animation) {
                                       try {
                                           view.clearAnimation();
                                           view.setRotationX(0.0f);
                                       } catch (Exception exception) {
                                           ErrorHandler.PrintError(exception);
                                       }

                                       if (callback != null)
                                           callback.handleMessage(new Message());
                                   }

                                   @Override
                                   public void onAnimationCancel(Animator animation) {
                                       try {
                                           view.setRotationX(0.0f);
                                       } catch (Exception exception) { }
                                   }

                                   @Override
                                   public void onAnimationRepeat(Animator animation) {
                                   }
                              }));

            animator.start();
        } catch (Exception exception) {
            ErrorHandler.PrintError(exception);
        }

        return animator;
    }

    /**
     * Starts from the color that Views.getBackgroundColor reports for the view.
     */
    public static ValueAnimator ChangeColor(View view, int to) {
        return ChangeColor(view, Views.getBackgroundColor(view), to);
    }

    /**
     * Defaults to 1000 ms with no delay.
     */
    public static ValueAnimator ChangeColor(View view, int from, int to) {
        return ChangeColor(view, from, to, 1000);
    }

    public static ValueAnimator ChangeColor(View view, int from, int to, int duration) {
        return ChangeColor(view, from, to, duration, 0);
    }

    /**
     * Tweens the background color and returns the started ValueAnimator, or null if setup threw.
     */
    public static ValueAnimator ChangeColor(final View view, int from, int to, int duration, int delay) {
        try {
            view.setVisibility(View.VISIBLE);
            // clearAnimation stops only a view Animation. A ValueAnimator returned by an earlier
            // call keeps running until the caller cancels it.
            view.clearAnimation();

            // ArgbEvaluator blends alpha, red, green and blue separately, so halfway from opaque
            // black to opaque white gives mid grey. Colors travel as boxed Integers.
            ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
            animator.setStartDelay(delay);
            animator.setDuration(duration);
            animator.setRepeatCount(0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // The cast matches the boxed Integer values that ofObject was given.
                    view.setBackgroundColor((Integer)animator.getAnimatedValue());
                }
            });

            animator.start();
            return animator;
        } catch (Exception exception) {
                ErrorHandler.PrintError(exception);
                return null;
        }
    }

    /**
     * Delegates with Views.getBackgroundColor(view) as the start color.
     */
    public static ValueAnimator ChangeTextColor(TextView view, int to) {
        return ChangeTextColor(view, Views.getBackgroundColor(view), to);
    }

    public static ValueAnimator ChangeTextColor(TextView view, int from, int to) {
        return ChangeTextColor(view, from, to, 1000);
    }

    public static ValueAnimator ChangeTextColor(TextView view, int from, int to, int duration) {
        return ChangeTextColor(view, from, to, duration, 0);
    }

    /**
     * Same flow as ChangeColor, but each update writes the text color instead of the background.
     */
    public static ValueAnimator ChangeTextColor(final TextView view, int from, int to, int duration, int delay) {
        try {
            view.setVisibility(View.VISIBLE);
            view.clearAnimation();

            ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
            animator.setStartDelay(delay);
            animator.setDuration(duration);
            animator.setRepeatCount(0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    view.setTextColor((Integer)animator.getAnimatedValue());
                }
            });

            animator.start();
            return animator;
        } catch (Exception exception) {
            ErrorHandler.PrintError(exception);
            return null;
        }
    }
}
