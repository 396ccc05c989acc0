package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MapsforgeViewWaypoint started as OsmdroidViewWaypoint starts it: one waypoint on the .map file. */
@RunWith(RobolectricTestRunner.class)
public class MapsforgeViewWaypointTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private ActivityController<MapsforgeViewWaypoint> open() throws Exception {
		TinyMapFile.write(new File(Environment.getExternalStorageDirectory(), "Polaris_Navigation/Maps"), "london.map");
		return Robolectric.buildActivity(MapsforgeViewWaypoint.class,
				new Intent(app, MapsforgeViewWaypoint.class).putExtra("latitude", 51.506).putExtra("longitude", -0.125)
						.putExtra("myLat", 999.0).putExtra("myLng", 999.0).putExtra("mapName", "london.map")
						.putExtra("name", "Bridge").putExtra("autoCenterOn", false)).setup();
	}

	private void send(Location fix) {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsTheWaypointAndTheDistanceToIt() throws Exception {
		ActivityController<MapsforgeViewWaypoint> controller = open();
		MapsforgeViewWaypoint screen = controller.get();
		MapView mapView = (MapView) screen.findViewById(R.id.mapview);

		// The waypoint's pin is on the map, which is centred on it.
		assertTrue(mapView.getLayerManager().getLayers().contains(screen.markerOverlay));
		assertEquals(51.506, screen.markerOverlay.getLatLong().latitude, 1e-6);
		assertEquals(51.506, mapView.getModel().mapViewPosition.getCenter().latitude, 1e-6);

		// With a GPS fix 0.001 degree south of it, the report gives the distance and bearing (north).
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.505);
		fix.setLongitude(-0.125);
		fix.setTime(System.currentTimeMillis());
		send(fix);
		String report = ((TextView) screen.findViewById(R.id.distance_report)).getText().toString();
		assertTrue(report, report.contains(" mi") && report.endsWith("0\u00B0"));
		// Not destroyed: MapView.destroy waits for the frame buffer that the map's drawing thread
		// may hold locked under Robolectric.
		controller.pause().stop();
	}

	/** Showing the bearing arrow again, as on resuming, holds it at the last GPS bearing. */
	@Test
	public void theBearingArrowShowsAgainAtTheLastBearing() throws Exception {
		ActivityController<MapsforgeViewWaypoint> controller = open();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.505);
		fix.setLongitude(-0.125);
		fix.setBearing(90);
		fix.setTime(System.currentTimeMillis());
		send(fix);
		controller.pause().resume();

		AnimationSet shown = (AnimationSet) controller.get().findViewById(R.id.bearing_arrow).getAnimation();
		Animation rotation = shown.getAnimations().get(0);
		rotation.initialize(10, 10, 10, 10);
		Transformation t = new Transformation();
		rotation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		assertEquals(90, Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])), 0.01);
		controller.pause().stop();
	}
}
