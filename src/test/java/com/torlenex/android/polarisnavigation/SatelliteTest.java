/*
 * Exercises the satellite screens against one fixed GnssStatus of three satellites. It covers menu
 * navigation to the sky view and the graph, the sky view fed through LocationManager's simulated
 * GNSS status, a compass driven by a rotation-vector event, the legacy GpsStatus fragment with
 * location permission denied and then granted, and the graph's satellite list. setUp grants fine
 * location, overrides the compatibility-change check and stores the status in the platform
 * transport's static field; tearDown undoes both so nothing leaks between tests. assertPlotted
 * checks the drawn positions against the view's centre and radius.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.compat.Compatibility;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SatelliteTest {

	// In PRN order: used in the fix at the zenith, not used 45 degrees up in the south, used on the
	// eastern horizon (GLONASS 7 is PRN 71).
	private final GnssStatus status = new GnssStatus.Builder()
			.addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30, 90, 0, true, true, true, false, 0, false, 0)
			.addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 10, 45, 180, true, true, false, false, 0, false, 0)
			.addSatellite(GnssStatus.CONSTELLATION_GLONASS, 7, 20, 0, 90, true, true, true, false, 0, false, 0)
			.build();

	@Before
	public void setUp() {
		// Fine location is granted up front; the legacy-fragment test revokes it partway through
		// to see how the listener reacts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// A device runs this app (target SDK 30) with the GpsStatus APIs still enabled, and the
		// GpsStatus the app reads is the platform's copy of the last GnssStatus.
		Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
			@Override
			public boolean isChangeEnabled(long changeId) {
				// Only the single change id compared here is reported disabled; every other change
				// id reports enabled.
				return changeId != 144027538L;
			}
		});
		// Legacy listeners read their satellites from this static field, so it must hold the
		// status before any listener fires.
		setPlatformGnssStatus(status);
	}

	@After
	public void tearDown() {
		// Clearing the delegate and the field stops the next test from inheriting the override or
		// a stale status.
		Compatibility.clearBehaviorChangeDelegate();
		setPlatformGnssStatus(null);
	}

	private void setPlatformGnssStatus(GnssStatus value) {
		// The field is private to a nested framework class, so it is set by name through
		// reflection, using the test's class loader, which also loads the framework classes here.
		ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
				"android.location.LocationManager$GpsStatusTransport"), "sGnssStatus", value);
	}

	/** What the platform's GpsStatus transport does on each GnssStatus. */
	private static void sendGpsStatus(GpsStatus.Listener listener) {
		// The listener gets only the event code; the satellites it shows must come from the status
		// stored in the transport field.
		listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
	}

	private static void assertPlotted(Satellites sky) {
		// positions is read only after a draw, which this canvas, backed by a bitmap of the view's
		// own size, triggers.
		sky.draw(new Canvas(Bitmap.createBitmap(sky.getWidth(), sky.getHeight(), Bitmap.Config.ARGB_8888)));
		// r is half the smaller side. Distance from the centre is consistent with r × (90 −
		// elevation) / 90: zenith at the centre, 45° at r/2, horizon at r. Azimuth 180 puts a
		// point below the centre and azimuth 90 puts it to the right.
		float cx = sky.getWidth() / 2f, cy = sky.getHeight() / 2f, r = Math.min(cx, cy);
		assertEquals(3, sky.positions.size());
		assertPoint(cx, cy, sky.positions.get(0));
		assertPoint(cx, cy + r / 2, sky.positions.get(1));
		assertPoint(cx + r, cy, sky.positions.get(2));
	}

	private static void assertPoint(float x, float y, PointF p) {
		assertEquals(x, p.x, 0.5f);
		assertEquals(y, p.y, 0.5f);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void mainMenuOpensSkyViewAndGraph() {
		PolarisMenuScreen menu = Robolectric.buildActivity(PolarisMenuScreen.class).setup().get();
		menu.findViewById(R.id.satellites_button).performClick();
		// Each activity is built from the intent its predecessor recorded; for the two satellite
		// buttons only the started class names are compared.
		SatelliteMenuScreen satMenu = Robolectric.buildActivity(SatelliteMenuScreen.class,
				shadowOf(menu).getNextStartedActivity()).setup().get();
		satMenu.findViewById(R.id.satellite_map_button).performClick();
		assertEquals(SatellitePositionsHost.class.getName(),
				shadowOf(satMenu).getNextStartedActivity().getComponent().getClassName());
		satMenu.findViewById(R.id.satellite_graph_button).performClick();
		assertEquals(SatelliteGraph.class.getName(),
				shadowOf(satMenu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void skyViewShowsGnssSatellites() {
		SatellitePositionsHost host = Robolectric.buildActivity(SatellitePositionsHost.class).setup().get();
		// The simulated status reaches the registered GnssStatus callbacks through the
		// LocationManager shadow; idling the main looper delivers it.
		shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(status);
		shadowOf(Looper.getMainLooper()).idle();

		// 2/3 because two of the three satellites (GPS 5 and GLONASS 7) are marked used in the
		// fix.
		assertEquals(host.getString(R.string.number_of_satellites_used) + "2/3", text(host, R.id.satellite_count));
		assertPlotted(host.nougatFragment.satelliteView);
	}

	@Test
	public void compassFollowsRotationVector() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		// The sensor is added before the activity is built, so it already exists when the activity
		// looks for its sensors.
		shadowOf(sensors).addSensor(rotation);
		SatellitePositionsHost host = Robolectric.buildActivity(SatellitePositionsHost.class).setup().get();
		// Turned 90 degrees clockwise about the vertical: heading east.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation,
				new float[] {0, 0, -0.70710677f, 0.70710677f}).build());

		LinearCompassView compass = host.findViewById(R.id.linear_compass);
		assertEquals(View.VISIBLE, compass.getVisibility());
		// scrollOffset is computed in draw; for a heading of 90°, 450 + 90 × 2 = 630.
		compass.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		assertEquals(630f, compass.scrollOffset, 0.5f); // north sits at 450, two units per degree
	}

	@Test
	public void legacySkyViewDropsStatusWithoutLocationPermission() {
		SatellitePositionsHost host = Robolectric.buildActivity(SatellitePositionsHost.class).setup().get();
		// The legacy fragment replaces whatever the host holds in fragment_holder and is capped at
		// STARTED, so it never becomes RESUMED.
		SatellitePositionsFragment fragment = new SatellitePositionsFragment();
		host.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, fragment)
				.setMaxLifecycle(fragment, Lifecycle.State.STARTED).commitNow(); // Robolectric refuses GpsStatus listeners on API 35
		shadowOf(Looper.getMainLooper()).idle();

		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// With permission denied, the event arrives but the count stays empty, so the status is
		// dropped before any text is set.
		sendGpsStatus(fragment.gpsStatusListener);
		assertEquals("", text(host, R.id.satellite_count));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Clearing the flag first proves that this event, not an earlier layout, invalidated the
		// sky view.
		shadowOf(fragment.satelliteView).clearWasInvalidated();
		sendGpsStatus(fragment.gpsStatusListener);
		assertTrue(shadowOf(fragment.satelliteView).wasInvalidated());
		// The same 2/3 count and the same plot as the GnssStatus route, so both routes present the
		// same three satellites.
		assertEquals(host.getString(R.string.number_of_satellites_used) + "2/3", text(host, R.id.satellite_count));
		assertPlotted(fragment.satelliteView);
	}

	@Test
	public void graphListsSatellitesInView() {
		SatelliteGraph graph = Robolectric.buildActivity(SatelliteGraph.class).setup().get();
		// The graph's listener is fetched by field name through reflection and handed one status
		// event.
		sendGpsStatus(ReflectionHelpers.getField(graph, "gpsStatusListener"));
		assertEquals(3, graph.satellites.size());
		// Index 2 holding 71 places the GLONASS entry after GPS 5 and 12.
		assertEquals(71, graph.satellites.get(2).getPrn());
		// onPause would stop the render thread, but Robolectric refuses GpsStatus calls on API 35.
		((SatelliteGraph.GraphSurfaceView) ((ViewGroup) graph.findViewById(android.R.id.content)).getChildAt(0)).stop();
	}
}
