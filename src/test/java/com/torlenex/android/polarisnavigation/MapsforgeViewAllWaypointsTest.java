package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MapsforgeViewAllWaypoints opening a .map file that another app hands it (ACTION_VIEW). */
@RunWith(RobolectricTestRunner.class)
public class MapsforgeViewAllWaypointsTest {

	@Test
	public void showsAllWaypointsOnTheOpenedFileAndBackGoesToTheMenu() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File map = TinyMapFile.write(app.getExternalFilesDir("Download"), "london.map");
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
		db.execSQL("INSERT INTO WAYPOINTS VALUES ('Bridge', 51.506, -0.125, 10, 0), ('Tower', 51.508, -0.122, 12, 0)");
		db.close();

		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(map), "application/octet-stream");
		assertEquals(MapsforgeViewAllWaypoints.class.getName(),
				app.getPackageManager().resolveActivity(view.setPackage(app.getPackageName()), 0).activityInfo.name);
		ActivityController<MapsforgeViewAllWaypoints> controller = Robolectric.buildActivity(MapsforgeViewAllWaypoints.class, view).setup();
		MapsforgeViewAllWaypoints screen = controller.get();
		MapView mapView = (MapView) screen.findViewById(R.id.mapview);

		// Each saved waypoint has its pin, with its name kept on the pin's bubble.
		List<String> names = new ArrayList<>();
		for (Layer layer : mapView.getLayerManager().getLayers()) {
			if (layer instanceof WaypointMarker) names.add(((WaypointMarker) layer).bubble.waypointName);
		}
		assertEquals(List.of("Bridge", "Tower"), names);

		// Back leaves a file opened this way for the main menu.
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(PolarisMenuScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Not destroyed: MapView.destroy waits for the frame buffer that the map's drawing thread
		// may hold locked under Robolectric.
		controller.pause().stop();
	}
}
