/*
 * Caches screen, text and touch-target sizes in public static fields so other code can read pixel
 * values without touching Android resources each time. Initialize fills the dp-to-pixel constants,
 * the click sizes from dimension resources and the text sizes from the theme's text appearances,
 * then measures text heights and finally runs run_get_display_metrics for screen size,
 * orientation, density and system bar heights. A field holding 0 means it has not been computed
 * yet, and several guards test for that zero to decide whether to compute it. Every computation
 * reads Application.context, so it must be set before Initialize is called.
 */
package com.galneno.controls.statics;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.galneno.controls.R;

public class Metrics {

	/**
	 * Reads the current Configuration and rebuilds the screen fields. Any exception is swallowed,
	 * so fields set before the failing step keep their new values and later ones keep their old
	 * values. A square screen gives isPortrait false, because the test is a strict less-than.
	 */
	public static final Runnable run_get_display_metrics = new Runnable() {
		@Override
		public void run() {
			try{
				Configuration configuration = Application.context.getResources().getConfiguration();
				isPortrait = configuration.screenWidthDp < configuration.screenHeightDp;
				screenWidthDp = configuration.screenWidthDp; screenHeightDp = configuration.screenHeightDp;
				// Pixel sizes come from the dp sizes through ConvertDipToPixels and are truncated,
				// e.g. 360dp at density 3.0 gives 1080.
				screenWidth = Metrics.ConvertDipToPixels(screenWidthDp);
				screenHeight = Metrics.ConvertDipToPixels(screenHeightDp);
				screenMinDimension = Math.min(screenWidth, screenHeight);
				screenMaxDimension = Math.max(screenWidth, screenHeight);
				// Called only for their side effects on the bar height fields. The status bar
				// height is cached once it is non-zero, while the navigation bar height is
				// measured again on every run.
				getStatusBarHeight(); getNavigationBarHeight();
				screenDensity = configuration.densityDpi;
				// screenDensity is a float, so this is float division: densityDpi 480 gives 3.0,
				// and 240 gives 1.5 rather than 1.
				screenDensityPrc = screenDensity / 160;
				isTablet = Application.context.getResources().getBoolean(R.bool.isTablet);
			} catch (Exception ex) {
			}
		}
	};

	/**
	 * True once DIPS_100 holds a positive pixel value. It stays false if Initialize threw before
	 * that assignment or if no context was available to convert with.
	 */
	public static boolean isInitialized(){
		return DIPS_100 > 0;
	}

	/**
	 * The order matters because one try block covers every step: if any resource lookup throws,
	 * the outer catch logs the error and every field after that step stays 0.
	 */
	public static void Initialize(){
		try{
			DIPS_01 = ConvertDipToPixels(1);
			DIPS_02 = ConvertDipToPixels(2);
			DIPS_03 = ConvertDipToPixels(3);
			DIPS_04 = ConvertDipToPixels(4);
			DIPS_05 = ConvertDipToPixels(5);
			DIPS_06 = ConvertDipToPixels(6);
			DIPS_07 = ConvertDipToPixels(7);
			DIPS_08 = ConvertDipToPixels(8);
			DIPS_09 = ConvertDipToPixels(9);
			DIPS_10 = ConvertDipToPixels(10);
			DIPS_15 = ConvertDipToPixels(15);
			DIPS_20 = ConvertDipToPixels(20);
			DIPS_24 = ConvertDipToPixels(24);
			DIPS_25 = ConvertDipToPixels(25);
			DIPS_30 = ConvertDipToPixels(30);
			DIPS_32 = ConvertDipToPixels(32);
			DIPS_35 = ConvertDipToPixels(35);
			DIPS_40 = ConvertDipToPixels(40);
			DIPS_48 = ConvertDipToPixels(48);
			DIPS_50 = ConvertDipToPixels(50);
			DIPS_60 = ConvertDipToPixels(60);
			DIPS_64 = ConvertDipToPixels(64);
			DIPS_70 = ConvertDipToPixels(70);
			DIPS_80 = ConvertDipToPixels(80);
			DIPS_90 = ConvertDipToPixels(90);
			DIPS_96 = ConvertDipToPixels(96);
			DIPS_100 = ConvertDipToPixels(100);
			DIPS_128 = ConvertDipToPixels(128);
			DIPS_200 = ConvertDipToPixels(200);
			DIPS_250 = ConvertDipToPixels(250);
			DIPS_300 = ConvertDipToPixels(300);
			DIPS_480 = ConvertDipToPixels(480);
			DIPS_800 = ConvertDipToPixels(800);

			// getDimension returns a float pixel value, and the cast truncates it.
			CLICK_SIZE_QUARTER = (int) Application.context.getResources().getDimension(R.dimen.click_size_quarter);
			CLICK_SIZE_HALF = (int) Application.context.getResources().getDimension(R.dimen.click_size_half);
			CLICK_SIZE_TWO_THIRDS = (int) Application.context.getResources().getDimension(R.dimen.click_size_two_thirds);
			CLICK_SIZE = (int) Application.context.getResources().getDimension(R.dimen.click_size);
			CLICK_SIZE_ONE_HALF = (int) Application.context.getResources().getDimension(R.dimen.click_size_one_half);
			CLICK_SIZE_DOUBLE = (int) Application.context.getResources().getDimension(R.dimen.click_size_double);
			CLICK_SIZE_TRIPLE = (int) Application.context.getResources().getDimension(R.dimen.click_size_triple);
			CLICK_SIZE_x4 = (int) Application.context.getResources().getDimension(R.dimen.click_size_x4);
			// The lowercase names are plain copies of the uppercase values taken at this moment.
			// Assigning one name later does not change the other.
			click_size_x0_25 = CLICK_SIZE_QUARTER;
			click_size_x0_5 = CLICK_SIZE_HALF;
			click_size_x0_66 = CLICK_SIZE_TWO_THIRDS;
			click_size = CLICK_SIZE;
			click_size_x1_5 = CLICK_SIZE_ONE_HALF;
			click_size_x2 = CLICK_SIZE_DOUBLE;
			click_size_x3 = CLICK_SIZE_TRIPLE;
			click_size_x4 = CLICK_SIZE_x4;

			// The text ladder is built only while TEXT_SIZE_LARGE is still 0, so a later call to
			// Initialize keeps the first sizes. If getTextSizes returned 0 because there was no
			// context, the next call tries again.
			if(TEXT_SIZE_LARGE == 0){
				Log.d("Metrics", "Fixing text sizes");
				TEXT_SIZE_SMALL = getTextSizes(android.R.attr.textAppearanceSmall);
				TEXT_SIZE_DEFAULT = getTextSizes(android.R.attr.textAppearance);
				TEXT_SIZE_MEDIUM = getTextSizes(android.R.attr.textAppearanceMedium);
				TEXT_SIZE_LARGE = getTextSizes(android.R.attr.textAppearanceLarge);
				// Smaller and larger steps are extrapolated by repeating the gap between known
				// sizes. For example, SMALL 14, MEDIUM 18 and LARGE 22 pixels give TINY 10, PICO
				// 6, BIG 26, ENORMOUS 30 and GIGA 34.
				TEXT_SIZE_TINY = TEXT_SIZE_SMALL - (TEXT_SIZE_MEDIUM - TEXT_SIZE_SMALL);
				TEXT_SIZE_PICO = TEXT_SIZE_TINY - (TEXT_SIZE_SMALL - TEXT_SIZE_TINY);
				TEXT_SIZE_BIG = TEXT_SIZE_LARGE - TEXT_SIZE_MEDIUM + TEXT_SIZE_LARGE;
				TEXT_SIZE_ENORMOUS = TEXT_SIZE_BIG - TEXT_SIZE_LARGE + TEXT_SIZE_BIG;
				TEXT_SIZE_GIGA = TEXT_SIZE_ENORMOUS - TEXT_SIZE_BIG + TEXT_SIZE_ENORMOUS;
				// In-between steps are float midpoints and are not truncated: PICO 6 and TINY 10
				// give PICO_TINY 8, and SMALL 14 with MEDIUM 18 gives SMALL_MEDIUM 16.
				TEXT_SIZE_PICO_TINY = (TEXT_SIZE_PICO + TEXT_SIZE_TINY) / 2;
				TEXT_SIZE_TINY_SMALL = (TEXT_SIZE_TINY + TEXT_SIZE_SMALL) / 2;
				TEXT_SIZE_SMALL_MEDIUM = (TEXT_SIZE_SMALL + TEXT_SIZE_MEDIUM) / 2;
				TEXT_SIZE_MEDIUM_LARGE = (TEXT_SIZE_MEDIUM + TEXT_SIZE_LARGE) / 2;
				TEXT_SIZE_LARGE_BIG = (TEXT_SIZE_LARGE + TEXT_SIZE_BIG) / 2;
				TEXT_SIZE_BIG_ENORMOUS = (TEXT_SIZE_BIG + TEXT_SIZE_ENORMOUS) / 2;
				TEXT_SIZE_ENORMOUS_GIGA = (TEXT_SIZE_ENORMOUS + TEXT_SIZE_GIGA) / 2;
				// Heights are measured only once and only with a context, because the TextView
				// built below needs one.
				if(TEXT_HEIGHT_LARGE == 0 && Application.context != null){
					Paint mTextPaint = new Paint();
					Rect mTextBounds = new Rect();
					try{
						// Sample text with ascenders and descenders to measure the full text height
						mTextPaint.setTypeface(new TextView(Application.context).getTypeface());
						mTextPaint.setTextSize(TEXT_SIZE_DEFAULT);
						// The same Rect is overwritten by each measurement, so every height has to
						// be read before the next setTextSize. The height is the tight glyph
						// bounds of the sample, not the font's line height.
						mTextPaint.getTextBounds("#yY@", 0, 4, mTextBounds);
						TEXT_HEIGHT_DEFAULT = mTextBounds.height();
						mTextPaint.setTextSize(TEXT_SIZE_PICO);
						mTextPaint.getTextBounds("#yY@", 0, 4, mTextBounds);
						TEXT_HEIGHT_PICO = mTextBounds.height();
						mTextPaint.setTextSize(TEXT_SIZE_PICO_TINY);
						mTextPaint.getTextBounds("#yY@", 0, 4, mTextBounds);
						TEXT_HEIGHT_PICO_TINY = mTextBounds.height();
						mTextPaint.setTextSize(TEXT_SIZE_TINY);
						mTextPaint.getTextBounds("#yY@", 0, 4, mTextBounds);
						TEXT_HEIGHT_TINY = mTextBounds.height();
						mTextPaint.setTextSize(TEXT_SIZE_TINY_SMALL);
						mTextPaint.getTextBounds("#yY@", 0, 4, mTextBounds);
						TEXT_HEIGHT_TINY_SMALL = mTextBounds.height();
						mTextPaint.setTextSize(TEXT_SIZE_SMALL);
						mTextPaint.getTextBounds("#yY@", 0, 4, mTextBounds);
						TEXT_HEIGHT_SMALL = mTextBounds.height();
						mTextPaint.setTextSize(TEXT_SIZE_SMALL_MEDIUM);
						mTextPaint.getTextBounds("#yY@", 0, 4, mTextBounds);
						TEXT_HEIGHT_SMALL_MEDIUM = mTextBounds.height();
						mTextPaint.setTextSize(TEXT_SIZE_MEDIUM);
						mTextPaint.getTextBounds("#yY@", 0, 4, mTextBounds);
						TEXT_HEIGHT_MEDIUM = mTextBounds.height();
						mTextPaint.setTextSize(TEXT_SIZE_MEDIUM_LARGE);
						mTextPaint.getTextBounds("#yY@", 0, 4, mTextBounds);
						TEXT_HEIGHT_MEDIUM_LARGE = mTextBounds.height();
						mTextPaint.setTextSize(TEXT_SIZE_LARGE);
						mTextPaint.getTextBounds("#yY@", 0, 4, mTextBounds);
						TEXT_HEIGHT_LARGE = mTextBounds.height();
						mTextPaint.setTextSize(TEXT_SIZE_LARGE_BIG);
						mTextPaint.getTextBounds("#yY@", 0, 4, mTextBounds);
						TEXT_HEIGHT_LARGE_BIG = mTextBounds.height();
						mTextPaint.setTextSize(TEXT_SIZE_BIG);
						mTextPaint.getTextBounds("#yY@", 0, 4, mTextBounds);
						TEXT_HEIGHT_BIG = mTextBounds.height();
						mTextPaint.setTextSize(TEXT_SIZE_BIG_ENORMOUS);
						mTextPaint.getTextBounds("#yY@", 0, 4, mTextBounds);
						TEXT_HEIGHT_BIG_ENORMOUS = mTextBounds.height();
						mTextPaint.setTextSize(TEXT_SIZE_ENORMOUS);
						mTextPaint.getTextBounds("#yY@", 0, 4, mTextBounds);
						TEXT_HEIGHT_ENORMOUS = mTextBounds.height();
						mTextPaint.setTextSize(TEXT_SIZE_ENORMOUS_GIGA);
						mTextPaint.getTextBounds("#yY@", 0, 4, mTextBounds);
						TEXT_HEIGHT_ENORMOUS_GIGA = mTextBounds.height();
						mTextPaint.setTextSize(TEXT_SIZE_GIGA);
						mTextPaint.getTextBounds("#yY@", 0, 4, mTextBounds);
						TEXT_HEIGHT_GIGA = mTextBounds.height();
					}catch(Exception ex){
						// A failure here is only logged. The sizes stay set, and the heights
						// measured before the failing step keep their values.
						ErrorHandler.PrintError(ex);
					}
				}
				Log.d("Metrics", "Fixing text sizes ended");
			}

			// Screen metrics are refreshed on every call, even when the text sizes were already
			// computed.
			getDisplayMetrics();
			Log.d("Metrics", "Device Density Group: " + Application.context.getString(R.string.device_density_group) +
					"\nDisplay size: " + screenWidth + "x" + screenHeight + "px - " + screenWidthDp + "x" + screenHeightDp + "dp" +
					"\nDisplay density: " + screenDensity + " (" + screenDensityPrc + ")" +
					"\nClick size: " + CLICK_SIZE +
					"\nClick size wide: " + CLICK_SIZE_TWO_THIRDS);
		}catch(Exception ex){
			ErrorHandler.PrintError(ex);
		}
	}

	/**
	 * Resolves a theme attribute to its style resource and reads android:textSize from that style
	 * in pixels. It returns -1 when the style has no textSize and 0 when there is no context.
	 * recycle must follow the read so the TypedArray can be reused.
	 */
	private static int getTextSizes(int resId){
		if(Application.context == null) return 0;
		TypedValue typedValue = new TypedValue();
		Application.context.getTheme().resolveAttribute(resId, typedValue, true);
		int[] textSizeAttr = new int[] { android.R.attr.textSize };
		TypedArray a = Application.context.obtainStyledAttributes(typedValue.resourceId, textSizeAttr);
		int textSize = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return textSize;
	}

	/**
	 * Returns dips times the context's display density, truncated toward zero: 1dp at density 1.5
	 * gives 1, and 10dp at 2.75 gives 27. The second attempt repeats the same call. If that fails
	 * too, dips is returned unchanged as if the density were 1.
	 */
	public static int ConvertDipToPixels(float dips){
		try{
			return (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, dips, Application.context.getResources().getDisplayMetrics());
		}catch(Exception ex){
			try{
				return (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, dips, Application.context.getResources().getDisplayMetrics());
			}catch(Exception exc){
				return (int) dips;
			}
		}
	}

	/**
	 * Looks up the framework's status bar dimensions by name. An identifier of 0 means the
	 * dimension does not exist, and the matching field then keeps its previous value, 0 if it was
	 * never set. The dp copies are refreshed either way. The result is {width, height} in pixels.
	 */
	public static int[] GetStatusBarDimension() {
		Resources resources = Application.context.getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			status_bar_height = Application.context.getResources().getDimensionPixelSize(resourceId);
		}
		resourceId = resources.getIdentifier("status_bar_width", "dimen", "android");
		if (resourceId > 0) {
			status_bar_width = Application.context.getResources().getDimensionPixelSize(resourceId);
		}
		status_bar_width_dp = (int)Metrics.ConvertPixelsToDp(status_bar_width);
		status_bar_height_dp = (int)Metrics.ConvertPixelsToDp(status_bar_height);
		return new int[] {status_bar_width, status_bar_height};
	}

	/**
	 * Same lookup pattern as GetStatusBarDimension, for the navigation bar. The result is {width,
	 * height} in pixels.
	 */
	public static int[] GetNavigationBarDimension() {
		Resources resources = Application.context.getResources();
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			navigation_bar_height = Application.context.getResources().getDimensionPixelSize(resourceId);
		}
		resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
		if (resourceId > 0) {
			navigation_bar_width = Application.context.getResources().getDimensionPixelSize(resourceId);
		}
		navigation_bar_width_dp = (int)Metrics.ConvertPixelsToDp(navigation_bar_width);
		navigation_bar_height_dp = (int)Metrics.ConvertPixelsToDp(navigation_bar_height);
		return new int[] {navigation_bar_width, navigation_bar_height};
	}
	
	/**
	 * The resource lookup runs only while the cached pixel height is 0, but the dp copy is
	 * recalculated on every call from the current system density.
	 */
	public static int getStatusBarHeight() {
		if(status_bar_height == 0){
			Resources resources = Application.context.getResources();
			int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				status_bar_height = Application.context.getResources().getDimensionPixelSize(resourceId);
			}
		}
		status_bar_height_dp = (int)Metrics.ConvertPixelsToDp(status_bar_height);
		return status_bar_height;
	}

	/**
	 * With a current activity, the height is measured at run time instead of read from resources.
	 * For example, a real height of 2400 and a visible frame with top 80 and height 2200 (bottom
	 * 2280) give 120.
	 */
	public static int getNavigationBarHeight() {
		if(Application.current_activity != null){
			// Space between the bottom of the visible window frame and the real display height
			Rect rectangle= new Rect();
			DisplayMetrics displayMetrics = new DisplayMetrics();
			Application.current_activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
			Application.current_activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
			navigation_bar_height = displayMetrics.heightPixels - (rectangle.top + rectangle.height());
		}else{
			// Without an activity, the framework dimension is used instead. If that dimension is
			// absent, the previous value is kept.
			Resources resources = Application.context.getResources();
			int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
			if (resourceId > 0) {
				navigation_bar_height = Application.context.getResources().getDimensionPixelSize(resourceId);
			}
			navigation_bar_height_dp = (int)Metrics.ConvertPixelsToDp(navigation_bar_height);
		}
		navigation_bar_height_dp = (int)Metrics.ConvertPixelsToDp(navigation_bar_height);
		return navigation_bar_height;
	}

	/**
	 * Runs the Runnable synchronously on the calling thread; it does not post it anywhere.
	 */
	public static void getDisplayMetrics() {
		run_get_display_metrics.run();
	}


	/**
	 * Multiplies by the font-scaled density, e.g. 14sp at scaledDensity 2.0 gives 28.0 pixels. The
	 * parameter is a boxed Float, so passing null throws on unboxing.
	 */
	public static float ConvertSpToPixels(Float sp) {
		float scaledDensity = Application.context.getResources().getDisplayMetrics().scaledDensity;
		sp = sp * scaledDensity;
		return sp;
	}

	/**
	 * Divides by the system Resources density rather than the application context's, e.g. 96px at
	 * density 3.0 gives 32.0.
	 */
	public static float ConvertPixelsToDp(float pixelValue) {
		return pixelValue / Resources.getSystem().getDisplayMetrics().density;
	}

	/**
	 * Inverse of ConvertSpToPixels, e.g. 28px at scaledDensity 2.0 gives 14.0sp.
	 */
	public static float ConvertPixelsToSp(float px) {
		return px / Application.context.getResources().getDisplayMetrics().scaledDensity;
	}

	/**
	 * Parses a dimension string to pixels by the unit it contains anywhere in the string, not only
	 * as a suffix. "dip" does not contain "dp", so it reaches its own branch. dp and dip values
	 * are rounded to whole dp before conversion: "1.5dp" becomes 2, which gives 6 pixels at
	 * density 3. sp values are not rounded, and "px" or no unit is taken as pixels. Text that is
	 * not a number makes Float.parseFloat throw NumberFormatException, and that exception is not
	 * caught here.
	 */
	public static float ConvertXMLDimension(String xmlDimension){
		String output = Strings.NullToEmpty(xmlDimension).trim();
		if(output.contains("dp")){
			return Metrics.ConvertDipToPixels(Math.round(Float.valueOf(Float.parseFloat(output.replace("dp", "")))));
		}else if(output.contains("dip")){
			return Metrics.ConvertDipToPixels(Math.round(Float.valueOf(Float.parseFloat(output.replace("dip", "")))));
		}else if(output.contains("sp")){
			return Metrics.ConvertSpToPixels(Float.valueOf(Float.parseFloat(output.replace("sp", ""))));
		}else if(output.contains("px")){
			return Float.valueOf(Float.parseFloat(output.replace("px", "")));
		}else{
			return Float.valueOf(Float.parseFloat(output));
		}
	}

	/**
	 * Reads the real display size including the system bars and orders it by orientation.
	 * Landscape gives {longer, shorter}, while portrait or undefined gives {shorter, longer}. For
	 * example, a real size of 1080x2400 in landscape returns {2400, 1080}.
	 */
	public static int[] GetFullScreenSize(){
		WindowManager wm = (WindowManager) Application.context.getSystemService(Context.WINDOW_SERVICE);
		int orientation = Application.context.getResources().getConfiguration().orientation;
		Display d = wm.getDefaultDisplay();
		Point mPoint = new Point();
		d.getRealSize(mPoint);
		boolean landscape = orientation != Configuration.ORIENTATION_PORTRAIT && orientation != Configuration.ORIENTATION_UNDEFINED;
		return new int[]{
				landscape ? Math.max(mPoint.x, mPoint.y) : Math.min(mPoint.x, mPoint.y),
						landscape ? Math.min(mPoint.x, mPoint.y) : Math.max(mPoint.x, mPoint.y)};
	}

	/**
	 * The fifteen steps are declared in the same order as the TEXT_SIZE_* ladder built in
	 * Initialize.
	 */
	public enum TextSize {
		PICO, PICO_TINY, TINY, TINY_SMALL, SMALL, SMALL_MEDIUM, MEDIUM, MEDIUM_LARGE, LARGE, LARGE_BIG, BIG, BIG_ENORMOUS, ENORMOUS, ENORMOUS_GIGA, GIGA
	}
	
	/**
	 * Bar sizes in pixels with their dp copies. They stay 0 until one of the bar methods finds the
	 * dimension.
	 */
	public static int status_bar_height = 0;
	public static int status_bar_width = 0;
	public static int status_bar_height_dp = 0;
	public static int status_bar_width_dp = 0;
	public static int navigation_bar_height = 0;
	public static int navigation_bar_width = 0;
	public static int navigation_bar_height_dp = 0;
	public static int navigation_bar_width_dp = 0;
	/**
	 * Screen size fields in pixels and dp, filled by run_get_display_metrics.
	 */
	public static int screenWidth = 0, screenHeight = 0, screenMinDimension = 0, screenMaxDimension = 0, screenWidthDp = 0, screenHeightDp = 0;
	public static float screenDensity = 0;
	public static float screenDensityPrc = 0;
	public static boolean isTablet = false;
	public static boolean isPortrait = false;

	/**
	 * Each DIPS_N field holds N dp converted to whole pixels by Initialize and is 0 before that.
	 */
	public static int DIPS_01 = 0;
	public static int DIPS_02 = 0;
	public static int DIPS_03 = 0;
	public static int DIPS_04 = 0;
	public static int DIPS_05 = 0;
	public static int DIPS_06 = 0;
	public static int DIPS_07 = 0;
	public static int DIPS_08 = 0;
	public static int DIPS_09 = 0;
	public static int DIPS_10 = 0;
	public static int DIPS_15 = 0;
	public static int DIPS_20 = 0;
	public static int DIPS_24 = 0;
	public static int DIPS_25 = 0;
	public static int DIPS_30 = 0;
	public static int DIPS_32 = 0;
	public static int DIPS_35 = 0;
	public static int DIPS_40 = 0;
	public static int DIPS_48 = 0;
	public static int DIPS_50 = 0;
	public static int DIPS_60 = 0;
	public static int DIPS_64 = 0;
	public static int DIPS_70 = 0;
	public static int DIPS_80 = 0;
	public static int DIPS_90 = 0;
	public static int DIPS_96 = 0;
	public static int DIPS_100 = 0;
	public static int DIPS_128 = 0;
	public static int DIPS_200 = 0;
	public static int DIPS_250 = 0;
	public static int DIPS_300 = 0;
	public static int DIPS_480 = 0;
	public static int DIPS_800 = 0;
	/**
	 * Text sizes are in pixels. The in-between and extrapolated steps are derived from the theme's
	 * small, medium and large sizes.
	 */
	public static float TEXT_SIZE_PICO = 0;
	public static float TEXT_SIZE_PICO_TINY = 0;
	public static float TEXT_SIZE_TINY = 0;
	public static float TEXT_SIZE_TINY_SMALL = 0;
	public static float TEXT_SIZE_SMALL = 0;
	public static float TEXT_SIZE_SMALL_MEDIUM = 0;
	public static float TEXT_SIZE_MEDIUM = 0;
	public static float TEXT_SIZE_MEDIUM_LARGE = 0;
	public static float TEXT_SIZE_LARGE = 0;
	public static float TEXT_SIZE_LARGE_BIG = 0;
	public static float TEXT_SIZE_BIG = 0;
	public static float TEXT_SIZE_BIG_ENORMOUS = 0;
	public static float TEXT_SIZE_ENORMOUS = 0;
	public static float TEXT_SIZE_ENORMOUS_GIGA = 0;
	public static float TEXT_SIZE_GIGA = 0;
	public static float TEXT_SIZE_DEFAULT = 0;
	/**
	 * Heights of the sample glyph bounds at the matching TEXT_SIZE value, in pixels.
	 */
	public static float TEXT_HEIGHT_PICO = 0;
	public static float TEXT_HEIGHT_PICO_TINY = 0;
	public static float TEXT_HEIGHT_TINY = 0;
	public static float TEXT_HEIGHT_TINY_SMALL = 0;
	public static float TEXT_HEIGHT_SMALL = 0;
	public static float TEXT_HEIGHT_SMALL_MEDIUM = 0;
	public static float TEXT_HEIGHT_MEDIUM = 0;
	public static float TEXT_HEIGHT_MEDIUM_LARGE = 0;
	public static float TEXT_HEIGHT_LARGE = 0;
	public static float TEXT_HEIGHT_LARGE_BIG = 0;
	public static float TEXT_HEIGHT_BIG = 0;
	public static float TEXT_HEIGHT_BIG_ENORMOUS = 0;
	public static float TEXT_HEIGHT_ENORMOUS = 0;
	public static float TEXT_HEIGHT_ENORMOUS_GIGA = 0;
	public static float TEXT_HEIGHT_GIGA = 0;
	public static float TEXT_HEIGHT_DEFAULT = 0;
	/**
	 * Touch-target sizes in pixels, read from dimension resources and truncated to int.
	 */
	public static int CLICK_SIZE_QUARTER = 0;
	public static int CLICK_SIZE_HALF = 0;
	public static int CLICK_SIZE_TWO_THIRDS = 0;
	public static int CLICK_SIZE = 0;
	public static int CLICK_SIZE_ONE_HALF = 0;
	public static int CLICK_SIZE_DOUBLE = 0;
	public static int CLICK_SIZE_TRIPLE = 0;
	public static int CLICK_SIZE_x4 = 0;
	public static int click_size_x0_25 = 0;
	public static int click_size_x0_5 = 0;
	public static int click_size_x0_66 = 0;
	public static int click_size = 0;
	public static int click_size_x1_5 = 0;
	public static int click_size_x2 = 0;
	public static int click_size_x3 = 0;
	public static int click_size_x4 = 0;
}
