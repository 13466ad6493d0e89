/*
 * Stand-in for GoogleAnalytics of the Google Analytics SDK for Android (v3,
 * com.google.analytics.tracking.android), which is not part of this build. It hands out one
 * Tracker per tracking id; nothing is sent anywhere, each Tracker keeps the hits it is sent.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;
	private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();

	/**
	 * Context is ignored here; the SDK builds its instance from it.
	 */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	/**
	 * The same id always gives the same Tracker, so its fields and hits carry over.
	 */
	public synchronized Tracker getTracker(String trackingId) {
		Tracker tracker = mTrackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker(trackingId);
			mTrackers.put(trackingId, tracker);
		}
		return tracker;
	}
}
