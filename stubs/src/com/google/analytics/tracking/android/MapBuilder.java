/*
 * Stand-in for MapBuilder of the Google Analytics SDK for Android (v3,
 * com.google.analytics.tracking.android), which is not part of this build: it builds the
 * parameters of one hit for Tracker.send.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> mMap = new HashMap<String, String>();

	/**
	 * An app view hit ("&t" is "appview"); the screen name comes from the tracker's "&cd".
	 */
	public static MapBuilder createAppView() {
		MapBuilder builder = new MapBuilder();
		builder.mMap.put("&t", "appview");
		return builder;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mMap);
	}
}
