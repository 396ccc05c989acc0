/*
 * Lets the user type one latitude/longitude pair as decimal degrees, degrees and minutes, or
 * degrees, minutes and seconds, then validates it and stores it under a chosen name in the
 * WAYPOINTS table of the waypointDb SQLite database. Before storing, it can flip the sign from the
 * north/south and east/west buttons, or pass the point through an OS grid conversion. onCreate
 * wires radio-group listeners that show or hide the minute and second fields and keep the
 * southSelected and westSelected flags. It also wires a save button that counts the stored rows
 * before opening a naming dialog, and that dialog's own button does the parsing, checking,
 * conversion and insert. The waypointDb handle is shared by those handlers, waypointExists and the
 * lifecycle methods: onPause closes it, and each user reopens it when it is closed. onResume also
 * runs adjustLayoutForDensity once per instance.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import geo.LatLonPoint;
import geo.OsGridReference;

import java.util.Date;

public class Coordinates extends Activity {

	/*
	 * This class provides a means for the user to enter waypoints manually.
	 * The coordinates should be entered one pair at a time. Each pair is
	 * tested for valid lat & lng before attempting to store them into the 
	 * database. 
	 */

	private String coordinateFormat;
	/**
	 * Working values for one save: the naming dialog's handler zeroes all six, fills them from the
	 * text fields, and leaves the final decimal result for the insert in latDegrees and
	 * lngDegrees.
	 */
	private double latDegrees, latMinutes, latSeconds, lngDegrees, lngMinutes, lngSeconds;
	/**
	 * inputValid is recomputed on every save; the two direction flags are kept current by the
	 * radio-group listeners and read when the sign is applied.
	 */
	private boolean inputValid = false, southSelected = false, westSelected = false;
	/**
	 * Shared database handle, opened lazily by whichever code needs it and closed in onPause.
	 */
	private SQLiteDatabase waypointDb;
	private SharedPreferences preferences;
	/**
	 * Screen metrics read in onCreate and again in onResume; adjustLayoutForDensity chooses its
	 * branch from densityDpi.
	 */
	private DisplayMetrics displayMetrics;
	/**
	 * Guards adjustLayoutForDensity so it runs only once per activity instance, even though
	 * onResume runs on every return to the screen.
	 */
	private boolean layoutAdjusted = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same default preferences supply both the language and the initial coordinate format.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Here is where we get the language preference.
		String lang = preferences.getString("language_pref", "system");
		// We now pass that value to the LanguageConfigurator class.
		LanguageConfigurator languageSetter = new LanguageConfigurator(this);
		languageSetter.setLanguage(lang);


		// The layout must be set before any findViewById call below, or those lookups would find
		// nothing.
		setContentView(R.layout.enter_coordinates);

		// Result code 2 is set up front and nothing later in this class changes it, so the caller
		// gets it however the activity finishes.
		setResult(2);

		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// The user may choose to show/hide minutes and seconds for the purpose 
		// of entering a pair of coordinates. Set the default mode here:
		coordinateFormat = preferences.getString("coordinate_pref", "degrees");

		// radioGroup1 selects the entry format; the save handler reads its checked id to decide
		// which fields to parse.
		RadioGroup myRadioGroup = (RadioGroup) findViewById(R.id.radioGroup1);
		// The initial mode comes from the "coordinate_pref" preference: "degrees" and "degminsec"
		// are matched exactly, and any other value, including the "degrees" default being
		// overridden by some other string, falls to degrees and minutes.
		if (coordinateFormat.equals("degrees")) {
			myRadioGroup.check(R.id.radio_degrees);
			// set the data which will not be entered by the user to 0
			latMinutes = 0;
			latSeconds = 0;
			lngMinutes = 0;
			lngSeconds = 0;
			// Show only degrees
			((TextView) findViewById(R.id.coordinates_min_lat)).setVisibility(TextView.INVISIBLE);
			((TextView) findViewById(R.id.coordinates_min_lat_value)).setVisibility(TextView.INVISIBLE);
			((TextView) findViewById(R.id.coordinates_sec_lat)).setVisibility(TextView.INVISIBLE);
			((TextView) findViewById(R.id.coordinates_sec_lat_value)).setVisibility(TextView.INVISIBLE);
			((TextView) findViewById(R.id.coordinates_min_lng)).setVisibility(TextView.INVISIBLE);
			((TextView) findViewById(R.id.coordinates_min_lng_value)).setVisibility(TextView.INVISIBLE);
			((TextView) findViewById(R.id.coordinates_sec_lng)).setVisibility(TextView.INVISIBLE);
			((TextView) findViewById(R.id.coordinates_sec_lng_value)).setVisibility(TextView.INVISIBLE);

			double aspectRatio = (double) displayMetrics.widthPixels / displayMetrics.heightPixels;
			if (aspectRatio == 1.6666666666666667d) {
				int densityDpi = displayMetrics.densityDpi; 

			}
		} else if(coordinateFormat.equals("degminsec")) {
			myRadioGroup.check(R.id.radio_degminsec);
			// Show degrees, minutes, and seconds
			((TextView) findViewById(R.id.coordinates_min_lat)).setVisibility(TextView.VISIBLE);
			((TextView) findViewById(R.id.coordinates_min_lat_value)).setVisibility(TextView.VISIBLE);
			((TextView) findViewById(R.id.coordinates_sec_lat)).setVisibility(TextView.VISIBLE);
			((TextView) findViewById(R.id.coordinates_sec_lat_value)).setVisibility(TextView.VISIBLE);
			((TextView) findViewById(R.id.coordinates_min_lng)).setVisibility(TextView.VISIBLE);
			((TextView) findViewById(R.id.coordinates_min_lng_value)).setVisibility(TextView.VISIBLE);
			((TextView) findViewById(R.id.coordinates_sec_lng)).setVisibility(TextView.VISIBLE);
			((TextView) findViewById(R.id.coordinates_sec_lng_value)).setVisibility(TextView.VISIBLE);

			double aspectRatio = (double) displayMetrics.widthPixels / displayMetrics.heightPixels;
			if (aspectRatio == 1.6666666666666667d) {
				int densityDpi = displayMetrics.densityDpi; 

			}
		} else {
			// Degrees and minutes mode hides only the seconds fields, so seconds stay zero when
			// the point is converted.
			myRadioGroup.check(R.id.radio_degmin);
			// set the data which will not be entered by the user to 0
			lngSeconds = 0;
			latSeconds = 0;
			// Show degrees and minutes
			((TextView) findViewById(R.id.coordinates_min_lat)).setVisibility(TextView.VISIBLE);
			((TextView) findViewById(R.id.coordinates_min_lat_value)).setVisibility(TextView.VISIBLE);
			((TextView) findViewById(R.id.coordinates_sec_lat)).setVisibility(TextView.INVISIBLE);
			((TextView) findViewById(R.id.coordinates_sec_lat_value)).setVisibility(TextView.INVISIBLE);
			((TextView) findViewById(R.id.coordinates_min_lng)).setVisibility(TextView.VISIBLE);
			((TextView) findViewById(R.id.coordinates_min_lng_value)).setVisibility(TextView.VISIBLE);
			((TextView) findViewById(R.id.coordinates_sec_lng)).setVisibility(TextView.INVISIBLE);
			((TextView) findViewById(R.id.coordinates_sec_lng_value)).setVisibility(TextView.INVISIBLE);
		}

		// Mirrors the initial setup whenever the user changes format; a checked id that is neither
		// degrees nor degminsec, for example -1 from a cleared group, is forced back to degrees
		// and minutes.
		myRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup rg, int checkedId) {
				if (checkedId == R.id.radio_degrees) {
					// Set the data which will not be entered by the user to 0
					latMinutes = 0;
					latSeconds = 0;
					lngMinutes = 0;
					lngSeconds = 0;
					// Show only degrees (two text boxes)
					((TextView) findViewById(R.id.coordinates_min_lat)).setVisibility(TextView.INVISIBLE);
					((TextView) findViewById(R.id.coordinates_min_lat_value)).setVisibility(TextView.INVISIBLE);
					((TextView) findViewById(R.id.coordinates_sec_lat)).setVisibility(TextView.INVISIBLE);
					((TextView) findViewById(R.id.coordinates_sec_lat_value)).setVisibility(TextView.INVISIBLE);
					((TextView) findViewById(R.id.coordinates_min_lng)).setVisibility(TextView.INVISIBLE);
					((TextView) findViewById(R.id.coordinates_min_lng_value)).setVisibility(TextView.INVISIBLE);
					((TextView) findViewById(R.id.coordinates_sec_lng)).setVisibility(TextView.INVISIBLE);
					((TextView) findViewById(R.id.coordinates_sec_lng_value)).setVisibility(TextView.INVISIBLE);

					double aspectRatio = (double) displayMetrics.widthPixels / displayMetrics.heightPixels;
					if (aspectRatio == 1.6666666666666667d) {
						int densityDpi = displayMetrics.densityDpi; 

					}
				} 
				else if (checkedId == R.id.radio_degminsec) {
					// Show degrees, minutes, and seconds
					((TextView) findViewById(R.id.coordinates_min_lat)).setVisibility(TextView.VISIBLE);
					((TextView) findViewById(R.id.coordinates_min_lat_value)).setVisibility(TextView.VISIBLE);
					((TextView) findViewById(R.id.coordinates_sec_lat)).setVisibility(TextView.VISIBLE);
					((TextView) findViewById(R.id.coordinates_sec_lat_value)).setVisibility(TextView.VISIBLE);
					((TextView) findViewById(R.id.coordinates_min_lng)).setVisibility(TextView.VISIBLE);
					((TextView) findViewById(R.id.coordinates_min_lng_value)).setVisibility(TextView.VISIBLE);
					((TextView) findViewById(R.id.coordinates_sec_lng)).setVisibility(TextView.VISIBLE);
					((TextView) findViewById(R.id.coordinates_sec_lng_value)).setVisibility(TextView.VISIBLE);

					double aspectRatio = (double) displayMetrics.widthPixels / displayMetrics.heightPixels;
					if (aspectRatio == 1.6666666666666667d) {
						int densityDpi = displayMetrics.densityDpi; 

					}
				} else {
					// Defaults to degrees and minutes
					rg.check(R.id.radio_degmin);
					lngSeconds = 0;
					latSeconds = 0;
					// Show degrees and minutes
					((TextView) findViewById(R.id.coordinates_min_lat)).setVisibility(TextView.VISIBLE);
					((TextView) findViewById(R.id.coordinates_min_lat_value)).setVisibility(TextView.VISIBLE);
					((TextView) findViewById(R.id.coordinates_sec_lat)).setVisibility(TextView.INVISIBLE);
					((TextView) findViewById(R.id.coordinates_sec_lat_value)).setVisibility(TextView.INVISIBLE);
					((TextView) findViewById(R.id.coordinates_min_lng)).setVisibility(TextView.VISIBLE);
					((TextView) findViewById(R.id.coordinates_min_lng_value)).setVisibility(TextView.VISIBLE);
					((TextView) findViewById(R.id.coordinates_sec_lng)).setVisibility(TextView.INVISIBLE);
					((TextView) findViewById(R.id.coordinates_sec_lng_value)).setVisibility(TextView.INVISIBLE);
				}

			}
		});

		// If the user selects south or west, the appropriate values are made negative
		// before they are stored.
		final RadioGroup myRadioGroup2 = (RadioGroup) findViewById(R.id.radioGroup2);
		// The NS and EW groups are collapsed and expanded by changing the height in their existing
		// layout params, which are captured once here and reused by the listener.
		final RadioGroup myRadioGroupNS = (RadioGroup) findViewById(R.id.radioGroupNS);
		final RadioGroup myRadioGroupEW = (RadioGroup) findViewById(R.id.radioGroupEW);
		final RelativeLayout.LayoutParams nsParams = (RelativeLayout.LayoutParams) myRadioGroupNS.getLayoutParams();
		final RelativeLayout.LayoutParams ewParams = (RelativeLayout.LayoutParams) myRadioGroupEW.getLayoutParams();

		// radioGroup2 switches between signed entry and explicit direction buttons. With
		// radio_nsew the direction groups are shown; otherwise they are given zero height and both
		// flags are cleared, so the sign comes only from the typed degrees.
		myRadioGroup2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup rg, int checkedId) {
				if (checkedId == R.id.radio_nsew) {
					nsParams.height = LayoutParams.WRAP_CONTENT;
					ewParams.height = LayoutParams.WRAP_CONTENT;
					myRadioGroupNS.setLayoutParams(nsParams);
					myRadioGroupEW.setLayoutParams(ewParams);
					
					// The direction listeners fire only on a change, so the flags are re-read from
					// the groups' current checks when they become visible again.
					if (myRadioGroupNS.getCheckedRadioButtonId() != R.id.radio_south) {
						southSelected = false;
					} else {
						southSelected = true;
					} 
					if (myRadioGroupEW.getCheckedRadioButtonId() != R.id.radio_west) {
						westSelected = false;
					} else {
						westSelected = true;
					} 

				} else {
					// Height 0 hides the direction groups without removing them, so their checked
					// state survives for the next switch back.
					nsParams.height = 0;
					ewParams.height = 0;
					myRadioGroupNS.setLayoutParams(nsParams);
					myRadioGroupEW.setLayoutParams(ewParams);
					
					southSelected = false;
					westSelected = false;

				}

			}
		});
		// Keeps southSelected in step with the NS group; it is consulted only at save time.
		myRadioGroupNS.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup rg, int checkedId) {

				if (checkedId == R.id.radio_south) {
					southSelected = true;
				} else {
					southSelected = false;
				} 


			}
		});
		// Keeps westSelected in step with the EW group.
		myRadioGroupEW.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup rg, int checkedId) {

				if (checkedId == R.id.radio_west) {
					westSelected = true;
				} else {
					westSelected = false;
				} 


			}
		});

		// The following is for the dialog which permits the user to name and store the coordinates
		final Button saveCoordinates = (Button) findViewById(R.id.save_entered_coordinate);
		// The naming dialog is built once and reused for every save, which is why its name field
		// is cleared after a successful insert.
		final Dialog dialog2 = new Dialog(this);
		dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog2.setContentView(R.layout.waypoint_name_dialog);	
		final Button save = (Button) dialog2.findViewById(R.id.save_waypoint_name_button);


		// Counts all stored waypoints before asking for a name: with six or more rows it opens the
		// Upgrade activity with extras "limits" true and "limit_type" 1; otherwise it shows the
		// naming dialog.
		saveCoordinates.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Beyond a limited number of waypoints, the user is sent to the upgrade screen.
				final Context context = getApplicationContext();
				// The handle may have been closed by onPause, so it is reopened before use.
				if (waypointDb == null || !waypointDb.isOpen()) {
					waypointDb = context.openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
				} 
				waypointDb.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
				// Only the row count of this query is used; the ORDER BY does not affect that
				// count.
				Cursor waypointCursor = waypointDb.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS ORDER BY WaypointName", null);
				if (waypointCursor.getCount() > 5) {
					Intent intent = new Intent(Coordinates.this, Upgrade.class);
					intent.putExtra("limits", true);
					intent.putExtra("limit_type", 1);
					startActivity(intent);
				} else {
					// Ask the user for a name for the new waypoint.
					dialog2.show();
					// Focus goes to the name field so the user can type at once.
					EditText name = (EditText) dialog2.findViewById(R.id.waypoint_name);
					name.requestFocus();
					name.setSelected(true);
				} 
				// The cursor is closed on both paths, including after the Upgrade activity has
				// been started.
				waypointCursor.close();
			}
		});

		// Does the whole save: it cleans the name, rejects an empty or duplicate name, parses and
		// checks the fields for the current format, applies direction and grid options, then
		// inserts the row and resets the form.
		save.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String toBeSaved = ((TextView) dialog2.findViewById(R.id.waypoint_name)).getText().toString(); 
				// Single and double quotes and commas are removed and parentheses become
				// underscores, because the name is later placed inside single-quoted SQL text. For
				// example, "Bob's (camp)" becomes "Bobs _camp_".
				String waypointName = toBeSaved.replace("'", "");
				waypointName = waypointName.replace("\"", "");
				waypointName = waypointName.replace(",", "");
				waypointName = waypointName.replace('(', '_');
				waypointName = waypointName.replace(')', '_');
				// A name made only of stripped characters, such as "''", ends up empty and gets
				// the enter-a-name toast.
				if (waypointName.length() > 0) {
					// This just checks to see if the trail name already exists in the database. If it does, then it
					// will return TRUE so we can't let the user save this location with that name.
					if (!waypointExists(waypointName)) { 

						// Resetting all six values stops numbers from an earlier save, or from a
						// field hidden in the current mode, from leaking into this one.
						latDegrees = 0;
						latMinutes = 0;
						latSeconds = 0;
						lngDegrees = 0;
						lngMinutes = 0;
						lngSeconds = 0;
						// Get the entered data
						String sLatDegrees = ((TextView) findViewById(R.id.coordinates_degree_lat_value)).getText().toString();
						// An empty field marks the input invalid and leaves the value at zero;
						// non-numeric text becomes NaN through parseOrNaN.
						int sLatDegreesLength = sLatDegrees.length();
						if (sLatDegreesLength == 0) {
							inputValid = false;
						} else {
							latDegrees = parseOrNaN(sLatDegrees);
						}
						// "-0" parses to -0.0, which equals 0, so it is replaced by a tiny
						// negative value. This makes toDecimalDegrees take its subtracting branch:
						// "-0" with 30 minutes gives -0.00000001 - 0.5 = -0.50000001 rather than
						// +0.5.
						if (sLatDegrees.contains("-") && latDegrees == 0) {
							latDegrees = -0.00000001;
						}
						String sLngDegrees = ((TextView) findViewById(R.id.coordinates_degree_lng_value)).getText().toString();
						int sLngDegreesLength = sLngDegrees.length();
						if (sLngDegreesLength == 0) {
							inputValid = false;
						} else {
							lngDegrees = parseOrNaN(sLngDegrees);
						}
						if (sLngDegrees.contains("-") && lngDegrees == 0) {
							lngDegrees = -0.00000001;
						}
						// Check values for validity
						if (lngDegrees > -180 && lngDegrees < 180 && latDegrees >= -90 && latDegrees <= 90 
								&& sLatDegreesLength != 0 && sLngDegreesLength != 0) {
							// Latitude degrees are accepted from -90 to 90 inclusive and longitude
							// degrees strictly between -180 and 180, and both fields must be
							// non-empty. NaN fails every comparison, so text such as "abc" lands
							// in the else branch.
							inputValid = true;
						} else {
							inputValid = false;
						}

						// Test lat/lng input for degrees, minutes, and seconds entry.
						if (myRadioGroup.getCheckedRadioButtonId() == R.id.radio_degminsec) {
							// In degrees, minutes and seconds mode all four extra fields must be
							// filled; the combined check below decides inputValid again from
							// scratch, including the lengths.
							String sLatMinutes = ((TextView) findViewById(R.id.coordinates_min_lat_value)).getText().toString();
							int sLatMinutesLength = sLatMinutes.length();
							if (sLatMinutesLength == 0) {
								inputValid = false;
							} else {
								latMinutes = parseOrNaN(sLatMinutes);
							}

							String sLatSeconds = ((TextView) findViewById(R.id.coordinates_sec_lat_value)).getText().toString();
							int sLatSecondsLength = sLatSeconds.length();
							if (sLatSecondsLength == 0) {
								inputValid = false;
							} else {
								latSeconds = parseOrNaN(sLatSeconds);
							}

							String sLngMinutes = ((TextView) findViewById(R.id.coordinates_min_lng_value)).getText().toString();
							int sLngMinutesLength = sLngMinutes.length();
							if (sLngMinutesLength == 0) {
								inputValid = false;
							} else {
								lngMinutes = parseOrNaN(sLngMinutes);
							}

							String sLngSeconds = ((TextView) findViewById(R.id.coordinates_sec_lng_value)).getText().toString();
							int sLngSecondsLength = sLngSeconds.length();
							if (sLngSecondsLength == 0) {
								inputValid = false;
							} else {
								lngSeconds = parseOrNaN(sLngSeconds);
							}


							// Check values for validity
							if (lngDegrees > -180 && lngDegrees < 180 && lngMinutes >= 0 && lngMinutes < 60 && lngSeconds >= 0 && lngSeconds < 60 &&
									latDegrees >= -90 && latDegrees <= 90 && latMinutes >= 0 && latMinutes < 60 && latSeconds >= 0 &&
									latSeconds < 60 && sLatDegreesLength != 0 && sLatMinutesLength != 0 && sLatSecondsLength != 0 &&
									sLngDegreesLength != 0 && sLngMinutesLength != 0 && sLngSecondsLength != 0 ) {
								// Minutes and seconds must each lie in [0, 60), so 59.99 is
								// accepted and 60 is not.
								inputValid = true;
							} else {
								inputValid = false;
							} 
							// The magnitudes are combined with the sign taken from the degrees:
							// 51°30'36" gives 51 + 30/60 + 36/3600 = 51.51, and -51°30'0" gives
							// -51.5.
							if (inputValid) {
								/// Even if valid, we still need to convert to decimal degrees
								latDegrees = toDecimalDegrees(latDegrees, latMinutes, latSeconds);
								lngDegrees = toDecimalDegrees(lngDegrees, lngMinutes, lngSeconds);

								// Reject results that fall outside the valid latitude/longitude range after conversion.
								if (latDegrees > 90 || latDegrees < -90 || lngDegrees > 180 || lngDegrees < -180) {
									// Conversion can pass a bound that the degrees alone met:
									// 90°30' becomes 90.5 and is rejected, as is 179°59'59" only
									// if the result exceeds 180.
									inputValid = false;
								}
							}

						}

						// Test lat/lng input for degrees and minutes entry
						if (myRadioGroup.getCheckedRadioButtonId() == R.id.radio_degmin) {

							// Seconds were zeroed at the start of the save, so only minutes are
							// added: 10°15' becomes 10 + 15/60 = 10.25.
							String sLatMinutes = ((TextView) findViewById(R.id.coordinates_min_lat_value)).getText().toString();
							int sLatMinutesLength = sLatMinutes.length();
							if (sLatMinutesLength == 0) {
								inputValid = false;
							} else {
								latMinutes = parseOrNaN(sLatMinutes);
							}

							String sLngMinutes = ((TextView) findViewById(R.id.coordinates_min_lng_value)).getText().toString();
							int sLngMinutesLength = sLngMinutes.length();
							if (sLngMinutesLength == 0) {
								inputValid = false;
							} else {
								lngMinutes = parseOrNaN(sLngMinutes);
							}

							// Check values for validity
							if (lngDegrees > -180 && lngDegrees < 180 && lngMinutes >= 0 && lngMinutes < 60 && lngSeconds >= 0 && lngSeconds < 60 &&
									latDegrees >= -90 && latDegrees <= 90 && latMinutes >= 0 && latMinutes < 60 && latSeconds >= 0 &&
									latSeconds < 60 && sLatDegreesLength != 0 && sLatMinutesLength != 0 &&
									sLngDegreesLength != 0 && sLngMinutesLength != 0) {
								// The seconds terms here test the zeroed values and so always
								// pass; only the degree and minute fields and their lengths can
								// fail this check.
								inputValid = true;
							} else {
								inputValid = false;
							} 
							if (inputValid) {
								/// Even if valid, we still need to convert to decimal degrees
								latDegrees = toDecimalDegrees(latDegrees, latMinutes, latSeconds);
								lngDegrees = toDecimalDegrees(lngDegrees, lngMinutes, lngSeconds);
								
								// Reject results that fall outside the valid latitude/longitude range after conversion.
								if (latDegrees > 90 || latDegrees < -90 || lngDegrees > 180 || lngDegrees < -180) {
									inputValid = false;
								}
							}

						}



						// The direction flags only turn a positive value negative; a value already
						// typed as negative stays as it is. For example, south with 33.9 stores
						// -33.9, and south with -33.9 also stores -33.9.
						if (inputValid) {
							if (southSelected) {
								if (latDegrees > 0) {
									latDegrees *= -1;
								}
							} 
							if (westSelected) {
								if (lngDegrees > 0) {
									lngDegrees *= -1;
								}
							}

							// In OS grid mode, make sure the point lies on the grid and convert it
							RadioGroup gridGroup = (RadioGroup) findViewById(R.id.radioGroup3);
							// radioGroup3 chooses plain latitude/longitude or the OS grid; only
							// radio_osgr changes the stored values.
							int selectedGridValue = gridGroup.getCheckedRadioButtonId();

							if (selectedGridValue == R.id.radio_osgr) {
								LatLonPoint latlon = null;
								OsGridReference osGridRef = null;
								// An IllegalArgumentException from building the point or its grid
								// reference is treated as a point off the grid.
								try {
									latlon = new LatLonPoint(latDegrees, lngDegrees);
									osGridRef = latlon.toOsGridReference();
								} catch (IllegalArgumentException e) {
									osGridRef = null;
								}

								if (osGridRef != null && latlon != null) {

									// On success, the stored values become the point's latitude
									// and longitude after convertDatum, not the typed ones.
									latlon.convertDatum();
									latDegrees = latlon.getLatitude();
									// The values are rounded to six decimals: 51.5000004 times
									// 1000000 rounds to 51500000, which divided back gives 51.5.
									latDegrees = Math.round(latDegrees *1000000); 
									latDegrees = latDegrees/1000000; 

									lngDegrees = latlon.getLongitude();
									lngDegrees = Math.round(lngDegrees *1000000); 
									lngDegrees = lngDegrees/1000000; 


								} else {
									// An off-grid point stops the save: nothing is inserted, and
									// the alert's close button dismisses both the alert and the
									// naming dialog.
									AlertDialog.Builder builder = new AlertDialog.Builder(Coordinates.this);
									builder.setTitle(getString(R.string.invalid_coordinates));
									builder.setMessage(getString(R.string.invalid_osgr_coordinate));
									builder.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface di, int which) {
											di.dismiss();
											dialog2.dismiss();
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
									return;
								}
							}


							// Now store this into the database, with the name provided.
							Context context = getApplicationContext();
							// The handle may have been closed in onPause while the naming dialog
							// was open, so it is reopened here.
							if (waypointDb == null || !waypointDb.isOpen()) {
								waypointDb = context.openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
							} 
							waypointDb.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");

							// The timestamp is the current time in milliseconds since the epoch.
							Date d = new Date();
							long timeStamp = d.getTime();
							// The row stores the cleaned name, decimal latitude and longitude, a
							// fixed altitude of -1000 and the timestamp, in the column order of
							// the CREATE TABLE.
							waypointDb.execSQL("INSERT INTO WAYPOINTS Values('" + waypointName + "'," + latDegrees + "," +
									lngDegrees + "," + -1000 + "," + timeStamp + ")");

							dialog2.dismiss();

							Resources res = getResources();
							String location_saved =  res.getString(R.string.location_saved);
							Toast toast = Toast.makeText(Coordinates.this, location_saved, Toast.LENGTH_LONG);
							// After the toast, every entry field and the dialog's name field are
							// cleared and focus returns to latitude degrees, ready for the next
							// pair.
							toast.show();		


							// Erase values that may have been previously entered
							((TextView) findViewById(R.id.coordinates_min_lat_value)).setText("");
							((TextView) findViewById(R.id.coordinates_sec_lat_value)).setText("");
							((TextView) findViewById(R.id.coordinates_min_lng_value)).setText("");
							((TextView) findViewById(R.id.coordinates_sec_lng_value)).setText("");
							((TextView) findViewById(R.id.coordinates_degree_lat_value)).setText("");
							((TextView) findViewById(R.id.coordinates_degree_lat_value)).requestFocus();
							((TextView) findViewById(R.id.coordinates_degree_lng_value)).setText("");
							((TextView) dialog2.findViewById(R.id.waypoint_name)).setText("");



						} else {

							// Any failed parse or range check ends here; the alert cannot be
							// cancelled, and its OK closes the naming dialog too, so the user
							// re-enters the numbers before saving again.
							AlertDialog.Builder builder = new AlertDialog.Builder(Coordinates.this);
							builder.setMessage(getApplicationContext().getResources().getString(R.string.invalid_coordinate));
							builder.setCancelable(false);
							builder.setNeutralButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di, int id) {
									di.dismiss();
									dialog2.dismiss();
								}
							});

							AlertDialog alert = builder.create();
							alert.show();	
						}
					} else {

						// A duplicate name keeps the naming dialog open so the user can choose
						// another name; the alert shows the rejected name.
						AlertDialog.Builder builder = new AlertDialog.Builder(Coordinates.this);
						builder.setIcon(R.drawable.icon);
						builder.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
						builder.setMessage(waypointName + " " + getApplicationContext().getResources().getString(R.string.trail_exists));
						builder.setCancelable(false);
						builder.setNeutralButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							// This parameter shadows the outer naming dialog, so OK dismisses only
							// the alert.
							public void onClick(DialogInterface dialog2, int id) {
								dialog2.dismiss();
							}
						});

						AlertDialog alert = builder.create();
						alert.show();
					}

				} else {
					// An empty name gets a centred toast, and the naming dialog stays open.
					Toast toast = Toast.makeText(Coordinates.this, getString(R.string.enter_waypoint_name), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

				}
			}
		});

		// Warning for people unfamiliar with OS grid References
		RadioGroup gridRadioGroup = (RadioGroup) findViewById(R.id.radioGroup3);

		// The warning appears each time the OS grid option becomes checked; changes to other
		// options do nothing.
		gridRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup rg, int checkedId) {
				if (checkedId == R.id.radio_osgr) {

					AlertDialog.Builder builder = new AlertDialog.Builder(Coordinates.this);
					builder.setTitle("Warning!");
					builder.setMessage(getString(R.string.ordnance_survey_warning));
					builder.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();							
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				} 
			}
		});
	}
	
	/**
	 * Returns a new, empty Dialog built on the application context for any id.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
    	
    	final Context context = getApplicationContext();
		Dialog myDialog = new Dialog(context);
    	
		return myDialog;
    }


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Closing here releases the database while the activity is in the background; the other code
	 * reopens it on demand.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (waypointDb != null && waypointDb.isOpen()) {
			waypointDb.close();
		}
	}

	/**
	 * Reopens the shared handle when the activity comes back, so waypointDb is normally open while
	 * the user works.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (waypointDb == null || !waypointDb.isOpen()) {
			waypointDb = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
		}
		
		// The metrics are refreshed before the one-time adjustment, so it uses the current
		// display.
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.coordinate_relative_layout);
		layout.forceLayout();
		layout.invalidate();

		// adjustLayoutForDensity's extra-high branch subtracts from the current sizes, so running
		// it on every resume would shrink the fields again each time.
		if (!layoutAdjusted) {
			adjustLayoutForDensity();
			layoutAdjusted = true;
		}
	}

	/**
	 * Applies size and margin changes by density bucket. Low and medium set fixed pixel values,
	 * high and any other bucket leave the layout as it is, and extra-high subtracts from the
	 * existing values and may then scale children. It only changes layout params that the views
	 * already hold, and onResume then forces a layout pass.
	 */
	public void adjustLayoutForDensity() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.coordinate_relative_layout);
		Button saveCoordinates = (Button) findViewById(R.id.save_entered_coordinate); 
		RelativeLayout.LayoutParams saveCoordsParams = (RelativeLayout.LayoutParams) saveCoordinates.getLayoutParams();
		TextView latitude = (TextView) findViewById(R.id.coordinates_latitude);
		TextView longitude = (TextView) findViewById(R.id.coordinates_longitude);
		TextView degreeLat = (TextView) findViewById(R.id.coordinates_degree_lat);
		TextView degreeLatValue = (TextView) findViewById(R.id.coordinates_degree_lat_value);
		TextView minLat = (TextView) findViewById(R.id.coordinates_min_lat);
		TextView minLatValue = (TextView) findViewById(R.id.coordinates_min_lat_value);
		TextView secLat = (TextView) findViewById(R.id.coordinates_sec_lat);
		TextView secLatValue = (TextView) findViewById(R.id.coordinates_sec_lat_value);
		TextView degreeLng = (TextView) findViewById(R.id.coordinates_degree_lng);
		TextView degreeLngValue = (TextView) findViewById(R.id.coordinates_degree_lng_value);
		TextView minLng = (TextView) findViewById(R.id.coordinates_min_lng);
		TextView minLngValue = (TextView) findViewById(R.id.coordinates_min_lng_value);
		TextView secLng = (TextView) findViewById(R.id.coordinates_sec_lng);
		TextView secLngValue = (TextView) findViewById(R.id.coordinates_sec_lng_value);
		
		RelativeLayout.LayoutParams latParams = (RelativeLayout.LayoutParams) latitude.getLayoutParams();
		RelativeLayout.LayoutParams lonParams = (RelativeLayout.LayoutParams) longitude.getLayoutParams();
		RelativeLayout.LayoutParams degLatParams = (RelativeLayout.LayoutParams) degreeLat.getLayoutParams();
		RelativeLayout.LayoutParams degLatValParams = (RelativeLayout.LayoutParams) degreeLatValue.getLayoutParams();
		RelativeLayout.LayoutParams minLatParams = (RelativeLayout.LayoutParams) minLat.getLayoutParams();
		RelativeLayout.LayoutParams minLatValParams = (RelativeLayout.LayoutParams) minLatValue.getLayoutParams();
		RelativeLayout.LayoutParams secLatParams = (RelativeLayout.LayoutParams) secLat.getLayoutParams();
		RelativeLayout.LayoutParams secLatValParams = (RelativeLayout.LayoutParams) secLatValue.getLayoutParams();
		RelativeLayout.LayoutParams degLngParams = (RelativeLayout.LayoutParams) degreeLng.getLayoutParams();
		RelativeLayout.LayoutParams degLngValParams = (RelativeLayout.LayoutParams) degreeLngValue.getLayoutParams();
		RelativeLayout.LayoutParams minLngParams = (RelativeLayout.LayoutParams) minLng.getLayoutParams();
		RelativeLayout.LayoutParams minLngValParams = (RelativeLayout.LayoutParams) minLngValue.getLayoutParams();
		RelativeLayout.LayoutParams secLngParams = (RelativeLayout.LayoutParams) secLng.getLayoutParams();
		RelativeLayout.LayoutParams secLngValParams = (RelativeLayout.LayoutParams) secLngValue.getLayoutParams();
		
		// Resize and reposition the entry fields to suit the screen density
		switch (displayMetrics.densityDpi) {			
		// For low density, the label and value widths and the left margins are given fixed pixel
		// sizes.
		case DisplayMetrics.DENSITY_LOW:
			latParams.width = 140;
			lonParams.width = 140;
			degLngValParams.width = 101;
			minLngValParams.width = 101;
			secLngValParams.width = 101;
			degLatValParams.width = 101;
			minLatValParams.width = 101;
			secLatValParams.width = 101;
			latParams.leftMargin = 5;
			degLngParams.leftMargin = 17;
			minLngParams.leftMargin = 17;
			secLngParams.leftMargin = 17;
			degLatParams.leftMargin = 5;
			minLatParams.leftMargin = 5;
			secLatParams.leftMargin = 5;
			break;
		// For medium density, the text is made smaller and fixed widths are set, with a wider left
		// margin for the longitude column.
		case DisplayMetrics.DENSITY_MEDIUM:
			saveCoordinates.setTextSize(14);
			latParams.width = 195;
			lonParams.width = 195;
			degLatValParams.width = 135;
			minLatValParams.width = 135;
			secLatValParams.width = 135;
			degLngValParams.width = 135;
			minLngValParams.width = 135;
			secLngValParams.width = 135;
			lonParams.leftMargin = 60; 
			degLngParams.leftMargin = 69;
			minLngParams.leftMargin = 69;
			secLngParams.leftMargin = 69;
			break;
		// High density keeps the sizes from the layout file.
		case DisplayMetrics.DENSITY_HIGH:
			break;
		// For extra-high density, amounts are subtracted from the current widths and margins: a
		// value field 300 pixels wide becomes 260, and the save button moves 30 pixels left.
		case DisplayMetrics.DENSITY_XHIGH:
			saveCoordinates.setTextSize(14);
			saveCoordsParams.leftMargin -= 30;
			latParams.width -= 38;
			latParams.leftMargin -= 5;
			degLatValParams.width -= 40;
			minLatValParams.width -= 40;
			secLatValParams.width -= 40;
			lonParams.width -= 40;
			degLngValParams.width -= 40;
			minLngValParams.width -= 40;
			secLngValParams.width -= 40;
			
			// The ratio is width divided by height, so this branch applies only when the two
			// divide to exactly that double.
			double aspectRatio = (double) displayMetrics.widthPixels / displayMetrics.heightPixels;
			if (aspectRatio == 1.6666666666666667d) {
				// This is a wide-screen device (5:3 screen). Make the text and fields a bit smaller and
				// move the button further to the left.
				saveCoordinates.setTextSize(12);
				saveCoordsParams.leftMargin -= 56;
				
				// Walks the direct children of the root layout only; views nested inside child
				// groups are not visited.
				for (int n = 0; n < layout.getChildCount(); n++) {
					View child = layout.getChildAt(n);
					// The class is compared exactly, so EditText, Button and other TextView
					// subclasses do not match here, and each child is handled by at most one of
					// the two branches.
					if (child.getClass() == TextView.class) {
						
						TextView childView = (TextView) child;
						RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) childView.getLayoutParams();
						// Compound assignment truncates back to int: a width of 135 becomes 94,
						// and heights, padding and margins shrink by their own factors in the same
						// way.
						childParams.width *= 0.7;
						childParams.height *= 0.70;
						childView.setTextSize(14);
						childView.setPadding((int) (childView.getPaddingLeft() * 0.7), (int) (childView.getPaddingTop() * 0.35),
								(int) (childView.getPaddingRight() * 0.7), (int) (childView.getPaddingBottom() * 0.5));
						childParams.setMargins((int) (childParams.leftMargin * 0.7), (int) (childParams.topMargin * 0.35),
								(int) (childParams.rightMargin * 0.7), (int) (childParams.bottomMargin * 0.5));
					}
					
					if (child.getClass() == EditText.class) {
						
						EditText childView = (EditText) child;
						RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) childView.getLayoutParams();
						childParams.width *= 0.7;
						childParams.height *= 0.80;
						childView.setTextSize(14);
						childView.setPadding((int) (childView.getPaddingLeft() * 0.7), (int) (childView.getPaddingTop() * 0.35),
								(int) (childView.getPaddingRight() * 0.7), (int) (childView.getPaddingBottom() * 0.5));
						childParams.setMargins((int) (childParams.leftMargin * 0.7), (int) (childParams.topMargin * 0.35),
								(int) (childParams.rightMargin * 0.7), (int) (childParams.bottomMargin * 0.5));
					}
				}

			} 

			
			break;
		}
	}



	/**
	 * Returns true when at least one row has exactly this name. SQLite compares TEXT by binary
	 * collation by default, so "Camp" and "camp" count as different names. It opens the handle and
	 * creates the table if needed, so it works even before the first save.
	 */
	public boolean waypointExists(String name) {

		boolean test = false;
		if (waypointDb == null || !waypointDb.isOpen()) {
			waypointDb = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
		} 
		waypointDb.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
		Cursor c = waypointDb.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = '" + name + "'", null);

		// Any row count above zero counts as a duplicate.
		if (c.getCount() > 0) {
			test = true;
		}
		c.close();
		return test;
	}

	/**
	 * Converts degree, minute and second parts to decimal degrees, taking the sign from degrees
	 * alone: minutes and seconds are treated as magnitudes and pushed away from zero.
	 */
	public double toDecimalDegrees(double degrees, double minutes, double seconds) {
		double decimalDegrees;

		// Minutes are divided by 60 and seconds by 3600, so 30 minutes adds 0.5 and 36 seconds
		// adds 0.01.
		minutes = minutes/60;
		seconds = seconds/3600; 

		// Zero counts as positive here, which is why the save handler turns a typed "-0" into a
		// tiny negative value before calling this.
		if (degrees > 0 || degrees == 0) {	
			decimalDegrees = degrees + minutes + seconds;
		} else {
			decimalDegrees = degrees - minutes - seconds;
		}
		return decimalDegrees;
	}

	/**
	 * Parses a number, returning NaN when the text is not a valid number.
	 */
	private double parseOrNaN(String s) {
		// Double.parseDouble ignores leading and trailing whitespace and also accepts forms such
		// as "1e2", "NaN" and "Infinity"; the last two fail the range checks later.
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}
}
