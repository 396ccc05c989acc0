package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

/**
 * The map screens as Waypoints' "Map" menu opens them for map_pref: a point tapped on the map
 * (a long press on the vtm map) is saved through waypoint_name_dialog as a waypoint.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Opens Waypoints' menu item for the map_pref given (map_name england.map for the downloaded
	 * maps) and returns the screen it starts, checked to be the one expected.
	 */
	static <T extends Activity> T openFromWaypoints(int menuItem, String mapPref, Class<T> screen) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("map_pref", mapPref).putString("map_name", "england.map").commit();
		Waypoints waypoints = Robolectric.buildActivity(Waypoints.class).setup().get();
		shadowOf(waypoints).clickMenuItem(menuItem);
		Intent intent = shadowOf(waypoints).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T map = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return map;
	}

	/** Saves the waypoint Bridge and opens Waypoints' map for the map_pref given. */
	private <T extends Activity> T openMap(String mapPref, Class<T> screen) {
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		db.execSQL(GoogleMapScreen.CREATE_WAYPOINTS);
		db.execSQL("INSERT INTO WAYPOINTS VALUES ('Bridge', 51.505, -0.125, 10, 0)");
		db.close();
		return openFromWaypoints(R.id.choice_map, mapPref, screen);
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

	/**
	 * Taps (or, for vtm, long-presses) the map a quarter of its height from the top, above the
	 * waypoint it opened on, saves the pin under a name and checks the row lies north of it.
	 */
	private void tapNorthAndSave(Activity map, int mapId, Duration hold) {
		View view = map.findViewById(mapId);
		tap(view, view.getWidth() / 2f, view.getHeight() / 4f, hold);
		map.findViewById(R.id.save_waypoint_from_map).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.waypoint_name)).setText("North of the bridge");
		dialog.findViewById(R.id.save_waypoint_name_button).performClick();
		assertTrue(!dialog.isShowing());
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		Cursor row = db.rawQuery("SELECT Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = 'North of the bridge'", null);
		assertTrue(row.moveToFirst());
		assertTrue(row.getDouble(0) > 51.505);
		assertEquals(-0.125, row.getDouble(1), 1e-3);
		row.close();
		db.close();
	}

	@Test
	public void googleMapTapBecomesAWaypoint() {
		tapNorthAndSave(openMap("googlemap", MapII.class), R.id.map, Duration.ZERO);
	}

	@Test
	public void osmdroidMapTapBecomesAWaypoint() {
		tapNorthAndSave(openMap("openstreetmap", OsmdroidMapII.class), R.id.mapview, Duration.ZERO);
	}

	@Test
	public void vectorMapLongPressBecomesAWaypoint() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TinyMapFile.write(app.getExternalFilesDir("Maps"), "england.map");
		tapNorthAndSave(openMap("downloadedmaps", MapsforgeMap3D.class), R.id.mapview, Duration.ofMillis(800));
	}

	@Test
	public void vectorMapLayersAndDotsButtonsShowAndOpenTheirMenus() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TinyMapFile.write(app.getExternalFilesDir("Maps"), "england.map");
		Activity map = openMap("downloadedmaps", MapsforgeMap3D.class);
		View layers = map.findViewById(R.id.map_layers_button);
		View dots = map.findViewById(R.id.menu_dots);
		assertTrue(layers.getWidth() > 0 && layers.getHeight() > 0);
		assertTrue(dots.getWidth() > 0 && dots.getHeight() > 0);

		dots.performClick();
		assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.utm) != null);
		assertEquals(9, ShadowPopupMenu.getLatestPopupMenu().getMenu().size()); // only the items it acts on
		layers.performClick();
		ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(app.getString(R.string.menu_topo_map), types.getAdapter().getItem(0).toString());
	}
}
