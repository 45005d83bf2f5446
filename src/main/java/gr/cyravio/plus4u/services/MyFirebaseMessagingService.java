/*
 * Handles Firebase Cloud Messaging events: a refreshed registration token is stored in a static
 * field and uploaded to the shop's notification controller, and each data message becomes a
 * NotificationObject shown as a system notification. onMessageReceived first sets up the shared
 * controls library if needed, then drops incomplete messages and categories the user switched off.
 * It may fetch an image into the cache, and then posts either a big-picture or a plain
 * notification that opens GCMActivity. SendGCMToken runs on a background thread and tries the
 * upload up to five times.
 */
package gr.cyravio.plus4u.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.activities.GCMActivity;
import gr.cyravio.plus4u.fragments.PreferenceFragment;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.statics.Files;
import gr.cyravio.plus4u.statics.InvokeControlsInterface;
import gr.cyravio.plus4u.structures.NotificationObject;

import java.io.File;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
	public static final String	SENDER_ID	= "YOUR_FCM_SENDER_ID";
	public static final String	TAG			= "GCM";

	/**
	 * Latest token from onNewToken; SendGCMToken reads it and does nothing while it is null or
	 * empty.
	 */
	public static String	token;

	@Override
	public void onNewToken(String newToken)
	{
		token = newToken;
		SendGCMToken();
	}

	@Override
	public void onMessageReceived(RemoteMessage msg)
	{
		try
		{
			//If the library has not been initialized yet
			if (!Application.isLibraryInitialized())
			{
				InvokeControlsInterface.SetInitialValues();
			}

			//Import extra_post_params from settings to controls
			InvokeControlsInterface.ImportExtraPostParams(ApplicationClass.context.getSharedPreferences(Files.SP_SETTINGS, Context.MODE_PRIVATE).getString("extra_post_params", ""));

            NotificationObject obj = new NotificationObject();

            Map<String, String> data = msg.getData();
            Log.e(TAG, "Incoming data: " + (data != null ? data.toString() : "null"));
            // Payload keys are short: tlt is the title, msg the message, cat the category and img
            // the image name; missing keys become empty strings, so the checks below never see
            // null.
            obj.id = Strings.NullToEmpty(data.get("id"));
            obj.title = Strings.NullToEmpty(data.get("tlt"));
            obj.message = Strings.NullToEmpty(data.get("msg"));
            obj.category = Strings.NullToEmpty(data.get("cat"));
            obj.simple_image = Strings.NullToEmpty(data.get("img"));
            if (obj.simple_image.equals("0")) { //If no image exists on the incoming notification
                obj.simple_image = "";
            }
            Log.i("EDEALS_NOTIFICATION", "Id: " + obj.id +
                    "\nTitle: " + obj.title +
                    "\nMessage: " + obj.message +
                    "\nCategory: " + obj.category +
                    "\nImage: " + obj.simple_image);

            // A message needs both an id and a text; the id is also what the image download
            // request sends.
            if (obj.id.equals("") || obj.message.equals(""))
            {
                return;
            }

            SharedPreferences sp = ApplicationClass.context.getSharedPreferences(Files.SP_PREFERENCES, Context.MODE_PRIVATE);
            // Per-category switches are read from the preferences file under
            // notification_<category>, and a missing key means the notification is shown; for
            // category 5 the key is notification_5.
            boolean willShowNotification = sp.getBoolean("notification_" + obj.category, true);
            if (!willShowNotification) { //category notifications denied
                return;
            }

            if (!obj.simple_image.equals(""))
            { //Predownload notification image
                // The cache file name is the URL-encoded image name, and the big-picture branch
                // below decodes the same path, so both expressions must stay identical.
                Remote.DownloadFile("https://www.shop.example/android/mobile_notifications/get_notification_image.php?id=" + obj.id, new File(LocalFiles.CacheDirectory + URLEncoder.encode(obj.simple_image, "utf-8")));
            }

            final Intent intent = new Intent(ApplicationClass.context, GCMActivity.class);
            intent.putExtra("notification_object", obj);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so a notification still on screen opens the newest NotificationObject.
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification noti;
            // Both branches post under the same id, R.string.app_name, so each new message
            // replaces the previous notification instead of adding another.
            if (!obj.simple_image.equals(""))
            {
                NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this);
                notiBuilder.setSmallIcon(R.drawable.appicon)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.appicon))
                    .setContentTitle(obj.title)
                    .setContentText(obj.message);

                NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle(notiBuilder);
                s.bigPicture(BitmapFactory.decodeFile(LocalFiles.CacheDirectory + URLEncoder.encode(obj.simple_image, "utf-8")))
                    .bigLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.appicon))
                    .setBigContentTitle(obj.title)
                    .setSummaryText(obj.message);

                noti = s.build();
                noti.defaults |= Notification.DEFAULT_LIGHTS;

                // Plain assignment replaces any flags the builder set, leaving auto-cancel as the
                // only flag.
                noti.flags = Notification.FLAG_AUTO_CANCEL;
                noti.sound = Uri.parse("android.resource://" + ApplicationClass.context.getPackageName() + "/2131558402");
                noti.contentIntent = pendingIntent;

                ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.string.app_name, noti);
            }
            else
            {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.appicon)
                    .setContentTitle(obj.title)
                    .setContentText(obj.message);
                builder.setContentIntent(pendingIntent);
                builder.setAutoCancel(true);

                builder.setStyle(new NotificationCompat.InboxStyle());
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                noti = builder.build();
                noti.defaults |= Notification.DEFAULT_LIGHTS;
                noti.flags = Notification.FLAG_AUTO_CANCEL;

                ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.string.app_name, noti);
            }
            final PowerManager.WakeLock mWakelock;
            PowerManager pm = (PowerManager)ApplicationClass.context.getSystemService(Context.POWER_SERVICE);
            // This wake lock turns the screen on when the message arrives; a timer releases it
            // after 5000 ms instead of holding it until work ends.
            mWakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "GCM_PUSH");
            mWakelock.acquire();

            TimerTask tt = new TimerTask()
            {
                @Override
                public void run() {
                    mWakelock.release();
                }
            };
            new Timer().schedule(tt, 5000);

        }
		catch (Exception exc)
		{
			ErrorHandler.PrintError(exc);
		}
	}

	public static void SendGCMToken()
	{
		if (Strings.isEmptyOrNull(token))
		{
			return;
		}

		// Looper.prepare throws if the calling thread already has a looper, so its failure is
		// ignored.
		try{Looper.prepare();}catch(Exception exc){}
		Threads.RunOnBackground(()->{
				Threads.PrepareLooper();

				try
				{
					Application.InitializeCriticalStatics();

					for (int i = 0; i < 5; i++)
					{//Try 5 times to send the data to the server

						try
						{
							Log.i(TAG, "Getting GCM token");

							// Each attempt sends the library's default parameters plus action upd,
							// the token, device details and the categories the user has denied.
							Map<String, String> map = Remote.GetDefaultNameValuePairs();
							map.put("action", "upd");
							map.put("token", token);
							map.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
							map.put("model", Build.DEVICE + ";" + Build.MODEL + ";" + Build.PRODUCT);
							map.put("manufacturer", Build.MANUFACTURER);
							map.put("categories", PreferenceFragment.getDeniedNotificationCategoriesString());
							String res = Remote.GetRemoteData("https://www.shop.example/android/mobile_notifications/notification_controller.php", map);

							// An attempt counts as delivered only when the response is neither
							// downloader marker and the network is up; a null response is treated
							// as empty and so passes the marker checks.
							if ((!Strings.NullToEmpty(res).equals("#!DOWNLOADER_ERROR!#")) && (!Strings.NullToEmpty(res).equals("#!DOWNLOADER_STOPPED!#")) && (Remote.isNetworkAvailable()))
							{
								Log.i(TAG, "Server updated with google token for GCM");
								break;
							}
							else
							{
								// Retrying is only appended on attempts 0 to 3, since attempt 4 is
								// the last one.
								Log.w(TAG, "Could not communicate with server. " + ((i < 4) ? "Retrying" : ""));
							}
						}
						catch (Exception exc)
						{
							// An attempt that throws is printed and the loop goes on, so
							// exceptions also use up one of the five tries.
							ErrorHandler.PrintError(exc);
						}
					}
				}
				catch (Exception exc)
				{
					ErrorHandler.PrintError(exc);
				}
			}
		);
	}
}
