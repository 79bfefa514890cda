/* Replacement for Cordova's logger: writes to the Android log. */
package org.apache.cordova.api;

import android.util.Log;

public class LOG {
	/**
	 * This always logs, while Cordova's LOG.d first checks its log level.
	 */
	public static void d(String tag, String message) {
		Log.d(tag, message);
	}
}
