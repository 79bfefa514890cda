/*
 * Turns touch gestures on a book view into navigation callbacks. Taps fire any link spans under
 * the finger; otherwise a tap in the outer twentieth of the width is an edge tap, and anything
 * else is a plain screen tap. Vertical drags that start at an edge report a slide level counted in
 * 50-density-pixel steps. Mostly horizontal flings become swipes. A long press shows selection
 * cursors only when highlights are enabled and a user is signed in.
 */
package net.nightwhistler.pageturner.view;

import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import net.nightwhistler.pageturner.view.bookview.BookView;
import net.nightwhistler.pageturner.view.bookview.BookViewListener;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.tajweedquran.R;

public class NavGestureDetector extends GestureDetector.SimpleOnGestureListener {

    private BookView bookView;
    private BookViewListener bookViewListener;

    private DisplayMetrics metrics;

    private static final int SCROLL_FACTOR = 50;

    public NavGestureDetector(BookView bookView,
                              BookViewListener navListener, DisplayMetrics metrics) {
        this.bookView = bookView;
        this.bookViewListener = navListener;
        this.metrics = metrics;
    }

    /* (non-Javadoc)
     * @see android.view.GestureDetector.SimpleOnGestureListener#onSingleTapUp(android.view.MotionEvent)
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        // Any tap clears the text cursor first, even when it then follows a link.
        bookView.getInnerView().hideCursor();

        boolean handled = false;

        ClickableSpan[] spans = bookView.getLinkAt(e.getX(), e.getY());

        if (spans != null && spans.length > 0) {
            for ( ClickableSpan span: spans ) {
                span.onClick(bookView);
            }

            handled = true;
        } else {

            // The edge band is one twentieth of the view width; at 1080 px that is 54 px on each
            // side.
            int TAP_RANGE_H = bookView.getWidth() / 20;

            if (e.getX() < TAP_RANGE_H) {
                handled = bookViewListener.onTapLeftEdge();
            } else if (e.getX() > bookView.getWidth() - TAP_RANGE_H) {
                handled = bookViewListener.onTapRightEdge();
            } else {
                // A middle tap calls the listener but leaves `handled` false, so the result is
                // never consumed.
                bookViewListener.onScreenTap();
            }
        }

        return handled;
    }

    /* (non-Javadoc)
     * @see android.view.GestureDetector.SimpleOnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {

        // One slide step is 50 dp in pixels; at density 2.0 that is 100 px.
        float scrollUnitSize = SCROLL_FACTOR * metrics.density;

        int TAP_RANGE_H = bookView.getWidth() / 20;

        // Up-drags give positive values, measured from the gesture's start. A 250 px rise at
        // density 2.0 gives 2.5, which the cast truncates to level 2; down-drags give negative
        // levels.
        float delta = (e1.getY() - e2.getY()) / scrollUnitSize;
        int level = (int) delta;

        // The edge test uses where the drag started, not where the finger is now.
        if (e1.getX() < TAP_RANGE_H) {
            return bookViewListener.onLeftEdgeSlide(level);
        } else if (e1.getX() > bookView.getWidth() - TAP_RANGE_H) {
            return bookViewListener.onRightEdgeSlide(level);
        }

        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    /* (non-Javadoc)
     * @see android.view.GestureDetector.SimpleOnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {

        try {

            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();

            // A fling counts as a swipe only when its horizontal travel is strictly larger than
            // its vertical; ties and vertical flings return false.
            if (Math.abs(distanceX) > Math.abs(distanceY)) {
                // If we have more x-distance than y-distance
                if (distanceX > 0) {
                    // Swipe left to right
                    bookView.getInnerView().hideCursor();
                    return bookViewListener.onSwipeRight();
                } else {
                    bookView.getInnerView().hideCursor();
                    return bookViewListener.onSwipeLeft();
                }
            }

        } catch (Exception e) {

            // Exceptions are swallowed and logged only when they carry a non-blank message, and
            // the fling then reports unhandled.
            if ( ! StringUtils.isBlank( e.getMessage() ) ) {
                Log.e("NavGestureDetector", e.getMessage());
            }
        }

        return false;
    }

    public void onLongPress(MotionEvent e){
        // The feature flag comes from a string resource parsed as a boolean, so any text other
        // than "true" (ignoring case) disables it.
        boolean enableHighlightsAndNotes = Boolean.parseBoolean(LannelorApplication.getInstance().getApplicationContext().getString(R.string.enableHighlightsAndNotes));

        if(enableHighlightsAndNotes && LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
            bookView.getInnerView().showSelectionCursors();
            super.onLongPress(e);
        }
    }
}
