/*
 * Sends screen views and events to Google Analytics through one static tracker that is built
 * lazily. SetTrackerDimension, SendScreenView and SendEvent each return at once when sample_rate
 * is zero or below, otherwise they call GetTracker. GetTracker builds the tracker with its fixed
 * dimensions on first use, and on every call it re-applies the session value, clears cd10 and
 * applies the current sample rate. Screen views and events run on a background thread after
 * Threads.PrepareLooper, and any exception there goes to ErrorHandler. The tracker and session
 * value are static state shared by the caller's thread and those background threads.
 */
package gr.cyravio.plus4u.statics;

import android.content.Context;
import android.util.Log;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Metrics;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import gr.cyravio.plus4u.R;
import gr.cyravio.plus4u.objects.ApplicationClass;

import java.math.BigInteger;
import java.security.SecureRandom;

public class GAnalytics {
	private static Tracker tracker;
	private static String session_value;
	
	/**
	 * Percentage handed to setSampleRate; 100 sends every hit, and 0 or less makes all three
	 * public methods do nothing.
	 */
	public static double sample_rate = 100;
	
	private static void GetTracker(Context context) {
		// A null context falls back to the application-wide ApplicationClass.context.
		GoogleAnalytics ga = GoogleAnalytics.getInstance(context == null ? ApplicationClass.context : context);
		
		if(ApplicationClass.DEBUG_MODE)
			ga.getLogger().setLogLevel(0);
		
		// The fixed dimensions are set only when the tracker is first built; later calls only
		// re-apply the session value and clear cd10.
		if(tracker == null) {
			tracker = ga.newTracker(R.xml.analytics_tracker);
			
			tracker.enableAdvertisingIdCollection(true);
			
			tracker.set("&cu", "EUR");          //Currency
			
			tracker.set("&cd1", Strings.NullToEmpty(Application.UUID));			//UUID
			tracker.set("&cd2", "Guest");
			tracker.set("&cd3", "Guest");
			tracker.set("&cd4", "");
			tracker.set("&cd5", "");
			tracker.set("&cd6", "");
			tracker.set("&cd7", (Metrics.isPortrait ? "0" : "1"));				//Landscape orientation
		}
		// The session value is made once: 130 random bits printed in base 32, about 26
		// characters.
		if(session_value == null)
			session_value = new BigInteger(130, new SecureRandom()).toString(32);
		tracker.set("&cd9", session_value); //Session Variable
		// Every send calls GetTracker first, so a value stored in cd10 through
		// SetTrackerDimension(10, ...) is cleared again before the next screen view or event goes
		// out.
		tracker.set("&cd10", "");
		
		// Applied on every call, so a later change to sample_rate takes effect at the next
		// dimension update or hit.
		tracker.setSampleRate(sample_rate);
	}
	
	public static void SetTrackerDimension(int index, String value) {
		if(sample_rate <= 0)
			return;
		
		GetTracker(ApplicationClass.context);
		// The key is built from the index, so index 2 writes "&cd2" and overrides the "Guest"
		// default set at creation.
		tracker.set("&cd" + index, Strings.NullToEmpty(value));
	}
	
	public static void SendScreenView(final Context context, final String screen_name) {
		if(sample_rate <= 0)
			return;
		
		Threads.PrepareLooper();
		Threads.RunOnBackground(new Runnable() {
			@Override
			public void run() {
				try {
					GetTracker(context);
					// The screen name is set on the tracker itself, so it stays in place for later
					// hits until another screen view replaces it.
					tracker.setScreenName(screen_name);
					tracker.send(new HitBuilders.ScreenViewBuilder().build());
					Log.d("Analytics", "Send screen: "+ screen_name);
				} catch (Exception e) {
					ErrorHandler.PrintError(e);
				}
			}			
		});
	}
	
	public static void SendEvent(final Context context, final String category, final String action, final String label, final long value) {
		if(sample_rate <= 0)
			return;
		
		Threads.PrepareLooper();
		Threads.RunOnBackground(new Runnable() {
			@Override
			public void run() {
				try {
					GetTracker(context);
					tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
					Log.d("Analytics", "Send events: "+ category +" - "+ action +" - "+ label);
				} catch (Exception e) {
					ErrorHandler.PrintError(e);
				}
			}
		});
	}
}
