/*
 * Shows toasts in four styles: plain text, an inflated layout, a layout with a message set into
 * one of its TextViews, and plain text placed next to a given view. Each overload fills in default
 * duration, gravity and offsets and reaches one of four worker methods. Every worker first calls
 * ClearPrevious to cancel the last toast. It then builds the new toast inside Threads.RunOnUI and
 * stores it in the static toast field, which GetLastToast exposes. ShowToView turns a view's
 * screen position into offsets and passes them to the top-left-anchored Show overload.
 */
package com.galneno.controls.statics;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class Toasts {

	/**
	 * Chooses which side of the anchor view ShowToView places the toast on; a null value falls to
	 * the same branch as BELOW.
	 */
	public enum DIALOG_POSITION {
		LEFT_OF,
		RIGHT_OF,
		ABOVE,
		BELOW
	}

	// Showing toast definitions
	private static final int DEFAULT_DURATION = Toast.LENGTH_SHORT;
	/**
	 * By default toasts are centred horizontally at the bottom. With BOTTOM gravity the y offset
	 * lifts the toast away from the bottom edge.
	 */
	private static final int DEFAULT_GRAVITY = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
	private static final int DEFAULT_X_OFFSET = 0;
	/**
	 * Converted to pixels once, when the class is first loaded.
	 */
	private static final int DEFAULT_Y_OFFSET = Metrics.ConvertDipToPixels(20.0F);

	// Save a reference to the last showed toast message
	private static Toast toast;

	// --------------------------------------------------------------------------------------------------------------------
	// Retrieval methods
	// --------------------------------------------------------------------------------------------------------------------

	public static Toast GetLastToast() {
		// Can be null: ClearPrevious sets it to null at once, and the new toast is stored only
		// when the posted UI-thread task runs, so a call in that gap, or after an empty-message
		// call, sees null.
		return toast;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------------------------
	// Default design toasts
	// ------------------------------------------------------------------------------------------------------------------------------------------------------

	public static void Show(int message_id) {
		Show(Strings.get(message_id), DEFAULT_DURATION, DEFAULT_GRAVITY, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET);
	}

	public static void Show(int message_id, int duration) {
		Show(Strings.get(message_id), duration, DEFAULT_GRAVITY, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET);
	}

	/**
	 * With four ints the gravity is fixed to TOP|LEFT, so the offsets act as absolute screen
	 * coordinates. The three-int overload instead takes a gravity and keeps the default offsets.
	 */
	public static void Show(int message_id, int duration, int x_offset, int y_offset) {
		Show(Strings.get(message_id), duration, Gravity.TOP | Gravity.LEFT, x_offset, y_offset);
	}

	/**
	 * The y_gravity argument is passed on as the whole gravity value, so a horizontal flag set
	 * here is also applied.
	 */
	public static void Show(int message_id, int duration, int y_gravity) {
		Show(Strings.get(message_id), duration, y_gravity, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET);
	}

	public static void Show(int message_id, int duration, int y_gravity, int x_offset, int y_offset) {
		Show(Strings.get(message_id), duration, y_gravity, x_offset, y_offset);
	}

	public static void Show(String message) {
		Show(message, DEFAULT_DURATION, DEFAULT_GRAVITY, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET);
	}

	public static void Show(String message, int duration) {
		Show(message, duration, DEFAULT_GRAVITY, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET);
	}

	public static void Show(String message, int duration, int x_offset, int y_offset) {
		Show(message, duration, Gravity.TOP | Gravity.LEFT, x_offset, y_offset);
	}

	public static void Show(String message, int duration, int y_gravity) {
		Show(message, duration, y_gravity, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET);
	}

	/**
	 * ClearPrevious runs before the message check, so a null or empty message still cancels the
	 * visible toast and then shows nothing.
	 */
	public static void Show(String message, int duration, int y_gravity, int x_offset, int y_offset) {
		ClearPrevious();

		// Check if given input message is valid
		if (Strings.isEmptyOrNull(message))
			return;

		// Make a toast message
		Threads.RunOnUI(() -> {
			try {
				// Create the toast message
				toast = Toast.makeText(Application.context, message, duration);
				toast.setGravity(y_gravity, x_offset, y_offset);
				toast.show();
			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}
		});
	}

	// --------------------------------------------------------------------------------------------------------------------
	// Show a custom made toast message
	// --------------------------------------------------------------------------------------------------------------------

	public static void ShowCustom(int layout_id) {
		ShowCustom(layout_id, DEFAULT_DURATION);
	}

	public static void ShowCustom(int layout_id, int duration) {
		ShowCustom(layout_id, duration, DEFAULT_GRAVITY);
	}

	public static void ShowCustom(int layout_id, int duration, int y_gravity) {
		ShowCustom(layout_id, duration, y_gravity, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET);
	}

	/**
	 * There is no message to check here; any inflation error is caught and logged, and no toast is
	 * shown.
	 */
	public static void ShowCustom(int layout_id, int duration, int y_gravity, int x_offset, int y_offset) {
		// Clear any previous toasts
		ClearPrevious();

		// Show the toast
		Threads.RunOnUI(() -> {
			try {
				Context context = Application.context;

				// Create the custom toast message from the given layout ID
				toast = new Toast(context);
				toast.setGravity(y_gravity, x_offset, y_offset);
				// The layout is inflated with a null parent, so the layout params on its root
				// element are not applied.
				toast.setView(LayoutInflater.from(context).inflate(layout_id, null));
				toast.setDuration(duration);
				toast.show();
			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}
		});
	}

	// --------------------------------------------------------------------------------------------------------------------
	// Show a custom toast dialog
	// --------------------------------------------------------------------------------------------------------------------

	public static void ShowDressed(int layout_resource, int message_res, int textview_res_id) {
		ShowDressed(layout_resource, message_res, textview_res_id, DEFAULT_DURATION);
	}

	public static void ShowDressed(int layout_resource, int message_res, int textview_res_id, int duration) {
		ShowDressed(layout_resource, message_res, textview_res_id, duration, DEFAULT_GRAVITY);
	}

	public static void ShowDressed(int layout_resource, int message_res, int textview_res_id, int duration, int y_gravity) {
		ShowDressed(layout_resource, message_res, textview_res_id, duration, y_gravity, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET);
	}

	/**
	 * Resolves the message resource to text, then uses the String overload, which drops empty
	 * text.
	 */
	public static void ShowDressed(int layout_resource, int message_res, int textview_res_id, int duration, int y_gravity, int x_offset, int y_offset) {
		ShowDressed(layout_resource, Strings.getString(message_res), textview_res_id, duration, y_gravity, x_offset, y_offset);
	}

	public static void ShowDressed(int layout_resource, String message, int textview_res_id) {
		ShowDressed(layout_resource, message, textview_res_id, DEFAULT_DURATION);
	}

	public static void ShowDressed(int layout_resource, String message, int textview_res_id, int duration) {
		ShowDressed(layout_resource, message, textview_res_id, duration, DEFAULT_GRAVITY);
	}

	public static void ShowDressed(int layout_resource, String message, int textview_res_id, int duration, int y_gravity) {
		ShowDressed(layout_resource, message, textview_res_id, duration, y_gravity, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET);
	}

	/**
	 * The layout is inflated fresh on each call, and the message is set into the TextView whose id
	 * is given.
	 */
	public static void ShowDressed(int layout_resource, String message, int textview_res_id, int duration, int y_gravity, int x_offset, int y_offset) {
		// Clear any previous toasts
		ClearPrevious();

		// Check if given input message is valid
		if (Strings.isEmptyOrNull(message))
			return;

		// Show the toast dialog
		Threads.RunOnUI(() -> {
			try {
				// Create the custom toast message
				Context context = Application.context;
				toast = new Toast(context);
				toast.setGravity(y_gravity, x_offset, y_offset);
				toast.setDuration(duration);

				// Inflate the toast dialog view to show
				View view = LayoutInflater.from(context).inflate(layout_resource, null, true);
				// The id must name a TextView inside the layout. If it is absent, findViewById
				// returns null, setText throws, and the error is logged with no toast shown.
				TextView textview = view.findViewById(textview_res_id);
				textview.setText(message);

				// Show the toast message
				toast.setView(view);
				toast.show();
			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}
		});
	}

	// --------------------------------------------------------------------------------------------------------------------
	// Show a dressed toast message
	// --------------------------------------------------------------------------------------------------------------------

	public static void ShowDressed(View view) {
		ShowDressed(view, DEFAULT_DURATION);
	}

	public static void ShowDressed(View view, int duration) {
		ShowDressed(view, duration, DEFAULT_GRAVITY);
	}

	public static void ShowDressed(View view, int duration, int y_gravity) {
		ShowDressed(view, duration, y_gravity, DEFAULT_X_OFFSET, DEFAULT_Y_OFFSET);
	}

	/**
	 * The caller's view is used as the toast's content as it is, with no message check.
	 */
	public static void ShowDressed(View view, int duration, int y_gravity, int x_offset, int y_offset) {
		// Clear any previous toasts
		ClearPrevious();

		// Show the toast
		Threads.RunOnUI(() -> {
			try {
				toast = new Toast(Application.context);
				toast.setGravity(y_gravity, x_offset, y_offset);
				toast.setDuration(duration);
				toast.setView(view);
				toast.show();
			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}
		});
	}

	// --------------------------------------------------------------------------------------------------------------------
	// Clear previous toasts
	// --------------------------------------------------------------------------------------------------------------------

	private static void ClearPrevious() {
		// Clear any previous toasts
		if (toast != null)
			try {
				// A failure to cancel is ignored, so clearing always goes on to drop the
				// reference.
				toast.cancel();
			} catch (Exception e) {

			}
		toast = null;
	}

	// --------------------------------------------------------------------------------------------------------------------
	// Showing a toast dialog from a specific view
	// --------------------------------------------------------------------------------------------------------------------

	public static void ShowToView(View from_view, int message) {
		ShowToView(from_view, Strings.get(message));
	}

	public static void ShowToView(View from_view, int message, DIALOG_POSITION position) {
		ShowToView(from_view, Strings.get(message), position);
	}

	public static void ShowToView(View from_view, int message, int duration, DIALOG_POSITION position) {
		ShowToView(from_view, Strings.get(message), duration, position);
	}

	/**
	 * With no position given, the toast is placed above the view.
	 */
	public static void ShowToView(View from_view, String message) {
		ShowToView(from_view, message, DIALOG_POSITION.ABOVE);
	}

	public static void ShowToView(View from_view, String message, DIALOG_POSITION position) {
		ShowToView(from_view, message, DEFAULT_DURATION, position);
	}

	/**
	 * For example, take a view at screen (100, 400), 80 wide and 50 tall, with gap g. ABOVE gives
	 * (100, 400 − 100 − g); BELOW gives (100, 450 + g); LEFT_OF gives (20 − g, 400); RIGHT_OF
	 * gives (180 + g, 400). These coordinates reach Show with TOP|LEFT gravity.
	 */
	public static void ShowToView(View from_view, String message, int duration, DIALOG_POSITION position) {
		try {
			// Calculate position on screen
			int[] location = new int[2];
			from_view.getLocationOnScreen(location);
			int x_offset = 0, y_offset = 0, gap = Metrics.DIPS_05;

			// Handle the various positioning modes
			if (position == DIALOG_POSITION.LEFT_OF)
				x_offset = -from_view.getWidth() - gap;
			else if (position == DIALOG_POSITION.RIGHT_OF)
				x_offset = from_view.getWidth() + gap;
			else if (position == DIALOG_POSITION.ABOVE)
				y_offset = -2 * from_view.getHeight() - gap;
			else
				y_offset = from_view.getHeight() + gap;

			// Dialog at custom position
			Show(message, duration, location[0] + x_offset, location[1] + y_offset);
		} catch (Exception e) {
			// Exceptions here, for example from a null from_view, are logged, and no toast is
			// shown.
			ErrorHandler.PrintError(e);
		}
	}
}
