package com.galneno.controls.statics;

import java.io.DataOutputStream;

/**
 * Commands run as the superuser, for rooted kiosk devices. On a device without su they fail and
 * only log the failure.
 */
public class Root {
    private static final String TAG = "ROOT";

    /**
     * The "screen pinned" and "how to unpin" messages of a pinned app are toasts of the system
     * UI; this denies the system UI the toast window, so they no longer show.
     */
    public static void DisableScreenPinningMessages() {
        Execute("appops set com.android.systemui TOAST_WINDOW deny");
    }

    private static void Execute(String command) {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream stream = new DataOutputStream(process.getOutputStream());
            stream.writeBytes(command + "\n");
            stream.writeBytes("exit\n");
            stream.flush();
            int exit_code = process.waitFor();
            if (exit_code != 0) Log.e(TAG, "Command \"" + command + "\" ended with code " + exit_code);
        } catch (Exception ex) {
            ErrorHandler.PrintError(ex);
        }
    }
}
