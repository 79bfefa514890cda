/*
 * Robolectric tests that build TabMain, switch to a tab by its tag and inspect the activity that
 * tab hosts. showTab stores the host in tabMain so that menu clicks and started activities can be
 * read from it. Each test checks one result: the library's settings item toggles analytics, the
 * website tab keeps link loads in its WebView, the contact tab starts a mail chooser, and the help
 * tab stays on HelpActivity with its text.
 */
package za.co.lannelor.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import za.co.lannelor.LannelorApplication;
import za.co.lannelor.TestSupport;
import za.co.lannelor.tajweedquran.R;

/** The Library's settings and the Web and Email tabs, as TabMain hosts them. */
@RunWith(RobolectricTestRunner.class)
public class TabActivitiesTest
{
	private TabMain tabMain;

	/**
	 * Builds a new TabMain on each call and returns the tab's activity right after the switch.
	 */
	private Activity showTab(String tag)
	{
		tabMain = Robolectric.buildActivity(TabMain.class).setup().get();
		tabMain.getTabHost().setCurrentTabByTag(tag);
		return tabMain.getCurrentActivity();
	}

	@Test
	public void settingsTurnGoogleAnalyticsOff()
	{
		showTab("tab_library");
		shadowOf((Activity) tabMain).clickMenuItem(R.id.app_settings);
		// Robolectric only records the started intent, so the test builds SettingsActivity from it
		// itself.
		Intent intent = shadowOf((Activity) tabMain).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(LannelorApplication.getInstance().isGoogleAnalyticsEnabled());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		TestSupport.waitFor(() -> settings.getListView().getAdapter() != null);
		ListView list = settings.getListView();
		// Analytics starts enabled, and clicking the first row of the settings list turns it off.
		shadowOf(list).performItemClick(0);
		assertFalse(LannelorApplication.getInstance().isGoogleAnalyticsEnabled());
	}

	@Test
	public void webTabLoadsItsLinkAndKeepsLinksInTheView()
	{
		// The WebView is found by view id 1.
		WebView web = (WebView) showTab("tab_website").findViewById(1);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("http://127.0.0.1:18080/", shadow.getLastLoadedUrl());

		// Returning true with the URL loaded into the same view shows links stay in the tab
		// instead of going to another app.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:18080/about"));
		assertEquals("http://127.0.0.1:18080/about", shadow.getLastLoadedUrl());
	}

	@Test
	public void emailTabOpensAMailChooserToItsAddress()
	{
		Activity email = showTab("tab_contact");
		// The chooser wraps an ACTION_SEND carrying exactly one recipient in EXTRA_EMAIL.
		Intent chooser = shadowOf(email).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "info@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void helpTabStaysAndShowsItsText()
	{
		showTab("tab_help");
		// The looper is idled before the current activity is read, so the help tab's start work
		// runs first; the class check then shows the tab is still HelpActivity.
		shadowOf(Looper.getMainLooper()).idle();
		Activity help = tabMain.getCurrentActivity();
		assertEquals(HelpActivity.class, help.getClass());
		// The text view is the first child of a ScrollView that is the first child of the content
		// frame.
		ScrollView page = (ScrollView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((TextView) page.getChildAt(0)).getText().toString().startsWith("Store: tap a title to see its details"));
	}
}
