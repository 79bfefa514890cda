/*
 * Checks that TabMain starts with six tabs whose labels, read from each tab view's title TextView,
 * come in a fixed order, that LannelorMainActivity is current at start, and that the tab_library
 * tag switches to LannelorLibraryActivity.
 */
package za.co.lannelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import za.co.lannelor.LannelorMainActivity;
import za.co.lannelor.TestSupport;
import za.co.lannelor.tajweedquran.R;

@RunWith(RobolectricTestRunner.class)
public class TabMainTest
{
	@Test
	public void startsWithItsTabsAndTheStoreCurrent()
	{
		TabMain tabMain = Robolectric.buildActivity(TabMain.class).setup().get();
		// A wait whose condition already holds, run before the tab widget is read.
		TestSupport.waitFor(() -> true);

		TabWidget tabs = tabMain.getTabWidget();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++)
		{
			labels.add(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.title)).getText().toString());
		}
		assertEquals(Arrays.asList("Library", "Store", "News", "Website", "Contact", "Help"), labels);
		assertTrue(tabMain.getCurrentActivity() instanceof LannelorMainActivity);

		tabMain.getTabHost().setCurrentTabByTag("tab_library");
		assertTrue(tabMain.getCurrentActivity() instanceof LannelorLibraryActivity);
	}
}
