/*
 * Turns coordinates typed into a search screen into a latitude/longitude pair and opens a waypoint
 * map view at that point. The user fills either the separate latitude and longitude fields or the
 * single position field. calculate cleans the text and picks a parse path from which fields are
 * filled and how many space-separated tokens the position has. It then checks the ranges and
 * passes the result to the map view named by the "map_pref" preference. Results pass between the
 * steps through the latText, lngText and inputValid fields, and onCreate must run first to bind
 * the views and load invalidMessage.
 */
package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import converters.GridCoordinateParser;

import java.io.File;

public class SearchByCoordinates extends AppCompatActivity {
	private TextView latInput;
	private TextView lngInput;
	private TextView positionInput;
	/**
	 * Working copies of the field text; calculate overwrites latText and lngText with parsed
	 * decimal values before they go into the Intent.
	 */
	private String latText;
	private String lngText;
	private String positionText;
	private String gridText;
	private String rawText;
	/**
	 * Parser output, with index 0 read as latitude and index 1 as longitude by every range check
	 * in calculate.
	 */
	private double[] coordinates;
	private String invalidMessage;
	/**
	 * Set by separateLetters and by the position-field parse paths, reset at the start of each
	 * calculate call, and read by the final validity check.
	 */
	private boolean inputValid = false;
	public static Context activityContext;

	/**
	 * Puts a space before each letter that does not already follow one, so "12.5N" becomes "12.5
	 * N" before it reaches the CoordinateParser. Letters are found in raw but replaced at every
	 * occurrence in the working copy.
	 */
	public String separateLetters(String raw) {
		String subString;
		if (raw.matches(".*[A-Za-z].*")) {
			// Side effect: any letter marks the input valid for calculate's final check.
			inputValid= true;
			subString = raw;
			char mat;
			for (int x = 0; x < raw.length(); x += 1) {
				if (((raw.charAt(x) >= 'A') && (raw.charAt(x) <= 'Z'))
						|| ((raw.charAt(x) >= 'a') && raw.charAt(x) <= 'z')) {
					mat = raw.charAt(x);

					if (raw.charAt(x - 1) != ' ') {
						subString = subString.replace(String.valueOf(mat), " "
								+ String.valueOf(mat));
					}

				}
			}
		} else {
			subString = raw;
		}

		return subString;
	}

	public void calculate(View v) {

// First, cleanup the input
		latText = latInput.getText().toString();
		latText = latText.replaceAll("\n", "");
		// Commas become dots, so a decimal comma in "12,5" parses as 12.5.
		latText = latText.replaceAll(",", ".");
		lngText = lngInput.getText().toString();
		lngText = lngText.replaceAll(",", ".");
		lngText = lngText.replaceAll("\n", "");
		positionText = positionInput.getText().toString();
		positionText = positionText.replaceAll("\n", "");
		// One pass over the text, so a run of three spaces leaves two, and split(" ") below turns
		// those into an extra empty token.
		positionText = positionText.replaceAll("  ", " " );
		
		boolean haveLatLng = false;
		// Reset so a result from an earlier tap cannot carry over.
		inputValid = false;

// Check to make sure user provided input
		if ((positionText.equals("") && latText.equals("") && lngText.equals(""))
				|| (!positionText.equals("") && (!latText.equals("") || !lngText.equals("")))) {
			// Exactly one input style is accepted. This runs when every field is empty, or when
			// the position field is filled together with a latitude or longitude.
			Toast.makeText(this, getResources().getString(R.string.enter_coordinates), Toast.LENGTH_LONG)
					.show();
			return;
		}

		if ((!latText.equals("") && lngText.equals("")) || (!lngText.equals("") && latText.equals(""))) {
			// Only one of latitude and longitude was given.
			Toast.makeText(this, invalidMessage, Toast.LENGTH_LONG).show();
			return;
		}

		boolean decimal = false;
		boolean grid = false;

/*
 * Determine the input format: separate latitude/longitude fields, or a single
 * position field whose format is chosen by its number of space-separated tokens.
 */
if (!latText.equals("") && !lngText.equals(""))  {
	decimal = true;
} else {

//	Tokenize
	
	String[] tokens = positionText.split(" ");
	int tokenCount = tokens.length;

	// Three tokens pass through separateLetters and then the parser, four go straight to the
	// parser, and one is a grid reference. Any other count sets no flag and is rejected by the
	// final check.
	if (tokenCount != 1) {
		if (tokenCount == 3){

		rawText = positionText;

		try {
			rawText = separateLetters(rawText);
		} catch (Exception e) {
			Toast.makeText(this, invalidMessage, Toast.LENGTH_LONG).show();
			return;
		}

		CoordinateParser cParser = new CoordinateParser();
		coordinates = cParser.parse(rawText);
		 // A longitude of 999 counts as a failed parse. Latitude must lie in [-90, 90] and
		 // longitude in [-180, 180), so 180.0 itself is rejected.
		 if (coordinates[1] == 999 || coordinates[0] < -90.0 || coordinates[0] > 90.0
			|| coordinates[1] < -180.0 || coordinates[1] >= 180.0) {
				Toast.makeText(this, invalidMessage, Toast.LENGTH_LONG).show();
				return;
		}
		latText = String.valueOf(coordinates[0]);
		lngText = String.valueOf(coordinates[1]);
		inputValid = true;
		} else if (tokenCount == 4) {
		// Set before parsing; the range-failure path below clears it again.
		inputValid = true;
		rawText = positionText;

		CoordinateParser cParser = new CoordinateParser();
		try {
			coordinates = cParser.parse(positionText);
		} catch (Exception e) {
			Toast.makeText(this, invalidMessage, Toast.LENGTH_LONG).show();
			return;
		}
		if (coordinates[0] < -90.0 || coordinates[0] > 90.0
			|| coordinates[1] < -180.0 || coordinates[1] >= 180.0) {
				Toast.makeText(this, invalidMessage, Toast.LENGTH_LONG).show();
				inputValid = false;
				return;
		}
			try {
		latText = String.valueOf(coordinates[0]);
		lngText = String.valueOf(coordinates[1]);
			} catch (Exception e) {
				Toast.makeText(this, invalidMessage, Toast.LENGTH_LONG).show();
			}
		}
	} else {
		/*
		 * A single token of 8 to 15 characters is treated as a grid coordinate.
		 */
		
		 int length = positionText.length();
		 // A length of 6 or less is rejected at once, while 7 or more than 15 falls through with
		 // no flag set and fails the final check.
		 if (length >= 8 && length <= 15) {
			 gridText = positionText;
			 try {
				 coordinates = GridCoordinateParser.parse(gridText);
			 } catch (Exception e) {
				 Toast.makeText(this, invalidMessage, Toast.LENGTH_LONG)
				 .show();
				 return;
			 }
			 if (coordinates[0] < -90.0 || coordinates[0] > 90.0 || coordinates[1] < -180.0 || coordinates[1] >= 180.0) {
			 Toast.makeText(this, invalidMessage, Toast.LENGTH_LONG).show();
			 return;
			 	}
			 // Rounded to six decimals: 12.3456789 times 1e6 is 12345678.9, which rounds to
			 // 12345679 and divides back to 12.345679.
			 latText = String.valueOf(((double)(Math.round(coordinates[0] *1e6))) /1e6);
			 lngText = String.valueOf(((double)(Math.round(coordinates[1] *1e6))) /1e6);
			 grid = true;
			 } else {
		 if (length <= 6) {
			 Toast.makeText(this, invalidMessage, Toast.LENGTH_LONG).show();
			 return;
		}
	}
}
}
		
/*
 * Parse the separate latitude and longitude fields. Values written with ':' are
 * converted from degrees:minutes(:seconds) to decimal degrees.
 */
if (decimal) {
	// Any exception in this block, including a parseDouble failure, leaves haveLatLng false, so
	// the final check reports invalid input.
	try {

	// Re-read the raw field values.
		latText = latInput.getText().toString();
		latText = latText.replaceAll("\n", "");
		latText = latText.replaceAll(",", ".");
		lngText = lngInput.getText().toString();
		lngText = lngText.replaceAll("\n", "");
		lngText = lngText.replaceAll(",", ".");
		
// Strip any N, E, S, W suffix; S and W make the value negative.
		
		String wgs84 = "Lat: " + latText + " " + "Lng: " + lngText;
		
		// Strips one hemisphere suffix, and S or W makes the value negative, so "12.5S" becomes
		// "-12.5".
		if (latText.endsWith("s") || latText.endsWith("S")) {
	latText = latText.substring(0, latText.length() - 1);
	latText = "-" + latText;
		}
		if (latText.endsWith("n") || latText.endsWith("N")) {
	latText = latText.substring(0, latText.length() - 1);
		}
		if (lngText.endsWith("w") || lngText.endsWith("W")) {
	lngText = lngText.substring(0, lngText.length() - 1);
	lngText = "-" + lngText;
		}
		if (lngText.endsWith("e") || lngText.endsWith("E")) {
	lngText = lngText.substring(0, lngText.length() - 1);
		}

				if (latText.contains(":") || lngText.contains(":")) {

		if (latText.split(":").length != 2) {
			int parts = latText.split(":").length;
		}

		try {
					// Location.convert reads degrees:minutes or degrees:minutes:seconds, so
					// "48:30:00" gives 48.5. On failure the text keeps its colons, parseDouble
					// below throws, and a second toast follows from the final check.
					latText = String.valueOf((((double)Math.round(Location.convert(latText)*1e6))) /1e6);
	lngText = String.valueOf((((double)(Math.round(Location.convert(lngText)*1e6))) /1e6));
		} catch (Exception e) {
			Toast.makeText(this, invalidMessage, Toast.LENGTH_LONG).show();
		}
		}

		double latValue = Double.parseDouble(latText);
		double lngValue = Double.parseDouble(lngText);
		// Same bounds as the other paths, with 180.0 longitude excluded.
		if (latValue < -90.0 || latValue > 90.0 || lngValue < -180.0 || lngValue >= 180.0) {
			Toast.makeText(this, invalidMessage, Toast.LENGTH_LONG).show();
			return;
		}
		haveLatLng = true;
	} catch (Exception e) {
		// haveLatLng stays false
	}
}

		/*
		 * Send the lat/lng, along with a name, to the waypoint view for the selected map type.
		 */
		
		if (!haveLatLng && !grid && !inputValid) {
			// Passes if any path succeeded: the separate fields, a grid reference, or a parsed
			// position.
			Toast.makeText(this, invalidMessage, Toast.LENGTH_LONG).show();
			return;
		}
		Intent i;
		Bundle xy = new Bundle();
		try {
			
			xy.putDouble("latitude", Double.valueOf(latText));
			xy.putDouble("longitude", Double.valueOf(lngText));
			xy.putDouble("myLat", 999);
		    xy.putDouble("myLng", 999);
		    // The name is the raw position text, which is empty when the separate fields were
		    // used.
		    xy.putString("name", positionText);

			// Retrieve the current default map preference
		SharedPreferences myPrefs = 
				PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to "googlemap" when the preference was never saved. If none of the branches
		// below matches, no activity is started.
		String value = myPrefs.getString("map_pref", "googlemap");

		MapTileHelper mth = new MapTileHelper(this);
		if (value.equals("googlemap")) {
			i = new Intent(this, ViewWaypointII.class);
			i.putExtras(xy);
			this.startActivity(i);
		} else if (mth.isKnownMapSource(value) ||
		           (value.equals("mbtiles") && mth.hasMbtilesFiles())) {
			i = new Intent(this, OsmdroidViewWaypointII.class);
			i.putExtras(xy);
			this.startActivity(i);
		} else if (value.equals("downloadedmaps") && mth.hasDownloadedMaps()) {
			String path = myPrefs.getString("map_path", "");
			File f = new File(path);
			
			if (f.exists()) {
				xy.putString("mapName", f.getName());
				xy.putString("map_path", path);
				i = new Intent(this, MapsforgeViewWaypoint3D.class);
				i.putExtras(xy);
				this.startActivity(i);
			} else {
				// The saved map file no longer exists, so the preference is reset and the Google
				// map view opens instead; commit writes the change synchronously.
				SharedPreferences.Editor editor = myPrefs.edit();
       			editor.putString("map_pref", "googlemap"); // Restore default map
				editor.commit();
				i = new Intent(this, ViewWaypointII.class);
				i.putExtras(xy);
				this.startActivity(i);
			}

		}

		} catch (NumberFormatException e) {
			// Thrown by Double.valueOf when latText or lngText is not a number.
			Toast.makeText(this, invalidMessage, Toast.LENGTH_LONG).show();
			return;
		}

	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_by_coordinates);
        this.latInput = (TextView) findViewById(R.id.lat_value);
        this.lngInput = (TextView) findViewById(R.id.lng_value);
        this.positionInput = (TextView) findViewById(R.id.position_value);
        activityContext = this;
        invalidMessage = this.getResources().getString(R.string.invalid_coordinates);
}

    @Override
    protected void onDestroy() {
        // Cleared only if it still refers to this instance, so destroying an older activity does
        // not null a newer instance's reference.
        if (activityContext == this) {
            activityContext = null;
        }
        super.onDestroy();
    }
}
