package za.co.lannelor.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import za.co.lannelor.tajweedquran.R;

/**
 * App settings, kept in the default shared preferences: google_analytics_enabled, which
 * LannelorApplication.isGoogleAnalyticsEnabled reads.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences come from res/xml/settings and are saved to the default shared preferences.
		addPreferencesFromResource(R.xml.settings);
	}
}
