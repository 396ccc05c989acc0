/*
 * Lets the user type an MGRS grid reference, converts it to latitude and longitude, and stores it
 * under a chosen name in the WAYPOINTS table of the private waypointDb database. The
 * save-coordinates button applies a waypoint count limit, parses and range-checks the entry, then
 * opens a name dialog. The dialog's save button cleans the name, rejects empty or existing names,
 * inserts the row and finishes with result code 2. Both handlers share the coordinates field and
 * the database handle, reopening it if null or closed.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import mgrs.GridCoordinateParser;

import java.util.Date;

public class MGRSCoordinateEntry extends Activity {

	private SQLiteDatabase database;
	/**
	 * Holds [latitude, longitude] from the last parse. The name dialog opens only after a parse
	 * passes the range check, so this is set before the name handler reads it.
	 */
	double[] coordinates;
	private DisplayMetrics displayMetrics;
	private SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String language = preferences.getString("language_pref", "system");
		LanguageConfigurator languageConfig = new LanguageConfigurator(this);
		languageConfig.setLanguage(language);
		setContentView(R.layout.enter_mgrs);
		// Result code 2 is set up front and returned however the activity closes.
		setResult(2);
		
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		Button saveCoordinatesButton = (Button) findViewById(R.id.save_mgrs_coordinates);
		// The name dialog is built once and reused on every press of the save-coordinates button.
		final Dialog nameDialog = new Dialog(MGRSCoordinateEntry.this);
		nameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		nameDialog.setContentView(R.layout.waypoint_name_dialog);
		Button saveNameButton = (Button) nameDialog.findViewById(R.id.save_waypoint_name_button);
		saveCoordinatesButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Context context = getApplicationContext();
				if (database == null || !database.isOpen()) {
					database = context.openOrCreateDatabase("waypointDb",
							MODE_PRIVATE, null);
				}
				// The table is created on demand in each path, so the first use of a fresh
				// database finds it.
				database.execSQL(
						"CREATE TABLE IF NOT EXISTS WAYPOINTS (" +
						"WaypointName TEXT, " +
						"Latitude FLOAT, " +
						"Longitude FLOAT, " +
						"ALTITUDE FLOAT, " +
						"TIMESTAMP INTEGER)");
				Cursor waypointCursor = database.rawQuery(
						"SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS ORDER BY WaypointName", null);
				// Only the row count is used: with six or more waypoints stored, an UpgradeDialog
				// is shown and the entry is not parsed.
				if (waypointCursor.getCount() > 5) {
					waypointCursor.close();
					Dialog dialog = new UpgradeDialog(MGRSCoordinateEntry.this, 1);
					dialog.show();
				} else {
					waypointCursor.close();
					TextView mgrsEntryView = (TextView) findViewById(R.id.mgrs_value);
					String textEntry = mgrsEntryView.getText().toString();
					try {
						// Any exception from the parser ends in the same toast and leaves the name
						// dialog closed.
						coordinates = GridCoordinateParser.parse(textEntry);
					} catch (Exception e) {
						Toast.makeText(MGRSCoordinateEntry.this, "Invalid Coordinates", Toast.LENGTH_LONG).show();
						return;
					}
					// A rudimentary sanity check.
					if (coordinates[0] < -90 || coordinates[0] > 90 ||
							coordinates[1] < -180 || coordinates[1] >= 180) {
						// Latitude must lie in [-90, 90] and longitude in [-180, 180); for
						// example, a longitude of exactly 180 lands here.
						Toast.makeText(MGRSCoordinateEntry.this, "Invalid Coordinates", Toast.LENGTH_LONG).show();
					} else {
						nameDialog.show();
						EditText waypointNameEditView = (EditText) nameDialog.findViewById(R.id.waypoint_name);
						// Focus goes to the name field so typing starts there.
						waypointNameEditView.requestFocus();
						waypointNameEditView.setSelected(true);
					}
				}
			}
		});

		saveNameButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView waypointNameTextView = (TextView) nameDialog.findViewById(R.id.waypoint_name);
				String waypointName = waypointNameTextView.getText().toString();
				// Quotes are removed because the name is placed inside a single-quoted literal in
				// the INSERT. Example: Camp (North), 'B' becomes Camp _North_ B.
				waypointName = waypointName.replace("'", "");
				waypointName = waypointName.replace("\"", "");
				waypointName = waypointName.replace(",", "");
				waypointName = waypointName.replace('(', '_');
				waypointName = waypointName.replace(')', '_');
				// A name that is empty after stripping gets a centred toast instead.
				if (waypointName.length() > 0) {
					if (!waypointExists(waypointName)) {
						// Rounded to six decimals: 12.34567891 becomes round(12345678.91) /
						// 1000000 = 12.345679.
						double latitude = (double) Math
								.round(coordinates[0] * 1000000);
						latitude = latitude / 1000000;
						double longitude = (double) Math
								.round(coordinates[1] * 1000000);
						longitude = longitude / 1000000;

						// Create and/or open the waypoint database.
						Context context = getApplicationContext();
						if (database == null || !database.isOpen()) {
							database = context.openOrCreateDatabase("waypointDb",
									MODE_PRIVATE, null);
						}

						// Create waypoint table if it doesn't yet exist.
						database.execSQL(
								"CREATE TABLE IF NOT EXISTS WAYPOINTS (" +
								"WaypointName TEXT, " +
								"Latitude FLOAT, " +
								"Longitude FLOAT, " +
								"ALTITUDE FLOAT, " +
								"TIMESTAMP INTEGER)");
						
						// Create current time stamp
						long timeStamp = new Date().getTime();
						
						// Values follow the CREATE TABLE column order: name, latitude, longitude,
						// altitude fixed at -1000, then the timestamp in milliseconds since the
						// epoch.
						database.execSQL(
								"INSERT INTO WAYPOINTS Values(" +
								"'" + waypointName + "'," +
								latitude + "," +
								longitude + "," +
								"-1000," + 
								timeStamp +
								")");
						// Closing here leaves the handle closed, and every path reopens it when it
						// is not open.
						database.close();
						nameDialog.dismiss();
						MGRSCoordinateEntry.this.finish();
					} else {
						// For a name already stored, an alert combines the name with the
						// trail_exists text, and the name dialog stays open for another try.
						AlertDialog.Builder builder = new AlertDialog.Builder(MGRSCoordinateEntry.this);
						builder.setIcon(R.drawable.icon);
						builder.setTitle(MGRSCoordinateEntry.this.getApplicationContext().getResources().getString(R.string.app_name));
			            builder.setMessage(waypointName + " " + MGRSCoordinateEntry.this.getApplicationContext().getResources().getString(R.string.trail_exists));
						builder.setCancelable(false);
						
						builder.setNeutralButton(MGRSCoordinateEntry.this.getApplicationContext().getResources().getString(R.string.ok), 
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				} else {
					Toast toast = Toast.makeText(MGRSCoordinateEntry.this, getString(R.string.enter_waypoint_name), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});

	}

	@Override
	public Dialog onCreateDialog(int id) {
		Context context = getApplicationContext();
		Dialog dialog = new Dialog(context);
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Opens the same private waypointDb through the activity rather than the application context.
	 * The name is matched exactly through a bound parameter, and the method returns true when at
	 * least one row has that name.
	 */
	public boolean waypointExists(String waypointName) {
		boolean exists = false;
		if (database == null || !database.isOpen()) {
			database = openOrCreateDatabase("waypointDb",
					MODE_PRIVATE, null);
		}
		database.execSQL(
				"CREATE TABLE IF NOT EXISTS WAYPOINTS (" +
				"WaypointName TEXT, " +
				"Latitude FLOAT, " +
				"Longitude FLOAT, " +
				"ALTITUDE FLOAT, " +
				"TIMESTAMP INTEGER)");
		Cursor waypointCursor = database.rawQuery(
				"SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = ?",
				new String[] { waypointName });
		if (waypointCursor.getCount() > 0) {
			exists = true;
		}
		waypointCursor.close();
		return exists;
	}
}
