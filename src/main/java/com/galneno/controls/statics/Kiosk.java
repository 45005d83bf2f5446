/*
 * Controls kiosk operation through DevicePolicyManager: reading and setting the default home
 * activity, allowing this package to use lock task mode, and entering or leaving that mode.
 * Setting home and preparing kiosk mode both require the app to be an active admin through
 * AdminReceiver and also the device owner; otherwise they return false. EnableKioskMode starts
 * lock task only when the package is permitted, which PrepareKioskMode arranges by listing this
 * package.
 */
package com.galneno.controls.statics;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.galneno.controls.receivers.AdminReceiver;

public class Kiosk
{
    private static final String TAG = "KIOSK";
    /**
     * Set true once PrepareKioskMode succeeds; DisableKioskMode does not clear it.
     */
    private static boolean kiosk_mode_prepared = false;


    /**
     * Returns the activity that currently resolves the HOME intent, in short flattened form, or
     * "none" when nothing resolves or an error occurs.
     */
    public static String GetHomeActivity()
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ComponentName cn = intent.resolveActivity(Application.context.getPackageManager());
            if(cn != null) {
                return cn.flattenToShortString();
            }
        }
        catch(Exception e)
        {
            ErrorHandler.PrintError(e);
        }

        return "none";
    }

    public static boolean SetHomeActivity(Class activity)
    {
        try
        {
            ComponentName name = new ComponentName(Application.context, AdminReceiver.class);
            DevicePolicyManager mDPM = (DevicePolicyManager)Application.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if(mDPM == null) {
                return false;
            }

            // The admin and owner checks come before the policy call, which only a device or
            // profile owner may make; here failures are shown as toasts, while PrepareKioskMode
            // logs them instead.
            if(!mDPM.isAdminActive(name)) {
                Toasts.Show("This app is not a device admin!", 0);
                return false;
            }

            if(!mDPM.isDeviceOwnerApp(Application.context.getPackageName())) {
                Toasts.Show("This app is not the device owner!", 0);
                return false;
            }

            final IntentFilter intentfilter = new IntentFilter(Intent.ACTION_MAIN);
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            intentfilter.addCategory(Intent.CATEGORY_HOME);

            // Persists the given activity as the handler for MAIN with DEFAULT and HOME, so it
            // acts as the launcher without the user choosing one.
            mDPM.addPersistentPreferredActivity(name, intentfilter, new ComponentName(Application.context, activity));
            return true;
        }
        catch(Exception e)
        {
            ErrorHandler.PrintError(e);
        }

        return false;
    }




    public static boolean PrepareKioskMode(Activity activity)
    {
        try
        {
            ComponentName name = new ComponentName(activity, AdminReceiver.class);
            DevicePolicyManager mDPM = (DevicePolicyManager)activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if(mDPM == null) {
                return false;
            }
            if(!mDPM.isAdminActive(name)) {
                Log.e(TAG, "This app is not a device admin!");
                return false;
            }

            if(!mDPM.isDeviceOwnerApp(activity.getPackageName())) {
                Log.e(TAG, "This app is not the device owner!");
                return false;
            }

            // Replaces the lock task list with this package alone, which is what lets
            // isLockTaskPermitted return true for it afterwards.
            mDPM.setLockTaskPackages(name, new String[]{ activity.getPackageName() });
            kiosk_mode_prepared = true;
            return true;
        }
        catch(Exception e)
        {
            ErrorHandler.PrintError(e);
        }

        return false;
    }



    public static boolean EnableKioskMode(Activity activity)
    {
        try {
            DevicePolicyManager mDPM = (DevicePolicyManager)activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if(mDPM == null) {
                return false;
            }
            // Without permission no lock task starts, and false is returned after logging.
            if(mDPM.isLockTaskPermitted(activity.getPackageName())) {
                activity.startLockTask();
                return true;
            } else {
                Log.e(TAG, "Kiosk Mode not permitted");
            }
        }
        catch(Exception e)
        {
            ErrorHandler.PrintError(e);
        }
        return false;
    }


    public static boolean DisableKioskMode(Activity activity)
    {
        try {
            // An exception from stopLockTask is logged and yields false.
            activity.stopLockTask();
            return true;
        }
        catch(Exception e)
        {
            ErrorHandler.PrintError(e);
        }
        return false;
    }

    public static void DisableScreenPinningMessages()
    {
        Root.DisableScreenPinningMessages();
    }

}
