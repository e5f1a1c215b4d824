// Stand-in for Google Analytics' HitBuilders: builds the hit parameter maps a Tracker sends.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {
	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			return hit("screenview");
		}
	}

	public static class EventBuilder {
		private final Map<String, String> params = hit("event");

		public EventBuilder setCategory(String category) {
			params.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			params.put("action", action);
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<>(params);
		}
	}

	/**
	 * Keys here are plain names, while the library's built maps use its own parameter keys.
	 */
	static Map<String, String> hit(String type) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("type", type);
		return m;
	}
}
