/*
 * Runs the trail screen of each map engine on trails written straight into waypointDb or recorded
 * from the menu: TrailII for googlemap, OsmdroidTrailII for openstreetmap and MapsforgeTrail3D for
 * downloadedmaps. open() sets map_pref, lets TrailList.openTrail choose the engine, builds that
 * screen and sends it a fix at 51.5055 N, 0.124 W, which later becomes the saved waypoint's
 * position. check() then walks the shared popup menu: statistics, waypoint saving and its limit,
 * and the profile intent for GraphScreen. The vtm engine needs the TinyMapFile map written by
 * downloadedMap() before it opens.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.Layer;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The trail screen on each engine, opened as TrailList opens it, on a trail of three points
 * walking north 0.003 degree (333.585 m) a step in London.
 */
@RunWith(RobolectricTestRunner.class)
public class TrailScreensTest {

	/** The trail's points as Google's polyline encoding gives them, URL-encoded. */
	private static final String ENCODED = "gxiyHflWwQ%3FwQ%3F";

	/**
	 * The Robolectric application, which owns waypointDb and the default preferences.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Set when a trail is created and used by open() and check() to find the trail's table.
	 */
	private String tableName;

	@Before
	public void setUp() {
		// AsyncTasks run at once on the calling thread, so their results are in place when a test
		// idles and asserts.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// S.I. units make the statistics read in km, as check() expects.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("unit_pref", "S.I.").commit();
	}

	/** The trail "Ridge": points walking north from 51.501 N, 0.125 W, step millionths of a degree apart. */
	private void trail(int points, int step) {
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		tableName = TrailList.createTrail(db, "Ridge", true);
		for (int i = 0; i < points; i++) {
			// Latitude is stored in millionths of a degree, so step 3000 is 0.003 degree;
			// longitude -125000 is 0.125 W, and altitude is 20 m.
			db.execSQL("INSERT INTO " + tableName + " VALUES ('Ridge', ?, -125000, 20)", new Object[] {51501000 + i * step});
		}
		db.close();
	}

	/** The downloaded vector map of London that map_pref "downloadedmaps" opens. */
	private void downloadedMap() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The file name must match map_name for the downloadedmaps engine to find the map.
		TinyMapFile.write(app.getExternalFilesDir("Maps"), "england.map");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_name", "england.map").commit();
	}

	/** Opens the trail as TrailList does for the given map_pref; returns the engine's screen. */
	private Activity open(String mapPref, Class<? extends Activity> engine) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_pref", mapPref).commit();
		// A bare Activity is enough for openTrail to start the next screen, and its shadow records
		// the intent.
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		TrailList.openTrail(list, "Ridge", tableName);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(engine.getName(), intent.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(engine, intent).setup().get();
		// Idling lets the screen finish loading the trail before the fix arrives.
		shadowOf(Looper.getMainLooper()).idle();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5055);
		fix.setLongitude(-0.124);
		// This is the screen's current position; waypoints() expects a saved waypoint at exactly
		// this point.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	/** The screen shows the trail's three points, ending at its last one. */
	private static void assertShown(int points, double lastLat, double lastLng) {
		assertEquals(3, points);
		// 51.507 is the third point: 51.501 + 2 × 0.003.
		assertEquals(51.507, lastLat, 1e-9);
		assertEquals(-0.125, lastLng, 1e-9);
	}

	private static Intent profile(Activity screen) {
		menu(screen, R.id.profile);
		// The profile item opens GraphScreen, and the intent is returned so its extras can be
		// checked.
		Intent graph = shadowOf(screen).getNextStartedActivity();
		assertEquals(GraphScreen.class.getName(), graph.getComponent().getClassName());
		return graph;
	}

	private static void menu(Activity screen, int item) {
		screen.findViewById(R.id.menu_dots).performClick();
		// The dots button opens a PopupMenu. Its click listener is called directly with the chosen
		// item, and the looper is then idled so work the click posts has run.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int waypoints(String name) {
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		Cursor c = db.rawQuery("SELECT Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = ?", new String[] {name});
		int count = c.getCount();
		// Only the first matching row's coordinates are checked; the count is returned to the
		// caller.
		if (c.moveToFirst()) {
			assertEquals(51.5055, c.getDouble(0), 1e-9);
			assertEquals(-0.124, c.getDouble(1), 1e-9);
		}
		c.close();
		db.close();
		return count;
	}

	/** Statistics, a waypoint saved from the menu (the seventh opens Upgrade), the profile. */
	private void check(Activity screen, int statistics) {
		// Two steps of 333.585 m give 667.17 m, shown as 0.667 km.
		assertEquals("0.667 km", ((TextView) screen.findViewById(statistics)).getText().toString());

		menu(screen, R.id.create_waypoint);
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.waypoint_name)).setText("Summit");
		name.findViewById(R.id.save_waypoint_name_button).performClick();
		assertFalse(name.isShowing());
		assertEquals(1, waypoints("Summit"));

		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		// Five more rows bring WAYPOINTS to six, so the next create_waypoint is the seventh and
		// opens Upgrade with limit_type 1 instead of a name dialog.
		for (int i = 0; i < 5; i++) db.execSQL("INSERT INTO WAYPOINTS VALUES (?, 51.5, -0.12, 0, 0)", new Object[] {"W" + i});
		db.close();
		menu(screen, R.id.create_waypoint);
		Intent upgrade = shadowOf(screen).getNextStartedActivity();
		assertEquals(Upgrade.class.getName(), upgrade.getComponent().getClassName());
		assertEquals(1, upgrade.getIntExtra("limit_type", 0));

		Intent graph = profile(screen);
		assertEquals(ENCODED, graph.getStringExtra("googleLatLngString"));
		// All three points reach the profile, and trailWasTrimmed is false.
		assertEquals(3, graph.getIntExtra("trimmedTrailSize", 0));
		assertFalse(graph.getBooleanExtra("trailWasTrimmed", true));
		assertEquals("Ridge", graph.getStringExtra("trailName"));
		assertEquals(tableName, graph.getStringExtra("tableName"));
	}

	/** The points of the vtm screen's trail path. */
	private static List<org.oscim.core.GeoPoint> path(MapsforgeTrail3D screen) {
		List<org.oscim.core.GeoPoint> line = new ArrayList<>();
		// If several trail path layers exist, the last one wins; with none, the list stays empty.
		for (Layer layer : screen.map.layers()) {
			if (layer instanceof MapsforgeTrail3D.TrailPathLayer) line = ((MapsforgeTrail3D.TrailPathLayer) layer).getPoints();
		}
		return line;
	}

	/**
	 * A trail recorded from the menu on map_pref's engine from 51.501 N: three fixes 0.003 degree
	 * apart, five seconds each, then the screen's record button stops it. Returns the screen.
	 */
	private Activity recordAndStop(String mapPref, Class<? extends Activity> engine) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_pref", mapPref)
				.putString("gps_sampling_frequency_pref", "5000").commit();
		TrailsTest.fix(51.501);
		// The map_pref string is also the trail name, so the three recordings in one test never
		// clash on a taken name.
		PolarisMenuScreen menu = TrailsTest.recordFromMenu(mapPref);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(engine.getName(), intent.getComponent().getClassName());
		ServiceController<TrailRecordingService> service = Robolectric.buildService(TrailRecordingService.class,
				shadowOf((Application) app).getNextStartedService()).create().startCommand(0, 1);
		Activity screen = Robolectric.buildActivity(engine, intent).setup().get();
		// Fixes at 51.504, 51.507 and 51.510, five seconds apart.
		for (int i = 1; i <= 3; i++) TrailsTest.fix(51.501 + i * 0.003);

		menu(screen, R.id.record_button);
		// The record item must have stopped TrailRecordingService.
		assertEquals(TrailRecordingService.class.getName(), shadowOf((Application) app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		String table = intent.getStringExtra("tableName");
		// The trail is marked as no longer recording in ActiveTable.
		assertEquals(1, TrailsTest.count(db, "SELECT * FROM ActiveTable WHERE Recording = 0 AND TableName = '" + table + "'"));
		// Four rows: the menu's starting fix at 51.501 and the three that followed.
		assertEquals(4, TrailsTest.count(db, "SELECT * FROM " + table + " WHERE Lat IN (51501000, 51504000, 51507000, 51510000)"));
		db.close();
		return screen;
	}

	@Test
	public void recordedFromTheMenuAndStoppedOnEachEngine() throws Exception {
		recordAndStop("googlemap", TrailII.class);
		// The live length: the two steps after the first fix the screen saw.
		Activity osmdroid = recordAndStop("openstreetmap", OsmdroidTrailII.class);
		assertEquals("0.667 km", ((TextView) osmdroid.findViewById(R.id.trail_statistics)).getText().toString());
		downloadedMap();
		// The vtm path ends at the last recorded fix, 51.510.
		List<org.oscim.core.GeoPoint> line = path((MapsforgeTrail3D) recordAndStop("downloadedmaps", MapsforgeTrail3D.class));
		assertEquals(51.510, line.get(line.size() - 1).getLatitude(), 1e-9);
	}

	@Test
	public void googleTrailScreen() {
		trail(3, 3000);
		TrailII screen = (TrailII) open("googlemap", TrailII.class);
		List<LatLng> line = screen.trailPolyline2.getPoints();
		// trailPolyline2 holds the drawn trail, and its third point is checked as the end.
		assertShown(line.size(), line.get(2).latitude, line.get(2).longitude);
		check(screen, R.id.trail_statistics);
	}

	/** A tap beside the middle, lowest point of a trail at 30, 10 and 20 m opens its bubble, which says so. */
	@Test
	public void googleTrailBubbleMarksTheLowestPoint() {
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		tableName = TrailList.createTrail(db, "Ridge", true);
		int[] altitudes = {30, 10, 20};
		for (int i = 0; i < 3; i++) {
			// Altitudes of 30, 10 and 20 m put the lowest point in the middle, at 51.504.
			db.execSQL("INSERT INTO " + tableName + " VALUES ('Ridge', ?, -125000, ?)", new Object[] {51501000 + i * 3000, altitudes[i]});
		}
		db.close();
		TrailII screen = (TrailII) open("googlemap", TrailII.class);
		com.google.android.gms.maps.MapView view = screen.findViewById(R.id.map_view);
		GoogleMap[] map = new GoogleMap[1];
		// getMapAsync hands the map to a callback, so a one-element array carries it out of the
		// lambda; the idle below delivers it.
		view.getMapAsync(m -> map[0] = m);
		shadowOf(Looper.getMainLooper()).idle();
		// Screen position of the lowest point, taken from the map's projection.
		Point lowest = map[0].getProjection().toScreenLocation(new LatLng(51.504, -0.125));
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// A down and an up event 100 px left of the point make a tap beside it rather than on
			// it.
			view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, lowest.x - 100, lowest.y, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		com.google.android.gms.maps.model.Marker shown = null;
		for (com.google.android.gms.maps.model.Marker marker : map[0].getMarkers()) {
			// The marker whose info window is open after the tap.
			if (marker.isInfoWindowShown()) shown = marker;
		}
		assertEquals(51.504, shown.getPosition().latitude, 1e-9);
		TextView label = map[0].getInfoWindowAdapter().getInfoWindow(shown).findViewById(R.id.max_altitude);
		// The bubble's max_altitude view carries the min_altitude text for the lowest point.
		assertEquals(app.getString(R.string.min_altitude), label.getText().toString());
	}

	@Test
	public void osmdroidTrailScreen() {
		trail(3, 3000);
		OsmdroidTrailII screen = (OsmdroidTrailII) open("openstreetmap", OsmdroidTrailII.class);
		List<GeoPoint> flags = new ArrayList<>();
		for (Overlay overlay : ((MapView) screen.findViewById(R.id.mapview)).getOverlays()) {
			if (overlay instanceof Marker) flags.add(((Marker) overlay).getPosition());
		}
		assertEquals(2, flags.size()); // start and finish
		assertShown(3, flags.get(1).getLatitude(), flags.get(1).getLongitude());
		check(screen, R.id.trail_statistics);
	}

	@Test
	public void vtmTrailScreen() throws Exception {
		trail(3, 3000);
		downloadedMap();
		MapsforgeTrail3D screen = (MapsforgeTrail3D) open("downloadedmaps", MapsforgeTrail3D.class);
		List<org.oscim.core.GeoPoint> line = path(screen);
		assertShown(line.size(), line.get(2).getLatitude(), line.get(2).getLongitude());
		check(screen, R.id.trail_stats);
		menu(screen, R.id.us);
		// After switching to U.S. units, 667.17 m ÷ 1609.344 m per mile gives 0.4146, shown as
		// 0.414 mi.
		assertEquals("0.414 mi", ((TextView) screen.findViewById(R.id.trail_stats)).getText().toString());
	}

	/** Each engine halves a trail of 510 points or more for the profile and says so. */
	@Test
	public void longTrailReachesTheProfileThinned() throws Exception {
		// 600 points 10 millionths of a degree apart; halving gives the 300 checked below.
		trail(600, 10);
		downloadedMap();
		// Each open() rewrites map_pref, so the same trail is opened once on each engine.
		for (Activity screen : new Activity[] {open("googlemap", TrailII.class), open("openstreetmap", OsmdroidTrailII.class),
				open("downloadedmaps", MapsforgeTrail3D.class)}) {
			Intent graph = profile(screen);
			assertEquals(300, graph.getIntExtra("trimmedTrailSize", 0));
			assertTrue(graph.getBooleanExtra("trailWasTrimmed", false));
		}
	}
}
