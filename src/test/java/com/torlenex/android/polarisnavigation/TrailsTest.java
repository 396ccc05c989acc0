/*
 * Walks trail recording through the menu and the trail list on waypointDb. Naming a trail in
 * trail_name_dialog creates its table in AllTables, starts TrailRecordingService and opens the
 * trail screen. TrailList then shows, renames and deletes trails. The helpers recordFromMenu, fix
 * and count are static so TrailScreensTest reuses them, and fix() moves the main looper five
 * seconds before each fix, which sets the spacing the recording sees. Refusals are checked through
 * toasts and dialogs: no fix, power saver on, a taken name and a fourth trail.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrailsTest {

	/**
	 * The Robolectric application that owns waypointDb and the preferences.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The menu's record_trail_button, a name typed into trail_name_dialog and saved; returns the menu. */
	static PolarisMenuScreen recordFromMenu(String... names) {
		PolarisMenuScreen menu = Robolectric.buildActivity(PolarisMenuScreen.class).setup().get();
		// The GPS sends its newest fix again while the menu shows.
		LocationManager lm = menu.getSystemService(LocationManager.class);
		if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
			shadowOf(lm).simulateLocation(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Each name is typed into the same dialog and saved in turn, so an empty first name can be
		// refused before a valid one. With no names, the caller checks whatever the click alone
		// brought up, such as a toast or a dialog.
		menu.findViewById(R.id.record_trail_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (String name : names) {
			((EditText) dialog.findViewById(R.id.trail_name)).setText(name);
			dialog.findViewById(R.id.save_trail_name_button).performClick();
		}
		return menu;
	}

	private static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Builds and sets up the screen from the intent the previous screen started, after
		// checking that it is the expected class.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Five seconds on, a GPS fix at lat N, 0.125 W, moving at a city vehicle's 15 m/s. */
	static void fix(double lat) {
		// Advancing the main looper five seconds moves Robolectric's clock, so each fix's time and
		// elapsed nanos come five seconds after the previous fix's.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(-0.125);
		fix.setSpeed(15);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The rows a query gives. */
	static int count(SQLiteDatabase db, String sql) {
		Cursor cursor = db.rawQuery(sql, null);
		// Only the number of rows is used, and the cursor is closed here.
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	@Test
	public void recordFromMenuWritesFixesAndTrailListShowsItsLength() {
		// Every fix is a vertex at a 5 s sampling interval.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gps_sampling_frequency_pref", "5000").commit();
		// A fix arrives before the menu opens, so recording has a starting position.
		fix(51.500);
		PolarisMenuScreen menu = recordFromMenu("", "Hike");
		// The empty first name was refused with a toast, and the dialog closed once Hike was
		// saved.
		assertEquals(app.getString(R.string.enter_trail_name), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		// AllTables maps a trail's name to the table that holds its points.
		Cursor row = db.rawQuery("SELECT TableName FROM AllTables WHERE Name = 'Hike'", null);
		assertTrue(row.moveToFirst());
		String table = row.getString(0);
		row.close();

		Intent trailScreen = shadowOf(menu).getNextStartedActivity();
		assertEquals(TrailII.class.getName(), trailScreen.getComponent().getClassName());
		assertEquals("Hike", trailScreen.getStringExtra("trailName"));
		assertEquals(table, trailScreen.getStringExtra("tableName"));
		Intent recording = shadowOf(app).getNextStartedService();
		assertEquals(TrailRecordingService.class.getName(), recording.getComponent().getClassName());
		// The started service does not run by itself here; it is built from the recorded intent.
		Robolectric.buildService(TrailRecordingService.class, recording).create().startCommand(0, 1);
		fix(51.501);
		fix(51.502);
		// The menu's fix is the first of the three rows.
		assertEquals(3, count(db, "SELECT * FROM " + table));

		// HIKE differs only in case and is still refused, leaving one trail.
		recordFromMenu("HIKE");
		assertEquals(app.getString(R.string.trail_name_taken), ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(db, "SELECT * FROM AllTables"));

		menu.findViewById(R.id.trails_button).performClick();
		TrailList list = next(menu, TrailList.class);
		ListView lv = list.getListView();
		assertEquals("Hike", lv.getItemAtPosition(0));
		// Two steps of 0.001 degrees of latitude: 222.39 m, in miles (unit_pref U.S. by default).
		TextView length = lv.getAdapter().getView(0, null, lv).findViewById(R.id.distanceHolder);
		assertEquals("0.1382 mi", length.getText().toString());
		db.close();
	}

	@Test
	public void theMenuRecordsNothingWithoutAFixWithPowerSaverOnOrPastThreeTrails() {
		// No fix has been simulated yet, so recording is refused.
		recordFromMenu();
		assertEquals(app.getString(R.string.waiting_for_sat_try_again), ShadowToast.getTextOfLatestToast());
		fix(51.5);
		// Power saver is on only while this menu is set up and its button clicked; the dialog's OK
		// opens system settings.
		shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
		PolarisMenuScreen menu = recordFromMenu();
		shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(false);
		assertEquals(Settings.ACTION_SETTINGS, okOf(R.string.turn_off_power_saver, menu).getAction());

		// Three trails are accepted. The fourth attempt brings the limit dialog, whose OK opens
		// Upgrade with limits set and limit_type 2, and no fourth table is made.
		recordFromMenu("One");
		recordFromMenu("Two");
		recordFromMenu("Three");
		menu = recordFromMenu();
		Intent upgrade = okOf(R.string.two_trail_limit, menu);
		assertEquals(Upgrade.class.getName(), upgrade.getComponent().getClassName());
		assertTrue(upgrade.getBooleanExtra("limits", false));
		assertEquals(2, upgrade.getIntExtra("limit_type", 0));
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		assertEquals(3, count(db, "SELECT * FROM AllTables"));
		db.close();
	}

	@Test
	public void theMenuRecordsFromAFixReceivedWhileItShowsAndItsButtonsPreferThatFix() {
		LocationManager lm = app.getSystemService(LocationManager.class);
		// A GPS last-known fix three hours old, at 48.85 N.
		Location stale = new Location(LocationManager.GPS_PROVIDER);
		stale.setLatitude(48.85);
		stale.setTime(System.currentTimeMillis() - 3 * 3600 * 1000);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, stale);
		PolarisMenuScreen menu = Robolectric.buildActivity(PolarisMenuScreen.class).setup().get();
		menu.findViewById(R.id.record_trail_button).performClick();
		// The stale last-known fix is not used, so recording waits for a satellite fix.
		assertEquals(app.getString(R.string.waiting_for_sat_try_again), ShadowToast.getTextOfLatestToast());

		// A network fix arrives: Sunrise and the new trail take it, not the GPS's older last fix.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(51.5);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
		menu.findViewById(R.id.sunrise_button).performClick();
		// The sun screen gets the network fix's 51.5, not the stale 48.85.
		assertEquals(51.5, shadowOf(menu).getNextStartedActivity().getDoubleExtra("lat", 0), 0);
		menu.findViewById(R.id.record_trail_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.trail_name)).setText("Walk");
		dialog.findViewById(R.id.save_trail_name_button).performClick();
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		Cursor table = db.rawQuery("SELECT TableName FROM AllTables", null);
		assertTrue(table.moveToFirst());
		Cursor first = db.rawQuery("SELECT * FROM " + table.getString(0), null);
		assertTrue(first.moveToFirst());
		// Column 1 of the first point is latitude in millionths: 51.5 is stored as 51500000.
		assertEquals(51500000, first.getLong(1));
		table.close();
		first.close();
		db.close();
	}

	/** The dialog shown with this message: its OK pressed; returns the screen it opens. */
	private static Intent okOf(int message, Activity from) {
		// The latest dialog is an AppCompat AlertDialog, and its message is checked before OK is
		// pressed.
		androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(from.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets work the click posts run before the next started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(from).getNextStartedActivity();
	}

	@Test
	public void editAndDeleteChangeTheTrailAndAnEmptyListOpensNoTrails() {
		fix(51.5);
		recordFromMenu("Hike");
		recordFromMenu("Run");
		ActivityController<TrailList> controller = Robolectric.buildActivity(TrailList.class).setup();
		TrailList list = controller.get();

		shadowOf(list).clickMenuItem(R.id.edit_trail);
		EditTrail edit = next(list, EditTrail.class);
		// Item 0 is renamed: Run is refused as taken, then Walk is accepted.
		shadowOf(edit.getListView()).performItemClick(0);
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.edit_waypoint_textbox)).setText("Run");
		rename.findViewById(R.id.save_edited_waypoint).performClick();
		assertEquals(app.getString(R.string.trail_name_taken), ShadowToast.getTextOfLatestToast());
		((EditText) rename.findViewById(R.id.edit_waypoint_textbox)).setText("Walk");
		rename.findViewById(R.id.save_edited_waypoint).performClick();
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		Cursor row = db.rawQuery("SELECT Name, TableName FROM AllTables", null);
		// The renamed trail is the first row of AllTables.
		assertTrue(row.moveToFirst());
		assertEquals("Walk", row.getString(0));
		String table = row.getString(1);
		row.close();

		shadowOf(list).clickMenuItem(R.id.delete_trail);
		DeleteTrail delete = next(list, DeleteTrail.class);
		for (int i = 0; i < 2; i++) { // Run, then Walk
			shadowOf(delete.getListView()).performItemClick(0);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling lets the deletion's posted work finish before the next item click.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, count(db, "SELECT * FROM AllTables"));
		// Deleting drops the trail's point table too, not only its AllTables row.
		assertEquals(0, count(db, "SELECT name FROM sqlite_master WHERE name = '" + table + "'"));
		db.close();

		// Pausing and resuming makes the now empty list open NoTrails.
		controller.pause().resume();
		Intent noTrails = shadowOf(list).getNextStartedActivity();
		assertEquals(NoTrails.class.getName(), noTrails.getComponent().getClassName());
		Activity empty = Robolectric.buildActivity(NoTrails.class, noTrails).setup().get();
		empty.finish();
		// NoTrails' result is passed back to the list, which then finishes with result code 2.
		shadowOf(list).receiveResult(noTrails, shadowOf(empty).getResultCode(), null);
		assertTrue(list.isFinishing());
		assertEquals(2, shadowOf(list).getResultCode());
	}
}
