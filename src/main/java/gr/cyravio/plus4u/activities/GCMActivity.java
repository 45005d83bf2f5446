/*
 * Opens the target of a push notification. It reads the NotificationObject from the launching
 * intent, logs an analytics event, and asks the server for that notification's link on a
 * background thread. When the reply arrives it turns the link into an Intent through UrlParser and
 * starts it. The activity finishes after the response is handled, whether the link resolved,
 * failed or the network reported an error, and it finishes at once if the intent carries no
 * notification.
 */
package gr.cyravio.plus4u.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.statics.GAnalytics;
import gr.cyravio.plus4u.statics.InvokeControlsInterface;
import gr.cyravio.plus4u.statics.UrlParser;
import gr.cyravio.plus4u.structures.NotificationObject;

import java.util.Map;

public class GCMActivity extends Activity{

	private static Activity staticThis;
	private NotificationObject no = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Application.ActivityLoaded(this);
		
		setContentView(R.layout.splash_base);
		
		// The library setup runs only when it has not been done yet, so it is in place even when
		// this activity is the first one opened.
		if (!Application.isLibraryInitialized()) InvokeControlsInterface.SetInitialValues();
		
		// Extra POST parameters kept in the "settings" preferences are reloaded, so the request
		// below carries them; a missing value is passed as an empty string.
		InvokeControlsInterface.ImportExtraPostParams(ApplicationClass.context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("extra_post_params", ""));
		
		try
		{
			// A failed read or cast is swallowed and leaves no null, so the check below closes the
			// activity.
			no = (NotificationObject) getIntent().getSerializableExtra("notification_object");
		}
		catch (Exception e)
		{}
		if (no == null)
		{
			finish();
			return;
		}

		GAnalytics.SendEvent(this, "Notification", "Προβολή ειδοποίησης", "ID: "+no.id, System.currentTimeMillis());
		
		final String[] ss = new String[1];
		// The library's default parameters are extended with the action and the notification id,
		// which the server uses to look up the link.
		final Map<String, String> nvps = Remote.GetDefaultNameValuePairs();
		nvps.put("action", "get_link");
		nvps.put("id", no.id);
		Threads.RunOnBackground
		(
			//DoWorkOnBackground
			new Runnable()
			{
				public void run()
				{
					// ss is a one-element array so this background runnable can hand its result to
					// the finishing runnable, which runs after it.
					ss[0] = Remote.GetRemoteData("https://www.plus4u.gr/android/mobile_notifications/notification_controller.php", nvps);
				}
			},
			
			//WorkFinished
			new Runnable()
			{
				public void run()
				{
					NotificationResponse(ss[0]);
				}
			}
		);
		
	}
	
	/* **************************************************************************	ON PAUSE
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		try
		{
			System.gc();
		}
		catch (Exception err)
		{}

		if (isFinishing())
		{
			Application.ActivityClosed(this);
			overridePendingTransition(0,0);
		}
	}

	/* **************************************************************************	ON RESUME
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		Application.ActivityLoaded(this);
		
		try
		{
			System.gc();
		}
		catch (Exception err)
		{}
	}

	/* **************************************************************************	NOTIFICATION RESPONSE
	 */
	public void NotificationResponse(String link)
	{
	try{	
		// The sentinel "#!DOWNLOADER_ERROR!#" marks a failed request; NullToEmpty keeps a null
		// link from throwing in this comparison.
		if (Strings.NullToEmpty(link).equals("#!DOWNLOADER_ERROR!#"))
		{
			Dialogs.MessageBox(this, R.string.network_no_connection , R.string.network_no_network);
			finish();
			return;
		}
		
		Intent finalIntent = UrlParser.ParseUrlString(link);
		// When the parser returns null, nothing is started and the activity just closes below.
		if (finalIntent!=null)
		{
			try
			{
				startActivity(finalIntent);
			}
			catch (Exception err)
			{
				ErrorHandler.PrintError(err);
			}
		}
		
		}catch (Exception err)
		{
			ErrorHandler.PrintError(err);
		}
		finish();
	}

	// REMOTE FINISH
	public static void RemoteFinish()
	{
		try
		{
			staticThis.finish();
		}
		catch (Exception err)
		{
			ErrorHandler.PrintError(err);
		}
	}

}
