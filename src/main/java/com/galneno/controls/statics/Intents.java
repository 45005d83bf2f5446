/*
 * Wraps Android intents to check for and list launchable apps, open URLs or YouTube videos, and
 * share text or an image through the system chooser. Each method catches its own exceptions and
 * reports failure as false or null instead of throwing. The ShareData overloads resolve string and
 * drawable resources and all end in the two-argument form. That form sends plain text, or writes
 * the bitmap to a PNG and shares it through a FileProvider.
 */
package com.galneno.controls.statics;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.StrictMode;

import androidx.core.content.FileProvider;

import com.galneno.controls.R;

import java.io.File;
import java.util.List;

public class Intents
{
    // Check if app is installed.
    public static boolean isAppInstalled(String packagename)
    {
        try {
            // Only packages with a launcher entry have a launch intent, so an installed app
            // without one counts as not installed; errors return false without logging.
            return Application.context.getPackageManager().getLaunchIntentForPackage(packagename) != null;
        }
        catch (Exception e) {
            return false;
        }
    }

    public static boolean isYouTubeInstalled() {
        return isAppInstalled("com.google.android.youtube");
    }

    // Get the launchable apps installed.
    @SuppressWarnings("JavadocReference")
    /* List returns: List<ResolveInfo> app */
    public static List getInstalledApps()
    {
        try {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Matches activities declaring MAIN and LAUNCHER; null is returned only after an
            // exception.
            return Application.context.getPackageManager().queryIntentActivities(mainIntent, 0);
        }
        catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return null;
    }

    // Attempts to start video in the YouTube application.
    public static boolean PlayVideoInYouTube(Activity activity, String videoID) {
        try {
            // When no activity handles the vnd.youtube URI, startActivity throws and the method
            // returns false.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + videoID)));
            return true;
        }
        catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return false;
    }

    @SuppressWarnings("SameParameterValue")
    public static boolean OpenUrl(Activity activity, String url)
    {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return false;
    }


    public static boolean ShareData(String string)
    {
        return ShareData(string, null);
    }

    public static boolean ShareData(Bitmap bitmap)
    {
        return ShareData(null, bitmap);
    }

    public static boolean ShareData(int string_resource)
    {
        return ShareData(Strings.Get(string_resource), null);
    }

    public static boolean ShareData(int string_resource, int resource_id)
    {
        try{
            // If decoding resource_id yields null, only the text is shared; if the text is empty
            // too, the call returns false.
            return ShareData(Strings.Get(string_resource),
                    BitmapFactory.decodeResource(Application.context.getResources(), resource_id)
            );
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
        return false;
    }


    public static boolean ShareData(String string, Bitmap bitmap)
    {
        try
        {
            // Nothing to share: return before any intent or file is created.
            if(Strings.isEmptyOrNull(string) && bitmap == null) {
                return false;
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if(bitmap != null) {
                // The current time, hashed by LocalFiles.MD5Filename, gives each share its own
                // file in the external cache directory.
                File f = new File(Application.context.getExternalCacheDir() + "/" + LocalFiles.MD5Filename("share" + System.currentTimeMillis()) + ".png");

                if(!Bitmaps.SaveToFile(bitmap, f.toString(), Bitmap.CompressFormat.PNG, 100)) {
                    return false;
                }

                // The authority is the package name plus .providers.GenericFileProvider, which
                // must match a provider declared for this app or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(Application.context, Application.context.getPackageName() + ".providers.GenericFileProvider", f);
                sendIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                sendIntent.setType("image/png");

                if(!Strings.isEmptyOrNull(string)) {
                    sendIntent.putExtra(Intent.EXTRA_TEXT, Strings.Html(string));
                }


                // Reset the VM policy to the defaults.
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

                Intent chooser = Intent.createChooser(sendIntent, Strings.get(R.string.share_with));

                // Grants read and write access on the content URI to every package that resolves
                // the chooser intent.
                List<ResolveInfo> resInfoList = Application.context.getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    Application.context.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                // Started from Application.current_activity, so a foreground activity must be set;
                // a null value throws and the method returns false.
                Application.current_activity.startActivity(chooser);
            }
            else {
                sendIntent.putExtra(Intent.EXTRA_TEXT, Strings.Html(string));
                sendIntent.setType("text/plain");
                Application.current_activity.startActivity(Intent.createChooser(sendIntent, Strings.get(R.string.share_with)));
            }

            return true;
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }

        return false;
    }
}
