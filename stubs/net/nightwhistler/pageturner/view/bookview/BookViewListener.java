// Replacement for PageTurner's BookViewListener: what a reader hears from its book view and gestures.
package net.nightwhistler.pageturner.view.bookview;

import nl.siegmann.epublib.domain.Book;

public interface BookViewListener {

	void bookOpened(Book book);

	void readingFile();

	void renderingText();

	void errorOnBookOpening(String errorMessage);

	void parseEntryStart(int entry);

	void parseEntryComplete(int entry, String name);

	void progressUpdate(int progressPercentage, int pageNumber, int totalPages);

	void onWordLongPressed(CharSequence word);

	boolean onSwipeUp();

	boolean onSwipeDown();

	boolean onSwipeLeft();

	boolean onSwipeRight();

	boolean onTapLeftEdge();

	boolean onTapRightEdge();

	boolean onTapTopEdge();

	boolean onTapBottomEdge();

	boolean onLeftEdgeSlide(int value);

	boolean onRightEdgeSlide(int value);

	void onScreenTap();
}
