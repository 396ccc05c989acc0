/*
 * Opens MapsforgeTrail on a saved trail drawn over a small london.map, after seeding waypointDb
 * with the trail table Walk_1, three waypoints and an ActiveTable row that names which table, if
 * any, is recording. The tests then read the screen's trail layer, finish point and database, and
 * drive it with simulated GPS fixes and menu clicks. The waypoint limit is checked both ways: with
 * three waypoints stored the save menu item leads to the limit dialog and Upgrade, and with one
 * deleted it opens the name dialog and stores the fix. Each test stops the controller without
 * destroying it.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** MapsforgeTrail started as OsmdroidTrail starts it: a saved trail drawn on the .map file. */
@RunWith(RobolectricTestRunner.class)
public class MapsforgeTrailTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** The trail Walk_1 on london.map, with three waypoints stored, opened while the given table records. */
	private ActivityController<MapsforgeTrail> open(String recording) throws Exception {
		// The tables are created without IF NOT EXISTS, so open can run only once per test against
		// a fresh database.
		TinyMapFile.write(new File(Environment.getExternalStorageDirectory(), "Polaris_Navigation/Maps"), "london.map");
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		// Stored in microdegrees: 51504000, -128000 becomes 51.504, -0.128, the first point
		// asserted below.
		db.execSQL("CREATE TABLE Walk_1 (Name TEXT, Lat REAL, Lng REAL)"); // microdegrees, as the screens write them
		db.execSQL("INSERT INTO Walk_1 VALUES ('Walk', 51504000, -128000), ('Walk', 51505000, -126000), ('Walk', 51506000, -124000)");
		db.execSQL("CREATE TABLE WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
		db.execSQL("INSERT INTO WAYPOINTS VALUES ('A', 51.5, -0.12, 0, 0), ('B', 51.5, -0.12, 0, 0), ('C', 51.5, -0.12, 0, 0)");
		db.execSQL("CREATE TABLE ActiveTable (TableName TEXT, Recording INTEGER)");
		// open(null) stores (null, 0), meaning nothing records; open("Other") stores ("Other", 1),
		// a table other than Walk_1.
		db.execSQL("INSERT INTO ActiveTable VALUES (?, ?)", new Object[] {recording, recording == null ? 0 : 1});
		db.close();
		return Robolectric.buildActivity(MapsforgeTrail.class,
				new Intent(app, MapsforgeTrail.class).putExtra("mapName", "london.map").putExtra("trailName", "Walk")
						.putExtra("tableName", "Walk_1").putExtra("autoCenterOn", false)).setup();
	}

	@Test
	public void drawsTheTrailWithItsStartAndFinishAndKeepsTheWaypointLimit() throws Exception {
		ActivityController<MapsforgeTrail> controller = open(null);
		MapsforgeTrail screen = controller.get();
		MapView mapView = (MapView) screen.findViewById(R.id.mapview);

		// The trail's line on the map, from its start to its finish.
		assertEquals(3, screen.trailLayer.getLatLongs().size());
		assertEquals(new LatLong(51.504, -0.128), screen.trailLayer.getLatLongs().get(0));
		// The finish is the last row, 51506000, -124000, read as 51.506, -0.124.
		assertEquals(new LatLong(51.506, -0.124), screen.finishPoint);
		assertEquals(true, mapView.getLayerManager().getLayers().contains(screen.trailLayer));

		// Saving a fourth waypoint: the free version's limit, whose OK opens Upgrade naming it.
		shadowOf(screen).clickMenuItem(21864);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent upgrade = shadowOf(screen).getNextStartedActivity();
		assertEquals(Upgrade.class.getName(), upgrade.getComponent().getClassName());
		assertEquals(true, upgrade.getBooleanExtra("limits", false));
		// limit_type 1 names the waypoint limit, and the boolean extra limits is set to true with
		// it.
		assertEquals(1, upgrade.getIntExtra("limit_type", 0));
		// Not destroyed: MapView.destroy waits for the frame buffer that the map's drawing thread
		// may hold locked under Robolectric.
		controller.pause().stop();
	}

	@Test
	public void leavingTheScreenSavesThePositionOfTheLastFix() throws Exception {
		ActivityController<MapsforgeTrail> controller = open(null);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.507);
		fix.setLongitude(-0.122);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		// Only paused, and the table is read before stop, so the last fix has to be written by the
		// time onPause returns.
		controller.pause();
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		// TOTALDISTANCETABLE is not created in open, so the screen makes it; Lat reads back in
		// degrees, 51.507, not microdegrees.
		Cursor saved = db.rawQuery("SELECT Lat, Lng FROM TOTALDISTANCETABLE", null);
		assertTrue(saved.moveToFirst());
		assertEquals(51.507, saved.getDouble(0), 1e-6);
		saved.close();
		db.close();
		controller.stop();
	}

	@Test
	public void savesTheCurrentPositionAsAWaypointStampedInMilliseconds() throws Exception {
		ActivityController<MapsforgeTrail> controller = open(null);
		MapsforgeTrail screen = controller.get();
		// Two waypoints remain, so the same menu item now opens the name dialog instead of the
		// limit dialog.
		screen.database.execSQL("DELETE FROM WAYPOINTS WHERE WaypointName = 'C'"); // under the limit of three
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.507);
		fix.setLongitude(-0.122);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		shadowOf(screen).clickMenuItem(21864);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.waypoint_name)).setText("Gate");
		// A timestamp at or after this millisecond clock reading shows the row is stamped in
		// milliseconds; a stamp in seconds would be about a thousand times smaller.
		long before = System.currentTimeMillis();
		dialog.findViewById(R.id.save_waypoint_name_button).performClick();
		try (Cursor row = screen.database.rawQuery("SELECT Latitude, TIMESTAMP FROM WAYPOINTS WHERE WaypointName = 'Gate'", null)) {
			assertTrue(row.moveToFirst());
			assertEquals(51.507, row.getDouble(0), 1e-6);
			assertTrue(row.getLong(1) >= before);
		}
		controller.pause().stop();
	}

	@Test
	public void isNotExtendedWhileAnotherTrailRecordsAndItsDotsMenuListsTheFormats() throws Exception {
		ActivityController<MapsforgeTrail> controller = open("Other");
		MapsforgeTrail screen = controller.get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.507);
		fix.setLongitude(-0.122);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		// Still the three stored points: while ActiveTable names Other as recording, the fix is
		// not appended to Walk_1.
		assertEquals(3, screen.trailLayer.getLatLongs().size());
		screen.findViewById(R.id.menu_dots).performClick();
		// The dots menu of this screen holds six items.
		assertEquals(6, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
		controller.pause().stop();
	}
}
