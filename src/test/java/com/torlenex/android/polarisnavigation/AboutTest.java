/*
 * Drives the menu screens under Robolectric. Each step clicks a button, takes the Intent that the
 * screen started from its shadow and checks its target. It then builds the target Activity with
 * that same Intent to go one step further.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void aboutOpensOtherAppsWhichOpensStoreListings() {
		// setup() runs create, start and resume, so the views exist before findViewById.
		PolarisMenuScreen menu = Robolectric.buildActivity(PolarisMenuScreen.class).setup().get();
		menu.findViewById(R.id.about_button).performClick();
		// The shadow only records the Intent and does not launch anything, so each next screen is
		// built by hand.
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(about.class.getName(), intent.getComponent().getClassName());

		Activity aboutScreen = Robolectric.buildActivity(about.class, intent).setup().get();
		aboutScreen.findViewById(R.id.other_apps_button).performClick();
		intent = shadowOf(aboutScreen).getNextStartedActivity();
		assertEquals(OtherApps.class.getName(), intent.getComponent().getClassName());

		Activity otherApps = Robolectric.buildActivity(OtherApps.class, intent).setup().get();
		otherApps.findViewById(R.id.gps_waypoints_navigator).performClick();
		intent = shadowOf(otherApps).getNextStartedActivity();
		// The last step leaves the app: it is a view Intent on a store URL, not a component.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.torlenex.android.gpswaypointsnavigator",
				intent.getDataString());
	}

	@Test
	public void menuOpensUpgrade() {
		PolarisMenuScreen menu = Robolectric.buildActivity(PolarisMenuScreen.class).setup().get();
		menu.findViewById(R.id.upgrade_button).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(Upgrade.class.getName(), intent.getComponent().getClassName());
		// Upgrade is only set up, so this step passes if its lifecycle runs without throwing.
		Robolectric.buildActivity(Upgrade.class, intent).setup();
	}
}
