/*
 * Runs an optional background Runnable on an AsyncTask worker thread and then an optional UI
 * Runnable from onPostExecute, which AsyncTask delivers on the main thread. doInBackground passes
 * the task to Threads.StartThread. onPostExecute and both onCancelled overloads pass it to
 * Threads.RemoveThread, so the task is handed back whether it finishes or is cancelled. The
 * background result string is the only link between the two stages: null marks a failed background
 * run and stops the UI Runnable. Each instance takes a number from a static counter, which is used
 * only in debug log lines.
 */
package com.galneno.controls.objects;

import android.os.AsyncTask;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

/** 
 * ThreadAsync is an {anchor:href=http://developer.android.com/reference/android/os/AsyncTask.html}AsyncTask{/anchor} 
 * that runs a background Runnable and afterwards a UI Runnable on the main thread.<br/>
 */
@SuppressWarnings("PublicField")
public class ThreadAsync extends AsyncTask<String, Void, String> {
    public static final String TAG = "THREAD_ASYNC";

    @SuppressWarnings("HardCodedStringLiteral")
    public String id;

    private Runnable background_runnable;
    private Runnable ui_runnable;

    /**
     * Per-instance number copied from the static counter at construction; the first instance gets
     * 1 because the counter is pre-incremented.
     */
    public long thread_unique_index;
    public static long thread_unique_indexes;

    public ThreadAsync(final Runnable background_runnable, final Runnable ui_runnable) {
        super();
        this.background_runnable = background_runnable;
        this.ui_runnable = ui_runnable;
        thread_unique_index = ++thread_unique_indexes;
        if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
            // id is still unassigned here, so this constructor always logs it as
            // Strings.NullToEmpty(null).
            Log.e(TAG, "Thread created with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index +
                       " - Caller " + Threads.GetCallerMethod());
        }
    }

    public ThreadAsync(final Runnable background_runnable, final Runnable ui_runnable, final String id) {
        super();
        this.background_runnable = background_runnable;
        this.ui_runnable = ui_runnable;
        this.id = id;
        thread_unique_index = ++thread_unique_indexes;
        if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
            Log.e(TAG, "Thread created with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index +
                       " - Caller " + Threads.GetCallerMethod());
        }
    }

    @Override
    protected String doInBackground(String... params) {
        Threads.StartThread(this);
        final long background_process_benchmark = System.currentTimeMillis();

        if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
            Log.e(TAG, "Background process started for thread with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index +
                       " - Tid " + Thread.currentThread().getId());
        }

        // A task cancelled before this point skips the background Runnable but still returns "No
        // errors".
        if (background_runnable != null && !isCancelled()) {
            try {
                background_runnable.run();
            } catch (final Exception ex) {
                ErrorHandler.PrintError(ex);
                // Returning null here is what makes onPostExecute skip the UI Runnable, so a
                // failed background step never reaches the UI step.
                return null;
            }
        }

        if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
            Log.e(TAG, "Background process ended for thread with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index +
                       " - Duration: " + (System.currentTimeMillis() - background_process_benchmark) + "ms");
        }

        return "No errors";
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(String result) {
        // All three checks must pass. A background Runnable that threw yields result null, so
        // ui_runnable is not run, while a null background Runnable still yields "No errors" and
        // lets it run.
        if (ui_runnable != null && !isCancelled() && result != null) {
            try {
                if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
                    Log.e(TAG, "PostExecute process started for thread with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index);
                }
                ui_runnable.run();
                if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
                    Log.e(TAG, "PostExecute process ended for thread with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index);
                }
            } catch (final Exception ex) {
                ErrorHandler.PrintError(ex);
            }
        }
        // Runs even when the UI Runnable is skipped or throws, since its exception is caught
        // above.
        Threads.RemoveThread(this);
    }

    @Override
    protected void onProgressUpdate(Void... values) {

    }

    @Override
    protected void onCancelled(String s) {
        // The framework version of this overload calls the no-argument onCancelled, so the
        // override below also runs its log line and RemoveThread call.
        super.onCancelled(s);
        if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
            Log.e(TAG, "Thread cancelled with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index);
        }
        Threads.RemoveThread(this);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (Application.isDebugMode() && Application.DEBUG_SHOW_THREADS) {
            Log.e(TAG, "Thread cancelled with id [" + Strings.NullToEmpty(id) + "] - Index " + thread_unique_index);
        }
        Threads.RemoveThread(this);
    }
}
