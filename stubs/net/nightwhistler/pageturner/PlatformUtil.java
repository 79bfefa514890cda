// Replacement for PageTurner's PlatformUtil (the subset this app calls).
package net.nightwhistler.pageturner;

import android.content.Context;
import android.view.LayoutInflater;

public class PlatformUtil {

	public static LayoutInflater getLayoutInflater(Context context) {
		return LayoutInflater.from(context);
	}
}
