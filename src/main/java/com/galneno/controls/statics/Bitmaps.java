package com.galneno.controls.statics;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class Bitmaps {

    public static Bitmap getBitmapFromFile(File file) {
        try {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return null;
        }
    }

    /**
     * Decodes the file into the view on the UI thread. A file that does not decode leaves the view
     * as it is.
     */
    public static void setBitmapFromFile(ImageView view, File file) {
        Bitmap bitmap = getBitmapFromFile(file);
        if (bitmap != null) SetImageBitmap(view, bitmap);
    }

    /**
     * Sets the bitmap at once on the UI thread; from any other thread it is posted there.
     */
    public static void SetImageBitmap(final ImageView view, final Bitmap bitmap) {
        if (Threads.isMainThread()) {
            view.setImageBitmap(bitmap);
        } else {
            Threads.RunOnUI(() -> view.setImageBitmap(bitmap));
        }
    }

    /**
     * Decodes the file with the caller's options, subsampled by the largest power of two that
     * keeps both sides at least the requested size.
     */
    public static Bitmap decodeSampledBitmap(BitmapFactory.Options options, File file, int req_width, int req_height) {
        try {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            int sample_size = 1;
            // For example, a 4000x3000 image asked at 1000x700 decodes at 1/4: 1000x750.
            while (options.outWidth / (sample_size * 2) >= req_width && options.outHeight / (sample_size * 2) >= req_height) {
                sample_size *= 2;
            }
            options.inSampleSize = sample_size;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return null;
        }
    }

    /**
     * Releases the drawables of every ImageView in the tree. The bitmaps are not recycled here:
     * drawables loaded from resources share their bitmap with the resource cache, so they are left
     * to the garbage collector.
     */
    public static void RecycleViewDrawables(View view) {
        try {
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    RecycleViewDrawables(((ViewGroup) view).getChildAt(i));
                }
            }
            if (view instanceof ImageView) {
                if (((ImageView) view).getDrawable() != null) ((ImageView) view).getDrawable().setCallback(null);
                ((ImageView) view).setImageDrawable(null);
            }
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }

    /**
     * Draws the view, as laid out now, into a new bitmap. Null when the view has no size yet.
     */
    public static Bitmap GetBitmapFromView(View view) {
        try {
            if (view.getWidth() <= 0 || view.getHeight() <= 0) return null;
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            return bitmap;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return null;
        }
    }

    public static Bitmap takeScreenShot(Activity activity) {
        return GetBitmapFromView(activity.getWindow().getDecorView());
    }

    /**
     * A blurred copy of the bitmap: a box blur of the given radius in pixels, run across and then
     * down. Null when the bitmap is null or cannot be read.
     */
    public static Bitmap BlurImage(Bitmap bitmap, int radius) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            if (radius > 0) {
                int[] temp = new int[width * height];
                BoxBlur(pixels, temp, width, height, radius, 1, width);
                BoxBlur(temp, pixels, height, width, radius, width, 1);
            }
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            result.setPixels(pixels, 0, width, 0, 0, width, height);
            return result;
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return null;
        }
    }

    /**
     * One blur pass over lines of `length` pixels; `step` moves along a line and `line_step` to
     * the next line. Each pixel becomes the mean of the pixels within radius on its line.
     */
    private static void BoxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int line_step) {
        for (int line = 0; line < lines; line++) {
            int base = line * line_step;
            for (int i = 0; i < length; i++) {
                int from = Math.max(0, i - radius);
                int to = Math.min(length - 1, i + radius);
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = from; k <= to; k++) {
                    int p = in[base + k * step];
                    a += (p >>> 24);
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                }
                int n = to - from + 1;
                out[base + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }

    /**
     * The bitmap as PNG bytes in Base64 text.
     */
    public static String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    public static boolean SaveToFile(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(path);
            return bitmap.compress(format, quality, stream);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
            return false;
        } finally {
            try { if (stream != null) stream.close(); } catch (Exception ignored) { }
        }
    }
}
