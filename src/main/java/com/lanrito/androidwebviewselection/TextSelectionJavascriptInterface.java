/*
 * Hands each page event to the listener in the order the page sent it, because every
 * @JavascriptInterface method posts a Runnable to one main-looper Handler. Each Runnable only
 * forwards its captured arguments to the matching tsji method. The listener and Handler are fixed
 * at construction and shared by all calls. getInterfaceName gives the name to register this object
 * under.
 */
package com.lanrito.androidwebviewselection;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * Bridge the page scripts (android.selection.js) call as window.TextSelection. JavaScript calls
 * arrive on a WebView thread; each is handed to the listener on the UI thread.
 */
public class TextSelectionJavascriptInterface {

	private static final String INTERFACE_NAME = "TextSelection";

	private TextSelectionJavascriptInterfaceListener mListener;

	private Handler mHandler;

	public TextSelectionJavascriptInterface(Context context, TextSelectionJavascriptInterfaceListener listener) {
		// A Handler built on the main looper runs each posted Runnable on the UI thread, one after
		// another, in posting order.
		mHandler = new Handler(context.getMainLooper());
		mListener = listener;
	}

	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	@JavascriptInterface
	public void jsError(final String error) {
		// The error text is forwarded as the script sent it.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.tsjiJSError(error);
			}
		});
	}

	@JavascriptInterface
	public void startSelectionMode() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.tsjiStartSelectionMode();
			}
		});
	}

	@JavascriptInterface
	public void endSelectionMode() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.tsjiEndSelectionMode();
			}
		});
	}

	/**
	 * The parameters are final so the Runnable can capture them; all eight reach the listener
	 * unchanged.
	 */
	@JavascriptInterface
	public void selectionChanged(final String range, final String text, final String preText, final String postText,
			final String handleBounds, final String menuBounds, final int startPos, final int endPos) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.tsjiSelectionChanged(range, text, preText, postText, handleBounds, menuBounds, startPos, endPos);
			}
		});
	}

	@JavascriptInterface
	public void setContentWidth(final float width) {
		// The width is forwarded as the float the script passed.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.tsjiSetContentWidth(width);
			}
		});
	}
}
