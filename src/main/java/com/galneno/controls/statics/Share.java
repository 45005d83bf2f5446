/*
 * Builds Android share and email intents. The string-argument ShareContent overloads pack their
 * values into a Bundle under the keys below and pass it to the Bundle overload. That overload
 * reads each key, falls back to a default when a key is absent, copies the values onto an
 * ACTION_SEND intent and launches it through a chooser. ShareEmail builds a separate ACTION_SENDTO
 * intent and starts it through the app-wide current activity. Every method catches its own
 * exceptions and hands them to ErrorHandler.
 */
package com.galneno.controls.statics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class Share {

	// Bundle keys
	public static final String SHARE_TYPE = "type";
	/**
	 * Of these keys, only the Bundle overload of ShareContent reads SHARE_TYPE, SHARE_VIA and
	 * SHARE_SHORTCUT_NAME; the string-argument overloads never fill them, so those calls always
	 * get the defaults.
	 */
	public static final String SHARE_TITLE = "title";
	public static final String SHARE_SUBJECT = "subject";
	public static final String SHARE_VIA = "via";
	public static final String SHARE_TEXT = "text";
	public static final String SHARE_EMAIL = "email";
	public static final String SHARE_PHONE = "phone";
	public static final String SHARE_HTML_TEXT = "html_text";
	public static final String SHARE_SHORTCUT_NAME = "shortcut_name";
	public static final String SHARE_FILE = "file";
	public static final String SHARE_FILE_RENAME = "file_rename";

	/**
	 * Same as the eight-argument overload, but with no attachment, so no EXTRA_STREAM is added.
	 */
	public static void ShareContent(Activity activity, String title, String subject, String text, String html_text, String email, String phone) {
		ShareContent(activity, title, subject, text, html_text, email, phone, null);
	}

	/**
	 * The bundle is handed on rather than building the intent here, so both entry points share one
	 * set of defaults and one intent layout.
	 */
	public static void ShareContent(Activity activity, String title, String subject, String text, String html_text, String email, String phone, Uri attached_file) {
		try {
			// Create the bundle
			Bundle bundle = new Bundle();
			bundle.putString(SHARE_TITLE, title);
			bundle.putString(SHARE_SUBJECT, subject);
			bundle.putString(SHARE_TEXT, text);
			bundle.putString(SHARE_HTML_TEXT, html_text);
			bundle.putString(SHARE_EMAIL, email);
			bundle.putString(SHARE_PHONE, phone);

			// Launch content sharing
			ShareContent(activity, bundle, attached_file);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * A null params is replaced by an empty Bundle, so every value takes its default: type
	 * text/plain; subject, text and shortcut name from activity.getApplicationInfo().name; all
	 * others an empty string.
	 */
	public static void ShareContent(Activity activity, Bundle params, Uri attached_file) {
		try {
			// Check if supplied bundle parameter is null
			if (params == null)
				params = new Bundle();

			// Extract share content parameters
			String type = "text/plain";
			if (params.getString(SHARE_TYPE) != null)
				type = params.getString(SHARE_TYPE);

			String subject = activity.getApplicationInfo().name;
			if (params.getString(SHARE_SUBJECT) != null)
				subject = params.getString(SHARE_SUBJECT);

			String text = activity.getApplicationInfo().name;
			if (params.getString(SHARE_TEXT) != null)
				text = params.getString(SHARE_TEXT);

			String email = "";
			if (params.getString(SHARE_EMAIL) != null)
				email = params.getString(SHARE_EMAIL);

			String html_text = "";
			if (params.getString(SHARE_HTML_TEXT) != null)
				html_text = params.getString(SHARE_HTML_TEXT);

			String shortcut_name = activity.getApplicationInfo().name;
			if (params.getString(SHARE_SHORTCUT_NAME) != null)
				shortcut_name = params.getString(SHARE_SHORTCUT_NAME);

			String title = "";
			if (params.getString(SHARE_TITLE) != null)
				title = params.getString(SHARE_TITLE);

			// via is used only as the chooser's title, so with no SHARE_VIA the chooser opens with
			// an empty title.
			String via = "";
			if (params.getString(SHARE_VIA) != null)
				via = params.getString(SHARE_VIA);

			String phone = "";
			if (params.getString(SHARE_PHONE) != null)
				phone = params.getString(SHARE_PHONE);

			// Define content share intent
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType(type);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			// EXTRA_EMAIL expects an array; with no email given it carries one empty-string entry
			// rather than none.
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
			intent.putExtra(Intent.EXTRA_HTML_TEXT, html_text);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcut_name);
			intent.putExtra(Intent.EXTRA_TITLE, title);
			intent.putExtra(Intent.EXTRA_PHONE_NUMBER, phone);

			// Attach the given file, if any
			if (attached_file != null)
				intent.putExtra(Intent.EXTRA_STREAM, attached_file);

			// Start content sharing activity
			activity.startActivity(Intent.createChooser(intent, via));
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Wraps the single address in a one-element array for the array overload.
	 */
	public static void ShareEmail(String email, String subject, String message) {
		ShareEmail(new String[] { email }, subject, message);
	}

	/**
	 * A null emails array adds no recipients, and an empty or null subject or message is left out.
	 * The intent is started only if some app resolves it, through Application.current_activity, so
	 * with no email app nothing happens and nothing is logged.
	 */
	public static void ShareEmail(String[] emails, String subject, String message) {
		try {
			// Create email intent
			Intent intent = new Intent(Intent.ACTION_SENDTO);

			// Only email apps handle this
			intent.setData(Uri.parse("mailto:"));
			if (emails != null)
				intent.putExtra(Intent.EXTRA_EMAIL, emails);
			if (!Strings.isEmptyOrNull(subject))
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			if (!Strings.isEmptyOrNull(message))
				intent.putExtra(Intent.EXTRA_TEXT, message);

			// If possible, start email activity
			if (intent.resolveActivity(Application.context.getPackageManager()) != null)
				Application.current_activity.startActivity(intent);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}
}
