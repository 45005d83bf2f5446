/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry serves.
 * A tracker records every hit it is sent (its own parameters plus the hit's) in a list that can
 * be read back with Tracker.getSentHits(), and logs it under the tag "GAv4"; nothing leaves the
 * device.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private static final String TAG = "GAv4";

	/**
	 * How many of the latest hits are kept.
	 */
	private static final int MAX_HITS = 100;

	private static final List<Map<String, String>> sentHits = new ArrayList<>();

	private final Logger logger;
	private final Map<String, String> params = new HashMap<>();
	private double sampleRate = 100;

	Tracker(Logger logger, String trackingId) {
		this.logger = logger;
		if (trackingId != null)
			params.put("&tid", trackingId);
	}

	public void set(String key, String value) {
		synchronized (params) {
			if (value == null)
				params.remove(key);
			else
				params.put(key, value);
		}
	}

	public void setScreenName(String screenName) {
		set("&cd", screenName);
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		set("&ate", enabled ? "1" : "0");
	}

	/**
	 * Percentage of hits kept; 0 or less keeps none.
	 */
	public void setSampleRate(double sampleRate) {
		this.sampleRate = sampleRate;
	}

	/**
	 * Records the hit with the tracker's current parameters under it.
	 */
	public void send(Map<String, String> hit) {
		if (sampleRate <= 0)
			return;

		final Map<String, String> sent = new LinkedHashMap<>();
		synchronized (params) {
			sent.putAll(params);
		}
		if (hit != null)
			sent.putAll(hit);

		synchronized (sentHits) {
			sentHits.add(sent);
			while (sentHits.size() > MAX_HITS)
				sentHits.remove(0);
		}

		if (logger.getLogLevel() <= Logger.VERBOSE)
			Log.v(TAG, "Hit: " + sent);
		else if (logger.getLogLevel() <= Logger.INFO)
			Log.i(TAG, "Hit: " + sent.get("&t") + (sent.containsKey("&ec") ? " " + sent.get("&ec") + " / " + sent.get("&ea") + " / " + sent.get("&el") : " " + sent.get("&cd")));
	}

	/**
	 * The latest hits recorded by every tracker, oldest first.
	 */
	public static List<Map<String, String>> getSentHits() {
		synchronized (sentHits) {
			return new ArrayList<>(sentHits);
		}
	}

	/**
	 * The "ga_trackingId" string entry of a tracker configuration resource, or null.
	 */
	static String ReadTrackingId(Context context, int configResId) {
		try {
			XmlResourceParser parser = context.getResources().getXml(configResId);
			try {
				for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlResourceParser.START_TAG && "string".equals(parser.getName())
							&& "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
						return parser.nextText();
					}
				}
			} finally {
				parser.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "No tracking id in the tracker configuration: " + e);
		}
		return null;
	}
}
