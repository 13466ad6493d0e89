/*
 * Stand-in for Tracker of the Google Analytics SDK for Android (v3,
 * com.google.analytics.tracking.android), which is not part of this build. A hit is the tracker's
 * set fields (with "&tid", its tracking id) overlaid by the sent parameters; it is kept in order
 * instead of being sent.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final Map<String, String> mFields = new HashMap<String, String>();
	private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		mFields.put("&tid", trackingId);
	}

	/**
	 * The field goes into this and every later hit, e.g. "&cd" the screen name.
	 */
	public synchronized void set(String key, String value) {
		mFields.put(key, value);
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(mFields);
		hit.putAll(params);
		mHits.add(hit);
	}

	/**
	 * The hits sent so far, oldest first.
	 */
	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(mHits);
	}
}
