/*
 * Drives the trail drawer as TrailList's draw menu opens it and checks what the drawn trails leave
 * in waypointDb. Strokes are made by dispatching raw touch events to the activity, and the
 * drawer's buttons are found by their visible label because the layout gives them no ids. One
 * trail, Hike, is created first, so the loop's two drawn trails bring the list to three; the next
 * Save is refused with the trail-limit dialog. After each button press the main looper is idled so
 * that whatever the click posts has run before the test reads dialogs or the database.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapTrailDrawerIITest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The layout's button that shows this label (its buttons have onClick handlers, no ids). */
	private static Button button(View view, String label) {
		// Depth-first search in child order: the first Button whose text equals the label wins,
		// and null comes back when none matches, so click then fails on null.
		if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void click(MapTrailDrawerII drawer, int label) {
		// The label is read from the string resource, so the lookup matches whatever text the
		// layout shows for that resource.
		button(drawer.getWindow().getDecorView(), app.getString(label)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draw on, then one stroke of three points over the map, then Save. */
	private void drawAndSave(MapTrailDrawerII drawer) {
		click(drawer, R.string.draw);
		// All events share one downTime t and take eventTime t + i, so they form one gesture in
		// order: DOWN at the first point, MOVE at the next two, then UP at the last.
		long t = SystemClock.uptimeMillis();
		int[][] stroke = {{100, 150}, {150, 200}, {200, 250}};
		for (int i = 0; i < stroke.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, stroke[i][0], stroke[i][1], 0));
		}
		drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + 3, MotionEvent.ACTION_UP, 200, 250, 0));
		click(drawer, R.string.save);
	}

	@Test
	public void drawnTrailsAreSavedUntilTheTrailLimit() {
		SQLiteDatabase db = app.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		// Hike is created before the drawer opens, which is why the drawn trails are numbered from
		// 2 and AllTables ends with three rows.
		TrailList.createTrail(db, "Hike", true);
		TrailList list = Robolectric.buildActivity(TrailList.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.draw_trail);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(MapTrailDrawerII.class.getName(), intent.getComponent().getClassName());
		MapTrailDrawerII drawer = Robolectric.buildActivity(MapTrailDrawerII.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		for (int n = 2; n <= 3; n++) {
			drawAndSave(drawer);
			Dialog name = ShadowDialog.getLatestDialog();
			((EditText) name.findViewById(R.id.trail_name)).setText("Drawn " + n);
			name.findViewById(R.id.save_trail_name_button).performClick();
			// Each named trail is listed in AllTables with the table holding its points; that
			// table must have three rows, one per stroke point.
			Cursor row = db.rawQuery("SELECT TableName FROM AllTables WHERE Name = ?", new String[] {"Drawn " + n});
			assertTrue(row.moveToFirst());
			assertEquals(3, TrailsTest.count(db, "SELECT * FROM " + row.getString(0)));
			row.close();
			// An empty map_message after each save means no limit message was shown for trails 2
			// and 3.
			assertEquals("", ((TextView) drawer.findViewById(R.id.map_message)).getText().toString());
		}

		// A fourth trail: the free version's limit is shown and offers the upgrade.
		drawAndSave(drawer);
		AlertDialog limit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.two_trail_limit), ((TextView) limit.findViewById(android.R.id.message)).getText().toString());
		limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent upgrade = shadowOf(drawer).getNextStartedActivity();
		assertEquals(Upgrade.class.getName(), upgrade.getComponent().getClassName());
		assertEquals(2, upgrade.getIntExtra("limit_type", 0));
		// Still three rows (Hike, Drawn 2, Drawn 3): the refused fourth trail was not added.
		assertEquals(3, TrailsTest.count(db, "SELECT * FROM AllTables"));
		db.close();
	}
}
