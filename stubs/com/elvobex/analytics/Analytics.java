// Stand-in for the outside analytics service: the events, screens and user properties it is given go nowhere.
package com.elvobex.analytics;

import android.app.Activity;
import android.os.Bundle;

public class Analytics {

	public static void logEvent(String name, Bundle params) {
	}

	public static void setCurrentScreen(Activity activity, String screenName, String screenClass) {
	}

	public static void setUserProperties(Bundle properties) {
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
