package za.co.lannelor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import za.co.lannelor.activities.ContentViewActivity;

/**
 * FrameLayout that scrolls both ways over a child larger than itself, such as the zoomed page
 * holder. The reader's gestures scroll it with scrollTo and scrollBy, which stay within the child.
 */
public class TwoDScrollView extends FrameLayout {

	protected ContentViewActivity contentViewActivity;

	public TwoDScrollView(Context context) {
		super(context);
	}

	public TwoDScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoDScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setContentViewActivity(ContentViewActivity contentViewActivity) {
		this.contentViewActivity = contentViewActivity;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Gravity centres a child larger than the view at negative offsets; it starts at 0 instead,
		// so every part of it can be scrolled to.
		View child = getChildAt(0);
		if (child != null) {
			int childLeft = Math.max(child.getLeft(), 0);
			int childTop = Math.max(child.getTop(), 0);
			child.layout(childLeft, childTop, childLeft + child.getWidth(), childTop + child.getHeight());
		}
		// Applies the clamp again, because a new child or view size can leave the old scroll
		// position past the child's edge.
		scrollTo(getScrollX(), getScrollY());
	}

	@Override
	public void scrollTo(int x, int y) {
		View child = getChildAt(0);
		if (child != null) {
			// Keeps x in 0..(child right - width). For example, a child right of 1500 and a width
			// of 1000 give 0..500. A child narrower than the view makes the upper bound negative,
			// and max then pins the scroll at 0.
			x = Math.max(0, Math.min(x, child.getRight() - getWidth()));
			y = Math.max(0, Math.min(y, child.getBottom() - getHeight()));
		}
		super.scrollTo(x, y);
	}
}
