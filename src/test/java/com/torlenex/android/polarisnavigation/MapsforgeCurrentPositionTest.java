/*
 * Starts MapsforgeCurrentPosition on a small london.map written under Polaris_Navigation/Maps,
 * with an intent carrying the start position 51.505, -0.125, the map name and the autoCenterOn
 * flag. GPS fixes are fed through Robolectric's shadow LocationManager and the main looper is
 * idled so the screen's listener has run before the map's layers and centre are read. The pin is
 * found among the MapView's layers as the WaypointMarker that has a bubble. Each test stops the
 * controller without destroying it.
 */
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
import org.mapsforge.map.layer.Layer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MapsforgeCurrentPosition started as OsmdroidCurrentPosition starts it: the position on the .map file. */
@RunWith(RobolectricTestRunner.class)
public class MapsforgeCurrentPositionTest {

	@Test
	public void showsThePositionOnTheMapAndFollowsTheFix() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// autoCenterOn false, so this test only checks that the pin follows the fix, not the map
		// centre.
		ActivityController<MapsforgeCurrentPosition> controller = open(false);
		MapsforgeCurrentPosition screen = controller.get();
		MapView mapView = (MapView) screen.findViewById(R.id.mapview);

		// The map is centred on the position, which the position pin marks.
		assertEquals(51.505, mapView.getModel().mapViewPosition.getCenter().latitude, 1e-6);
		assertEquals(51.505, pin(mapView).getLatLong().latitude, 1e-6);
		assertEquals(app.getString(R.string.your_current_position),
				((TextView) screen.findViewById(R.id.distance_report)).getText().toString());

		// A GPS fix moves the pin and shows its coordinate bubble there.
		sendFix(51.507, -0.128);
		WaypointMarker pin = pin(mapView);
		assertEquals(51.507, pin.getLatLong().latitude, 1e-6);
		assertTrue(mapView.getLayerManager().getLayers().contains(pin.bubble));
		assertEquals(-0.128, pin.bubble.getLatLong().longitude, 1e-6);
		// Not destroyed: MapView.destroy waits for the frame buffer that the map's drawing thread
		// may hold locked under Robolectric.
		controller.pause().stop();
	}

	@Test
	public void withAutoCentreOnTheMapFollowsTheFix() throws Exception {
		ActivityController<MapsforgeCurrentPosition> controller = open(true);
		MapView mapView = (MapView) controller.get().findViewById(R.id.mapview);
		// With autoCenterOn true the fix at 51.507 must also move the map centre from 51.505 to
		// 51.507.
		sendFix(51.507, -0.128);
		assertEquals(51.507, mapView.getModel().mapViewPosition.getCenter().latitude, 1e-6);
		controller.pause().stop();
	}

	/** The screen on london.map at 51.505, -0.125, as OsmdroidCurrentPosition opens it. */
	private static ActivityController<MapsforgeCurrentPosition> open(boolean autoCenterOn) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The map file is written on every open, into the folder the screen reads .map files from
		// by name.
		TinyMapFile.write(new File(Environment.getExternalStorageDirectory(), "Polaris_Navigation/Maps"), "london.map");
		return Robolectric.buildActivity(MapsforgeCurrentPosition.class,
				new Intent(app, MapsforgeCurrentPosition.class).putExtra("latitude", 51.505).putExtra("longitude", -0.125)
						.putExtra("mapName", "london.map").putExtra("autoCenterOn", autoCenterOn)).setup();
	}

	private static void sendFix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Delivery of the simulated fix is only observed after the main looper has run its queued
		// work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static WaypointMarker pin(MapView mapView) {
		for (Layer layer : mapView.getLayerManager().getLayers()) {
			// Returns the first WaypointMarker with a non-null bubble, or null when there is none,
			// in which case the callers' assertions fail on null.
			if (layer instanceof WaypointMarker && ((WaypointMarker) layer).bubble != null) return (WaypointMarker) layer;
		}
		return null;
	}
}
