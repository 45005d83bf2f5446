package com.galneno.controls.statics;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.galneno.controls.objects.ThreadAsync;

import java.util.ArrayList;

/**
 * Thread helpers: background work through ThreadAsync, UI work posted to the main Looper.
 */
public class Threads {

    /**
     * Handler of the main Looper. Application.Initialize sets it; RunOnUI creates it when it is
     * still null.
     */
    public static Handler handler_ui = null;

    /**
     * Handler of one shared background thread, for work that re-posts itself in a loop.
     */
    public static final Handler handler_background;

    static {
        HandlerThread handler_thread = new HandlerThread("THREADS_BACKGROUND");
        handler_thread.start();
        handler_background = new Handler(handler_thread.getLooper());
    }

    /**
     * ThreadAsync tasks that are running: added when the background part starts, removed when the
     * task ends or is cancelled.
     */
    public static final ArrayList<ThreadAsync> running_threads = new ArrayList<>();

    public static void StartThread(ThreadAsync thread) {
        synchronized (running_threads) {
            running_threads.add(thread);
        }
    }

    public static void RemoveThread(ThreadAsync thread) {
        synchronized (running_threads) {
            running_threads.remove(thread);
        }
    }

    /**
     * Runs background_runnable off the UI thread.
     */
    public static void RunOnBackground(Runnable background_runnable) {
        RunOnBackground(background_runnable, null);
    }

    /**
     * Runs background_runnable off the UI thread, then finished_runnable on the UI thread. The
     * finished runnable is skipped when the background one throws.
     */
    public static void RunOnBackground(Runnable background_runnable, Runnable finished_runnable) {
        new ThreadAsync(background_runnable, finished_runnable).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts the runnable to the UI thread. It is always posted, also when called on the UI
     * thread, so it runs after the caller returns.
     */
    public static void RunOnUI(Runnable runnable) {
        RunOnUI(runnable, 0);
    }

    public static void RunOnUI(Runnable runnable, long delay_ms) {
        if (handler_ui == null) {
            handler_ui = new Handler(Looper.getMainLooper());
        }
        handler_ui.postDelayed(runnable, delay_ms);
    }

    public static void RunOnUIDelayed(Runnable runnable, long delay_ms) {
        RunOnUI(runnable, delay_ms);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Gives the calling thread a Looper when it has none, so Handlers can be built on it.
     */
    public static void PrepareLooper() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
    }

    /**
     * The nearest caller outside the asking method's class and this class, as
     * "class.method (file:line)", so a ThreadAsync built by RunOnBackground names the code that
     * called RunOnBackground.
     */
    public static String GetCallerMethod() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // [0] getStackTrace, [1] GetCallerMethod, [2] the method asking.
        if (stack.length < 3) return "";
        for (int i = 3; i < stack.length; i++) {
            String class_name = stack[i].getClassName();
            if (!class_name.equals(stack[2].getClassName()) && !class_name.equals(Threads.class.getName())) {
                return FormatFrame(stack[i]);
            }
        }
        return "";
    }

    /**
     * Lists up to max_frames callers of the method named from_method, nearest first, one per
     * line. A non-null class_filter keeps only frames whose class name contains it. When
     * from_method is not on the stack, the frames start at the caller of this method.
     */
    public static String GetMethodStack(int max_frames, String class_filter, String from_method) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // [0] getStackTrace, [1] GetMethodStack, [2] the method asking.
        int start = 2;
        if (from_method != null) {
            for (int i = 2; i < stack.length; i++) {
                if (from_method.equals(stack[i].getMethodName())) {
                    start = i + 1;
                    break;
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (int i = start; i < stack.length && count < max_frames; i++) {
            if (class_filter != null && !stack[i].getClassName().contains(class_filter)) continue;
            sb.append("\n -> ").append(FormatFrame(stack[i]));
            count++;
        }
        return sb.toString();
    }

    private static String FormatFrame(StackTraceElement frame) {
        return frame.getClassName() + "." + frame.getMethodName() +
                " (" + Strings.NullToEmpty(frame.getFileName()) + ":" + frame.getLineNumber() + ")";
    }
}
