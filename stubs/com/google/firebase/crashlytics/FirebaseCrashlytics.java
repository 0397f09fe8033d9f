// Stand-in for Firebase Crashlytics: sends nothing, keeps the user id it is given.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	private String userId;

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void setUserId(String id) {
		userId = id;
	}
}
