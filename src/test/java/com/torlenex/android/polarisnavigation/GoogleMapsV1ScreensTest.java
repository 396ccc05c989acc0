/*
 * Starts the Google Maps v1 activities under Robolectric with the extras their callers pass and
 * checks what each shows. The cases are touch coordinates in the header, a trail drawn by dragging
 * and saved to the "waypointDb" SQLite database up to a limit, venues fetched from a local HTTP
 * stub, and pins for a given position, a stored trail and every waypoint. Tests that read data
 * first create their own tables in that database through the application context. The touch and
 * onScreen helpers turn view coordinates into dispatched MotionEvents.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The Google Maps v1 screens of the older build, started as their old callers start them. */
@RunWith(RobolectricTestRunner.class)
public class GoogleMapsV1ScreensTest {

	/**
	 * Application context used to open "waypointDb" and to reach the location service.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Sends one single-pointer event stamped with the current uptime, with downTime and meta state
	 * left at 0.
	 */
	private static void touch(View target, int action, float x, float y) {
		target.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** Screen pixels of a point of the map view. */
	private static int[] onScreen(View map, int x, int y) {
		// Adds the view's screen offset, so an event dispatched to the decor view lands on that
		// map point; a map at (0, 48) and point (10, 10) give (10, 58).
		int[] at = new int[2];
		map.getLocationOnScreen(at);
		return new int[] {at[0] + x, at[1] + y};
	}

	@Test
	public void touchMapShowsThePreviousTouchAndPinsTheLatest() {
		Map map = Robolectric.buildActivity(Map.class).setup().get();
		MapView view = map.findViewById(R.id.mapView);
		// The header reports the touch before the latest one, so after this first tap it still
		// shows the screen's starting coordinates.
		touch(view, MotionEvent.ACTION_UP, 10, 10);
		assertEquals("Lat: 50.450372  Lon: -104.612957", ((TextView) map.findViewById(R.id.header)).getText().toString());
		// The projection turns the first touch back into a GeoPoint, which the header must show
		// once the second touch arrives.
		GeoPoint first = view.getProjection().fromPixels(10, 10);
		touch(view, MotionEvent.ACTION_UP, 200, 200);
		assertEquals("Lat: " + first.getLatitudeE6() / 1e6 + "  Lon: " + first.getLongitudeE6() / 1e6,
				((TextView) map.findViewById(R.id.header)).getText().toString());
		// Repeated touches move a single pin overlay rather than adding one per touch.
		assertEquals(1, view.getOverlays().size());
	}

	/**
	 * Enters drawing mode as its button would, then drags across the middle of the map from a
	 * quarter to three quarters of its width. The events go to the decor view in screen
	 * coordinates, so they pass through the whole view tree.
	 */
	private void drawAcross(MapTrailDrawer drawer) {
		drawer.drawPath(null);
		View map = drawer.findViewById(R.id.mapView);
		int[] a = onScreen(map, map.getWidth() / 4, map.getHeight() / 2);
		int[] b = onScreen(map, map.getWidth() * 3 / 4, map.getHeight() / 2);
		View root = drawer.getWindow().getDecorView();
		touch(root, MotionEvent.ACTION_DOWN, a[0], a[1]);
		touch(root, MotionEvent.ACTION_MOVE, b[0], b[1]);
		touch(root, MotionEvent.ACTION_UP, b[0], b[1]);
	}

	@Test
	public void drawnTrailIsSavedAndTheFourthIsRefused() {
		// Two trails are already listed in AllTables, so the save after the next one reaches the
		// limit.
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE AllTables (Name TEXT, TableName TEXT)");
		db.execSQL("INSERT INTO AllTables VALUES ('One', 'T1'), ('Two', 'T2')");
		db.close();
		MapTrailDrawer drawer = Robolectric.buildActivity(MapTrailDrawer.class).setup().get();
		// Lets work the activity posted at startup finish before saving.
		shadowOf(Looper.getMainLooper()).idle();

		// Saving before anything is drawn shows the zero-trails alert instead of the name dialog.
		drawer.saveTrail(null);
		assertEquals(drawer.getString(R.string.there_are_zero_trails), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		drawAcross(drawer);
		// The drawn length is reported in miles.
		assertTrue(((TextView) drawer.findViewById(R.id.map_message)).getText().toString().endsWith(" mi"));
		drawer.saveTrail(null);
		Dialog name = ShadowDialog.getLatestDialog();
		name.findViewById(R.id.save_trail_name_button).performClick();
		assertTrue(name.isShowing()); // an empty name is refused
		((EditText) name.findViewById(R.id.trail_name)).setText("Ridge walk");
		name.findViewById(R.id.save_trail_name_button).performClick();
		db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		// The saved trail's AllTables row names the table that holds its points.
		Cursor row = db.rawQuery("SELECT TableName FROM AllTables WHERE Name = 'Ridge walk'", null);
		assertTrue(row.moveToFirst());
		Cursor points = db.rawQuery("SELECT Lat, Lng FROM " + row.getString(0), null);
		// At least the drag's start and end points are stored.
		assertTrue(points.getCount() >= 2);
		points.close();
		row.close();
		db.close();

		// With three trails saved, the limit alert appears instead of the name dialog, and its
		// positive button opens Upgrade with limit_type 2.
		drawAcross(drawer);
		drawer.saveTrail(null);
		AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(drawer.getString(R.string.two_trail_limit), shadowOf(limit).getMessage());
		limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent upgrade = shadowOf(drawer).getNextStartedActivity();
		assertEquals(Upgrade.class.getName(), upgrade.getComponent().getClassName());
		assertEquals(2, upgrade.getIntExtra("limit_type", 0));
	}

	@Test
	public void placesNearMeAreFetchedAndATappedOneAsksForDirections() throws Exception {
		// Port 0 lets the system pick a free port, and query keeps the raw query string of the
		// last request.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String[] query = new String[1];
		server.createContext("/v2/venues/search", exchange -> {
			query[0] = exchange.getRequestURI().getRawQuery();
			// Two venues at 1609.344 m and 3218.688 m, exactly 1 and 2 statute miles.
			byte[] body = ("{\"response\":{\"venues\":[{\"name\":\"Cafe\",\"location\":{\"lat\":51.501,\"lng\":-0.142,\"distance\":1609.344}},"
					+ "{\"name\":\"Museum\",\"location\":{\"lat\":51.496,\"lng\":-0.176,\"distance\":3218.688}}]}}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Points the activity's venue search at the stub.
		MyPlacesMap.venueSearchHost = "http://127.0.0.1:" + server.getAddress().getPort();
		// AsyncTasks run on the calling thread, so the fetch completes before the looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try {
			Intent intent = new Intent(app, MyPlacesMap.class).putExtra("latitude", 51.5).putExtra("longitude", -0.14)
					.putExtra("query", "coffee").putExtra("radius", 5).putExtra("categoryId", "").putExtra("zoom_level", 14);
			MyPlacesMap places = Robolectric.buildActivity(MyPlacesMap.class, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			// The radius extra of 5 goes out as radius=5000, after ll and query.
			assertTrue(query[0], query[0].startsWith("ll=51.5,-0.14&query=coffee&radius=5000&"));
			assertEquals(2, places.markerOverlay.size());
			assertEquals("Cafe", places.markerOverlay.getItem(0).getTitle());
			// 1609.344 m becomes the snippet "1 mi".
			assertEquals("1 mi", places.markerOverlay.getItem(0).getSnippet());

			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(51.5005);
			fix.setLongitude(-0.141);
			// A simulated GPS fix makes the activity create its location marker view.
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idle();
			assertNotNull(places.locationMarkerView);

			ListView list = places.findViewById(R.id.venue_list);
			// Tapping the second venue asks for directions; Google Maps is not installed here, and
			// the alert title says so.
			list.performItemClick(null, 1, 1);
			assertEquals(places.getString(R.string.google_maps_is_not_installed),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		} finally {
			// Stopped in finally so the port is freed even if an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void currentPositionIsPinnedAndATapShowsItsCoordinates() {
		// The coordinates extra is a latitude, longitude pair in degrees.
		Intent intent = new Intent(app, CurrentPosition.class).putExtra("coordinates", new double[] {51.5007292, -0.1246254});
		CurrentPosition screen = Robolectric.buildActivity(CurrentPosition.class, intent).setup().get();
		MapView map = screen.findViewById(R.id.mapView);
		// 51.5007292 degrees becomes 51500729 microdegrees, so the map is centred on the given
		// position.
		assertEquals(51500729, map.getMapCenter().getLatitudeE6());
		assertEquals(screen.getString(R.string.your_current_position), ((TextView) screen.findViewById(R.id.map_message)).getText().toString());
		// A tap 5 pixels above the pin's anchor point still hits it and toasts its coordinates.
		Point pin = map.getProjection().toPixels(map.getMapCenter(), null);
		touch(map, MotionEvent.ACTION_UP, pin.x, pin.y - 5);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("51.500729"));
	}

	@Test
	public void trailIsDrawnFromItsTableAndTheFixIsMarked() {
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE Walk (Name TEXT, Lat REAL, Lng REAL)");
		// Lat and Lng are stored as integer microdegrees, so 51500000 is 51.5 degrees, and the map
		// is expected to be centred on the first row.
		db.execSQL("INSERT INTO Walk VALUES ('Walk', 51500000, -125000), ('Walk', 51501000, -125000), ('Walk', 51502000, -124000)");
		db.close();
		Intent intent = new Intent(app, Trail.class).putExtra("trailName", "Walk").putExtra("tableName", "Walk");
		Trail screen = Robolectric.buildActivity(Trail.class, intent).setup().get();
		MapView map = screen.findViewById(R.id.mapView);
		assertEquals("Walk", ((TextView) screen.findViewById(R.id.trail_message)).getText().toString());
		assertEquals(51500000, map.getMapCenter().getLatitudeE6());
		// The fix should add exactly one child view to the map, the marker for the position.
		int children = map.getChildCount();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5015);
		fix.setLongitude(-0.1245);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(children + 1, map.getChildCount());
	}

	@Test
	public void allWaypointsArePinned() {
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT)");
		// Waypoint coordinates are stored as float degrees, unlike the trail tables.
		db.execSQL("INSERT INTO WAYPOINTS VALUES ('Camp', 51.5, -0.12), ('Summit', 51.51, -0.13)");
		db.close();
		ViewAllWaypoints screen = Robolectric.buildActivity(ViewAllWaypoints.class).setup().get();
		MapView map = screen.findViewById(R.id.mapView);
		// One itemized overlay carries both waypoints, and the map centres on the last row, 51.51
		// degrees or 51510000.
		assertEquals(2, ((ItemizedOverlay<?>) map.getOverlays().get(0)).size());
		assertEquals(51510000, map.getMapCenter().getLatitudeE6());
	}
}
