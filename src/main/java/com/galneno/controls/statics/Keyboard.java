/*
 * Shows and hides the soft keyboard through InputMethodManager, repeating requests through
 * Threads.RunOnUIDelayed at 250 ms steps. Showing toggles input once and then re-requests it for
 * the focused view. Hiding uses a view's window token, and the no-argument form reaches that token
 * through the current activity's decor view.
 */
package com.galneno.controls.statics;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Keyboard {

    /**
     * toggleSoftInput flips the current state, so running it while the keyboard is already up can
     * hide it; the delayed retries use showSoftInput instead.
     */
    public static final Runnable run_show = new Runnable() {
        @Override
        public void run() {
            try{
                ((InputMethodManager) Application.context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            } catch (Exception e) {
                ErrorHandler.PrintError(e);
            }
        }
    };

    public static void ShowKeyboard() {
        ShowKeyboard(0);
    }
    /**
     * Runs run_show at once, then schedules run_show_again overTryTimes times at i × 250 ms; with
     * 3 the delays are 0, 250 and 500 ms, and 0 gives just the single toggle.
     */
    public static void ShowKeyboard(int overTryTimes) {
        run_show.run();
        for (int i = 0; i < overTryTimes; i++) {
            Threads.RunOnUIDelayed(run_show_again, (i * 250));
        }
    }

    private static final Runnable run_show_again = new Runnable() {
        @Override
        public void run() {
            try {
                View focus = Application.current_activity.getCurrentFocus();
                if (focus != null) {
                    ((InputMethodManager) Application.context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(focus, InputMethodManager.SHOW_FORCED);
                }
            } catch (Exception e) {
                ErrorHandler.PrintError(e);
            }
        }
    };

    public static void HideKeyboard(final View view) {
        // Four attempts at 0, 250, 500 and 750 ms, each using the window token of the view's
        // window.
        for(int i = 0; i < 4; i++){
            Threads.RunOnUIDelayed(new Runnable() { @Override public void run() {
                try {
                    ((InputMethodManager) Application.context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getApplicationWindowToken(), 0); }
                catch (Exception e) {
                    ErrorHandler.PrintError(e);
                }
            }}, (i * 250));
        }
    }

    public static final Runnable run_hide = new Runnable() { @Override  public void run() { try {
        if(Application.current_activity != null && Application.current_activity.getWindow().getDecorView() != null) {
            HideKeyboard(Application.current_activity.getWindow().getDecorView());
        }
    } catch (Exception e) {
        ErrorHandler.PrintError(e);
    }}};

    /**
     * Each of the four scheduled run_hide calls schedules four more hides, so 16 requests land
     * between 0 and 1500 ms.
     */
    public static void HideKeyboard() {
        for(int i = 0; i < 4; i++) {
            Threads.RunOnUIDelayed(run_hide, (i * 250));
        }
    }
}
