/*
 * Acts as the device admin receiver for kiosk mode. When the admin is enabled, it hands the stored
 * home activity class to Kiosk. The other callbacks only log, and only in debug mode.
 * SetHomeActivityClass must be called before the admin is enabled.
 */
package com.galneno.controls.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Kiosk;
import com.galneno.controls.statics.Log;

public class AdminReceiver extends DeviceAdminReceiver
{
    private static final String TAG = "AdminReceiver";
    /**
     * Static so the value survives between receiver instances, because the system creates a new
     * receiver for each broadcast. It stays null until SetHomeActivityClass is called.
     */
    private static Class class_home_activity = null;

    /**
     * Set the home activity to be locked into
     * @param class_home_activity
     */
    public static void SetHomeActivityClass(Class class_home_activity)
    {
        AdminReceiver.class_home_activity = class_home_activity;
    }

    @Override
    public void onEnabled(Context context, Intent intent)
    {
        // When the class was never set, only an error is logged and Kiosk is left unchanged.
        if (AdminReceiver.class_home_activity == null)
        {
            Log.e(TAG, "Home activity class not set. SetHomeActivityClass must ber called.");
        }
        else
        {
            Kiosk.SetHomeActivity(class_home_activity);

            if (Application.isDebugMode())
            {
                Log.e(TAG, "Device Admin enabled");
            }
        }

        if (Application.isDebugMode())
        {
            Log.e(TAG, "Device admin enabled.");
        }
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent)
    {
        // The returned text is what the system shows the user when asking them to confirm
        // deactivation.
        String message = "Warning: Device Admin is going to be disabled.";

        if (Application.isDebugMode())
        {
            Log.e(TAG, message);
        }

        return message;
    }

    @Override
    public void onDisabled(Context context, Intent intent)
    {
        if (Application.isDebugMode())
        {
            Log.e(TAG, "Device Admin disabled.");
        }
    }

    @Override
    public void onLockTaskModeEntering(Context context, Intent intent, String pkg)
    {
        if (Application.isDebugMode())
        {
            Log.e(TAG, "Kiosk mode enabled.");
        }
    }

    @Override
    public void onLockTaskModeExiting(Context context, Intent intent)
    {
        if (Application.isDebugMode())
        {
            Log.e(TAG, "Kiosk mode disabled.");
        }
    }
}
