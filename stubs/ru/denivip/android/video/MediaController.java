// Replacement for the denivip media controller (not served): Android's own MediaController.
package ru.denivip.android.video;

import android.content.Context;

public class MediaController extends android.widget.MediaController {

	public MediaController(Context context) {
		super(context);
	}
}
