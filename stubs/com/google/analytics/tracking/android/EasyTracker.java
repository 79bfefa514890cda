/* Stand-in for the Google Analytics v2 activity tracker: records nothing. */
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public void activityStop(Activity activity) {
	}
}
