/*
 * Runs the app's startup once per launch. It shows any cached splash image, fades the splash
 * layout in, clears the cache when the stored app version differs, and downloads the main-screen
 * XML on a background thread. The result comes back on the UI thread to XmlDownloaded, which
 * parses it, stores push categories and pickup points in GlobalStorage, and decides whether a new
 * splash image must be fetched before ReportFinishedTask opens NewMain. The static staticThis and
 * FirstTimeRun fields are shared across instances, so callbacks reach the latest activity and a
 * recreated activity does not restart the procedure.
 */
package gr.cyravio.plus4u.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galneno.controls.objects.Remote;
import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.Colors;
import com.galneno.controls.statics.Dialogs;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.galneno.controls.views.nvkTextView;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.ApplicationClass;
import gr.cyravio.plus4u.parsers.MainScreenContents;
import gr.cyravio.plus4u.statics.GlobalStorage;
import gr.cyravio.plus4u.structures.AccountInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class SplashActivity extends Activity{

	private static Activity staticThis;
	/**
	 * Static so it outlives a single instance: onCreate sets it false before starting up, and
	 * onPause sets it back to true only when the activity is finishing.
	 */
	private static boolean FirstTimeRun = true;
	public static Dialog splashDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		staticThis = this;
		
		setContentView(R.layout.splash_base);
		Colors.ColorStatusBar(this, Colors.Get(R.color.app_primary_color));
		Application.ActivityLoaded(this);
		
		//DISPLAY THE SPLASH SCREEN IMMEDIATELY
		try
		{
			// The cached image is shown before the fade-in so a splash saved by an earlier launch
			// appears at once; a missing or empty file leaves the layout's default image.
			File f = new File(LocalFiles.FilesDirectory+"splash_image.png");
			if (f.exists() && f.length()>0)
			((ImageView)findViewById(R.id.splashscreen_splash)).setImageURI(Uri.fromFile(f));
		}
		catch (Exception e){}

		if (FirstTimeRun)
		{
			FirstTimeRun = false;
			
			StartUpProceduce();
		}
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
		// This stays false while the activity is only paused or recreated, so a new onCreate skips
		// the startup; it becomes true when finishing, so the next launch runs it again.
		FirstTimeRun = isFinishing();
		
		if (isFinishing())
		{
			overridePendingTransition(0, R.anim.activity_transition_leave); 
			Application.ActivityClosed(this);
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
	
	/* **************************************************************************	STARTUP PROCEDURE
	 */
	private void StartUpProceduce()
	{
		//CREATE EMPTY SHARED PREFERENCES
		AccountInfo.CreateEmptyUserAccountSharedPreferences();
		
		//FADE IN SPLASH SCREEN
		FadeInSplash();
		
		//Delete old version main screen
		try{new File(LocalFiles.FilesDirectory+"mainscreen.xml").delete();}catch (Exception err) {}

		//Check app version
		if ( ! getSharedPreferences("settings", Context.MODE_PRIVATE).getString("application_version", "").equals(""+Application.VERSION_INT) )
		{
			// On a version change, for example a stored "" on first install against the current
			// VERSION_INT, the cache is cleared with a size limit of 0 and the new version is
			// saved, so this runs once per version.
			LocalFiles.ClearCacheBySize(0);
			getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("application_version", ""+Application.VERSION_INT).commit();
		}
		
		//START UP PROCEDURE
		Threads.RunOnBackground
		(
			//DoWorkOnBackground
			new Runnable()
			{
				public void run()
				{
					boolean DownloadOK = Remote.DownloadFile("https://www.plus4u.gr/android/catsx.php", new File(LocalFiles.FilesDirectory+"mainscreen.xml"), Remote.GetDefaultNameValuePairs());
					
					// The download's success becomes either the file path or the error sentinel
					// that XmlDownloaded checks for.
					final String finalXML = (DownloadOK ? LocalFiles.FilesDirectory+"mainscreen.xml" : "#!DOWNLOADER_ERROR!#"); 
					
					// The result goes back to the UI thread because parsing leads to dialogs and
					// activity starts; staticThis points to the newest instance.
					Threads.RunOnUI
					(
						new Runnable()
						{
							public void run()
							{
								((SplashActivity)staticThis).XmlDownloaded(finalXML);
							}
						}
					);
				}
			}
		);
	}
	
	/* **************************************************************************	XML DOWNLOADED
	 */
	public void XmlDownloaded(String filename)
	{
		// A failed download shows a dialog whose OK button exits the application.
		if (Strings.NullToEmpty(filename).equals("#!DOWNLOADER_ERROR!#"))
		{
			Dialogs.MessageBox
			(
				this,
				R.string.network_no_connection,
				R.string.network_no_network,
				R.string.OK,
				new Runnable()
				{
					public void run()
					{
						ApplicationClass.ExitApplication();
					}
				}
			);
			return;
		}
		
		//PARSE XML
		File xml = null;
		try
		{
			xml = new File(filename);
			BufferedInputStream stream = new BufferedInputStream(new FileInputStream(xml));
			final MainScreenContents mainScreen = new MainScreenContents().parse(stream);
			
			// Only a parsed result gets here; its push categories and pickup points are published
			// to GlobalStorage before any splash branch.
			if (mainScreen!=null)
			{
				//Set push notification parameters
				GlobalStorage.pushCategories = mainScreen.pushCategories;
				GlobalStorage.pickup_points = mainScreen.pickup_points;

				//Check if splash exists in the xml
				if (mainScreen.splashId.equals("") || mainScreen.splashId.equals("0") )  //no splash screen found in the xml
				{
					// A splashId of "" or "0" means the XML names no splash, so the cached image
					// is deleted and "0" is saved; any later non-zero id then differs and triggers
					// a download.
					try{new File(LocalFiles.FilesDirectory+"splash_image.png").delete();}catch (Exception err) {}
					getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("splash_id", "0").commit();
					ReportFinishedTask(null);
				}
				else
				{
					//Splash found and it's the same (id) as the saved one. No need to redownload.
					if ( mainScreen.splashUrl.equals("") || mainScreen.splashId.equals( getSharedPreferences("settings", Context.MODE_PRIVATE).getString("splash_id", "0")) )
					{
						// With a matching saved id or no URL, the cached image is kept and the
						// main screen opens at once. For example, a saved id "7" and an XML id "7"
						// skip the download.
						ReportFinishedTask(null);
						return;
					}else
					{
						//Keep the splash ID
						getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("splash_id",mainScreen.splashId ).commit();
						
						//Download the Splash Screen
						final boolean[] finalSplashDownloaded = new boolean[1];
						// The new id is saved before the download starts. ReportFinishedTask opens
						// NewMain whatever string it receives, so a failed image download does not
						// stop startup.
						Threads.RunOnBackground
						(
							//DoWorkOnBackground
							new Runnable()
							{
								public void run()
								{
									finalSplashDownloaded[0] = Remote.DownloadFile(mainScreen.splashUrl, new File(LocalFiles.FilesDirectory+"splash_image.png"));
								}
							},
							
							//WorkFinished
							new Runnable()
							{
								public void run()
								{
									ReportFinishedTask(finalSplashDownloaded[0] ? "OK" : "#!DOWNLOADER_ERROR!#");
								}
							}
						);
					}
				}
			}
			else
			{
				// A null parse result sends the file contents with the error report and deletes
				// the file. The error dialog follows.
				ErrorHandler.PostError(new Exception("SplashScreen: Invalid XML file."), LocalFiles.ReadFileContents(xml));
				// The unparsable file is deleted so it is not read again, then the error path
				// shows the dialog.
				try{xml.delete();}catch (Exception err) {}
				XmlDownloaded("#!DOWNLOADER_ERROR!#");
				return;
			}
		}catch (Exception err)
		{
			// Any exception while reading or parsing, including a null filename, shows the error
			// dialog first; the report and the delete follow, and a failure to read the file for
			// the report skips the delete.
			XmlDownloaded("#!DOWNLOADER_ERROR!#");
			try
			{
				ErrorHandler.PostError(new Exception("SplashScreen: Invalid XML file."), LocalFiles.ReadFileContents(xml));
			}
			catch (Exception err2)
			{
				ErrorHandler.PrintError(err2);
				return;
			}
			try{xml.delete();}catch (Exception err2) {}
			return;
		}
	}
	
	
	/* **************************************************************************	FADE IN SPLASH SCREEN ANIMATION
	 */
	private void FadeInSplash()
	{
	try{
		// Nothing is animated when the activity is already closing.
		if (isFinishing()) return;
		
		final RelativeLayout splashBase = (RelativeLayout)findViewById(R.id.splashscreen_base);
		final ImageView splash = (ImageView)findViewById(R.id.splashscreen_splash);
		
		//SET SPLASH PICTURE
		try
		{
			File f = new File(LocalFiles.FilesDirectory+"splash_image.png");
			if (f.exists() && f.length()>0)
				splash.setImageURI(Uri.fromFile(f));
		}
		catch (Exception e){}
		
		//START FADE IN ANIMATION
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );

		// The splash base fades from transparent to opaque over 1500 ms, once.
		fadeIn.setDuration(1500);
		fadeIn.setRepeatCount(0);

		fadeIn.setAnimationListener
		(
				new Animation.AnimationListener()
				{
					public void onAnimationEnd(Animation animation)
					{}
					public void onAnimationRepeat(Animation animation){}
					public void onAnimationStart(Animation animation)
					{
						try
						{
							// The version label is filled when the fade starts, from the installed
							// package's versionName; any failure leaves the label unchanged.
							nvkTextView version = (nvkTextView) findViewById(R.id.splashscreen_version);
							version.SetHtmlText("version "+getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " ");
						}
						catch (Exception e){}
					}
				}
		);
		// Any running animation is cleared first so the fade starts from zero opacity.
		splashBase.clearAnimation();
		splashBase.startAnimation(fadeIn);
	}catch (Exception err){}
	}
	
	public void SplashDownloadFailed()
	{
		// Resets the splash to none: the image is deleted and id "0" saved so the next launch
		// fetches it again, then startup moves on to the main screen.
		try{new File(LocalFiles.FilesDirectory+"splash_image.png").delete();}catch (Exception err) {}
		getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("splash_id", "0").commit();
		ReportFinishedTask(null);
	}
	
	public void ReportFinishedTask(String filename)
	{
		//GO TO APP MAIN SCREEN
		staticThis.startActivity(new Intent(staticThis, NewMain.class));
		staticThis.finish();
	}

	public static void RemoteFinish()
	{
		// Lets other code close the splash through the static reference to the latest instance.
		staticThis.finish();
	}
}
