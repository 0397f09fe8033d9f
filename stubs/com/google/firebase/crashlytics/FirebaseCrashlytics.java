// Stand-in for Firebase Crashlytics: sends nothing.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	/**
	 * The body is empty, so the id is dropped, unlike Crashlytics, which attaches it to later
	 * crash reports.
	 */
	public void setUserId(String id) {
	}
}
