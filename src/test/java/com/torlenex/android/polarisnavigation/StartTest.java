/*
 * Checks the app's start path under Robolectric. The application sets osmdroid's user agent and
 * applies the language stored in language_pref. The permissions rationale screen is shown until
 * its agree button stores perm_rat_agreed and opens the menu. The menu asks for location
 * permission and opens the legal screen. Robolectric gives each test a fresh application and
 * preferences, so the flag starts unset unless a test writes it.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Default preferences of the test application, where the rationale screen and the application
	 * read and write their keys.
	 */
	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void applicationSetsUserAgentAndAppliesLanguage() {
		PolarisNavigationSystem app = (PolarisNavigationSystem) RuntimeEnvironment.getApplication();
		// The user agent is expected to be the package name, set when the application starts.
		assertEquals("com.torlenex.android.polarisnavigation",
				org.osmdroid.config.Configuration.getInstance().getUserAgentValue());
		prefs().edit().putString("language_pref", "de").commit();
		// Feeding the current configuration back to onConfigurationChanged makes the application
		// re-read language_pref; both the resources' first locale and the JVM default must then be
		// German.
		app.onConfigurationChanged(app.getResources().getConfiguration());
		assertEquals("de", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
		assertEquals("de", Locale.getDefault().getLanguage());
	}

	@Test
	public void firstLaunchShowsRationaleAndAgreeOpensMenu() {
		PermissionsRationaleActivity activity = Robolectric.buildActivity(PermissionsRationaleActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.rationale_txt));
		assertFalse(activity.isFinishing());

		// Agreeing stores the flag, starts the menu and closes the rationale screen.
		activity.findViewById(R.id.agree).performClick();
		assertTrue(prefs().getBoolean("perm_rat_agreed", false));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PolarisMenuScreen.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitFinishesWithoutStoringTheFlag() {
		PermissionsRationaleActivity activity = Robolectric.buildActivity(PermissionsRationaleActivity.class).setup().get();
		activity.findViewById(R.id.exit).performClick();
		assertTrue(activity.isFinishing());
		// Exit must leave the flag unset, so the next launch shows the rationale again.
		assertFalse(prefs().getBoolean("perm_rat_agreed", false));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void laterLaunchGoesStraightToMenu() {
		// With the flag already stored, the screen forwards at once and never inflates its layout,
		// so the agree button is absent.
		prefs().edit().putBoolean("perm_rat_agreed", true).commit();
		PermissionsRationaleActivity activity = Robolectric.buildActivity(PermissionsRationaleActivity.class).setup().get();
		assertNull(activity.findViewById(R.id.agree));
		assertEquals(PolarisMenuScreen.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuRequestsPermissionsAndOpensLegal() {
		PolarisMenuScreen menu = Robolectric.buildActivity(PolarisMenuScreen.class).setup().get();
		// The menu asks for its permissions when it is set up; only fine location is checked here.
		assertTrue(Arrays.asList(shadowOf(menu).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.ACCESS_FINE_LOCATION));

		menu.findViewById(R.id.legal_button).performClick();
		assertEquals(Legal.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}
}
