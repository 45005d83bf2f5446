/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry serves.
 * It keeps the calls the app makes and records the hits locally (see Tracker); nothing is sent
 * anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Entry point: one instance per process, handing out the logger and the trackers.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final Context context;
	private final Logger logger = new Logger();

	private GoogleAnalytics(Context context) {
		this.context = context;
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		return instance;
	}

	public Logger getLogger() {
		return logger;
	}

	/**
	 * A tracker configured from an XML resource of string entries; the entry "ga_trackingId"
	 * becomes the tracking id (&amp;tid) of its hits.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker(logger, Tracker.ReadTrackingId(context, configResId));
	}
}
