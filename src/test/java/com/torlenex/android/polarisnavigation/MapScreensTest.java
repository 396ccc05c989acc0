package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/**
 * The map screens as Waypoints' "Map" menu opens them for map_pref: a point tapped on the map
 * (a long press on the vtm map) is saved through waypoint_name_dialog as a waypoint.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** Opens Waypoints' map for the map_pref given and returns the screen it starts. */
	private <T extends Activity> T openMap(String mapPref, Class<T> screen) {
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		db.execSQL(GoogleMapScreen.CREATE_WAYPOINTS);
		db.execSQL("INSERT INTO WAYPOINTS VALUES ('Bridge', 51.505, -0.125, 10, 0)");
		db.close();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_pref", mapPref).putString("map_name", "england.map").commit();
		Waypoints waypoints = Robolectric.buildActivity(Waypoints.class).setup().get();
		shadowOf(waypoints).clickMenuItem(R.id.choice_map);
		Intent intent = shadowOf(waypoints).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T map = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return map;
	}

	private static void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private static void tap(View view, float x, float y, Duration hold) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(hold);
		touch(view, MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** Saves the pin under the name and returns the saved row's latitude and longitude. */
	private double[] saveAs(Activity map, String name) {
		map.findViewById(R.id.save_waypoint_from_map).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.waypoint_name)).setText(name);
		dialog.findViewById(R.id.save_waypoint_name_button).performClick();
		assertTrue(!dialog.isShowing());
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		Cursor row = db.rawQuery("SELECT Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = ?", new String[] {name});
		assertTrue(row.moveToFirst());
		double[] saved = {row.getDouble(0), row.getDouble(1)};
		row.close();
		db.close();
		return saved;
	}

	@Test
	public void googleMapTapBecomesAWaypoint() {
		MapII map = openMap("googlemap", MapII.class);
		View view = map.findViewById(R.id.map);
		tap(view, view.getWidth() / 2f, view.getHeight() / 4f, Duration.ZERO);
		double[] saved = saveAs(map, "North of the bridge");
		assertTrue(saved[0] > 51.505);
		assertEquals(-0.125, saved[1], 1e-3);
	}

	@Test
	public void osmdroidMapTapBecomesAWaypoint() {
		OsmdroidMapII map = openMap("openstreetmap", OsmdroidMapII.class);
		View view = map.findViewById(R.id.mapview);
		tap(view, view.getWidth() / 2f, view.getHeight() / 4f, Duration.ZERO);
		double[] saved = saveAs(map, "North of the bridge");
		assertTrue(saved[0] > 51.505);
		assertEquals(-0.125, saved[1], 1e-3);
	}

	@Test
	public void vectorMapLongPressBecomesAWaypoint() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TinyMapFile.write(app.getExternalFilesDir("Maps"), "england.map");
		MapsforgeMap3D map = openMap("downloadedmaps", MapsforgeMap3D.class);
		View view = map.findViewById(R.id.mapview);
		tap(view, view.getWidth() / 2f, view.getHeight() / 4f, Duration.ofMillis(800));
		double[] saved = saveAs(map, "North of the bridge");
		assertTrue(saved[0] > 51.505);
		assertEquals(-0.125, saved[1], 1e-3);
	}
}
