// Replacement for PageTurner's ReadingActivity: shows a ReadingFragment for the book in its intent.
package net.nightwhistler.pageturner.activity;

import android.app.Activity;
import android.os.Bundle;

public class ReadingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(android.R.id.content, new ReadingFragment()).commit();
		}
	}
}
