package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** MapsforgeMap started as OsmdroidMap's downloaded-maps menu starts it: the .map file on a 2D map. */
@RunWith(RobolectricTestRunner.class)
public class MapsforgeMapTest {

	@Test
	public void showsTheDownloadedMapFileAndSavesAWaypointAtThePin() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TinyMapFile.write(new File(Environment.getExternalStorageDirectory(), "Polaris_Navigation/Maps"), "london.map");

		ActivityController<MapsforgeMap> controller = Robolectric.buildActivity(MapsforgeMap.class,
				new Intent(app, MapsforgeMap.class).putExtra("mapName", "london.map")).setup();
		MapsforgeMap screen = controller.get();

		MapView mapView = (MapView) screen.findViewById(R.id.mapview);
		TileRendererLayer mapLayer = null;
		Marker pin = null;
		for (Layer layer : mapView.getLayerManager().getLayers()) {
			if (layer instanceof TileRendererLayer) mapLayer = (TileRendererLayer) layer;
			if (layer instanceof Marker) pin = (Marker) layer;
		}
		BoundingBox box = mapLayer.getMapDataStore().boundingBox();
		assertEquals(TinyMapFile.MIN_LAT, box.minLatitude, 1e-6);
		assertEquals(TinyMapFile.MAX_LON, box.maxLongitude, 1e-6);
		// The map opens on the centre of the file's area, with the pin there; a tap moves the pin.
		assertEquals(51.505, mapView.getModel().mapViewPosition.getCenter().latitude, 1e-6);
		assertEquals(51.505, pin.getLatLong().latitude, 1e-6);
		assertTrue(mapLayer.onTap(new LatLong(51.507, -0.128), null, null));
		assertEquals(new LatLong(51.507, -0.128), pin.getLatLong());

		// A waypoint saved from the map is stored at the pin, stamped in milliseconds.
		screen.findViewById(R.id.save_waypoint_from_map).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.waypoint_name)).setText("Gate");
		long before = System.currentTimeMillis();
		dialog.findViewById(R.id.save_waypoint_name_button).performClick();
		try (Cursor row = screen.waypointDb.rawQuery("SELECT Latitude, Longitude, TIMESTAMP FROM WAYPOINTS WHERE WaypointName = 'Gate'", null)) {
			assertTrue(row.moveToFirst());
			assertEquals(51.507, row.getDouble(0), 1e-6);
			assertEquals(-0.128, row.getDouble(1), 1e-6);
			assertTrue(row.getLong(2) >= before);
		}
		// Not destroyed: MapView.destroy waits for the frame buffer that the map's drawing thread
		// may hold locked under Robolectric.
		controller.pause().stop();
	}
}
