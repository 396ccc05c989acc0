/*
 * Robolectric tests for the waypoint screens on the Google, osmdroid and Mapsforge engines. Setup
 * creates the waypointDb table with two rows, Bridge and Park, and puts a small england.map in
 * Maps. viewBridge starts a single-waypoint screen with the extras Waypoints uses, simulates a GPS
 * fix, and checks the title, the marker and the distance and bearing line. markerTitles reads
 * marker titles from whichever engine the screen uses. The view-all test opens each engine's
 * all-waypoints screen through MapScreensTest.openFromWaypoints and expects both rows to appear as
 * markers.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Set;
import java.util.TreeSet;

/**
 * One waypoint and all waypoints on each map engine, started as Waypoints starts them: the
 * waypoint's name and its distance and bearing from a GPS fix; every saved waypoint a marker.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewWaypointsTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void saveWaypointsAndMap() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The Mapsforge screens are given this map through their mapName extra.
		TinyMapFile.write(app.getExternalFilesDir("Maps"), "england.map");
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		db.execSQL(GoogleMapScreen.CREATE_WAYPOINTS);
		// The two rows' values follow the order of the table's columns in CREATE_WAYPOINTS.
		db.execSQL("INSERT INTO WAYPOINTS VALUES ('Bridge', 51.505, -0.125, 10, 0), ('Park', 51.508, -0.128, 20, 0)");
		db.close();
		// AsyncTasks run inline from here on, so the screens' background loads finish before the
		// assertions.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Opens the waypoint Bridge as Waypoints' "map waypoint" item does (from a position south-west
	 * of it), sends a GPS fix and checks the title and the "distance @ bearing" line against the
	 * ellipsoid's distance and initial bearing.
	 */
	private void viewBridge(Class<? extends Activity> screen, String mapName) {
		Intent intent = new Intent(app, screen).putExtra("latitude", 51.505).putExtra("longitude", -0.125).putExtra("name", "Bridge")
				.putExtra("myLat", 51.45).putExtra("myLng", -0.2);
		// Only the Mapsforge screen is given a map name; the other engines fetch their tiles
		// themselves.
		if (mapName != null) {
			intent.putExtra("mapName", mapName);
		}
		Activity view = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Bridge", ((TextView) view.findViewById(R.id.waypoint_title)).getText().toString());
		assertTrue(markerTitles(view).contains("Bridge"));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.46);
		fix.setLongitude(-0.21);
		fix.setTime(System.currentTimeMillis());
		// The shadow LocationManager passes the fix to every listener the screen has registered.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		float[] expected = new float[2];
		// Element 0 is the distance in metres and element 1 the initial bearing in degrees. From
		// 51.46, -0.21 to 51.505, -0.125 this comes to roughly 7.73 km (4.80 mi) at about 49.7°.
		Location.distanceBetween(51.46, -0.21, 51.505, -0.125, expected);
		// Only the first line is used, split on " mi  @ " or on the degree sign, so "4.80 mi  @
		// 49.7°" gives "4.80" and "49.7".
		String[] shown = ((TextView) view.findViewById(R.id.waypoint_position)).getText().toString().split("\n")[0].split(" mi  @ |\u00B0");
		// 1609.344 metres make a mile; the tolerance of 0.03 mi is about 48 m.
		assertEquals(expected[0] / 1609.344, Double.parseDouble(shown[0]), 0.03); // a sphere against the ellipsoid
		assertEquals(expected[1], Double.parseDouble(shown[1]), 1);
	}

	@Test
	public void googleMapShowsTheWaypointWithDistanceAndBearing() {
		viewBridge(ViewWaypointII.class, null);
	}

	@Test
	public void osmdroidShowsTheWaypointWithDistanceAndBearing() {
		// The map_pref preference selects which engine Waypoints would use.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_pref", "openstreetmap").commit();
		viewBridge(OsmdroidViewWaypointII.class, null);
	}

	@Test
	public void osmdroidLeavingToporamaBeforeAFixKeepsTheMapWhereItWas() {
		// Waypoints' Toporama item before any fix: only the waypoint, which lies outside Canada.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("map_pref", "canada_toporama").commit();
		Intent intent = new Intent(app, OsmdroidViewWaypointII.class).putExtra("latitude", 51.505).putExtra("longitude", -0.125).putExtra("name", "Bridge");
		OsmdroidViewWaypointII view = Robolectric.buildActivity(OsmdroidViewWaypointII.class, intent).setup().get();
		org.osmdroid.views.MapView map = view.findViewById(R.id.mapview);
		// Switching to the OpenStreetMap item before any fix must leave the map centred on the
		// point checked below, to within 1e-3 degrees.
		view.onContextItemSelected(new RoboMenuItem(R.id.openstreetmap));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(43.625544, map.getMapCenter().getLatitude(), 1e-3);
		assertEquals(-79.387391, map.getMapCenter().getLongitude(), 1e-3);
	}

	@Test
	public void vectorMapShowsTheWaypointWithDistanceAndBearing() {
		viewBridge(MapsforgeViewWaypoint3D.class, "england.map");
	}

	private static <T extends Activity> T viewAll(String mapPref, Class<T> screen) {
		// Delegates to MapScreensTest, which opens the screen from Waypoints' menu item with the
		// given id and map preference.
		return MapScreensTest.openFromWaypoints(R.id.view_all_waypoints, mapPref, screen);
	}

	/**
	 * A TreeSet, so the comparison with the shown titles ignores order.
	 */
	private static final Set<String> ALL = new TreeSet<>(java.util.Arrays.asList("Bridge", "Park"));

	/** The titles of the markers on the screen's map, whichever engine draws it. */
	private static Set<String> markerTitles(Activity screen) {
		Set<String> shown = new TreeSet<>();
		// The engine is chosen by type: a GoogleMapScreen's googleMap markers, the Marker overlays
		// of an osmdroid MapView, or else the ItemizedLayer items of a vtm MapView. Each vtm item
		// is cast to MarkerItem to read its title.
		if (screen instanceof GoogleMapScreen) {
			for (com.google.android.gms.maps.model.Marker marker : ((GoogleMapScreen) screen).googleMap.getMarkers()) {
				shown.add(marker.getTitle());
			}
		} else if (screen.findViewById(R.id.mapview) instanceof org.osmdroid.views.MapView) {
			for (org.osmdroid.views.overlay.Overlay overlay : ((org.osmdroid.views.MapView) screen.findViewById(R.id.mapview)).getOverlays()) {
				if (overlay instanceof org.osmdroid.views.overlay.Marker) {
					shown.add(((org.osmdroid.views.overlay.Marker) overlay).getTitle());
				}
			}
		} else {
			for (org.oscim.layers.Layer layer : ((org.oscim.android.MapView) screen.findViewById(R.id.mapview)).map().layers()) {
				if (layer instanceof org.oscim.layers.marker.ItemizedLayer) {
					for (org.oscim.layers.marker.MarkerInterface item : ((org.oscim.layers.marker.ItemizedLayer) layer).getItemList()) {
						shown.add(((org.oscim.layers.marker.MarkerItem) item).getTitle());
					}
				}
			}
		}
		return shown;
	}

	@Test
	public void everyWaypointIsShownOnEachEngine() {
		// The Google map must show exactly the two rows; the other engines only need to contain
		// them, so extra markers do not fail the test.
		assertEquals(ALL, markerTitles(viewAll("googlemap", ViewAllWaypointsII.class)));
		Set<String> shown = markerTitles(viewAll("openstreetmap", OsmdroidViewAllWaypointsII.class));
		assertTrue(shown.toString(), shown.containsAll(ALL));
		shown = markerTitles(viewAll("downloadedmaps", MapsforgeViewAllWaypoints3D.class));
		assertTrue(shown.toString(), shown.containsAll(ALL));
	}
}
