/*
 * Drives the two targeting screens, Navigate and Radar, through Robolectric with the extras
 * Waypoints sends, a simulated GPS fix and, for Navigate, a shadow rotation-vector sensor. The
 * first test ties the units setting chosen in UnitsActivity to Navigate's distance text and arrow.
 * The second follows the menu from Navigate to Radar and back through the targeting_pref
 * preference and the Intents each screen starts. The third starts Radar with the pointer already
 * chosen. All three read and write the same default SharedPreferences, so each test sets what it
 * needs before it builds a screen.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Navigate and Radar started as Waypoints starts them, with a target, a GPS fix and the compass. */
@RunWith(RobolectricTestRunner.class)
public class NavigateRadarTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** The extras Waypoints puts for its "navigate" item (target 48.0 N 11.0 E). */
	private Intent waypointsIntent(Class<?> screen) {
		return new Intent(app, screen).putExtra("lat", 48.0).putExtra("lng", 11.0)
				.putExtra("stored_latitude", 48.0).putExtra("stored_longitude", 11.0).putExtra("name", "Target")
				.putExtra("degreePref", "degrees").putExtra("unitPref", "U.S.").putExtra("totalDistance", 0.0)
				.putExtra("lastLat", 0.0).putExtra("lastLng", 0.0);
	}

	/** A GPS fix 0.01 degree south of the target: 1112 m away, the target due north. */
	private void fix() {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(47.99);
		l.setLongitude(11.0);
		l.setTime(System.currentTimeMillis());
		// The shadow LocationManager hands the fix to the registered listeners, and idling the
		// main looper runs whatever the screen posts in response before the assertions read its
		// views.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void settingChosenInUnitsActivityIsWhatNavigateShows() {
		UnitsActivity settings = Robolectric.buildActivity(UnitsActivity.class).setup().get();
		// What the units list does when S.I. is picked in its dialog.
		((ListPreference) settings.findPreference("unit_pref")).setValue("S.I.");
		// Navigate is built only after this value is in the default preferences, and its km text
		// below depends on it.
		assertEquals("S.I.", prefs().getString("unit_pref", null));

		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// The rotation-vector sensor is added to the shadow SensorManager before Navigate is
		// built, so the screen has a sensor to listen to; events are later pushed to it by hand.
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		shadowOf(sensors).addSensor(rotation);
		Navigate a = Robolectric.buildActivity(Navigate.class, waypointsIntent(Navigate.class)).setup().get();
		fix();
		assertEquals("1.112 km", text(a, R.id.navigate_distance));
		assertEquals("47.99, 11.0", text(a, R.id.navigate_position));
		CompassArrowView arrow = (CompassArrowView) ((FrameLayout) a.findViewById(R.id.arrow_holder)).getChildAt(0);
		// Before any compass event, the arrow points straight at the target, at bearing 0, within
		// half a degree.
		assertEquals(0, arrow.bearing, 0.5);

		// The device turned to face east: the target is now on its left.
		float s = (float) Math.sin(Math.toRadians(-45)), c = (float) Math.cos(Math.toRadians(-45));
		// The quaternion {0, 0, sin(-45°), cos(-45°)} is a -90° turn about the vertical axis,
		// which is a heading of 90° east; the target's bearing of 0 minus 90 wraps to 270, the
		// arrow's expected angle.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
				.setValues(new float[] {0, 0, s, c}).setTimestamp(1).build());
		assertEquals(270, arrow.bearing, 0.5);
	}

	@Test
	public void menuSwitchesToRadarAndBack() {
		Navigate n = Robolectric.buildActivity(Navigate.class, waypointsIntent(Navigate.class)).setup().get();
		shadowOf(n).clickMenuItem(R.id.go_to_radar);
		// Choosing the radar item stores radar as the targeting mode, finishes Navigate and starts
		// Radar with an Intent, which is fed straight to Radar below.
		assertEquals("radar", prefs().getString("targeting_pref", null));
		assertTrue(n.isFinishing());
		Intent toRadar = shadowOf(n).getNextStartedActivity();
		assertEquals(Radar.class.getName(), toRadar.getComponent().getClassName());

		Radar r = Robolectric.buildActivity(Radar.class, toRadar).setup().get();
		fix();
		// Radar's default units are U.S.: 1112 m is 0.691 mi.
		assertEquals("0.691 mi", text(r, R.id.distance_readout));
		shadowOf(r).clickMenuItem(R.id.go_to_pointer);
		assertEquals("pointer", prefs().getString("targeting_pref", null));
		assertTrue(r.isFinishing());
		Intent back = shadowOf(r).getNextStartedActivity();
		assertEquals(Navigate.class.getName(), back.getComponent().getClassName());
		// The Intent back must carry the target's extras, here the latitude and the name, so
		// Navigate opens on the same target.
		assertEquals(48.0, back.getDoubleExtra("lat", 0), 0);
		assertEquals("Target", back.getStringExtra("name"));
	}

	@Test
	public void radarHandsOverToNavigateWhenThePointerIsChosen() {
		// commit writes synchronously, so Radar already sees pointer during its own setup and
		// finishes at once.
		prefs().edit().putString("targeting_pref", "pointer").commit();
		Radar r = Robolectric.buildActivity(Radar.class, waypointsIntent(Radar.class)).setup().get();
		assertTrue(r.isFinishing());
		Intent next = shadowOf(r).getNextStartedActivity();
		assertEquals(Navigate.class.getName(), next.getComponent().getClassName());
		assertEquals(11.0, next.getDoubleExtra("lng", 0), 0);
	}
}
