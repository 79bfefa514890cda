package com.lanrito.androidwebviewselection;

/**
 * Receives the page script's text selection events, on the UI thread.
 */
public interface TextSelectionJavascriptInterfaceListener {

	/**
	 * Receives the message of an error the page script reported.
	 */
	void tsjiJSError(String error);

	void tsjiStartSelectionMode();

	void tsjiEndSelectionMode();

	/**
	 * Bounds are JSON objects {left, top, right, bottom} in CSS pixels; startPos and endPos are
	 * character offsets in the page's text.
	 */
	void tsjiSelectionChanged(String range, String text, String preText, String postText, String handleBounds, String menuBounds, int startPos, int endPos);

	/**
	 * The page content width as the script measured it.
	 */
	void tsjiSetContentWidth(float width);
}
