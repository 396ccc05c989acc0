/*
 * Tests address search and coordinate entry. search serves one geocode result from a local
 * HttpServer, points SearchableActivity's static geocodeUrl at it, launches the activity with an
 * ACTION_SEARCH intent and polls the main looper until the result list has an adapter. The address
 * tests then click the match and read the saved row back from the WAYPOINTS table in waypointDb.
 * searchByCoordinates opens SearchByCoordinates from the main menu, fills in both fields and
 * presses the form's last child, returning the intent that starts, or null when the input is
 * refused. The map_pref preference decides which viewer that intent names.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void addressSearchFromWaypointsSavesTheFoundPlace() throws Exception {
		Waypoints waypoints = Robolectric.buildActivity(Waypoints.class, new Intent(app, Waypoints.class)
				.putExtra("lat", 999.0).putExtra("lng", 999.0).putExtra("unitPref", "U.S.")
				.putExtra("degreePref", "degrees").putExtra("totalDistance", 0.0)).setup().get();
		// The menu choice only has to run without failing; the search that follows is started by
		// search with a hand-built intent.
		shadowOf(waypoints).clickMenuItem(R.id.choice_enter_address);
		// A one-slot array lets the server lambda hand back the query string, since a lambda can
		// only capture effectively final locals.
		String[] query = new String[1];
		SearchableActivity screen = search("10 Downing Street London", "10 Downing St, London SW1A 2AA, UK",
				51.5033635, -0.1276248, query);
		ListView list = screen.findViewById(android.R.id.list);
		// The words arrive joined by %2C ahead of the key parameter; query[0] is passed as the
		// failure message so a mismatch shows the whole string.
		assertTrue(query[0], query[0].startsWith("address=10%2CDowning%2CStreet%2CLondon&key="));
		// The header and the one match.
		assertEquals(2, list.getAdapter().getCount());
		// Position 1 is the match below the header row; clicking it saves the place and finishes
		// the screen.
		list.performItemClick(null, 1, 1);
		assertTrue(screen.isFinishing());

		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", 0, null);
		Cursor c = db.rawQuery("SELECT Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = ?",
				new String[] {FileNameSanitizer.makeSafeFileName("10 Downing St, London SW1A 2AA, UK")});
		assertTrue(c.moveToFirst());
		// A tolerance of 1e-7 matches the seven decimals the server sent.
		assertEquals(51.5033635, c.getDouble(0), 1e-7);
		assertEquals(-0.1276248, c.getDouble(1), 1e-7);
		c.close();
		db.close();
	}

	@Test
	public void aFoundPlaceWithAnAccentIsSavedUnderItsName() throws Exception {
		SearchableActivity screen = search("Zurich", "Zürich, Switzerland", 47.3768866, 8.541694, new String[1]);
		((ListView) screen.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", 0, null);
		Cursor c = db.rawQuery("SELECT WaypointName FROM WAYPOINTS", null);
		assertTrue(c.moveToFirst());
		// "Zürich, Switzerland" is stored as "Zürich Switzerland": the comma is dropped and the ü
		// is kept.
		assertEquals("Zürich Switzerland", c.getString(0));
		c.close();
		db.close();
	}

	/**
	 * The search dialog's intent (as Waypoints.onSearchRequested sends it) for query, answered by a
	 * local geocoder with one place; returns the screen once its list is filled, the request's query
	 * string in served[0].
	 */
	private SearchableActivity search(String query, String place, double lat, double lng, String[] served) throws Exception {
		// AsyncTasks run inline; the polling loop below still idles the looper so that results
		// posted back to it are applied.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/geocode", exchange -> {
			// The raw query is kept undecoded, which lets the caller check for the literal %2C.
			served[0] = exchange.getRequestURI().getRawQuery();
			// One result with formatted_address, geometry.location and status OK; place and the
			// numbers are spliced in unescaped, so place must contain no double quote.
			byte[] body = ("{\"results\":[{\"formatted_address\":\"" + place + "\","
					+ "\"geometry\":{\"location\":{\"lat\":" + lat + ",\"lng\":" + lng + "}}}],\"status\":\"OK\"}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The static geocodeUrl must be set before the activity is built so that the task sends
		// its request to this server.
		SearchableActivity.WebGeocodeTask.geocodeUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/geocode";
		try {
			Bundle appData = new Bundle();
			appData.putBoolean("doingMapSearch", false);
			Intent search = new Intent(app, SearchableActivity.class).setAction(Intent.ACTION_SEARCH)
					.putExtra(SearchManager.QUERY, query).putExtra(SearchManager.APP_DATA, appData);
			SearchableActivity screen = Robolectric.buildActivity(SearchableActivity.class, search).setup().get();
			ListView list = screen.findViewById(android.R.id.list);
			// Up to 200 rounds of 25 ms, about 5 seconds in all, each idling the looper; the
			// screen is returned whether or not an adapter appeared, leaving the failure to the
			// caller's assertions.
			for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
				Thread.sleep(25);
				shadowOf(Looper.getMainLooper()).idle();
			}
			return screen;
		} finally {
			// The server stops in finally, whether the list filled or the wait ran out.
			server.stop(0);
		}
	}

	@Test
	public void aLatitudeBeyond90IsRefused() {
		// 95 lies outside the −90 to 90 latitude range, so no activity starts and a toast gives
		// the reason.
		assertNull(searchByCoordinates("95", "0.1246W"));
		assertEquals(app.getString(R.string.invalid_coordinates), ShadowToast.getTextOfLatestToast());
	}

	/** SearchByCoordinates from the menu, the two fields filled in, its OK button pressed. */
	private Intent searchByCoordinates(String lat, String lng) {
		shadowOf(app).grantPermissions(PolarisMenuScreen.PERMISSIONS);
		PolarisMenuScreen menu = Robolectric.buildActivity(PolarisMenuScreen.class).setup().get();
		menu.findViewById(R.id.search_by_coordinates_button).performClick();
		Intent open = shadowOf(menu).getNextStartedActivity();
		assertEquals(SearchByCoordinates.class.getName(), open.getComponent().getClassName());
		SearchByCoordinates screen = Robolectric.buildActivity(SearchByCoordinates.class, open).setup().get();
		((TextView) screen.findViewById(R.id.lat_value)).setText(lat);
		((TextView) screen.findViewById(R.id.lng_value)).setText(lng);
		// The OK button is taken to be the last child of the latitude field's parent.
		ViewGroup form = (ViewGroup) screen.findViewById(R.id.lat_value).getParent();
		form.getChildAt(form.getChildCount() - 1).performClick();
		// Returns null when the screen started nothing, which is what the refusal checks expect.
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void typedCoordinateOpensTheMapOfMapPrefOnThePointAndABadOneIsRefused() throws Exception {
		// With map_pref unset the point opens in ViewWaypointII, and the W suffix makes the
		// longitude −0.1246.
		Intent google = searchByCoordinates("51.5007", "0.1246W");
		assertEquals(ViewWaypointII.class.getName(), google.getComponent().getClassName());
		assertEquals(51.5007, google.getDoubleExtra("latitude", 0), 0);
		assertEquals(-0.1246, google.getDoubleExtra("longitude", 0), 0);
		Activity view = Robolectric.buildActivity(ViewWaypointII.class, google).setup().get();
		String shown = ((TextView) view.findViewById(R.id.waypoint_position)).getText().toString();
		// Only the digits of the displayed position are checked, not their format or sign.
		assertTrue(shown, shown.contains("51.5007") && shown.contains("0.1246"));

		// commit writes synchronously, so the next search already reads openstreetmap.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_pref", "openstreetmap").commit();
		Intent osm = searchByCoordinates("51.5007", "0.1246W");
		assertEquals(OsmdroidViewWaypointII.class.getName(), osm.getComponent().getClassName());
		Activity osmView = Robolectric.buildActivity(OsmdroidViewWaypointII.class, osm).setup().get();
		IGeoPoint center = ((MapView) osmView.findViewById(R.id.mapview)).getMapCenter();
		assertEquals(51.5007, center.getLatitude(), 1e-4);
		assertEquals(-0.1246, center.getLongitude(), 1e-4);

		// A downloaded map (the London test map, under its catalogue name) opens the vtm screen on it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The map file is written under the external Maps folder, and map_path points at it so the
		// downloadedmaps choice has a file to open.
		java.io.File gb = TinyMapFile.write(app.getExternalFilesDir("Maps"), "great_britain.map");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_pref", "downloadedmaps")
				.putString("map_path", gb.getPath()).commit();
		Intent vtm = searchByCoordinates("51.5007", "0.1246W");
		assertEquals(MapsforgeViewWaypoint3D.class.getName(), vtm.getComponent().getClassName());
		// mapName carries the bare file name, not the full path.
		assertEquals("great_britain.map", vtm.getStringExtra("mapName"));
		MapsforgeViewWaypoint3D vtmView = Robolectric.buildActivity(MapsforgeViewWaypoint3D.class, vtm).setup().get();
		assertEquals(51.5007, vtmView.getMapCenter().getLatitude(), 1e-4);
		assertEquals(-0.1246, vtmView.getMapCenter().getLongitude(), 1e-4);

		// A letter in the number: refused with the invalid-coordinates message, nothing opened.
		assertNull(searchByCoordinates("51.5o07", "0.1246W"));
		assertEquals(app.getString(R.string.invalid_coordinates), ShadowToast.getTextOfLatestToast());
	}
}
