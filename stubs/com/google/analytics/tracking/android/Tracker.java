/* Stand-in for the Google Analytics v2 tracker: accepts views and events and sends nothing. */
package com.google.analytics.tracking.android;

public class Tracker {
	Tracker() {
	}

	public void sendView(String appScreen) {
	}

	public void sendEvent(String category, String action, String label, Long value) {
	}
}
