/*
 * Exercises the ways waypoints, trails and map files leave the app: a read-only content provider,
 * a broadcast receiver that moves files and replies, and a transfer service started from the menu.
 * The @Before step runs AsyncTasks inline and builds the waypointDb tables the tests read. These
 * hold one waypoint and two AllTables entries, only one of which has a table with points.
 * Parcelables sent out are identified by the first string they write.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DataExchangeTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private SQLiteDatabase db;

	@Before
	public void storeWaypointAndTrail() {
		// AsyncTasks run inline, so work started by the receiver or the service is done by the
		// time the looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
		db.execSQL("INSERT INTO WAYPOINTS VALUES ('Summit', 32.5, -106.3, 1500, 1700000000000)");
		db.execSQL("CREATE TABLE AllTables (Name TEXT, TableName TEXT)");
		// T_empty is listed here but its table is never created.
		db.execSQL("INSERT INTO AllTables VALUES ('Hike', 'T_hike'), ('Empty', 'T_empty')");
		db.execSQL("CREATE TABLE T_hike (Name TEXT, Lat REAL, Lng REAL)");
		db.execSQL("INSERT INTO T_hike VALUES ('Hike', 32000000, -106000000), ('Hike', 32001000, -106000000)");
	}

	/** The first string a Parcelable writes: its name. */
	private static String name(Parcelable parcelable) {
		Parcel parcel = Parcel.obtain();
		parcelable.writeToParcel(parcel, 0);
		// Rewinding is needed because after writing, the position sits at the end of the data.
		parcel.setDataPosition(0);
		return parcel.readString();
	}

	@Test
	public void providerServesWaypointsAndTrailTablesReadOnly() {
		Robolectric.setupContentProvider(GPS_WPN_Provider.class, "com.torlenex.android.polarisnavigation.GPS_WPN_Provider");
		Uri base = Uri.parse("content://com.torlenex.android.polarisnavigation.GPS_WPN_Provider/");
		Cursor waypoints = app.getContentResolver().query(Uri.withAppendedPath(base, "WAYPOINTS"), null, null, null, null);
		assertTrue(waypoints.moveToFirst());
		assertEquals("Summit", waypoints.getString(waypoints.getColumnIndex("WaypointName")));
		assertEquals(1, waypoints.getCount());
		// T_hike is served because AllTables lists it, and it holds two points.
		assertEquals(2, app.getContentResolver().query(Uri.withAppendedPath(base, "T_hike"), null, null, null, null).getCount());
		try {
			// This table is not listed in AllTables, so the provider refuses it.
			app.getContentResolver().query(Uri.withAppendedPath(base, "TOTALDISTANCETABLE"), null, null, null, null);
			fail("only AllTables' trail tables are served");
		} catch (IllegalArgumentException expected) {
		}
		try {
			app.getContentResolver().insert(Uri.withAppendedPath(base, "WAYPOINTS"), new ContentValues());
			fail("insert must be refused");
		} catch (UnsupportedOperationException expected) {
		}
	}

	@Test
	public void filesRequestMovesFilesAndRepliesWithTheRasterMaps() throws Exception {
		// Both the write permission and mounted storage are set before the receiver moves files.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		db.execSQL("CREATE TABLE RASTERMAPS (MapName TEXT, MapCenterLatitude FLOAT, MapCenterLongitude FLOAT, MaximumZoom INTEGER, TimeStamp INTEGER)");
		db.execSQL("INSERT INTO RASTERMAPS VALUES ('Dunes', 32.8, -106.3, 14, 1700000000000)");
		File storage = Environment.getExternalStorageDirectory();
		File map = new File(storage, "Polaris_Navigation/Maps/dunes.map");
		File photo = new File(storage, "Pictures/Polaris_Navigation/Waypoints/Waypoint_Photos/IMG_Summit.png");
		map.getParentFile().mkdirs();
		photo.getParentFile().mkdirs();
		map.createNewFile();
		// Empty files are enough, since only names and locations are checked.
		photo.createNewFile();

		// An explicit component and no action are enough to reach the receiver.
		app.sendBroadcast(new Intent().setComponent(new ComponentName(app, GPSWaypointsNavigatorFilesRequestReceiver.class)));
		// Idling lets the receiver and its inline task finish.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(new File(storage, "Documents/DS_Software/Maps/Maps/dunes.map").exists());
		// The photo's folder is renamed with a Polaris_ prefix before the waypoint name.
		File[] photos = new File(storage, "Pictures/GPS_Waypoints_Navigator/Waypoints/Waypoint_Photos/Polaris_Summit").listFiles();
		assertEquals(1, photos.length);
		// The new file name ends with seven random lowercase letters.
		assertTrue(photos[0].getName().matches("IMG_Polaris_Summit[a-z]{7}\\.png"));
		// Index 0 is the request this test sent, so the reply is the next broadcast.
		Intent reply = shadowOf(app).getBroadcastIntents().get(1);
		assertEquals("com.torlenex.android.polarisnavigation.files_r_ready", reply.getAction());
		assertEquals("com.torlenex.android.gpswaypointsnavigator", reply.getComponent().getPackageName());
		Parcelable[] maps = reply.getParcelableArrayExtra("downloaded_map_info");
		assertEquals("Dunes", name(maps[0]));
	}

	@Test
	public void menuTransferWithoutThePaidAppOpensUpgrade() {
		PolarisMenuScreen menu = Robolectric.buildActivity(PolarisMenuScreen.class).setup().get();
		menu.findViewById(R.id.transfer_button).performClick();
		// Without the sister app installed, no service starts and Upgrade opens instead.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(Upgrade.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuTransferHandsWaypointsAndTrailsToTheSisterApp() {
		PackageInfo paid = new PackageInfo();
		paid.packageName = "com.torlenex.android.gpswaypointsnavigator";
		// Installing a package under the sister app's name is enough for the menu to start the
		// transfer service.
		shadowOf(app.getPackageManager()).installPackage(paid);
		PolarisMenuScreen menu = Robolectric.buildActivity(PolarisMenuScreen.class).setup().get();
		menu.findViewById(R.id.transfer_button).performClick();
		Intent start = shadowOf(app).getNextStartedService();
		// Robolectric records service starts without running them, so the service is built from
		// the recorded intent and started here.
		Robolectric.buildService(TransferDataToGPSWPNService.class, start).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals("com.torlenex.android.gpswaypointsnavigator.PolarisReceiver", open.getComponent().getClassName());
		Bundle waypoints = open.getBundleExtra("waypoint_bundle");
		Parcelable[] sent = waypoints.getParcelableArray("com.torlenex.android.polarisnavigation.parcelable_waypoints");
		assertEquals(1, sent.length);
		assertEquals("Summit", name(sent[0]));
		Parcelable[] trails = open.getBundleExtra("trail_bundle").getParcelableArray("com.torlenex.android.polarisnavigation.parcelable_trails");
		assertEquals(2, trails.length);
		assertEquals("Hike", name(trails[0]));
		// There is one slot for each AllTables entry. The slot for Empty, whose table was never
		// created, is null.
		assertNull(trails[1]);
	}
}
