package za.co.lannelor.view;

import android.text.Spannable;
import android.text.Spanned;

/**
 * A text selection shown as a span over start..end of a Spannable text. The ends may be given in
 * either order; select applies the span again after they change.
 */
public class SelectionInfo {

	private CharSequence text;

	private Object span;

	private int start;

	private int end;

	public SelectionInfo() {
	}

	public SelectionInfo(CharSequence text, Object span, int start, int end) {
		this.text = text;
		this.span = span;
		this.start = start;
		this.end = end;
	}

	/**
	 * min and max order the ends, so a selection dragged backwards (start 10, end 4) covers 4..10.
	 * Nothing happens when the text is not Spannable or there is no span.
	 */
	public void select() {
		if (text instanceof Spannable && span != null) {
			((Spannable) text).removeSpan(span);
			((Spannable) text).setSpan(span, Math.min(start, end), Math.max(start, end), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	public void remove() {
		if (text instanceof Spannable && span != null) {
			((Spannable) text).removeSpan(span);
		}
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}
}
