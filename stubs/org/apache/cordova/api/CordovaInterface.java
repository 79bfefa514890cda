/* Stand-in for Cordova's host interface: the methods the Store and Library activities implement. */
package org.apache.cordova.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface CordovaInterface {
	void cancelLoadUrl();

	Activity getActivity();

	Context getContext();

	Object onMessage(String id, Object data);

	void setActivityResultCallback(IPlugin plugin);

	void startActivityForResult(IPlugin command, Intent intent, int requestCode);
}
