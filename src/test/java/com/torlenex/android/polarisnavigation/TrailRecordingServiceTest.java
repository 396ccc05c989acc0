/*
 * Drives TrailRecordingService with simulated GPS fixes and checks what it writes to waypointDb.
 * It writes thinned trail points into the table named by the tableName extra and a running total
 * into TOTALDISTANCETABLE. On stop it writes the last position into LASTKNOWNCOORDINATES, and it
 * keeps elapsed time in TIMETABLE. The trail table is created by the test, and the service is
 * started through Robolectric's ServiceController, with its notification counted while it runs and
 * after destroy.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrailRecordingServiceTest {

	@Test
	public void recordsFixesIntoTheTrailTableAndSavesTotalsOnStop() {
		Application app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		// The trail table the service fills; its name reaches the service in the tableName extra.
		db.execSQL("CREATE TABLE T_hike (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT)");
		Intent intent = new Intent(app, TrailRecordingService.class).putExtra("tableName", "T_hike").putExtra("trailName", "Hike");
		ServiceController<TrailRecordingService> service = Robolectric.buildService(TrailRecordingService.class, intent).create().startCommand(0, 1);
		// One notification is posted once the start command runs; destroy must remove it.
		assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());

		// 15 fixes one second apart at 10 m/s (city vehicle): a vertex and a distance step every 5 fixes.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// After each fix the main looper is idled so the listener runs before the next fix
		// arrives.
		for (int i = 1; i <= 15; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(32.0 + i * 0.0001);
			fix.setLongitude(-106.0);
			fix.setAltitude(1200.04);
			fix.setSpeed(10);
			fix.setTime(i * 1000L);
			fix.setElapsedRealtimeNanos(i * 1000000000L);
			shadowOf(lm).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idle();
		}

		Cursor rows = db.rawQuery("SELECT Name, Lat, Lng, Altitude FROM T_hike", null);
		assertEquals(3, rows.getCount());
		rows.moveToLast();
		assertEquals("Hike", rows.getString(0));
		// Coordinates are stored as integer millionths of a degree: 32.0015 becomes 32001500, and
		// -106.0 becomes -106000000.
		assertEquals(32001500, rows.getLong(1));
		assertEquals(-106000000, rows.getLong(2));
		// The 0.04 of the fix's 1200.04 m altitude is not kept.
		assertEquals(1200.0, rows.getDouble(3), 0.001);
		rows.close();
		// Kept points at fixes 5, 10 and 15: two steps of 0.0005 degrees of latitude, about 111 m.
		assertEquals(111.2, total(db), 0.5);

		service.destroy();
		assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
		Cursor last = db.rawQuery("SELECT Lat, Lng FROM LASTKNOWNCOORDINATES", null);
		last.moveToFirst();
		// Unlike the trail table, the last position is stored in plain degrees.
		assertEquals(32.0015, last.getDouble(0), 1e-9);
		last.close();
	}

	/** A second recording started from the menu while the first runs: the clock still counts one second a second. */
	@Test
	public void aSecondStartKeepsOneClock() {
		Application app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		ServiceController<TrailRecordingService> service = Robolectric.buildService(TrailRecordingService.class,
				new Intent(app, TrailRecordingService.class).putExtra("tableName", "T_hike").putExtra("trailName", "Hike")).create().startCommand(0, 1);
		// A second start command, with another table and startId 2, reaches the same running
		// service.
		service.withIntent(new Intent(app, TrailRecordingService.class).putExtra("tableName", "T_walk").putExtra("trailName", "Walk")).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		service.destroy();
		Cursor time = db.rawQuery("SELECT MINUTES, SECONDS FROM TIMETABLE", null);
		assertTrue(time.moveToFirst());
		// Minutes and seconds are summed and compared with 30 seconds, allowing two seconds either
		// way.
		assertEquals(30, time.getInt(0) * 60 + time.getInt(1), 2);
		time.close();
	}

	/**
	 * Reads the first row's TotalDistance and fails if the table is empty.
	 */
	private static double total(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT TotalDistance FROM TOTALDISTANCETABLE", null);
		assertTrue(cursor.moveToFirst());
		double total = cursor.getDouble(0);
		cursor.close();
		return total;
	}
}
