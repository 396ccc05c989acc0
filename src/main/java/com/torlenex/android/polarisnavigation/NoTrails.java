/*
 * Applies the saved language preference, sets result code 2 for the caller, and shows the
 * no-trails layout.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class NoTrails extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String menuSelection = sharedPreferences.getString("language_pref", "system");
		LanguageConfigurator lc = new LanguageConfigurator(this);
		// The language is applied before setContentView so the layout inflates in the chosen
		// language.
		lc.applyLanguage(menuSelection);
		
		new Intent();
		setResult(2);

		setContentView(R.layout.no_trails);

	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
