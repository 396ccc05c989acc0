/*
 * A Robolectric test of WaypointCalculator: it stores London and Paris in waypointDb, picks Paris
 * as the second waypoint, and checks the shown distance and heading first in kilometres and then
 * in metres.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class WaypointCalculatorTest {

	@Test
	public void showsDistanceAndBearingOfTwoStoredWaypoints() {
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("waypointDb", 0, null);
		// The table is created only if absent, so the test also works when the app has already
		// made it.
		db.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
		db.execSQL("INSERT INTO WAYPOINTS VALUES('London', 51.5074, -0.1278, -1000, 0)");
		db.execSQL("INSERT INTO WAYPOINTS VALUES('Paris', 48.8566, 2.3522, -1000, 0)");
		db.close();

		// Opened from the Waypoints options menu, with no extras.
		WaypointCalculator a = Robolectric.buildActivity(WaypointCalculator.class).setup().get();
		((Spinner) a.findViewById(R.id.spinner_waypoint_2)).setSelection(1);
		// Idling lets the selection listener compute and show the result.
		shadowOf(Looper.getMainLooper()).idle();
		TextView result = (TextView) a.findViewById(R.id.result);

		// London -> Paris: about 343.6 km on a bearing of about 148 degrees
		Matcher m = Pattern.compile("([\\d.]+) km, heading ([\\d.]+)\u00B0").matcher(result.getText());
		assertTrue(result.getText().toString(), m.matches());
		assertEquals(343.6, Double.parseDouble(m.group(1)), 0.5);
		assertEquals(148.1, Double.parseDouble(m.group(2)), 0.5);

		a.findViewById(R.id.meters).performClick();
		// "343" followed by three more digits confines the metre value to 343000–343999, the same
		// distance as the kilometre reading.
		assertTrue(result.getText().toString(), result.getText().toString().matches("343\\d{3}\\.\\d+ m, heading 148\\.\\d\u00B0"));
	}
}
