package com.lanrito.androidwebviewselection;

/**
 * Told, on the UI thread, when a book's own popup opens (hideOtherContent) or closes
 * (showOtherContent).
 */
public interface PopUpWindowJavascriptInterfaceListener {

	/**
	 * The names describe the other content: show means the book's popup has closed.
	 */
	void showOtherContent();

	void hideOtherContent();
}
