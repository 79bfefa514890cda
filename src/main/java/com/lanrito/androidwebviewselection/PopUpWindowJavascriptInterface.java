package com.lanrito.androidwebviewselection;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * Bridge a book's page scripts call as window.PopUpWindow when they open or close a popup of their
 * own. Each call is handed to the listener on the UI thread.
 */
public class PopUpWindowJavascriptInterface {

	/**
	 * Page scripts call this bridge as window.PopUpWindow, so the name must match the one they
	 * use.
	 */
	private static final String INTERFACE_NAME = "PopUpWindow";

	private PopUpWindowJavascriptInterfaceListener mListener;

	private Handler mHandler;

	public PopUpWindowJavascriptInterface(Context context, PopUpWindowJavascriptInterfaceListener listener) {
		// Calls are posted to the main looper because JavaScript calls arrive on a WebView thread,
		// not the UI thread.
		mHandler = new Handler(context.getMainLooper());
		mListener = listener;
	}

	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	@JavascriptInterface
	public void showOtherContent() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.showOtherContent();
			}
		});
	}

	@JavascriptInterface
	public void hideOtherContent() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.hideOtherContent();
			}
		});
	}
}
