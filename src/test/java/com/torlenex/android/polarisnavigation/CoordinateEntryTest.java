/*
 * Drives each coordinate entry screen (degrees, degree-minute-second, UTM, MGRS and OS grid)
 * through typing a position, pressing save and naming the point in the dialog that save opens. It
 * then reads the stored row back from the WAYPOINTS table with plain SQL. The helpers share one
 * lazily opened database handle. The waypoint limit is exercised by filling rows in before the
 * screens run. Mistakes are checked through the toast or alert they raise and by the table staying
 * empty.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The entry screens as Waypoints starts them (no extras): type a position, name it, save. */
@RunWith(RobolectricTestRunner.class)
public class CoordinateEntryTest {

	/**
	 * Opened on first use and reopened whenever it is found closed.
	 */
	private SQLiteDatabase db;

	SQLiteDatabase db() {
		if (db == null || !db.isOpen()) {
			db = RuntimeEnvironment.getApplication().openOrCreateDatabase("waypointDb", 0, null);
		}
		// Runs on every call with IF NOT EXISTS, so insert() and count() work before any screen
		// has created the table, and repeated calls do no harm.
		db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
		return db;
	}

	void insert(String name, double lat, double lng) {
		// Bound arguments keep a name containing quotes from breaking the SQL. Only the name,
		// latitude and longitude vary between rows.
		db().execSQL("INSERT INTO WAYPOINTS VALUES(?,?,?,-1000,0)", new Object[] {name, lat, lng});
	}

	int count() {
		Cursor c = db().rawQuery("SELECT * FROM WAYPOINTS", null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** {lat, lng} of the named row, or null. */
	double[] row(String name) {
		Cursor c = db().rawQuery("SELECT Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = ?", new String[] {name});
		// moveToFirst is false when no row has that name, which gives null. With duplicate names
		// only the first row is read.
		double[] r = c.moveToFirst() ? new double[] {c.getDouble(0), c.getDouble(1)} : null;
		c.close();
		return r;
	}

	static <T extends Activity> T start(Class<T> screen) {
		// setup() runs create, start and resume, so the returned screen is ready for clicks.
		return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Types the name into the name dialog that the save button opened and saves it. */
	static Dialog name(String name) {
		// Relies on the save click having shown the most recent dialog. Any dialog shown after it
		// would be picked instead.
		return name(ShadowDialog.getLatestDialog(), name);
	}

	static Dialog name(Dialog d, String name) {
		((TextView) d.findViewById(R.id.waypoint_name)).setText(name);
		// Clicking save in the name dialog is what writes the row, and it is also what raises
		// errors such as an invalid coordinate.
		d.findViewById(R.id.save_waypoint_name_button).performClick();
		return d;
	}

	void assertRow(String name, double lat, double lng, double tolerance) {
		double[] r = row(name);
		// r is null when nothing was saved under the name, so a missing row fails here with a
		// NullPointerException rather than an assertion message.
		assertEquals(lat, r[0], tolerance);
		assertEquals(lng, r[1], tolerance);
	}

	@Test
	public void degreesWithHemisphereSaveSignedDecimalDegrees() {
		Coordinates a = start(Coordinates.class);
		type(a, R.id.coordinates_degree_lat_value, "32.7767");
		type(a, R.id.coordinates_degree_lng_value, "96.797");
		// West flips the sign, so 96.797 is stored as -96.797.
		a.findViewById(R.id.radio_west).performClick();
		a.findViewById(R.id.save_entered_coordinate).performClick();
		name("Dallas");
		assertRow("Dallas", 32.7767, -96.797, 1e-9);
		assertEquals(a.getString(R.string.location_saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void degMinSecAddsMinutesAndSeconds() {
		// Must be committed before the screen is created so that it shows the minute and second
		// fields. commit writes synchronously.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("coordinate_pref", "degminsec").commit();
		Coordinates a = start(Coordinates.class);
		type(a, R.id.coordinates_degree_lat_value, "12");
		type(a, R.id.coordinates_min_lat_value, "30");
		type(a, R.id.coordinates_sec_lat_value, "36");
		type(a, R.id.coordinates_degree_lng_value, "-45");
		type(a, R.id.coordinates_min_lng_value, "15");
		type(a, R.id.coordinates_sec_lng_value, "0");
		a.findViewById(R.id.save_entered_coordinate).performClick();
		name("DMS");
		// 12 + 30/60 + 36/3600 = 12.51. For the longitude, the sign of -45 applies to the whole
		// value, so 15 minutes give -45.25 and not -44.75.
		assertRow("DMS", 12.51, -45.25, 1e-9);
	}

	@Test
	public void utmZoneEastingNorthing() {
		UTMCoordinateEntry a = start(UTMCoordinateEntry.class);
		type(a, R.id.utm_zone_value, "33T");
		type(a, R.id.utm_easting_value, "500000");
		// Zone 33's central meridian is -180 + 33 * 6 - 3 = 15 degrees, and easting 500000 lies on
		// it.
		type(a, R.id.utm_northing_value, "4649776");
		a.findViewById(R.id.save_utm_coordinates).performClick();
		name("UTM");
		// 42 N on zone 33's central meridian, 15 E
		assertRow("UTM", 42.0, 15.0, 1e-5);
		assertTrue(a.isFinishing());
		// After a save, the UTM screen finishes itself with result code 2.
		assertEquals(2, shadowOf(a).getResultCode());
	}

	@Test
	public void mgrsString() {
		MGRSCoordinateEntry a = start(MGRSCoordinateEntry.class);
		// The expected row is the UTM test's point, so both grid forms must agree to 1e-5 degrees.
		type(a, R.id.mgrs_value, "33TWG0000049776");
		a.findViewById(R.id.save_mgrs_coordinates).performClick();
		name("MGRS");
		assertRow("MGRS", 42.0, 15.0, 1e-5);
	}

	@Test
	public void osGridReferenceIsConvertedToWgs84() {
		OSGRCoordinateEntry a = start(OSGRCoordinateEntry.class);
		// The lettered reference with spaces is accepted. The tolerance of 1e-4 degrees (about 11
		// m of latitude) is looser than the 1e-9 used for plain degrees.
		type(a, R.id.osgr_grid_value, "TG 51409 13177");
		a.findViewById(R.id.save_osgr_coordinates).performClick();
		name("Caister");
		// The Ordnance Survey's worked example: Caister water tower, ETRS89 52°39'28.8282"N 1°42'57.8663"E
		assertRow("Caister", 52.658008, 1.716074, 1e-4);
	}

	@Test
	public void mistakesSaveNothingAndSaySo() {
		MGRSCoordinateEntry m = start(MGRSCoordinateEntry.class);
		// This screen's toast is a fixed text, while the other screens use string resources.
		type(m, R.id.mgrs_value, "hello");
		m.findViewById(R.id.save_mgrs_coordinates).performClick();
		assertEquals("Invalid Coordinates", ShadowToast.getTextOfLatestToast());

		UTMCoordinateEntry u = start(UTMCoordinateEntry.class);
		type(u, R.id.utm_zone_value, "33T");
		// A blank easting is refused even though the zone is valid.
		type(u, R.id.utm_easting_value, "");
		u.findViewById(R.id.save_utm_coordinates).performClick();
		assertEquals(u.getString(R.string.invalid_coordinates), ShadowToast.getTextOfLatestToast());

		OSGRCoordinateEntry o = start(OSGRCoordinateEntry.class);
		type(o, R.id.osgr_grid_value, "ZZ 123 456");
		o.findViewById(R.id.save_osgr_coordinates).performClick();
		assertEquals(o.getString(R.string.invalid_osgr_coordinate), ShadowToast.getTextOfLatestToast());

		Coordinates c = start(Coordinates.class);
		// 95 is past the 90 degree limit. It is only caught when the name is saved, and it is
		// reported by an alert rather than a toast.
		type(c, R.id.coordinates_degree_lat_value, "95");
		type(c, R.id.coordinates_degree_lng_value, "10");
		c.findViewById(R.id.save_entered_coordinate).performClick();
		Dialog nameDialog = name("Nowhere");
		assertEquals(c.getString(R.string.invalid_coordinate), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// The name dialog stays usable after the alert, so it is reused. With the latitude fixed,
		// an empty name is still refused, this time by a toast.
		type(c, R.id.coordinates_degree_lat_value, "45");
		name(nameDialog, "");
		assertEquals(c.getString(R.string.enter_waypoint_name), ShadowToast.getTextOfLatestToast());
		// None of the four mistakes added a row.
		assertEquals(0, count());
	}

	@Test
	public void aLoneMinusSignForDegreesIsRefusedLikeAnyBadNumber() {
		Coordinates c = start(Coordinates.class);
		// A bare minus gets the same alert as 95, and only after the name is saved.
		type(c, R.id.coordinates_degree_lat_value, "-");
		type(c, R.id.coordinates_degree_lng_value, "10");
		c.findViewById(R.id.save_entered_coordinate).performClick();
		name("Minus");
		assertEquals(c.getString(R.string.invalid_coordinate), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(0, count());
	}

	@Test
	public void aSixthWaypointIsAllowedThenEachScreenOpensTheUpgrade() {
		// Five rows fill the table up to the point where one more save still passes. The sixth is
		// written and the seventh is refused.
		for (int i = 0; i < 5; i++) {
			insert("W" + i, 10 + i, 20);
		}
		MGRSCoordinateEntry m = start(MGRSCoordinateEntry.class);
		type(m, R.id.mgrs_value, "33TWG0000049776");
		m.findViewById(R.id.save_mgrs_coordinates).performClick();
		name("Sixth");
		assertEquals(6, count());

		Coordinates c = start(Coordinates.class);
		// Nothing has been typed, yet Upgrade starts, so the limit is checked before any field is
		// read.
		c.findViewById(R.id.save_entered_coordinate).performClick();
		Intent upgrade = shadowOf(c).getNextStartedActivity();
		assertEquals(Upgrade.class.getName(), upgrade.getComponent().getClassName());
		// The limits flag and limit_type 1 select the waypoint-limit text, as the title check
		// below shows.
		assertTrue(upgrade.getBooleanExtra("limits", false));
		assertEquals(1, upgrade.getIntExtra("limit_type", 0));
		Upgrade card = Robolectric.buildActivity(Upgrade.class, upgrade).setup().get();
		assertTrue(((TextView) card.findViewById(R.id.upgrade_title)).getText().toString().startsWith(card.getString(R.string.two_waypoint_limit)));
		// The link opens an ACTION_VIEW intent whose id query parameter names the sister app's
		// package.
		card.findViewById(R.id.link_holder).performClick();
		Intent store = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("com.torlenex.android.gpswaypointsnavigator", store.getData().getQueryParameter("id"));

		// The other three screens show an UpgradeDialog in place instead of starting the Upgrade
		// activity.
		for (Class<? extends Activity> screen : new Class[] {UTMCoordinateEntry.class, MGRSCoordinateEntry.class, OSGRCoordinateEntry.class}) {
			Activity a = start(screen);
			int save = screen == UTMCoordinateEntry.class ? R.id.save_utm_coordinates
					: screen == MGRSCoordinateEntry.class ? R.id.save_mgrs_coordinates : R.id.save_osgr_coordinates;
			a.findViewById(save).performClick();
			assertTrue(screen.getName(), ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
			TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_title);
			assertTrue(title.getText().toString().startsWith(a.getString(R.string.two_waypoint_limit)));
		}
		// The refused saves left the count at 6.
		assertEquals(6, count());
		assertNull(row("never"));
	}
}
