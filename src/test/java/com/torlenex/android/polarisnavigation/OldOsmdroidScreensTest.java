/*
 * Starts each older osmdroid screen with the extras its caller puts, then checks what it draws: a
 * single waypoint, all stored waypoints, the live GPS position, a trail with its start and finish
 * markers, zoom, saving a waypoint and opening the profile graph. Shared state comes from the
 * app's waypointDb database, which tests fill with raw SQL before building a screen, and from the
 * default preferences, where the @Before method selects OpenStreetMap. GPS fixes arrive through
 * the shadow LocationManager. Two helpers find a titled marker or the pinned position view inside
 * the map.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;

/** The older osmdroid screens, started with the Intent their old-generation callers put. */
@RunWith(RobolectricTestRunner.class)
public class OldOsmdroidScreensTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void openStreetMap() {
		// What the callers write before starting them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_pref", "openstreetmap").commit();
	}

	/** A GPS fix at 47.5 N 8.25 E. */
	private void fix() {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(47.5);
		l.setLongitude(8.25);
		l.setTime(System.currentTimeMillis());
		// This point, 47.5 N 8.25 E, is what the position, trail and waypoint tests below expect
		// to find.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Finds a marker by title among the map's overlays and one level inside any FolderOverlay;
	 * deeper folders are not searched. The first match wins, and no match fails the test with the
	 * title in the message.
	 */
	private static Marker marker(MapView map, String title) {
		for (Overlay o : map.getOverlays()) {
			if (o instanceof Marker && title.equals(((Marker) o).getTitle())) return (Marker) o;
			if (o instanceof FolderOverlay) {
				for (Overlay item : ((FolderOverlay) o).getItems()) {
					if (item instanceof Marker && title.equals(((Marker) item).getTitle())) return (Marker) item;
				}
			}
		}
		throw new AssertionError("no marker " + title);
	}

	/** The GPS position marker pinned on the map (a view placed at a GeoPoint). */
	private static GeoPoint pinnedView(MapView map) {
		// Scans the children from the last one back, so the most recently added ImageView placed
		// with MapView.LayoutParams is the one whose GeoPoint is returned.
		for (int i = map.getChildCount() - 1; i >= 0; i--) {
			View v = map.getChildAt(i);
			if (v instanceof ImageView && v.getLayoutParams() instanceof MapView.LayoutParams) {
				return (GeoPoint) ((MapView.LayoutParams) v.getLayoutParams()).geoPoint;
			}
		}
		throw new AssertionError("no pinned view");
	}

	@Test
	public void viewWaypointShowsTheWaypoint() {
		// MapsforgeViewWaypoint's extras for its OpenStreetMap item.
		Intent intent = new Intent(app, OsmdroidViewWaypoint.class).putExtra("latitude", 46.5).putExtra("longitude", 7.25)
				.putExtra("myLat", 999d).putExtra("myLng", 999d).putExtra("name", "Hut").putExtra("zoom_level", 12)
				.putExtra("autoCenterOn", false);
		OsmdroidViewWaypoint a = Robolectric.buildActivity(OsmdroidViewWaypoint.class, intent).setup().get();
		MapView map = a.findViewById(R.id.mapview);
		GeoPoint p = marker(map, "Hut").getPosition();
		assertEquals(46.5, p.getLatitude(), 1e-6);
		assertEquals(7.25, p.getLongitude(), 1e-6);
	}

	@Test
	public void viewAllWaypointsShowsEveryStoredWaypoint() {
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", 0, null);
		// The table is created only if it is absent; the altitude of -1000 and the timestamp of 0
		// fill columns these tests do not read.
		db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
		db.execSQL("INSERT INTO WAYPOINTS VALUES('Hut', 46.5, 7.25, -1000, 0)");
		db.execSQL("INSERT INTO WAYPOINTS VALUES('Lake', 46.75, 7.5, -1000, 0)");
		db.close();
		// MapsforgeViewAllWaypoints' extras.
		Intent intent = new Intent(app, OsmdroidViewAllWaypoints.class).putExtra("zoom_level", 10).putExtra("autoCenterOn", false);
		OsmdroidViewAllWaypoints a = Robolectric.buildActivity(OsmdroidViewAllWaypoints.class, intent).setup().get();
		MapView map = a.findViewById(R.id.mapview);
		assertEquals(46.5, marker(map, "Hut").getPosition().getLatitude(), 1e-6);
		assertEquals(7.5, marker(map, "Lake").getPosition().getLongitude(), 1e-6);
	}

	@Test
	public void currentPositionShowsTheLivePosition() {
		// CurrentPosition's extra: the position it displayed.
		Intent intent = new Intent(app, OsmdroidCurrentPosition.class).putExtra("coordinates", new double[] {47.0, 8.0});
		OsmdroidCurrentPosition a = Robolectric.buildActivity(OsmdroidCurrentPosition.class, intent).setup().get();
		MapView map = a.findViewById(R.id.mapview);
		// The screen opens at the passed 47.0, 8.0, so finding 47.5, 8.25 afterwards shows that
		// the pinned view follows the fix.
		fix();
		GeoPoint here = pinnedView(map);
		assertEquals(47.5, here.getLatitude(), 1e-6);
		assertEquals(8.25, here.getLongitude(), 1e-6);
	}

	@Test
	public void mapShowsTheGpsPosition() {
		// MapsforgeMap starts it with no extras, after writing map_pref.
		OsmdroidMap a = Robolectric.buildActivity(OsmdroidMap.class, new Intent(app, OsmdroidMap.class)).setup().get();
		MapView map = a.findViewById(R.id.mapview);
		fix();
		// currentPositionMarker is read directly from the activity and must be both on the map and
		// at the fix.
		GeoPoint here = a.currentPositionMarker.getPosition();
		assertTrue(map.getOverlays().contains(a.currentPositionMarker));
		assertEquals(47.5, here.getLatitude(), 1e-6);
		assertEquals(8.25, here.getLongitude(), 1e-6);
	}

	/** The stored trail Walk, opened as MapsforgeTrail's OpenStreetMap item opens it while the given table records. */
	private OsmdroidTrail openTrail(String recording) {
		// Points in millionths of a degree, as the trail tables hold them.
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", 0, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS Walk (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT)");
		// 46500000 is 46.5 degrees and 7250000 is 7.25, which is where the Start marker is
		// expected.
		db.execSQL("INSERT INTO Walk VALUES('Walk', 46500000, 7250000, 1000)");
		db.execSQL("INSERT INTO Walk VALUES('Walk', 46510000, 7260000, 1010)");
		db.execSQL("INSERT INTO Walk VALUES('Walk', 46520000, 7280000, 1020)");
		// ActiveTable is created without IF NOT EXISTS, so openTrail can run only once per test;
		// its single row names the table being recorded, with Recording set to 1.
		db.execSQL("CREATE TABLE ActiveTable (TableName TEXT, Recording INTEGER)");
		db.execSQL("INSERT INTO ActiveTable VALUES(?, 1)", new Object[] {recording});
		db.close();
		// trailName and tableName both name the Walk table, so the three rows above become the
		// drawn trail.
		Intent intent = new Intent(app, OsmdroidTrail.class).putExtra("trailName", "Walk").putExtra("tableName", "Walk")
				.putExtra("zoom_level", 13).putExtra("autoCenterOn", false);
		return Robolectric.buildActivity(OsmdroidTrail.class, intent).setup().get();
	}

	@Test
	public void trailShowsItsPointsAndExtendsThemWhileRecording() {
		OsmdroidTrail a = openTrail("Walk");
		MapView map = a.findViewById(R.id.mapview);
		assertEquals(3, a.trailPoints.size());
		assertTrue(map.getOverlays().contains(a.locationOverlay));
		assertEquals(46.5, marker(map, "Start").getPosition().getLatitude(), 1e-6);
		// Finish is the last row, whose longitude of 7280000 gives 7.28.
		assertEquals(7.28, marker(map, "Finish").getPosition().getLongitude(), 1e-6);
		// A fix while recording extends the drawn trail.
		fix();
		// The fix is appended after the three stored points, which puts it at index 3.
		assertEquals(4, a.trailPoints.size());
		assertEquals(8.25, a.trailPoints.get(3).getLongitude(), 1e-6);
	}

	@Test
	public void trailIsNotExtendedWhileAnotherTrailRecordsAndItsDotsMenuOnlyExits() {
		OsmdroidTrail a = openTrail("Other");
		fix();
		// With ActiveTable naming Other, the fix leaves the three stored points unchanged.
		assertEquals(3, a.trailPoints.size());
		a.findViewById(R.id.menu_dots).performClick();
		PopupMenu dots = ShadowPopupMenu.getLatestPopupMenu();
		// The dots menu holds exactly one item, and selecting menu_exit through its listener
		// finishes the screen.
		assertEquals(1, dots.getMenu().size());
		shadowOf(dots).getOnMenuItemClickListener().onMenuItemClick(dots.getMenu().findItem(R.id.menu_exit));
		assertTrue(a.isFinishing());
	}

	@Test
	public void mapPlusButtonZoomsIn() {
		OsmdroidMap a = Robolectric.buildActivity(OsmdroidMap.class, new Intent(app, OsmdroidMap.class)).setup().get();
		MapView map = a.findViewById(R.id.mapview);
		double zoom = map.getZoomLevelDouble();
		a.findViewById(R.id.zoom_plus).performClick();
		// idleFor advances the shadow clock by two seconds so the zoom has settled before the
		// level is read; the plus button must raise it by exactly 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(zoom + 1, map.getZoomLevelDouble(), 1e-6);
	}

	@Test
	public void trailSavesTheFixAsAWaypointAndMakesItsPhotoUri() {
		// The save path is run with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()); // one root, as on a device
		OsmdroidTrail a = openTrail("Walk");
		fix();
		// The options menu's "save current" item.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// The save item is found by comparing its title with the save_current string.
		for (int i = 0; i < menu.size(); i++) {
			if (app.getString(R.string.save_current).equals(menu.getItem(i).getTitle().toString())) {
				a.onOptionsItemSelected(menu.getItem(i));
			}
		}
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.waypoint_name)).setText("Gate");
		// The name dialog's button writes the row, which must hold the fix from above, 47.5, 8.25.
		name.findViewById(R.id.save_waypoint_name_button).performClick();
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", 0, null);
		Cursor row = db.rawQuery("SELECT Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = 'Gate'", null);
		assertTrue(row.moveToFirst());
		assertEquals(47.5, row.getDouble(0), 1e-6);
		assertEquals(8.25, row.getDouble(1), 1e-6);
		row.close();
		db.close();
	}

	@Test
	public void trailProfileIncludesThePointsRecordedSinceOpening() throws Exception {
		OsmdroidTrail a = openTrail("Walk");
		fix();
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(53962));
		Intent graph = shadowOf(a).getNextStartedActivity();
		assertEquals(GraphScreen.class.getName(), graph.getComponent().getClassName());
		// Four points are handed over: the three stored ones plus the fix recorded after opening.
		assertEquals(4, graph.getIntExtra("trimmedTrailSize", 0));
		// The expected path is the same four points, encoded by PolylineEncoder with the same
		// argument and then URL-encoded as UTF-8, so both the order and the added fix matter.
		String path = PolylineEncoder.encode(Arrays.asList(new GeoPoint(46.5, 7.25), new GeoPoint(46.51, 7.26),
				new GeoPoint(46.52, 7.28), new GeoPoint(47.5, 8.25)), 10);
		assertEquals(URLEncoder.encode(path, "UTF-8"), graph.getStringExtra("googleLatLngString"));
	}

	@Test
	public void currentPositionReticuleTurnedOffStaysOffOnAnotherMap() {
		Intent intent = new Intent(app, OsmdroidCurrentPosition.class).putExtra("coordinates", new double[] {47.0, 8.0});
		OsmdroidCurrentPosition a = Robolectric.buildActivity(OsmdroidCurrentPosition.class, intent).setup().get();
		MapView map = a.findViewById(R.id.mapview);
		long now = SystemClock.uptimeMillis();
		// An ACTION_DOWN at (100, 100) goes through the activity's dispatchTouchEvent before the
		// tripod button is clicked, and the event is recycled once it has been dispatched.
		MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0);
		a.dispatchTouchEvent(touch);
		touch.recycle();
		a.findViewById(R.id.survey_tripod).performClick();
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(R.id.operational_charts));
		// After the switch to operational charts, every overlay is checked and none may be a
		// ReticuleOverlay; a failure names the offending class.
		for (Overlay o : map.getOverlays()) assertTrue(o.getClass().getName(), !(o instanceof OsmdroidCurrentPosition.ReticuleOverlay));
	}
}
