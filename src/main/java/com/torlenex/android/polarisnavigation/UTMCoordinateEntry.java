/*
 * Lets the user type a UTM zone, easting and northing, turns them into latitude and longitude, and
 * stores the point as a named row in the WAYPOINTS table of the private waypointDb database. The
 * save button checks how many rows are stored, parses the three fields into the latitude and
 * longitude fields, and opens a name dialog. That dialog's button reads those same fields, rejects
 * empty or already-used names, inserts the row and finishes the activity. The database handle is
 * shared by both click handlers and waypointExists; it is closed in onPause and reopened wherever
 * it is needed.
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
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class UTMCoordinateEntry extends Activity {
	
	/**
	 * Built once in onCreate and shown again on each valid save, so its views, including the name
	 * field, persist between showings.
	 */
	private Dialog waypointNameDialog;
	private DisplayMetrics displayMetrics;
	private SharedPreferences preferences;
	/**
	 * 999 marks "no valid position"; the save handler checks for it after parsing, and the name
	 * dialog relies on the save handler having filled these fields first.
	 */
	private double latitude = 999;
	private double longitude = 999;
	/**
	 * Closed in onPause, so every user checks isOpen and reopens it before running a statement.
	 */
	private SQLiteDatabase database;
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// The language setting is applied before setContentView, so the layout is inflated only
		// after it.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String language = preferences.getString("language_pref", "system");
		LanguageConfigurator languageConfigurator = new LanguageConfigurator(this);
		languageConfigurator.setLanguage(language);
		
		setContentView(R.layout.enter_utm);
		
		// Result code reported back to the calling activity.
		this.setResult(2);

		displayMetrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		preferences.getString("coordinate_pref", "degrees");

		Button save = (Button) findViewById(R.id.save_utm_coordinates);
		waypointNameDialog = new Dialog(UTMCoordinateEntry.this);
		waypointNameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waypointNameDialog.setContentView(R.layout.waypoint_name_dialog);
		// Looked up only after the dialog's content view is set; before that the dialog has no
		// views to find.
		Button saveWaypointNameButton = (Button) waypointNameDialog.findViewById(R.id.save_waypoint_name_button);

		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Context context = getApplicationContext();

				// onPause may have closed the handle, so it is reopened here before use.
				if (database == null || database.isOpen() == false) {
					database =  context.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
				}
				// Creating the table if absent lets the count query run on a fresh install, where
				// it returns zero rows.
				database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");

				// Only the row count is used; the cursor stays open through both branches and is
				// closed after them.
				Cursor cursor = database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS ORDER BY WaypointName", null);
				int numResults = cursor.getCount();

				// Too many waypoints stored: offer the upgrade instead.
				if (numResults > 5) {
					// The test is > 5, so five or fewer stored rows let the entry proceed, while
					// six or more block it.
					new UpgradeDialog(UTMCoordinateEntry.this, 1).show();
				} else {

					TextView zone = (TextView) findViewById(R.id.utm_zone_value);
					TextView easting = (TextView) findViewById(R.id.utm_easting_value);
					TextView northing = (TextView) findViewById(R.id.utm_northing_value);
					
					// The three fields are joined with single spaces, e.g. "33 500000 4649776",
					// and parsed as one string; coords[0] is taken as latitude and coords[1] as
					// longitude.
					String all = zone.getText().toString() + " " + easting.getText().toString() + " " + northing.getText().toString();
					
					CoordinateParser coordinateParser = new CoordinateParser();
					double[] coords = coordinateParser.parseCoordinates(all);
					latitude = coords[0];
					longitude = coords[1];
					
					// A latitude of 999 from the parser counts as a failed parse: the message is
					// shown and the name dialog does not open.
					if (latitude == 999) {
						String message = getResources().getString(R.string.invalid_coordinates);
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					} else {
						waypointNameDialog.show();

						EditText editText = (EditText) waypointNameDialog.findViewById(R.id.waypoint_name);
						// Focusing the name field lets the user type as soon as the dialog
						// appears.
						editText.requestFocus();
						editText.setSelected(true);
					}
				}

				cursor.close();
			}
		});

		saveWaypointNameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView tx = (TextView) waypointNameDialog.findViewById(R.id.waypoint_name);
				String waypointName = tx.getText().toString();
				
				// Make sure there are no single/double quotes, commas, or parentheses in
				// the waypoint name. These screw up database execution.
				waypointName = waypointName.replace("'", "").replace("\"", "")
						.replace(",", "")
						.replace('(', '_').replace(')', '_');
				
				// Checked after stripping, so a name made only of quotes or commas counts as
				// empty, while "Camp (north)" is kept as "Camp _north_".
				if (waypointName.length() > 0) {
					// A duplicate name only shows a notice; the name dialog stays open so the user
					// can pick another name.
					if (waypointExists(waypointName)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(UTMCoordinateEntry.this);
						builder.setIcon(R.drawable.icon);
						builder.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
						String message = waypointName + " " + getApplicationContext().getResources().getString(R.string.trail_exists);
						builder.setMessage(message);
						builder.setCancelable(false);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						};
						String ok = getApplicationContext().getResources().getString(R.string.ok);
						builder.setNeutralButton(ok, listener);
						AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						// Rounds to six decimal places: 45.1234567 becomes 45123456.7, rounds to
						// 45123457, and divides back to 45.123457.
						double lat = Math.round(latitude * 1000000);
						lat = lat / 1000000;

						double lon = Math.round(longitude * 1000000);
						lon = lon / 1000000;

						final Context context = getApplicationContext();
						if (database == null || database.isOpen() == false) {
							database =  context.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
						}

						database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");

						// Milliseconds since the epoch, stored in the TIMESTAMP column.
						long timestamp = (new Date()).getTime();

						// Values fill the columns by position: name, latitude, longitude, a fixed
						// -1000 for ALTITUDE, then the timestamp.
						database.execSQL("INSERT INTO WAYPOINTS Values('" + waypointName + "'," +
								lat + "," + lon + "," + -1000 + "," + timestamp + ")");
						waypointNameDialog.dismiss();
						// Finishing here hands the result code set in onCreate back to the caller.
						finish();
					}

				} else {
					Toast toast = Toast.makeText(UTMCoordinateEntry.this, getString(R.string.enter_waypoint_name), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});

	}

	@Override
	public Dialog onCreateDialog(int id) {
		final Context context = getApplicationContext();
		Dialog dialog = new Dialog(context);
		return dialog;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Releases the handle while the screen is hidden; the click handlers, waypointExists and
		// onResume open it again.
		if (database != null && database.isOpen() == true) {
			database.close();	
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (database == null || database.isOpen() == false) {
			database =  openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		}
	}

	/**
	 * Returns true when at least one row has exactly this name; the table is created first, so on
	 * an empty database the answer is false.
	 */
	public boolean waypointExists(String waypointName) {
		boolean isThere = false;
		if (database == null || database.isOpen() == false) {
			database =  openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		}
		database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
		Cursor cursor = database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = '" + waypointName + "'", null);
		int i = cursor.getCount();
		if (i > 0) {
			isThere = true;
		}
		cursor.close();
		return isThere;
	}
}
