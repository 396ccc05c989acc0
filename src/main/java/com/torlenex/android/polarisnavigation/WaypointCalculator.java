/*
 * Lets the user pick two stored waypoints from two drop-down lists and shows a distance in a
 * chosen unit together with a bearing between them. onCreate reads every row of the WAYPOINTS
 * table, sorted by name, into one array that backs both spinners through a shared adapter. Each
 * spinner selection copies its waypoint's coordinates into the first or second pair of fields.
 * Selections and unit changes both call calculateDistance, which reads those fields and writes one
 * line of text into the result view. The database is closed in onPause and reopened in onResume.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

public class WaypointCalculator extends Activity {

	
	private SQLiteDatabase database;
	private RadioGroup unitRadioGroup;
	/**
	 * Sized to the row count and filled in name order; stays null when the table is empty.
	 */
	private Waypoint[] waypoints;
	/**
	 * All four stay 999 until a spinner selection copies real coordinates in; calculateDistance
	 * uses whatever values are current.
	 */
	private double firstLatitude = 999;
	private double firstLongitude = 999;
	private double secondLatitude = 999;
	private double secondLongitude = 999;

	/**
	 * Recomputes from the four coordinate fields and the checked unit button; the View argument is
	 * never read, so each caller passes any view.
	 */
	public void calculateDistance(View v) {
		int checkedButtonId = unitRadioGroup.getCheckedRadioButtonId();
		// If no unit button is checked, the id matches no case and the text stays "0 km".
		StringBuilder units = new StringBuilder("0 km");
		double m = GeoMath.distanceMeters(firstLatitude, firstLongitude, secondLatitude, secondLongitude);
		double a = GeoMath.bearingDegrees(firstLatitude, firstLongitude, secondLatitude, secondLongitude);
		// Rounds the bearing to one decimal: 123.456 becomes 1234.56, rounds to 1235, and divides
		// back to 123.5.
		a = Math.round(a * 10);
		a = a / 10;
		
		switch (checkedButtonId) {

		case R.id.meters:
			units.delete(0 , units.length());
			// Two decimals: 1234.5678 m becomes 123456.78, rounds to 123457, and prints as
			// 1234.57.
			m = Math.round(m * 100);
			units.append(String.valueOf(m / 100));
			units.append(" m");
			break;

		case R.id.feet:
			// Feet come from the miles value times 5280, rounded to two decimals the same way as
			// meters.
			double ft = DisplayUtils.metersToMiles(m);
			ft = Math.round(ft * 5280 * 100);
			units.delete(0 , units.length());
			units.append(String.valueOf(ft / 100));
			units.append(" feet");
			break;
			
		case R.id.kilometers:
			// Kilometres, miles and nautical miles are printed with whatever precision the
			// DisplayUtils conversion returns; nothing is rounded here.
			double km = DisplayUtils.metersToKilometers(m);
			units.delete(0 , units.length());
			units.append(km + " km");
			break;
			
		case R.id.miles:
			double mi = DisplayUtils.metersToMiles(m);
			units.delete(0 , units.length());
			units.append(String.valueOf(mi));
			units.append(" miles");
			break;
			
		case R.id.nautical:
			double nm = DisplayUtils.metersToNauticalMiles(m);
			units.delete(0 , units.length());
			units.append(String.valueOf(nm));
			units.append(" nautical mi");
			break;

		}
		
		String bearing = String.valueOf(a);
		
		String heading = getString(R.string.heading_label);
		
		
		try {
			// Make the heading string lower case for all languages.
			heading = heading.toLowerCase();
		} catch (Exception e) {
			
		}
		
		// Produces "<distance> <unit>, <lowercased heading label> <bearing>°", e.g. "1234.57 m,
		// heading 123.5°" for a label of "Heading".
		StringBuilder result = units.append(", ").append(heading).append(" ").append(bearing).append("\u00B0");
		
		((TextView) findViewById(R.id.result)).setText(result.toString());
	}






	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String language = preferences.getString("language_pref", "system");
		LanguageConfigurator languageConfigurator = new LanguageConfigurator(this);
		languageConfigurator.setLanguage(language);
		// The platform accepts window features only before setContentView, so this call must come
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.waypoint_calculator);

		Spinner spinnerFirst = (Spinner) findViewById(R.id.spinner_waypoint_1);
		Spinner spinnerSecond = (Spinner) findViewById(R.id.spinner_waypoint_2);
		unitRadioGroup = (RadioGroup) findViewById(R.id.radio_group);

		if (database == null || database.isOpen() == false) {
			database =  openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		}

		database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");

		Cursor cursor = database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS ORDER BY WaypointName", null);
		int numResults = cursor.getCount();

		// With no rows, no adapter or listeners are attached, so the spinners stay empty and no
		// result is ever computed.
		if (numResults > 0) {
			waypoints = new Waypoint[numResults];
			int i = 0;
			cursor.moveToFirst();
			// The array was sized from getCount, so the index never passes its last slot.
			while (!cursor.isAfterLast()) {
				String wp_name = cursor.getString(cursor.getColumnIndex("WaypointName"));
				double wp_lat = cursor.getDouble(cursor.getColumnIndex("Latitude"));
				double wp_lon = cursor.getDouble(cursor.getColumnIndex("Longitude"));
				Waypoint wp = new Waypoint(wp_name, wp_lat, wp_lon);
				waypoints[i] = wp;
				i++;
				cursor.moveToNext();
			}

			// One adapter backs both spinners, so both lists show the same waypoints in the same
			// order.
			WaypointAdapter waypointAdapter = new WaypointAdapter(WaypointCalculator.this, waypoints);
			waypointAdapter.setDropDownViewResource(R.layout.waypoint_list);
			spinnerFirst.setAdapter(waypointAdapter);
			spinnerSecond.setAdapter(waypointAdapter);
			spinnerFirst.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parent,
						View view, int pos, long id) {
					// Updates only the first pair; the second pair keeps its last value, or 999 if
					// nothing has been chosen yet.
					Waypoint waypoint = (Waypoint) parent.getItemAtPosition(pos);
					firstLatitude = waypoint.getLatitude();
					firstLongitude = waypoint.getLongitude();
					calculateDistance(view);
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}


			});

			spinnerSecond.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parent,
						View view, int pos, long id) {
					Waypoint waypoint = (Waypoint) parent.getItemAtPosition(pos);
					secondLatitude = waypoint.getLatitude();
					secondLongitude = waypoint.getLongitude();
					calculateDistance(view);
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});


			// Changing the unit recomputes with the coordinates already selected.
			unitRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group,
						int checkedId) {
					calculateDistance(group);
				}
			});
		}
		cursor.close();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		// Each spinner gets just under half the screen width: 1080 px / 2.06 = 524.27, truncated
		// to 524.
		int adjustedWidth = (int) ((double) width / 2.06); 
		
		spinnerFirst.getLayoutParams().width = adjustedWidth;
		spinnerSecond.getLayoutParams().width = adjustedWidth;
		
	}




	@Override
	public void onPause() {
		super.onPause();
		// Released while the screen is hidden; onResume opens it again.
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
	 * Shows waypoint names in the waypoint_list row at 20 dip: the closed spinner gets a yellow
	 * background with black text, while drop-down rows keep the layout's colours.
	 */
	public static class WaypointAdapter extends ArrayAdapter<Waypoint> {

		/**
		 * The same array passed to the superclass; rows read names from it by position.
		 */
		Waypoint[] waypoints;

		public WaypointAdapter(WaypointCalculator context, Waypoint[] waypoints) {
			super(context, R.layout.waypoint_list, R.id.rowlayout, waypoints);
			this.waypoints = waypoints;
		}

		@Override
		public View getDropDownView(int position, View convertView,ViewGroup parent) {

			View row = convertView;
			// A recycled row is reused when offered; a new one is inflated only when convertView
			// is null.
			if (row == null)
				row = LayoutInflater.from(getContext()).inflate(R.layout.waypoint_list, null);

			TextView rowText = (TextView) row.findViewById(R.id.rowlayout);
			rowText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			rowText.setText(waypoints[position].getName());

			return row;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			if (row == null)
				row = LayoutInflater.from(getContext()).inflate(R.layout.waypoint_list, null);

			TextView rowText = (TextView) row.findViewById(R.id.rowlayout);
			rowText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			// Only the closed spinner view gets the yellow background and black text.
			rowText.setBackgroundColor(Color.YELLOW);
			rowText.setTextColor(Color.BLACK);
			rowText.setText(waypoints[position].getName());

			return row;
		}
	}











}
