/*
 * Wraps Android calls whose form depends on the API level, choosing between the newer and the
 * deprecated variant by Build.VERSION.SDK_INT. Each method that touches the platform catches and
 * discards its own exceptions, so a failure leaves things unchanged and the caller is not told.
 */
package gr.cyravio.plus4u.statics;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.os.StrictMode;
import android.os.StrictMode.ThreadPolicy;
import android.view.View;

import com.galneno.controls.statics.Application;

import java.util.Locale;

public class Compatibility
{
	public static final int	AndroidAPIVersion	= Build.VERSION.SDK_INT;

	// Locale of the application's resources, read once by Initialize.
	private static Locale	locale				= null;

	/**
	 * True only after Initialize managed to read a locale; if that read fails, this stays false.
	 */
	public static boolean isInitialized()
	{
		return locale != null;
	}

	@SuppressWarnings("deprecation")
	public static void Initialize()
	{
		try{
			// getLocales exists from API 24. Older versions read the deprecated locale field.
			if (AndroidAPIVersion >= 24)
				locale = Application.context.getResources().getConfiguration().getLocales().get(0);
			else
				locale = Application.context.getResources().getConfiguration().locale;
		}catch(Exception exc){}
	}

	/**
	 * The locale read by Initialize, or the JVM default while it has not run.
	 */
	public static Locale GetLocale()
	{
		return locale != null ? locale : Locale.getDefault();
	}

	@SuppressWarnings("deprecation")
	public static void setBackground(View v, Drawable d)
	{
		try{
			// setBackground exists from API 16; older versions only have setBackgroundDrawable.
			if (AndroidAPIVersion >= 16)
				v.setBackground(d);
			else
				v.setBackgroundDrawable(d);	
		}catch(Exception exc){}
	}
	
	public static void setTappedBackground(View v)
	{
			try
			{
			    if (AndroidAPIVersion <= 10)
				    v.setBackgroundColor(Color.parseColor("#55FEAA0C"));
			    else
			    	v.setBackgroundColor(Color.parseColor("#550092f4"));
			}
			catch (Exception exc)
			{
			}
	}
	
	@SuppressLint("NewApi")
	public static void AllowNetworkOnMainThread()
	{
		try{ Class.forName("android.os.AsyncTask"); }catch(Exception exc){}

		try
		{
			// The permit-all policy applies only to the calling thread and lets it do network I/O
			// without StrictMode objections.
			if (AndroidAPIVersion > 8)
			{
				ThreadPolicy tp = new ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(tp);
			}
		}
		catch (Exception exc)
		{
		}

		try
		{
			// The ignored failure covers threads that already have a looper.
			Looper.prepare();
		}
		catch (Exception exc)
		{
		}

	}

	@SuppressWarnings({
			"unchecked",
			"rawtypes"
	})
	@SuppressLint("NewApi")
	public static void StartAsyncTask(Object aobject, Object[] obj)
	{
		// The object must be an AsyncTask that has not yet started; a wrong type or a second start
		// throws, and that is swallowed, so nothing runs.
		try
		{
			//executeOnExecutor needs api 11 (HONEYCOMB)
			if (AndroidAPIVersion >= Build.VERSION_CODES.HONEYCOMB)
				((AsyncTask)aobject).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, obj);
			else
				((AsyncTask)aobject).execute(obj);
		}
		catch (Exception exc)
		{
		}
	}

}
