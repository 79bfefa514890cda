// Replacement for the net.londatiga.android QuickAction library (not served): a popup of actions,
// with only the members the app calls.
package net.londatiga.android;

import android.widget.PopupWindow;

public class QuickAction extends PopupWindow {

	public interface OnDismissListener {

		void onDismiss();
	}
}
