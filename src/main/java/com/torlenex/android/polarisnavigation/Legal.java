/*
 * Shows the static legal screen after applying the language chosen in the preferences ("system"
 * when unset), and returns result code 3 to its caller.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class Legal extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences	preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String language = preferences.getString("language_pref", "system");
		LanguageConfigurator languageConfig = new LanguageConfigurator(this);
		// Applied before setContentView, so the chosen language is already in place when the
		// layout is inflated.
		languageConfig.setLanguage(language);
		
		setResult(3, new Intent());
		setContentView(R.layout.legal);
	}

	
}
