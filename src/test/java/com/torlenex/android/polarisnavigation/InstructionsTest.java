/*
 * For each language preference, opens help from the menu's help button and checks that the WebView
 * loads the matching bundled HTML asset. An unknown code falls back to English.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstructionsTest {

	@Test
	public void helpLoadsPageOfChosenLanguageElseEnglish() throws Exception {
		// Each pair is the stored language_pref value and the page suffix expected for it.
		String[][] cases = {{"de", "de"}, {"xx", "en"}};
		for (String[] c : cases) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("language_pref", c[0]).commit();
			PolarisMenuScreen menu = Robolectric.buildActivity(PolarisMenuScreen.class).setup().get();
			menu.findViewById(R.id.help_button).performClick();
			Intent intent = shadowOf(menu).getNextStartedActivity();
			// The Instructions screen is started with the intent the menu built.
			Activity help = Robolectric.buildActivity(Instructions.class, intent).setup().get();
			String page = "help/polaris_gps_navigation_help_" + c[1] + ".html";
			assertEquals("file:///android_asset/" + page,
					shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl());
			// Opening the asset throws if the page is not bundled, so the expected file must
			// exist.
			help.getAssets().open(page).close();
		}
	}
}
