// Stand-in for the outside analytics service: keeps the events, screens and user properties it is given so tests can read them.
package com.elvobex.analytics;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Analytics {

	/** One logged event: its name and the parameters given with it (may be null). */
	public static class Event {
		public final String name;
		public final Bundle params;

		Event(String name, Bundle params) {
			this.name = name;
			this.params = params;
		}
	}

	private static final List<Event> events = new ArrayList<Event>();
	private static Bundle userProperties;

	public static synchronized void logEvent(String name, Bundle params) {
		events.add(new Event(name, params));
	}

	/** Recorded as a "screen_view" event with screen_name and screen_class. */
	public static void setCurrentScreen(Activity activity, String screenName, String screenClass) {
		Bundle params = new Bundle();
		params.putString("screen_name", screenName);
		params.putString("screen_class", screenClass);
		logEvent("screen_view", params);
	}

	public static synchronized void setUserProperties(Bundle properties) {
		userProperties = properties;
	}

	public static synchronized List<Event> getEvents() {
		return new ArrayList<Event>(events);
	}

	/** Event parameters, collected with put and handed to logEvent as a Bundle by build. */
	public static class AnalyticsParams {
		private final Bundle bundle = new Bundle();

		public AnalyticsParams put(String key, String value) {
			bundle.putString(key, value);
			return this;
		}

		public Bundle build() {
			return new Bundle(bundle);
		}
	}
}
