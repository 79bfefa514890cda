package za.co.lannelor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * Popup list of menu titles shown just below a box (top, left, bottom, right) given in the anchor
 * view's coordinates. Tapping a title records its index and closes the popup; the dismiss listener
 * then reads the choice with getSelectedId, which stays -1 when the popup closed without one.
 */
public class QuickMenu {

	private View anchor;

	private int left;

	private int bottom;

	private List<String> titles;

	private PopupWindow window;

	private int selectedId = -1;

	/**
	 * The popup's top-left corner goes at (left, bottom) of the given box, measured from the
	 * anchor's top-left corner. vertical stacks the titles in a column; otherwise they sit in a
	 * row.
	 */
	public QuickMenu(View anchor, int top, int left, int bottom, int right, List<String> titles,
			PopupWindow.OnDismissListener onDismissListener, boolean vertical) {
		this.anchor = anchor;
		this.left = left;
		this.bottom = bottom;
		this.titles = titles;

		Context context = anchor.getContext();
		LinearLayout items = new LinearLayout(context);
		items.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

		for (int i = 0; i < titles.size(); i++) {
			// Each listener keeps its own final copy of the index, because the loop variable i
			// cannot be captured.
			final int id = i;
			TextView item = new TextView(context);
			item.setText(titles.get(i));
			item.setTextColor(Color.WHITE);
			item.setPadding(24, 16, 24, 16);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index is set before dismiss, because dismiss runs the dismiss listener,
					// which reads getSelectedId.
					selectedId = id;
					window.dismiss();
				}
			});
			items.addView(item);
		}

		window = new PopupWindow(items, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		window.setOutsideTouchable(true);
		window.setOnDismissListener(onDismissListener);
	}

	public void show() {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// Converts the box offsets from anchor to screen coordinates. For example, an anchor at
		// (100, 300) with left 20 and bottom 60 puts the popup at (120, 360).
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + left, location[1] + bottom);
	}

	public int getSelectedId() {
		return selectedId;
	}

	/**
	 * id must be 0 to titles.size() - 1. The -1 of a menu closed without a choice makes get throw.
	 */
	public String getSelectedTitle(int id) {
		return titles.get(id);
	}
}
