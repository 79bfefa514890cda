// Replacement for htmlspanner's SpanStack: spans collected while the text is built, set at the end.
package net.nightwhistler.htmlspanner;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;

public class SpanStack {

	private List<Object> spans = new ArrayList<Object>();
	private List<int[]> ranges = new ArrayList<int[]>();

	public void pushSpan(Object span, int start, int end) {
		if (end > start) {
			spans.add(span);
			ranges.add(new int[] { start, end });
		}
	}

	void applySpans(SpannableStringBuilder builder) {
		// Spans are set in push order here; htmlspanner's SpanStack pops them from a stack, last
		// pushed first.
		for (int i = 0; i < spans.size(); i++) {
			builder.setSpan(spans.get(i), ranges.get(i)[0], ranges.get(i)[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
