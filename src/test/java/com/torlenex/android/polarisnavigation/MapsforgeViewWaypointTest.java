package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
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

	@Test
	public void showsTheWaypointAndTheDistanceToIt() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TinyMapFile.write(new File(Environment.getExternalStorageDirectory(), "Polaris_Navigation/Maps"), "london.map");

		ActivityController<MapsforgeViewWaypoint> controller = Robolectric.buildActivity(MapsforgeViewWaypoint.class,
				new Intent(app, MapsforgeViewWaypoint.class).putExtra("latitude", 51.506).putExtra("longitude", -0.125)
						.putExtra("myLat", 999.0).putExtra("myLng", 999.0).putExtra("mapName", "london.map")
						.putExtra("name", "Bridge").putExtra("autoCenterOn", false)).setup();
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
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		String report = ((TextView) screen.findViewById(R.id.distance_report)).getText().toString();
		assertTrue(report, report.contains(" mi") && report.endsWith("0\u00B0"));
		// Not destroyed: MapView.destroy waits for the frame buffer that the map's drawing thread
		// may hold locked under Robolectric.
		controller.pause().stop();
	}
}
