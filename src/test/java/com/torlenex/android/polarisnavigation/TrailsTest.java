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
import android.preference.PreferenceManager;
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

@RunWith(RobolectricTestRunner.class)
public class TrailsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The menu's record_trail_button, a name typed into trail_name_dialog and saved; returns the menu. */
	private static PolarisMenuScreen recordFromMenu(String... names) {
		PolarisMenuScreen menu = Robolectric.buildActivity(PolarisMenuScreen.class).setup().get();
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
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The rows a query gives. */
	static int count(SQLiteDatabase db, String sql) {
		Cursor cursor = db.rawQuery(sql, null);
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	@Test
	public void recordFromMenuWritesFixesAndTrailListShowsItsLength() {
		// Every fix is a vertex at a 5 s sampling interval.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gps_sampling_frequency_pref", "5000").commit();
		PolarisMenuScreen menu = recordFromMenu("", "Hike");
		assertEquals(app.getString(R.string.enter_trail_name), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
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
		Robolectric.buildService(TrailRecordingService.class, recording).create().startCommand(0, 1);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (int i = 0; i < 3; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(51.500 + i * 0.001);
			fix.setLongitude(-0.125);
			fix.setTime((i + 1) * 5000L);
			fix.setElapsedRealtimeNanos((i + 1) * 5000000000L);
			shadowOf(lm).simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(3, count(db, "SELECT * FROM " + table));

		recordFromMenu("Hike");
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
	public void editAndDeleteChangeTheTrailAndAnEmptyListOpensNoTrails() {
		recordFromMenu("Hike");
		recordFromMenu("Run");
		ActivityController<TrailList> controller = Robolectric.buildActivity(TrailList.class).setup();
		TrailList list = controller.get();

		shadowOf(list).clickMenuItem(R.id.edit_trail);
		EditTrail edit = next(list, EditTrail.class);
		shadowOf(edit.getListView()).performItemClick(0);
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.edit_waypoint_textbox)).setText("Run");
		rename.findViewById(R.id.save_edited_waypoint).performClick();
		assertEquals(app.getString(R.string.trail_name_taken), ShadowToast.getTextOfLatestToast());
		((EditText) rename.findViewById(R.id.edit_waypoint_textbox)).setText("Walk");
		rename.findViewById(R.id.save_edited_waypoint).performClick();
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		Cursor row = db.rawQuery("SELECT Name, TableName FROM AllTables", null);
		assertTrue(row.moveToFirst());
		assertEquals("Walk", row.getString(0));
		String table = row.getString(1);
		row.close();

		shadowOf(list).clickMenuItem(R.id.delete_trail);
		DeleteTrail delete = next(list, DeleteTrail.class);
		for (int i = 0; i < 2; i++) { // Run, then Walk
			shadowOf(delete.getListView()).performItemClick(0);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, count(db, "SELECT * FROM AllTables"));
		assertEquals(0, count(db, "SELECT name FROM sqlite_master WHERE name = '" + table + "'"));
		db.close();

		controller.pause().resume();
		Intent noTrails = shadowOf(list).getNextStartedActivity();
		assertEquals(NoTrails.class.getName(), noTrails.getComponent().getClassName());
		Activity empty = Robolectric.buildActivity(NoTrails.class, noTrails).setup().get();
		empty.finish();
		shadowOf(list).receiveResult(noTrails, shadowOf(empty).getResultCode(), null);
		assertTrue(list.isFinishing());
		assertEquals(2, shadowOf(list).getResultCode());
	}
}
