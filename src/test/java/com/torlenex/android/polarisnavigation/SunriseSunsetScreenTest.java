/*
 * Checks the sun and moon screen against the suncalc library. The menu's sunrise button passes the
 * last known position as lat and lng extras, and the screen shows the next sunrise, sunset and
 * moonrise as date-time text. Expected times are computed here with suncalc and compared within
 * two minutes. A high-arctic case checks that days without a rise or set are skipped, and without
 * a position the menu stays put and shows a toast.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.shredzone.commons.suncalc.MoonTimes;
import org.shredzone.commons.suncalc.SunTimes;

import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SunriseSunsetScreenTest {

	/** The time shown under a label, read back with the format the screen writes it in. */
	private static long shown(Activity screen, int id) throws Exception {
		String text = ((TextView) screen.findViewById(id)).getText().toString();
		// Only the text after the first line break is parsed, with the default locale's date-time
		// format; with no break, indexOf gives -1 and the whole text is parsed.
		return DateFormat.getDateTimeInstance().parse(text.substring(text.indexOf('\n') + 1).trim()).getTime();
	}

	/** Within two minutes: suncalc rounds to the minute, from an instant a little after the test's. */
	private static void assertNear(Date expected, long shown) {
		// 120000 ms is the two-minute tolerance, and the message prints both times when the check
		// fails.
		assertTrue(expected + " vs " + new Date(shown), Math.abs(expected.getTime() - shown) <= 120000);
	}

	/**
	 * The screen's rule: the first rise (or set) after now, on today or a later day, each day counted
	 * from its UTC midnight as SunTimes counts it; so the expectation does not depend on the hour.
	 */
	private static Date next(double lat, double lng, boolean rise) {
		Date now = new Date();
		// The loop has no bound: it stops at the first day whose rise or set lies after now. If
		// today's rise at 06:00 UTC is already past at 09:00, day 0 is skipped and day 1's rise is
		// returned.
		for (int day = 0; ; day++) {
			// oneDay() keeps the search to that single day, so a day with no rise or set gives
			// null and the loop moves on.
			SunTimes times = SunTimes.compute().timezone("UTC").on(new Date(now.getTime() + 86400000L * day))
					.midnight().at(lat, lng).oneDay().execute();
			Date time = rise ? times.getRise() : times.getSet();
			if (time != null && time.after(now)) {
				return time;
			}
		}
	}

	@Test
	public void menuShowsNextSunAndMoonTimesForLastPosition() throws Exception {
		// Without the permission the menu could not read the simulated position.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location paris = new Location(LocationManager.GPS_PROVIDER);
		paris.setLatitude(48.85);
		paris.setLongitude(2.35);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(paris);
		PolarisMenuScreen menu = Robolectric.buildActivity(PolarisMenuScreen.class).setup().get();
		menu.findViewById(R.id.sunrise_button).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(48.85, intent.getDoubleExtra("lat", 0), 0);
		assertEquals(2.35, intent.getDoubleExtra("lng", 0), 0);

		// now is taken before the screen computes its times, so the moonrise search here starts no
		// later than the screen's.
		Date now = new Date();
		Activity screen = Robolectric.buildActivity(SunriseSunsetScreen.class, intent).setup().get();
		assertNear(next(48.85, 2.35, true), shown(screen, R.id.sunrise_time));
		assertNear(next(48.85, 2.35, false), shown(screen, R.id.sunset_time));
		Date moonrise = MoonTimes.compute().on(now).at(48.85, 2.35).execute().getRise();
		// If no moonrise is found from now, the search is repeated from an hour later.
		if (moonrise == null) {
			moonrise = MoonTimes.compute().on(new Date(now.getTime() + 3600000)).at(48.85, 2.35).execute().getRise();
		}
		assertNear(moonrise, shown(screen, R.id.moonrise));
	}

	@Test
	public void menuWithoutPositionStaysPut() {
		// All permissions are granted but no location is simulated, so the menu has no position.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PolarisMenuScreen.PERMISSIONS);
		PolarisMenuScreen menu = Robolectric.buildActivity(PolarisMenuScreen.class).setup().get();
		menu.findViewById(R.id.sunrise_button).performClick();
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertEquals(menu.getString(R.string.no_position_yet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void polarNightOrMidnightSunProbesLaterDays() throws Exception {
		// The intent is built directly. At 78.2 N, next() may have to walk many days to find a
		// rise or set after now.
		Intent intent = new Intent().putExtra("lat", 78.2).putExtra("lng", 15.6);
		Activity screen = Robolectric.buildActivity(SunriseSunsetScreen.class, intent).setup().get();
		assertNear(next(78.2, 15.6, true), shown(screen, R.id.sunrise_time));
		assertNear(next(78.2, 15.6, false), shown(screen, R.id.sunset_time));
	}
}
