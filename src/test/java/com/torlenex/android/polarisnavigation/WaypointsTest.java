/*
 * Robolectric tests for the Waypoints list. Helpers simulate GPS fixes, save the current location
 * under a name, fire row context items with a fixed position, and read waypointDb rows sorted by
 * name. The main test runs save, navigate, rename, delete and the six-row limit in order, each
 * step relying on the rows left by the one before. Other tests cover the sample row's hidden date,
 * opening a waypoint on a saved vector map, and altitude lookup, where refused https services fall
 * through to a local plain-http one.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WaypointsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		// The fix reaches the listeners of every screen that has registered one, and idling the
		// looper delivers it before the helper returns.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The options menu's "save current location", the name typed into its dialog. */
	private void save(Waypoints screen, String name) {
		// Clicks the options item, types the name into the dialog it opens and presses the save
		// button.
		shadowOf(screen).clickMenuItem(R.id.choice_save_current_location);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.waypoint_name)).setText(name);
		dialog.findViewById(R.id.save_waypoint_name_button).performClick();
	}

	/** A row's context menu item, as the long-pressed row hands it over. */
	private void contextItem(Waypoints screen, int id, int position) {
		screen.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// The menu info carries no view; position and id are both the row index, which is
				// what the screen reads to find its row.
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
	}

	private List<String> rows() {
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", 0, null);
		// Rows sorted by name and formatted as "name lat lng", so whole lists can be compared in
		// one assertion.
		Cursor c = db.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS ORDER BY WaypointName", null);
		List<String> rows = new ArrayList<>();
		while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getDouble(1) + " " + c.getDouble(2));
		c.close();
		db.close();
		return rows;
	}

	/** A tap on the list's row of this name in EditWaypoint / DeleteWaypoint. */
	private void tap(ListActivity list, String name) {
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			// Items are compared with the name by equals, so the list adapter must hold the names
			// themselves.
			if (name.equals(list.getListAdapter().getItem(i))) {
				list.getListView().performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void saveNavigateEditDeleteAndTheLimit() {
		// Location permission is granted before the first fix so that the app can receive it.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		fix(48.0, 11.0);
		PolarisMenuScreen menu = Robolectric.buildActivity(PolarisMenuScreen.class).setup().get();
		menu.findViewById(R.id.waypoints_button).performClick();
		Intent open = shadowOf(menu).getNextStartedActivity();
		assertEquals(Waypoints.class.getName(), open.getComponent().getClassName());
		// The menu passes the latest fix on as the lat extra.
		assertEquals(48.0, open.getDoubleExtra("lat", 0), 0);
		Waypoints screen = Robolectric.buildActivity(Waypoints.class, open).setup().get();

		save(screen, "Camp");
		fix(48.01, 11.02);
		save(screen, "Lake");
		// The first run's sample row and the two saved ones.
		assertEquals(List.of("Camp 48.0 11.0", "Lake 48.01 11.02", "White Sands New Mexico 32.778949 -106.17325"), rows());

		// Lake is the second row (sorted by name): navigate opens Navigate on it.
		contextItem(screen, R.id.go_to_waypoint, 1);
		Intent navigate = shadowOf(screen).getNextStartedActivity();
		assertEquals(Navigate.class.getName(), navigate.getComponent().getClassName());
		assertEquals("Lake", navigate.getStringExtra("name"));
		assertEquals(48.01, navigate.getDoubleExtra("lat", 0), 0);
		assertEquals(11.02, navigate.getDoubleExtra("lng", 0), 0);
		assertEquals(48.01, navigate.getDoubleExtra("stored_latitude", 0), 0);
		assertEquals(11.02, navigate.getDoubleExtra("stored_longitude", 0), 0);
		assertEquals(48.01, navigate.getDoubleExtra("lastLat", 0), 0);
		assertEquals("degrees", navigate.getStringExtra("degreePref"));
		assertEquals("U.S.", navigate.getStringExtra("unitPref"));

		// Edit renames the row.
		contextItem(screen, R.id.edit_waypoint_name, 0);
		Intent edit = shadowOf(screen).getNextStartedActivity();
		EditWaypoint editor = Robolectric.buildActivity(EditWaypoint.class, edit).setup().get();
		tap(editor, "Camp");
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.edit_waypoint_textbox)).setText("Lake");
		rename.findViewById(R.id.save_edited_waypoint).performClick();
		// Renaming to an existing name is refused with a toast, and the row keeps its old name.
		assertEquals("Lake " + app.getString(R.string.trail_exists), ShadowToast.getTextOfLatestToast());
		assertEquals("Camp 48.0 11.0", rows().get(0));
		((EditText) rename.findViewById(R.id.edit_waypoint_textbox)).setText("Base");
		rename.findViewById(R.id.save_edited_waypoint).performClick();
		assertEquals("Base 48.0 11.0", rows().get(0));

		// Delete removes it after the confirmation.
		contextItem(screen, R.id.delete_waypoint, 0);
		Intent delete = shadowOf(screen).getNextStartedActivity();
		DeleteWaypoint deleter = Robolectric.buildActivity(DeleteWaypoint.class, delete).setup().get();
		tap(deleter, "Base");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the delete, and anything it posts, finish before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Lake 48.01 11.02", "White Sands New Mexico 32.778949 -106.17325"), rows());

		// Four more make six rows; the next save opens Upgrade with the waypoint limit.
		for (String name : new String[] {"A", "B", "C", "D"}) save(screen, name);
		// Two rows remain after the delete, and four more saves bring the count to six.
		assertEquals(6, rows().size());
		// With six rows stored, saving opens Upgrade with limits set and limit_type 1, and adds no
		// seventh row.
		shadowOf(screen).clickMenuItem(R.id.choice_save_current_location);
		Intent upgrade = shadowOf(screen).getNextStartedActivity();
		assertEquals(Upgrade.class.getName(), upgrade.getComponent().getClassName());
		assertTrue(upgrade.getBooleanExtra("limits", false));
		assertEquals(1, upgrade.getIntExtra("limit_type", 0));
		assertEquals(6, rows().size());
	}

	/** The first run's sample row was stored without a time, so its row shows no date. */
	@Test
	public void sampleRowShowsNoDate() {
		Waypoints screen = Robolectric.buildActivity(Waypoints.class).setup().get();
		// Position 0 is the sample row, the only one on a fresh database.
		View row = screen.getListAdapter().getView(0, null, screen.getListView());
		assertEquals("White Sands New Mexico", ((Waypoint) screen.getListAdapter().getItem(0)).getName());
		assertEquals(View.GONE, row.findViewById(R.id.date_report).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.clock_icon).getVisibility());
	}

	@Test
	public void downloadedMapsOpensTheWaypointOnASavedMap() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TinyMapFile.write(app.getExternalFilesDir("Maps"), "england.map");
		Waypoints screen = Robolectric.buildActivity(Waypoints.class).setup().get();
		// Row 0's download-maps item lists the saved maps in a dialog; tapping the only entry
		// opens the waypoint on that map.
		contextItem(screen, R.id.download_maps, 0);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 0, 0);
		Intent map = shadowOf(screen).getNextStartedActivity();
		assertEquals(MapsforgeViewWaypoint3D.class.getName(), map.getComponent().getClassName());
		assertEquals("White Sands New Mexico", map.getStringExtra("name"));
		assertEquals("england.map", map.getStringExtra("mapName"));
	}

	/** The https services are refused; the plain-http one answers 35 m, shown in feet and stored. */
	@Test
	public void calculateAltitudeShowsAndStoresTheFirstAnswer() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Binding a socket and then closing it leaves a port with nothing listening, so every
		// https address built on it is refused at once.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		String refused = "https://127.0.0.1:" + closed.getLocalPort();
		closed.close();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The screen requests the data science toolkit URL followed by "lat,lng", here 51.5,-0.12.
		server.createContext("/dstk/51.5,-0.12", exchange -> {
			byte[] body = "[{\"statistics\":{\"elevation\":{\"value\":35}}}]".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		Waypoints.epqsUrl = refused + "/epqs";
		Waypoints.googleElevationUrl = refused + "/google";
		// Only this service is plain http and reachable; the other three are refused, so the
		// lookup moves past them to this one.
		Waypoints.dataScienceToolkitUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/dstk/";
		Waypoints.openElevationLookupUrl = refused + "/open";
		try {
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			Waypoints screen = Robolectric.buildActivity(Waypoints.class).setup().get();
			// The fix must come after the screen is set up so the screen is registered to receive
			// it, and before saving so that Camp is stored at 51.5, -0.12.
			fix(51.5, -0.12);
			save(screen, "Camp");
			contextItem(screen, R.id.calculate_altitude, 0);
			Dialog dialog = ShadowDialog.getLatestDialog();
			shadowOf(Looper.getMainLooper()).idle();
			// 35 m / 0.3048 m per foot = 114.8 ft, shown rounded to 115.
			assertEquals("Altitude = 115 ft", ((TextView) dialog.findViewById(R.id.altitudeValue)).getText().toString());
			SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", 0, null);
			Cursor c = db.rawQuery("SELECT ALTITUDE FROM WAYPOINTS WHERE WaypointName = 'Camp'", null);
			c.moveToFirst();
			// The altitude is stored in metres, so the row keeps 35.0.
			assertEquals(35.0, c.getDouble(0), 0);
			c.close();
			db.close();
		} finally {
			server.stop(0);
		}
	}
}
