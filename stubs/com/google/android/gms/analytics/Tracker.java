// Stand-in for Google Analytics' Tracker: logs each hit (Log.i) and keeps it in HITS.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	/** Every hit sent by any tracker, oldest first. */
	public static final List<Map<String, String>> HITS = new ArrayList<>();
	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String name) {
		screenName = name;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new LinkedHashMap<>();
		hit.put("tid", trackingId);
		if (screenName != null) hit.put("screen", screenName);
		hit.putAll(params);
		HITS.add(hit);
		Log.i("Tracker", "hit " + hit);
	}
}
