/*
 * Provides static helpers for brief visual touch feedback on views, for playing, fading and
 * stopping sounds through MediaPlayer, and for a few media lookups. The click helpers swap a
 * view's background or image filter and schedule the restore through the view's message queue,
 * using a shared flag or a shared list of views to drop repeated calls while an effect is still
 * showing. The sound helpers build or reuse a player, start it on the music stream, and release it
 * through StopAudio when playback completes or a fade-out ends. FadeAudio drives the volume with a
 * ValueAnimator and can chain into StopAudio. Failures are reported to ErrorHandler or swallowed
 * rather than thrown to callers.
 */
package com.galneno.controls.statics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;
import gr.cyravio.plus4u.statics.Compatibility;

import java.io.File;
import java.util.ArrayList;

public class Media {
    /**
     * Global guard shared by all views: while true, visualizeClickEvent ignores every call, so
     * only one highlight can be pending at a time. It is cleared only inside the posted restore
     * runnable.
     */
    public static boolean visualizeClickEventRunning = false;
    /**
     * Views whose ClickEffect is in progress; a view in this list is skipped by further
     * ClickEffect calls until it is removed again.
     */
    public static final ArrayList<View> click_effect_views = new ArrayList<>();

    public static void visualizeClickEvent(View view) {
        visualizeClickEvent(view, 0);
    }

    /**
     * A soundResourceId of 0 means no sound. When the guard is already set, the call returns at
     * once, so its sound is dropped as well.
     */
    public static void visualizeClickEvent(View view, int soundResourceId) {
        if (visualizeClickEventRunning) {
            return;
        }
        visualizeClickEventRunning = true;
        try {
            Drawable viewBackground = view.getBackground();
            // The padding is saved because changing the background can replace the view's padding
            // with that of the new drawable, which would shift the view's content after the
            // restore.
            final int viewPaddingTop = view.getPaddingTop();
            final int viewPaddingBottom = view.getPaddingBottom();
            final int viewPaddingLeft = view.getPaddingLeft();
            final int viewPaddingRight = view.getPaddingRight();
            // The background resource is cleared first so the overlay color replaces any drawable,
            // and one of two overlay colors is picked by API level.
            view.setBackgroundResource(0);
            view.setBackgroundColor(Color.parseColor(
                    Compatibility.AndroidAPIVersion <= 10 ? "#55FEAA0C" : "#550092f4"));
            view.invalidate();

            if (soundResourceId != 0) {
                PlaySoundResource(soundResourceId);
            }
            // The restore is posted rather than delayed, so the overlay shows only until the
            // view's queue runs this runnable. A null saved background is restored as color 0.
            view.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        view.invalidate();
                        if (viewBackground == null) {
                            view.setBackgroundColor(0);
                        } else {
                            Views.setBackground(view, viewBackground);
                        }
                        view.setPadding(viewPaddingLeft, viewPaddingTop, viewPaddingRight,
                                viewPaddingBottom);
                        view.invalidate();
                    } catch (Exception ex) {
                        ErrorHandler.PrintError(ex);
                    }
                    // This runs even when the restore fails, so the guard never stays set after
                    // the runnable has run.
                    visualizeClickEventRunning = false;
                }
            });
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * A null view is ignored. The color values are passed straight through as ARGB integers.
     */
    public static void ClickEffect(View view) {
        if (view == null) {
            return;
        }
        // The list check stops a second effect from saving the highlighted background as the one
        // to restore.
        if (click_effect_views.contains(view)) {
            return;
        }
        click_effect_views.add(view);
        try {
            if (view instanceof ImageView) {
                ((ImageView) view).setColorFilter(1999844147, PorterDuff.Mode.MULTIPLY);
                // After 100 ms the filter is removed in two ways, each in its own try, so a
                // failure of one still lets the other run.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ((ImageView) view).setColorFilter(null);
                        } catch (Exception ignored) {
                        }
                        try {
                            ((ImageView) view).clearColorFilter();
                        } catch (Exception ignored) {
                        }
                    }
                }, 100);
            } else {
                // The original background is captured before it is replaced, so the delayed
                // runnable can put it back unchanged.
                final Drawable viewBackground = view.getBackground();
                view.setBackgroundResource(0);
                view.setBackgroundColor(2009910476);
                view.invalidate();
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Views.setBackground(view, viewBackground);
                        } catch (Exception ignored) {
                        }
                        // Removal happens only after the restore, which keeps the view blocked for
                        // the whole 100 ms highlight.
                        click_effect_views.remove(view);
                    }
                }, 100);
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            // On failure the view is taken out of the list so a later call can still show the
            // effect.
            click_effect_views.remove(view);
        }
        try {
            // An image view is removed right after its restore is scheduled. Any other view is
            // removed by its restore runnable, so a second call within the 100 ms delay is blocked.
            if (view instanceof ImageView) {
                click_effect_views.remove(view);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Tints the image with a multiply filter and clears it on the next pass of the view's queue,
     * with no fixed delay. A null view is ignored, and errors are swallowed without reporting.
     */
    public static void ImageClickEffect(final ImageView imgView) {
        if (imgView == null)
            return;
        try {
            imgView.setColorFilter(-65536, PorterDuff.Mode.MULTIPLY);
            imgView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        imgView.clearColorFilter();
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    public static MediaPlayer PlaySoundResource(int resId) {
        return PlaySoundResource(resId, null, false, 0L);
    }

    public static MediaPlayer PlaySoundResource(int resId, MediaPlayer mediaPlayer) {
        return PlaySoundResource(resId, mediaPlayer, false, 0L);
    }

    public static MediaPlayer PlaySoundResource(int resId, MediaPlayer mediaPlayer,
                                                boolean fadeAudio) {
        // Fading with this overload uses a default of 1000 ms.
        return PlaySoundResource(resId, mediaPlayer, fadeAudio, 1000);
    }

    public static MediaPlayer PlaySoundResource(int resource, MediaPlayer mediaPlayer,
                                                boolean fadeAudio, long fadeTime) {
        return PlaySoundResource(resource, mediaPlayer, fadeAudio, fadeTime, false);
    }

    /**
     * Returns the player that was used or created, or null when creation failed. With a supplied
     * player, its state must allow setDataSource, typically idle after reset.
     */
    public static MediaPlayer PlaySoundResource(int resource, MediaPlayer mediaPlayer,
                                                boolean fadeAudio, long fadeTime, boolean loop) {
        try {
            // MediaPlayer.create returns a player that is already prepared, so only a supplied
            // player needs setDataSource and prepare.
            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer.create(Application.context, resource);
            } else {
                // The resource is addressed by an android.resource URI built from the package name
                // and the numeric resource id.
                mediaPlayer.setDataSource(Application.context, Uri.parse("android.resource://" +
                        Application.context.getPackageName() + "/" + resource));
                mediaPlayer.prepare();
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(loop);
            mediaPlayer.start();
            // The fadeAudio flag is passed as fadeIn, so this path fades the volume up from 0 to 1
            // over fadeTime; a fade-in never stops the player at its end.
            if (fadeAudio) {
                FadeAudio(mediaPlayer, fadeAudio, fadeTime, !loop);
            } else if (!loop) {
                // A non-looping sound without a fade releases its player on completion, so the
                // returned player cannot be reused after that.
                mediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        Media.StopAudio(mp);
                    }
                });
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return mediaPlayer;
    }

    public static void PlaySoundFile(final File audioFile) {
        PlaySoundFile(audioFile, null, false, 0L);
    }

    public static void PlaySoundFile(final File audioFile, final MediaPlayer mediaPlayer) {
        PlaySoundFile(audioFile, mediaPlayer, false, 0L);
    }

    public static void PlaySoundFile(final File audioFile, final MediaPlayer mediaPlayer,
                                     boolean fadeAudio) {
        PlaySoundFile(audioFile, mediaPlayer, fadeAudio, 1000);
    }

    public static void PlaySoundFile(final File audioFile, final MediaPlayer mediaPlayer,
                                     boolean fadeAudio, long fadeTime) {
        PlaySoundFile(audioFile, mediaPlayer, fadeAudio, fadeTime, false);
    }

    /**
     * MediaPlayer calls here are made on the main thread: the work runs at once if already there,
     * otherwise it is handed to Threads.RunOnUI, so the player is not ready yet when this method
     * returns.
     */
    public static void PlaySoundFile(final File audioFile, final MediaPlayer mediaPlayer,
                                     final boolean fadeAudio, final long fadeTime,
                                     final boolean loop) {
        Runnable playSoundFileRunnable = () -> {
            try {
                MediaPlayer mPlayer;
                if (mediaPlayer == null) {
                    mPlayer = MediaPlayer.create(Application.context, Uri.fromFile(audioFile));
                } else {
                    mPlayer = mediaPlayer;
                }
                // As with resources, only a supplied player needs its source set and prepared,
                // because create already prepares the one it returns.
                if (mediaPlayer != null) {
                    mPlayer.setDataSource(Application.context, Uri.fromFile(audioFile));
                    mPlayer.prepare();
                }
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer.setLooping(loop);
                mPlayer.start();
                if (fadeAudio) {
                    FadeAudio(mPlayer, fadeAudio, fadeTime, !loop);
                }
                if (!loop) {
                    //Clear memory on finish
                    mPlayer.setOnCompletionListener(Media::StopAudio);
                }
            } catch (Exception ex) {
                ErrorHandler.PrintError(ex);
            }
        };
        // Threads.isMainThread decides whether to run inline or post, so the call order relative
        // to the caller differs between the two cases.
        if (Threads.isMainThread()) {
            playSoundFileRunnable.run();
        } else {
            Threads.RunOnUI(playSoundFileRunnable);
        }
    }

    public static void MuteSounds() {
        try {
            final AudioManager mAmanager =
                    ((AudioManager) Application.context.getSystemService(Context.AUDIO_SERVICE));
            // Only the system stream is muted; the sounds played here use STREAM_MUSIC and are not
            // silenced by this.
            mAmanager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    public static void UnmuteSounds() {
        try {
            final AudioManager mAmanager =
                    ((AudioManager) Application.context.getSystemService(Context.AUDIO_SERVICE));
            mAmanager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Reads the DATA column of the first row and returns it, or null when the query yields no
     * cursor or anything fails. On an empty cursor, moveToFirst returns false and the read throws,
     * so the error is reported and null is returned. The cursor is closed on every path once it
     * exists.
     */
    public static String GetFilePathFromURI(final Context context, final Uri uri) {
        String path = null;
        Cursor cursor = null;
        try {
            final String[] projection = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null) {
                return null;
            }
            final int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(columnIndex);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
        return path;
    }

    public static Bitmap GetVideoThumbnail(File videoFile) {
        try {
            return ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(),
                    MediaStore.Video.Thumbnails.MICRO_KIND);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return null;
        }
    }

    /**
     * The display is detached before reset and then set to the video view's holder again, so the
     * player can be prepared with a new source onto the same surface.
     */
    public static void MediaPlayerReset(MediaPlayer mediaPlayer, VideoView videoView) {
        try {
            mediaPlayer.setDisplay(null);
            mediaPlayer.reset();
            mediaPlayer.setDisplay(videoView.getHolder());
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Stops, resets and releases in that order, each step in its own try, so a state error in one
     * step does not skip the rest. A null player does nothing. After release the player must not
     * be used again.
     */
    public static void StopAudio(MediaPlayer mediaPlayer) {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (Exception ignored) {
        }
        try {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
            }
        } catch (Exception ignored) {
        }
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A positive fadeTime fades out and releases the player when the fade ends. Zero or a negative
     * value stops and releases at once.
     */
    public static void StopAudio(MediaPlayer mediaPlayer, long fadeTime) {
        if (fadeTime > 0) {
            FadeOutAudio(mediaPlayer, fadeTime);
        } else {
            StopAudio(mediaPlayer);
        }
    }

    public static ValueAnimator FadeOutAudio(MediaPlayer mediaPlayer, long fadeTime) {
        return FadeAudio(mediaPlayer, false, fadeTime, true);
    }

    public static ValueAnimator FadeInAudio(MediaPlayer mediaPlayer, long fadeTime) {
        return FadeAudio(mediaPlayer, true, fadeTime, true);
    }

    public static ValueAnimator FadeAudio(MediaPlayer mediaPlayer, boolean fadeIn, long fadeTime) {
        return FadeAudio(mediaPlayer, fadeIn, fadeTime, true);
    }

    /**
     * Returns the running animator so a caller can cancel it, or null for a null player or on
     * failure. For example, a 1000 ms fade-out sets both channels to 0.5 at 500 ms, because the
     * default interpolator is symmetric about the midpoint.
     */
    public static ValueAnimator FadeAudio(final MediaPlayer mediaPlayer, boolean fadeIn,
                                          long fadeTime, boolean finishOnEnd) {
        if (mediaPlayer == null) {
            return null;
        }
        try {

            // The fade runs from 0 to 1 for a fade-in or from 1 to 0 for a fade-out. Each animated
            // value is applied to both channels on every frame.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(fadeIn ? 0.0f : 1.0f, fadeIn ? 1.0f : 0.0f);
            valueAnimator.setDuration(fadeTime);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        mediaPlayer.setVolume((float) animation.getAnimatedValue(),
                                (float) animation.getAnimatedValue());
                    } catch (Exception ignored) {
                    }
                }
            });
            // Only a fade-out with finishOnEnd releases the player; a fade-in leaves it playing at
            // full volume.
            if (!fadeIn && finishOnEnd) {
                valueAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Media.StopAudio(mediaPlayer);
                    }
                });
            }
            valueAnimator.start();
            return valueAnimator;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
        return null;
    }

    public static float GetSystemVolumeLevel() {
        try {
            // The result is the music stream's volume index from AudioManager, returned as a
            // float. It is not scaled to the 0 to 1 range that MediaPlayer.setVolume uses.
            return ((AudioManager) Application.context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
        } catch (Exception ex) {
            // If the audio service cannot be read, full volume is assumed.
            return 1.0f;
        }
    }
}
