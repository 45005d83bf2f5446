package gr.cyravio.plus4u.objects;

import com.galneno.controls.statics.Application;

import gr.cyravio.plus4u.statics.InvokeControlsInterface;

import java.util.Date;

/**
 * The application object named in the manifest. The library base initialises itself (context,
 * versions, remote clients, metrics, local files); this class adds the app's own settings and
 * holds the state of the logged-in user. The static context is the library's
 * Application.context.
 */
public class ApplicationClass extends Application {

	/**
	 * Turned on from the hidden code of the preferences screen; shows the debug menu item and
	 * the debug text.
	 */
	public static boolean DEBUG_MODE = false;
	/**
	 * Flipped by the menu key; the debug text shows only when this and DEBUG_MODE are both on.
	 */
	public static boolean debugViewToggle = true;

	// Logged-in user, set by the login and auto-login and cleared by the logout.
	public static String Username = null;
	public static String Password = null;
	public static boolean isLoggedIn = false;

	public static String fb_access_token = "";
	public static String fb_user_id = "";
	public static Date fb_token_expired = null;

	/**
	 * The screen that wants to hear when a list item has been measured.
	 */
	public static MetricsInterface metricsInterface = null;

	public interface MetricsInterface {
		void ListItemMeasured();
	}

	@Override
	public void onCreate() {
		// Library first (Application.Initialize), then the app's own settings on top of it.
		super.onCreate();

		InvokeControlsInterface.SetInitialValues();
	}

	/**
	 * Closes the screen in front and ends the process shortly after, so the closing screen still
	 * runs its own finishing work.
	 */
	public static void ExitApplication() {
		try {
			if (current_activity != null)
				current_activity.finish();
		} catch (Exception e) {
		}

		Exit(500);
	}
}
