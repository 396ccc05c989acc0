package com.torlenex.android.polarisnavigation;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings screen (units, coordinate format, pointer or radar, radar look and sound, trails,
 * language, GPS rate ...), opened from Waypoints and Radar. It writes the default preferences
 * that the other screens read.
 */
public class UnitsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new LanguageConfigurator(this).setLanguage(PreferenceManager.getDefaultSharedPreferences(this).getString("language_pref", "system"));
		addPreferencesFromResource(R.xml.preferences);
		setResult(2);
	}
}
