package com.galneno.controls.statics;

import android.os.StrictMode;

public class Network {

    /**
     * Lets the calling thread make network calls by giving it a StrictMode policy that permits
     * everything, so a synchronous request started on the UI thread is not refused.
     */
    public static void AllowNetworkOnMainThread() {
        try {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }
}
