/*
 * Converts an Ordnance Survey grid reference, or an easting/northing pair, to latitude and
 * longitude. It then asks for a name and stores the point as a row in the WAYPOINTS table of the
 * private "waypointDb" database. saveCoordinates validates the input, converts it, and opens a
 * naming dialog. The dialog's save handler uses waypointExists to reject duplicate names before
 * inserting. Both paths share the database field, which each reopens when it is null or closed.
 */
package com.torlenex.android.polarisnavigation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import geo.LatLonPoint;
import geo.OsGridReference;

import java.util.Date;

public class OSGRCoordinateEntry extends AppCompatActivity {
	/**
	 * Opened lazily and reopened whenever closed; the insert path closes it after writing.
	 */
	SQLiteDatabase database;

	/**
	 * Counts rows whose name matches exactly. The name is placed directly into the SQL text, and
	 * the save handler strips single and double quotes before calling this.
	 */
	public boolean waypointExists(String waypointName) {
		if (database == null || !database.isOpen()) {
			database = this.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
		}
		database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
		Cursor childCursor = database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = '" + waypointName + "'", null);
		boolean trailExists;
		trailExists = childCursor.getCount() > 0 ? true:false;
		childCursor.close();
		return trailExists;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.osgr_coordinate_entry);
	}

	public void saveCoordinates(View v) {

		Context applicationContext = getApplicationContext();

		if (database == null || !database.isOpen()) {
			database = applicationContext.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
		}
		database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
		Cursor capCursor = database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS ORDER BY WaypointName", null);
		// Saving is refused once the table already holds six or more waypoints; in that case
		// UpgradeDialog is shown instead.
		if (capCursor.getCount() > 5) {
			capCursor.close();
			new UpgradeDialog(this, 1).show();
			return;
		}
		capCursor.close();

		TextView osgrGridReferenceEditText = (TextView)findViewById(R.id.osgr_grid_value);
		TextView osgrEastings = (TextView)findViewById(R.id.osgr_easting_value);
		TextView osgrNorthings = (TextView)findViewById(R.id.osgr_northing_value);

		String osgrGridReference = osgrGridReferenceEditText.getText().toString();
		// Each field is upper-cased and stripped of all whitespace, so "tq 30 80" becomes
		// "TQ3080".
		osgrGridReference = osgrGridReference.toUpperCase().replaceAll("\\s+", "");
		String osgrEastingsText = osgrEastings.getText().toString();
		osgrEastingsText = osgrEastingsText.toUpperCase().replaceAll("\\s+", "");
		String osgrNorthingsText = osgrNorthings.getText().toString();
		osgrNorthingsText = osgrNorthingsText.toUpperCase().replaceAll("\\s+", "");

		// Exactly one form must be filled: an empty form gives a toast, and a grid reference
		// together with either easting or northing gives an alert.
		if (osgrGridReference.length() == 0 && osgrEastingsText.length() == 0 && (osgrNorthingsText == null || osgrNorthingsText.length() == 0)) {
			Toast.makeText(OSGRCoordinateEntry.this, OSGRCoordinateEntry.this.getString(R.string.invalid_osgr_coordinate), Toast.LENGTH_LONG).show();
			return;
		} else if (osgrGridReference.length() > 0 && (osgrEastingsText.length() > 0 || osgrNorthingsText.length() > 0)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.app_name));
			builder.setMessage(getString(R.string.enter_grid_or_coordinate_pair));
			builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
			return;
		}

		double latitude;
		double longitude;

		// A non-empty grid reference takes precedence; otherwise the pair is used. If either pair
		// field is empty or non-numeric, parseDouble throws, and the catch below shows the
		// invalid-coordinate toast.
		if (osgrGridReference.length() > 0) {
			try {
				OsGridReference osgr = new OsGridReference(osgrGridReference);
				LatLonPoint llp = osgr.toLatLon();
				// convertDatum is applied before the coordinates are read.
				llp.convertDatum();
				// Values are floored to six decimals. For example, 51.5074567 becomes 51507456.7,
				// which floors to 51507456 and gives 51.507456. Flooring moves negative values
				// downward, so -0.1278009 becomes -0.127801.
				latitude = Math.floor(llp.getLatitude() * 1_000_000)/1_000_000;
				longitude = Math.floor(llp.getLongitude() * 1_000_000);

			} catch (Exception e) {
				Toast.makeText(OSGRCoordinateEntry.this, OSGRCoordinateEntry.this.getString(R.string.invalid_osgr_coordinate), Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			try {
				OsGridReference osgr = new OsGridReference(Double.parseDouble(osgrEastingsText), Double.parseDouble(osgrNorthingsText));
				LatLonPoint llp = osgr.toLatLon();
				llp.convertDatum();
				latitude = Math.floor(llp.getLatitude() * 1_000_000) / 1_000_000;
				longitude = Math.floor(llp.getLongitude() * 1_000_000);
			} catch (Exception e) {
				Toast.makeText(OSGRCoordinateEntry.this, OSGRCoordinateEntry.this.getString(R.string.invalid_osgr_coordinate), Toast.LENGTH_LONG).show();
				return;
			}
		}

		// Longitude is left scaled by 10^6 in both branches and divided back here.
		longitude /= 1_000_000;
		final double doubleLatitude = latitude;
		final double doubleLongitude = longitude;

		//Here we prompt the user for a label.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.waypoint_name_dialog);

		Button saveWaypointButton = (Button) dialog.findViewById(R.id.save_waypoint_name_button);
		saveWaypointButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				TextView tv = (TextView) dialog.findViewById(R.id.waypoint_name);
				// The label loses quotes and commas and has parentheses turned into '_' before
				// both the duplicate check and the insert.
				String enteredLabel = tv.getText().toString().replace("'", "").replace("\"", "");
				enteredLabel = enteredLabel.replace(",", "");
				enteredLabel = enteredLabel.replace('(', '_');
				enteredLabel = enteredLabel.replace(')', '_');
				if (enteredLabel.length() > 0) {
					//Test to avoid duplicates. We don't want any.
					if (!waypointExists(enteredLabel)) {
						Context applicationContext = getApplicationContext();
						if (database == null || !database.isOpen()) {
							database = applicationContext.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
						}
						database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
						Date d = new Date();
						long timestamp = d.getTime();
						// The timestamp is milliseconds since the epoch, and every waypoint saved
						// here gets the fixed altitude -1000.
						database.execSQL("INSERT INTO WAYPOINTS Values('" + enteredLabel + "'," + doubleLatitude + "," + doubleLongitude + "," + -1_000 + "," + timestamp + ")");
						database.close();
						dialog.dismiss();
						OSGRCoordinateEntry.this.finish(); //returns to previous activity
					} else { //reject for duplicate
						AlertDialog.Builder builder = new AlertDialog.Builder(OSGRCoordinateEntry.this);
						builder.setIcon(R.drawable.icon);
						builder.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
						builder.setMessage(enteredLabel + " " + getApplicationContext().getResources().getString(R.string.trail_exists));
						builder.setCancelable(false);
						builder.setNeutralButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				} else {//reject for no name
					Toast toast = Toast.makeText(OSGRCoordinateEntry.this, getString(R.string.enter_waypoint_name), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		});
		dialog.show();
		// Focus moves to the name field only after show, once the dialog's views exist.
		EditText et = (EditText) dialog.findViewById(R.id.waypoint_name);
		et.requestFocus();
		et.setSelected(true);
	}
}
