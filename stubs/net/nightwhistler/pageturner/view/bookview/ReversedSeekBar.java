// Replacement for PageTurner's ReversedSeekBar: a SeekBar that can run right to left.
package net.nightwhistler.pageturner.view.bookview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class ReversedSeekBar extends SeekBar {

	public ReversedSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Mirrors the bar, so that its drawing and its touches run right to left.
	 */
	public void setReverse(boolean reverse) {
		setScaleX(reverse ? -1f : 1f);
	}
}
