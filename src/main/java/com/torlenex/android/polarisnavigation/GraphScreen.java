/*
 * Shows a line graph of altitude against distance along one stored trail. onCreate reads the
 * trail's intent extras and opens the waypoint database. If the trail's table has an Altitude
 * column, it builds the points from the stored rows and hands them to showGraph. Otherwise the
 * lat-lons go through a chain of background lookups: AirMap first, then Open-Elevation if AirMap
 * fails, then the Google elevation API if Open-Elevation fails. Each task reaches the activity
 * through a WeakReference, writes shared fields such as altitudeNotAvailable and the next task
 * handle, and then either builds the graph itself or shows a dialog that closes the screen;
 * onDestroy flags and cancels any running task before closing the database.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class GraphScreen extends Activity {

  /**
   * Encoded polyline passed in by the caller; it is only used as the enc: path of the Google
   * fallback request.
   */
  private String encodedPath = "";
    /**
     * Sent as the samples count of the Google request, so it sets how many points that service
     * returns.
     */
    private int trailSize;
    /**
     * Written by the Google task from the response's status field; a value of "OK" is what marks
     * altitude as available on that path.
     */
    private String elevationStatus = "pending";
  /**
   * Starts true and is cleared by whichever lookup gets usable data; the tasks read it to choose
   * between adding the graph and showing the not-available dialog.
   */
  private boolean altitudeNotAvailable = true;
  private String trailName = "Polaris";
  private String tableName = "";
  /**
   * When true, the tasks label the x axis with a percent unit, and the Google task plots each
   * sample's position as a percentage of the record count.
   */
  private boolean trailWasTrimmed = false;
  /**
   * Task handles are kept so onDestroy can cancel them; oet and et are assigned from inside the
   * AirMap and Open-Elevation callbacks when they fall back.
   */
  private GoogleElevationTask et;
    /**
     * "U.S." selects feet and miles; any other value gives metres and kilometres.
     */
    private String unitSystem;
    /**
     * Shared database handle; hasColumn and onResume reopen it whenever it is null or closed.
     */
    private SQLiteDatabase sd;
    private AirMapElevationTask aet;
    private OpenElevationTask oet;
    // The AirMap elevation endpoint.
    static String airMapUrl = "https://api.airmap.com/elevation/v1/ele";

    /**
     * Chooses the data source: stored altitudes are plotted at once on the main thread, while
     * missing altitudes start the AirMap lookup and leave the calculating view visible until a
     * task hides it.
     */
    protected void onCreate(Bundle icicle) {
      super.onCreate(icicle);

      // Automatically set the language
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The language is applied before setContentView, so the layout is inflated after the
        // change.
        String language = preferences.getString("language_pref", "system");
        LanguageSetter languageSetter = new LanguageSetter(this);
        languageSetter.setLanguage(language);


      // requestFeature must come before setContentView; Android throws if a window feature is
      // requested after the content is set.
      getWindow().requestFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.graph_screen);
			
			Intent intent = getIntent();
        encodedPath = intent.getStringExtra("googleLatLngString");
	    trailSize = intent.getIntExtra("trimmedTrailSize", 0);
	    trailWasTrimmed = intent.getBooleanExtra("trailWasTrimmed", false);
	    trailName = intent.getStringExtra("trailName");
	    tableName = intent.getStringExtra("tableName");

        // Opened before hasColumn runs, though hasColumn would also reopen it if needed.
        sd = this.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        // With no stored preference, the unit system defaults to "U.S.", so feet and miles are
        // used.
        unitSystem = preferences.getString("unit_pref", "U.S.");

        // Create an array of the lat-lons of the waypoints
        // Check to see if altitude is saved.  If altitude is
        // not available, a list of the lat-lons must be sent to AirMap to get a list of the altitudes
        if (hasColumn(tableName, "Altitude")) {
            // The table name is concatenated into the SQL because SQLite cannot bind identifiers
            // as parameters.
            String uri = "SELECT Name, Lat, Lng, Altitude FROM " +
                    tableName;
            Cursor cursor = sd.rawQuery(uri, null);
            // Only the first row's Altitude is tested. A value above -1000 means the stored
            // altitudes are plotted. At -1000 or below, the cursor is just closed, and neither a
            // graph nor a lookup is started.
            if (cursor.moveToFirst() && cursor.getFloat(cursor.getColumnIndex("Altitude")) > -1000) {
                double latitude;
                double longitude;
                double meters = 0;
                // The -999 sentinel marks that no earlier point exists; on the first row the
                // previous point is set to the current one, so the first distance is 0.
                double previousLat = -999;
                double previousLon = -999;
                double altitude;
                double cumulativeMeters = 0;
                GraphView.GraphViewData[] graphData = new GraphView.GraphViewData[cursor.getCount()];
                int i = 0;
                do {
                    // Coordinates are stored as integer microdegrees, for example 37422000 becomes
                    // 37.422 degrees.
                    latitude = cursor.getDouble(cursor.getColumnIndex("Lat")) / 1E6;
                    longitude = cursor.getDouble(cursor.getColumnIndex("Lng")) / 1E6;
                    altitude = cursor.getFloat(cursor.getColumnIndex("Altitude"));
                    if (unitSystem.equals("U.S.")) {
                        // Converts metres to feet, for example 100 m becomes about 328.08 ft.
                        altitude *= 3.2808399;
                    }
                    if (previousLat == -999) {
                        previousLat = latitude;
                        previousLon = longitude;
                    }

                    // The result is added to cumulativeMeters, so each segment is treated as
                    // metres from the previous waypoint.
                    meters = GeoUtils.distance(previousLat,
                            previousLon, latitude, longitude);
                    cumulativeMeters += meters;

                    double distance = cumulativeMeters;
                    if (unitSystem.equals("U.S.")) {
                        distance = C.metersToMiles(cumulativeMeters);
                    }

                    if (unitSystem.equals("U.S.")) {
                        graphData[i] = new GraphView.GraphViewData(distance, altitude);
                    } else {
                        // Metric mode plots kilometres, for example 2500 m of cumulative distance
                        // becomes 2.5.
                        graphData[i] = new GraphView.GraphViewData(cumulativeMeters / 1000, altitude);
                    }
                    previousLat = latitude;
                    previousLon = longitude;
                    i++;
                } while (cursor.moveToNext());
                showGraph(graphData);
            }
            cursor.close();
        } else {
            // Points may end up empty or hold a single point; the AirMap task returns null for
            // fewer than two points, which starts the Open-Elevation fallback.
            ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
            String uri = "SELECT Name, Lat, Lng FROM " +
                    tableName;
            Cursor cursor = sd.rawQuery(uri, null);
            if (cursor.moveToFirst()) {
                do {
                    double latitude = cursor.getDouble(cursor.getColumnIndex("Lat")) / 1E6;
                    double longitude = cursor.getDouble(cursor.getColumnIndex("Lng")) / 1E6;
                    points.add(new GeoPoint(latitude, longitude));
                } while (cursor.moveToNext());
            }
            cursor.close();

            // The task list is passed as the single varargs element, which doInBackground reads as
            // point[0].
            aet = (AirMapElevationTask) new AirMapElevationTask(this).execute(points);

        }
	}




/**
 * Sets each task's own flag, which its callbacks check before touching the UI, and also calls
 * cancel(true), which interrupts the worker thread and makes AsyncTask call onCancelled instead of
 * onPostExecute.
 */
@Override
protected void onDestroy() {
    super.onDestroy();
    if (et != null) {
        et.cancelled = true;
        et.cancel(true);
    }
    if (oet != null) {
        oet.cancelled = true;
        oet.cancel(true);
    }
    if (aet != null) {
        aet.cancelled = true;
        aet.cancel(true);
    }
    // The database is closed after the tasks are stopped; they never query it, so the order only
    // matters for onCreate's cursors.
    if (sd != null && sd.isOpen()) {
        sd.close();
    }
}


@Override
protected void onPause()
{
	super.onPause();

}



@Override
protected void onResume()
{
	super.onResume();
    // Restores the shared handle if it was closed, so later hasColumn calls and queries have an
    // open database.
    if (sd == null || !sd.isOpen()) {
        sd = this.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
    }

}


/**
 * Used only for stored altitudes. It applies the same styling the tasks use, adds the graph to
 * graph_holder and hides the calculating spinner. Unlike the tasks, it never shows the
 * not-available dialog.
 */
public void showGraph(GraphView.GraphViewData[] graphData) {
    // The series line is drawn in rgb(200, 50, 0) with a thickness of 10.
    GraphViewSeries.GraphViewSeriesStyle style = new GraphViewSeries.GraphViewSeriesStyle(Color.rgb(200, 50, 00), 10);
    GraphViewSeries exampleSeries = new GraphViewSeries(getString(R.string.distance_vs_altitude), style, graphData);

    GraphView graphView;

    graphView = new LineGraphView(this, trailName + ": " + getString(R.string.distance_vs_altitude));
    graphView.getGraphViewStyle().setGridColor(Color.GREEN);
    graphView.getGraphViewStyle().setHorizontalLabelsColor(Color.YELLOW);
    graphView.getGraphViewStyle().setVerticalLabelsColor(Color.RED);
    graphView.getGraphViewStyle().setTextSize(C.spToPx((float) 16, this));
    // Six x labels and five y labels are drawn; the AirMap and Open-Elevation tasks use four x
    // labels instead.
    graphView.getGraphViewStyle().setNumHorizontalLabels(6);
    graphView.getGraphViewStyle().setNumVerticalLabels(5);
    graphView.getGraphViewStyle().setVerticalLabelsWidth(C.spToPx((float) 70, this));
    graphView.setBackgroundColor(Color.BLACK);

    final String labelUnit = unitSystem.equals("U.S.") ? "ft" : "m";
    // The unit suffix is fixed here, because this path always plots real distance and never the
    // trimmed percentage.
    final String distanceUnit =  unitSystem.equals("U.S.") ? "mi" : "km";


    graphView.setCustomLabelFormatter(new CustomLabelFormatter() {
        @Override
        public String formatLabel(double value, boolean isValueX) {
            if (isValueX) {
                // X labels keep one decimal: 3.456 becomes round(34.56) = 35, then 3.5 followed by
                // the unit.
                double rounded = Math.round(value * 10);
                return String.valueOf(rounded / 10d) + " " + distanceUnit;
            } else {
                // Y labels are rounded to whole units, for example 328.08 becomes "328 ft".
                return String.valueOf(Math.round(value)) + " " + labelUnit;
            }
        }
    });
    graphView.addSeries(exampleSeries); // data
    graphView.setScalable(true);
    graphView.setScrollable(true);

    LinearLayout layout = (LinearLayout) findViewById(R.id.graph_holder);
    layout.addView(graphView);

    ((ViewGroup) findViewById(R.id.circle_calculating_holder)).setVisibility(View.GONE);
}



/*
 * AsyncTask handling the HTTP get request to the Google server.
 */

private static class GoogleElevationTask extends AsyncTask<String, Void, ElevationResult>
{
    /**
     * Held weakly so the task never keeps a destroyed activity alive; each step re-reads it and
     * returns early if it is gone.
     */
    private WeakReference<GraphScreen> screenRef;
	/**
	 * Set by onDestroy; it is checked before the request and again before each UI step.
	 */
	private boolean cancelled = false;
	String url;
	public GoogleElevationTask(GraphScreen screen) {
        screenRef = new WeakReference<GraphScreen>(screen);
    }
	/**
	 * The empty onCancelled means a cancelled task shows nothing.
	 */
	@Override
    protected void onCancelled(ElevationResult result){}

	@Override
    protected ElevationResult doInBackground(String... theUrl) {
    	url = theUrl[0];
    	if (cancelled || isCancelled()) return null;
    	return fetchElevation(url);
    }
	/**
	 * Opens the HTTPS connection, reads the whole body, parses it and records the service's status
	 * on the activity. It returns an ElevationResult built from the results array, or null on any
	 * failure along the way.
	 */
	protected ElevationResult fetchElevation(String theUrl) {
		final GraphScreen screen = screenRef.get();
		// If the activity is gone, null is returned and onPostExecute also exits, because its weak
		// reference is empty too.
		if (screen == null) return null;
		
		URL url = null;
		HttpsURLConnection conn = null;
		 try {
		 url = new URL(theUrl);
		 } catch (MalformedURLException e) {
		 return null;
		 }
		 InputStream istr = null;
		 try {
			 // The cast assumes an https URL; any failure while opening or connecting is caught
			 // below, which leaves istr null.
			 conn = (HttpsURLConnection) url.openConnection();
			 conn.setReadTimeout(10000);
		     conn.setConnectTimeout(10000);
		    // Starts the query
		    conn.setHostnameVerifier(new PinnedHostnameVerifier());
		    conn.setSSLSocketFactory(
                    (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault());
		    conn.connect();
		    // The status code is read but not checked; getInputStream throws for error statuses of
		    // 400 and above, which is caught and leaves istr null.
		    conn.getResponseCode();
		    istr = conn.getInputStream();
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
		  String jsonStrings = "";
		  if (istr != null) {
			  
                  try {
                	  int ch;
                	  StringBuffer sb = new StringBuffer();
                	  // Reads until read() returns -1 at the end of the stream.
                	  while((ch = istr.read()) != -1){
                	   sb.append((char) ch);
                	  }
                	  istr.close();
                	  jsonStrings = sb.toString();
                	  
                	  final GraphScreen screen1 = screenRef.get();
                	  if (screen1 == null) return null;
                	  // Reset before parsing, so a response with no status field leaves "pending"
                	  // rather than an earlier value.
                	  screen1.elevationStatus = "pending";
                	  
                  try {
                	  JSONObject jsonObject = new JSONObject(jsonStrings);
                	  // This runs on the worker thread; AsyncTask makes this write visible to
                	  // onPostExecute on the main thread.
                	  screen1.elevationStatus = jsonObject.getString("status");
                	  JSONArray elevationRecords = jsonObject.getJSONArray("results");
                	  // The label is always "results", so onPostExecute takes the "elevation" key
                	  // and the location-based branch for this output. The finally block still
                	  // disconnects after this return.
                	  return new ElevationResult(elevationRecords, "results");
                  } catch (JSONException e) { 
                	  if (istr != null) istr.close();
                      e.printStackTrace(); 
                  }

                  } catch (Exception e1) {
                	  e1.printStackTrace();
                  } finally {
                      if (conn != null) {
                     conn.disconnect();
                 }
                      if (istr != null) {
                          try {
                              istr.close();
                          } catch (Exception e1) {
                              e1.printStackTrace();
                          }
                      }
                      
                      
                  }
		  } else if (conn != null) {
			  conn.disconnect();
		  }
    	return null;
	}

	@Override
	protected void onPostExecute(ElevationResult eleResult)
	{
		GraphScreen screen = screenRef.get();
		if (screen == null || cancelled) return;
			if (eleResult != null)
			{
				final String eleJsonToken;
				
				final JSONArray elevationRecords = eleResult.results;
				String status = eleResult.status;
				// A result labelled "elevationProfile" reads altitudes under "height"; any other
				// label uses "elevation".
				if (status.equals("elevationProfile")) {
					eleJsonToken = "height";
				} else
					eleJsonToken = "elevation";
				
              int records = elevationRecords.length();
      		  GraphView.GraphViewData[] graphData = new GraphView.GraphViewData[records];
      		  
      		  // In the profile format, each record carries its own "distance", so no distance is
      		  // computed here.
      		  if (status.equals("elevationProfile")) {
      		  JSONObject jsonObject = null;
      		  double altitude;
      		  try {
				for (int i = 0; i < records; i++) {
				  jsonObject = elevationRecords.getJSONObject(i);
				  altitude = jsonObject.getDouble(eleJsonToken);
				  // Altitudes of -1000 or lower are treated as invalid. Any valid value clears
				  // altitudeNotAvailable.
				  if (altitude > -1000) {
					  if (screen.altitudeNotAvailable) {
						  screen.altitudeNotAvailable = false;
					  }
				  } else {
						// Look ahead for the next valid altitude
						int i1 = i;
						// The look-ahead reads records from index i onward. It stops at the first
						// altitude of -1000 or more, or once index records-2 has been read, and
						// the value found is plotted at position i.
						while (altitude < -1000 && i1 < records - 1) {
							altitude = elevationRecords.getJSONObject(i1).getDouble(eleJsonToken);
							i1 += 1;
						}
				  }
				  double distance = elevationRecords.getJSONObject(i).getDouble("distance");
        		  graphData[i] = new GraphView.GraphViewData(distance, altitude);
				}
			} catch (JSONException e) {}
      		  
      	  } else {
      		  double altitude;
      		  double latitude;
    		  double longitude;
    		  double meters = 0;
 			  // The 999 sentinel marks the absence of a previous point; index 0 also resets
 			  // cumulativeMeters, so the first sample is at distance 0.
 			  double previousLat = 999;

    		  double previousLon = 999;
      		  double distance = 0;
      		double cumulativeMeters = 0;
      		  // On this path, altitude counts as available only when the Google status was "OK".
      		  if (screen.elevationStatus.equals("OK")) screen.altitudeNotAvailable = false;
      		  try {
  				for (int i = 0; i < records; i++) {
                    altitude = elevationRecords.getJSONObject(i).getDouble(eleJsonToken);
                    if (screen.unitSystem.equals("U.S.")) {
                          // Feet are rounded to whole numbers, for example 100 m becomes
                          // round(328.084) = 328.
                          altitude = Math.round(altitude * 3.28084);
                      }
    				  // Each record's coordinates come from the service's own location object, not
    				  // from the stored waypoints.
    				  latitude = elevationRecords.getJSONObject(i).getJSONObject("location").getDouble("lat");
    				  longitude = elevationRecords.getJSONObject(i).getJSONObject("location").getDouble("lng");
    				  if (i == 0) {
    					  cumulativeMeters = 0;
    				  } else {
    					  if (!(previousLat == 999 || latitude == 999)) {
    	    				  meters = GeoUtils.distance(previousLat,
    	    						  previousLon, latitude, longitude);
    						  cumulativeMeters += meters;
    					  }
    				  }
    				  
    				  if (screen.trailWasTrimmed) {
    					// Distance shown as a percentage of the trail
    					double amount = i * 100d;
    					// Percent position example: with 7 records, i = 3 gives 300 / 7 = 42.86,
    					// and the ceiling is 43.
    					distance = Math.ceil(amount/records); 
    				 } else {
    					 distance = cumulativeMeters;
    	    			 // 0.000621371 miles per metre, so 1609 m gives about 1.0 mi; in metric
    	    			 // mode, 2500 m gives 2.5 km.
    	    			 if (screen.unitSystem.equals("U.S.")) distance *= 0.000621371;
    	    			 else distance /= 1000;

    				 }
    				  
  		        		  graphData[i] = new GraphView.GraphViewData(distance, altitude);

    				  
    				  previousLat = latitude;
    				  previousLon = longitude;
  				}
  			} catch (JSONException e) {
            }
      		  
      	  }

          // Checked again because the loop above runs after the entry check, and the graph work
          // below touches the activity.
          if (cancelled || isCancelled()) return;

			  GraphViewSeries.GraphViewSeriesStyle gvSeriesStyle = new GraphViewSeries.GraphViewSeriesStyle(Color.rgb(200, 50, 00), 10);			
		      GraphViewSeries exampleSeries = new GraphViewSeries(screen.getString(R.string.distance_vs_altitude), gvSeriesStyle, graphData);
		      
		      GraphView graphView;
		     
		      graphView = new LineGraphView(screen, screen.trailName + ": " + screen.getString(R.string.distance_vs_altitude));
		      graphView.getGraphViewStyle().setGridColor(Color.GREEN);
		      graphView.getGraphViewStyle().setHorizontalLabelsColor(Color.YELLOW);
		      graphView.getGraphViewStyle().setVerticalLabelsColor(Color.RED);
		      graphView.getGraphViewStyle().setTextSize(C.spToPx((float)16, screen));
		      graphView.getGraphViewStyle().setNumHorizontalLabels(6);
		      graphView.getGraphViewStyle().setNumVerticalLabels(5);
		      graphView.getGraphViewStyle().setVerticalLabelsWidth(C.spToPx((float)70, screen));
		      graphView.setBackgroundColor(Color.BLACK);

        final String labelUnit = screen.unitSystem.equals("U.S.") ? "ft" : "m";
        // The nested ternary gives "%" when the trail was trimmed; otherwise it gives mi or km by
        // unit system.
        final String distanceUnit = !screen.trailWasTrimmed ? screen.unitSystem.equals("U.S.") ? "mi" : "km" : "%";

        graphView.setCustomLabelFormatter(new CustomLabelFormatter() {
            @Override
            public String formatLabel(double value, boolean isValueX) {
                if (isValueX) {
                    // One decimal is kept, for example 14.26 becomes 142.6 rounded to 143, then
                    // 14.3.
                    double rounded = Math.round(value * 10);
                    return String.valueOf(rounded / 10d) + " " + distanceUnit;
                } else {
                    return String.valueOf(Math.round(value)) + " " + labelUnit;
                }
            }
        });
		      graphView.addSeries(exampleSeries); // data
          graphView.setScalable(true);
          graphView.setScrollable(true);
			  
			  LinearLayout layout;
			  // The graph is added only if some lookup cleared altitudeNotAvailable; otherwise the
			  // dialog explains that altitude is unavailable.
			  if ((!screen.altitudeNotAvailable)) {
                  if (cancelled) return;
                  layout = (LinearLayout) screen.findViewById(R.id.graph_holder);
                  layout.addView(graphView);
              } else {
                  if (cancelled) return;
                  AlertDialog.Builder builder = new AlertDialog.Builder(screen);
				  builder.setTitle(screen.getString(R.string.app_name));
				  builder.setMessage(screen.getString(R.string.altitude_profile_not_available));
				  // OK closes the screen; the weak reference is re-read because the dialog can
				  // outlive the activity it was built for.
				  builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() { 
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                        final GraphScreen screen = screenRef.get();
	                        if (screen == null) return;
	                        screen.finish();
	                        return;
	                    }
	                });
				builder.show();
		      }

			  
			  // The spinner is hidden after the graph or the dialog, unless the task was flagged
			  // as cancelled meanwhile.
			  if (!cancelled) {
                  ((ViewGroup) screen.findViewById(R.id.circle_calculating_holder)).setVisibility(View.GONE);
              }
	    	}
			else if (cancelled) return;
			else {

                  ((ViewGroup) screen.findViewById(R.id.circle_calculating_holder)).setVisibility(View.GONE);

	    	// A null result means the request or the parse failed; the spinner is hidden first,
	    	// then a dialog whose OK button finishes the activity is shown.
	    	final AlertDialog.Builder builder = new AlertDialog.Builder(screen);
		    builder.setTitle(screen.getString(R.string.app_name));
		    builder.setMessage(screen.getString(R.string.altitude_profile_not_available));
		    builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    final GraphScreen screen = screenRef.get();
                    if (screen == null) return;
                    screen.finish();
                    return;
                }
            });
		    builder.show();

			}
	}
}

/**
 * Carries the parsed records plus a label that onPostExecute uses to choose the altitude key and
 * the parsing branch.
 */
private static class ElevationResult
{
	public JSONArray results;
	public String status;
	public ElevationResult(JSONArray results, String status)
	{
		this.results = results;
		this.status = status;
	}
}


    private boolean hasColumn(String stringTable, String stringColumn) {
        if (sd == null || !sd.isOpen()) {
            // Reopens the shared handle, so the check works even if it runs after the database was
            // closed.
            sd = this.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        Cursor cursor = sd.rawQuery("PRAGMA table_info(" + stringTable + ")", null);
        if (cursor.moveToFirst()) {
            do {
                String name = cursor.getString(1);
                if (name.equals(stringColumn)) {
                    // The cursor is closed before the early return as well as on the normal exit.
                    cursor.close();
                    return true;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return false;
    }







    /**
     * First lookup in the chain. It sends all points to AirMap in one GET request and pairs the
     * returned elevations with the points by index. Any failure in the request or the parse hands
     * the same points to OpenElevationTask.
     */
    private static class AirMapElevationTask extends AsyncTask<ArrayList<GeoPoint>, Integer, JSONObject> {
        private WeakReference<GraphScreen> screenRef;
        private boolean cancelled = false;
        /**
         * Kept after doInBackground, so onPostExecute can read each point's coordinates and pass
         * the list to the fallback task.
         */
        private ArrayList<GeoPoint> points;


        private AirMapElevationTask(GraphScreen screen) {
            screenRef = new WeakReference<GraphScreen>(screen);
        }

        @Override
        protected JSONObject doInBackground(ArrayList<GeoPoint>... point) {
            points = point[0];
            // A null return for fewer than two points goes through onPostExecute's fallback path,
            // so Open-Elevation is still tried.
            StringBuilder stringBuilder = new StringBuilder();
            Iterator iterator = points.iterator();
            GeoPoint geoPoint;

            // Check for at least two points
            if (points.size() < 2) return null;

            // Create the request string with Air Map format
            while (iterator.hasNext()) {
                geoPoint = (GeoPoint) iterator.next();
                stringBuilder.append(String.valueOf(geoPoint.getLatitude()));
                // "%2C" is a URL-encoded comma, so the points read lat,lng,lat,lng; for example,
                // (1.5, 2.5) and (3.5, 4.5) become 1.5%2C2.5%2C3.5%2C4.5.
                stringBuilder.append("%2C");
                stringBuilder.append(String.valueOf(geoPoint.getLongitude()));
                if (iterator.hasNext()) {
                    stringBuilder.append("%2C");
                }
            }
            String token = "YOUR_AIRMAP_API_KEY";
            // The points and the key are both sent as query parameters, the key under the name
            // X-API-Key.
            String URLString = airMapUrl + "?points=" +
                    stringBuilder.toString() + "&X-API-Key=" + token;
            InputStream istr = null;
            JSONObject json = null;
            HttpURLConnection conn = null;
            URL url;
            try {
                url = new URL(URLString);
                conn = (HttpURLConnection) url.openConnection();
                // Twenty-second timeouts, twice the ten seconds used by the other two lookups.
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);
                conn.connect();
                int response = conn.getResponseCode();
                // Only 200 and 206 responses are read; any other status gives null, which triggers
                // the fallback.
                if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_PARTIAL) {
                    istr = conn.getInputStream();
                    int ch = 0;
                    StringBuffer sb = new StringBuffer();
                    while((ch = istr.read()) != -1){
                        sb.append((char) ch);
                    }
                    istr.close();
                    conn.disconnect();
                    String jsonStrings = sb.toString();
                    json = new JSONObject(jsonStrings);
                    } else {
                    conn.disconnect();
                    json = null;
                }
            } catch (Exception ex) {
                if (conn != null) conn.disconnect();
                json= null;
            } finally {
                    if (conn != null) conn.disconnect();
                    if (istr != null) {
                        try {
                            istr.close();
                        } catch (IOException ioe) {

                        }
                    }
                }

            return json;
        }



        @Override
        protected void onPostExecute(JSONObject result) {
            final GraphScreen screen = screenRef.get();
            if (screen == null || cancelled) return;
            if (result == null) {
                // Fall back to open-elevation
                screen.oet = (OpenElevationTask) new OpenElevationTask(screen, points).execute();
            }
            else {
                try {
                    String status = result.getString("status");
                    if (!status.equals("success")) {
                        // Fall back to open-elevation
                        screen.oet = (OpenElevationTask) new OpenElevationTask(screen, points).execute();
                        return;
                    }
                    JSONArray elevationRecords = result.getJSONArray("data");
                    if (elevationRecords == null) {
                        // Fall back to open-elevation
                        screen.oet = (OpenElevationTask) new OpenElevationTask(screen, points).execute();
                        return;
                    }
                    int records = elevationRecords.length();
                    // More than one elevation is needed to clear altitudeNotAvailable; zero or one
                    // record leads to the dialog below.
                    if (records > 1) screen.altitudeNotAvailable = false;
                    GraphView.GraphViewData[] graphData = new GraphView.GraphViewData[records];

                    double altitude;
                    double latitude;
                    double longitude;
                    double distance = 0;
                    double meters = 0;
                    double previousLat = -999;
                    double previousLon = -999;
                    double cumulativeMeters = 0;
                    for (int i = 0; i < records; i++) {
                        // Each elevation must be an integer JSON value for this cast; any other
                        // type throws, and the outer catch then falls back to Open-Elevation.
                        altitude = (int) elevationRecords.get(i);
                        // Elevation i is paired with request point i, so the reply is expected in
                        // request order; a longer reply throws here and takes the fallback path.
                        latitude = points.get(i).getLatitude();
                        longitude = points.get(i).getLongitude();
                        // The first point keeps distance 0, because previousLat still holds the
                        // -999 sentinel.
                        if (!(previousLat == -999)) {
                            meters = GeoUtils.distance(previousLat,
                                    previousLon, latitude, longitude);
                            cumulativeMeters += meters;
                            distance = cumulativeMeters;
                        }
                        if (screen.unitSystem.equals("U.S.")) {
                            altitude = C.feetFromMeters(altitude);
                            distance = C.metersToMiles(cumulativeMeters);
                        } else {
                            distance = C.metersToKilometers(cumulativeMeters);
                        }

                        graphData[i] = new GraphView.GraphViewData(distance, altitude);

                        previousLat = latitude;
                        previousLon = longitude;
                    }

                    if (cancelled) return;


                    GraphViewSeries.GraphViewSeriesStyle gvSeriesStyle =
                            new GraphViewSeries.GraphViewSeriesStyle(Color.rgb(200, 50, 00), 10);
                    GraphViewSeries exampleSeries =
                            new GraphViewSeries(screen.getString(R.string.distance_vs_altitude),
                                                gvSeriesStyle, graphData);

                    GraphView graphView;

                    graphView = new LineGraphView(screen, screen.trailName + ": " +
                            screen.getString(R.string.distance_vs_altitude));
                    graphView.getGraphViewStyle().setGridColor(Color.GREEN);
                    graphView.getGraphViewStyle().setHorizontalLabelsColor(Color.YELLOW);
                    graphView.getGraphViewStyle().setVerticalLabelsColor(Color.RED);
                    graphView.getGraphViewStyle().setTextSize(C.spToPx((float)16, screen));
                    graphView.getGraphViewStyle().setNumHorizontalLabels(4);
                    graphView.getGraphViewStyle().setNumVerticalLabels(5);
                    graphView.getGraphViewStyle().setVerticalLabelsWidth(C.spToPx((float)70, screen));
                    graphView.setBackgroundColor(Color.BLACK);


                    final String labelUnit = screen.unitSystem.equals("U.S.") ? "ft" : "m";
                    final String distanceUnit = !screen.trailWasTrimmed ? screen.unitSystem.equals("U.S.") ? "mi" : "km" : "%";

                    graphView.setCustomLabelFormatter(new CustomLabelFormatter() {
                        @Override
                        public String formatLabel(double value, boolean isValueX) {
                            if (isValueX) {
                                // Three decimals are kept here: 1.23456 becomes round(1234.56) =
                                // 1235, then 1.235.
                                double rounded = Math.round(value * 1000);
                                return String.valueOf(rounded / 1000d) + " " + distanceUnit;
                            } else {
                                return String.valueOf(Math.round(value)) + " " + labelUnit;
                            }
                        }
                    });
                    graphView.addSeries(exampleSeries); // data
                    graphView.setScalable(true);
                    graphView.setScrollable(true);

                    if ((!screen.altitudeNotAvailable)) {
                        if (cancelled) return;
                        LinearLayout layout = (LinearLayout) screen.findViewById(R.id.graph_holder);
                        layout.addView(graphView);
                    } else {
                        if (cancelled) return;
                        AlertDialog.Builder builder = new AlertDialog.Builder(screen);
                        builder.setTitle(screen.getString(R.string.app_name));
                        builder.setMessage(screen.getString(R.string.altitude_profile_not_available));
                        builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                final GraphScreen screen = screenRef.get();
                                if (screen == null) return;
                                screen.finish();
                                return;
                            }
                        });
                        builder.show();
                    }

                    // Hiding the spinner is wrapped in try so a missing view does not reach the
                    // outer catch and start a needless fallback.
                    if (screen != null) {
                        try {
                            if (cancelled) return;
                            ViewGroup vg = (ViewGroup) screen.findViewById(R.id.circle_calculating_holder);
                            vg.setVisibility(View.GONE);
                        } catch (Exception ex) {
                        }
                    }
                } catch (Exception exc) {
                    // Any exception in parsing or drawing starts Open-Elevation with the original
                    // points.
                    Log.i("A-Map", exc.getMessage());
                    // Fall back to open-elevation
                    screen.oet = (OpenElevationTask) new OpenElevationTask(screen, points).execute();
                    return;
                }
            }
        }
    }



    /**
     * Second lookup in the chain. It POSTs the points as JSON to the Open-Elevation lookup
     * endpoint and plots the returned records. A null response starts the Google task, built from
     * the activity's encoded path and sample count.
     */
    private static class OpenElevationTask extends AsyncTask<Void, Integer, JSONObject> {
        private boolean cancelled = false;
        private WeakReference<GraphScreen> screenRef;
        /**
         * The same list the AirMap task received, so both lookups query identical points.
         */
        private ArrayList<GeoPoint> points;
        private OpenElevationTask(GraphScreen screen, ArrayList<GeoPoint> points) {
            screenRef = new WeakReference<GraphScreen>(screen);
            this.points = points;
        }

        /**
         * The empty onCancelled means a cancelled lookup neither draws nor falls back.
         */
        @Override
        public void onCancelled(JSONObject result) {

        }

        @Override
        public JSONObject doInBackground(Void... voids) {
            JSONObject result = null;
            OutputStream os = null;
            InputStream is = null;
            HttpsURLConnection urlConnection = null;
            URL url;
            JSONObject jsonRequest = null;
            try {
                // A failure while building the body is logged and ends the task with null.
                jsonRequest = buildRequestBody(points);
            } catch (Exception ex) {
                Log.i("JSON_ErrXX", ex.getMessage());
            }
            if (jsonRequest == null) return null;
            try {
                url = new URL("https://api.open-elevation.com/api/v1/lookup");
            } catch (MalformedURLException mfe) {
                return null;
            }
            try {
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(10000);
                // A POST with JSON content and accept headers; the body is built by
                // buildRequestBody.
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setHostnameVerifier(new PinnedHostnameVerifier());
                urlConnection.setSSLSocketFactory(
                        (javax.net.ssl.SSLSocketFactory)javax.net.ssl.SSLSocketFactory
                                .getDefault());

                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                String outputString = jsonRequest.toString();
                // Both the declared length and the written bytes use getBytes() with the default
                // charset, so they match as fixed-length streaming requires.
                int len = outputString.getBytes().length;
                // Fixed-length mode must be set before connect and sends the body without
                // buffering it all first.
                urlConnection.setFixedLengthStreamingMode(len);
                urlConnection.connect();
                os = new BufferedOutputStream(urlConnection.getOutputStream());
                os.write(outputString.getBytes());
                os.flush();

                is = urlConnection.getInputStream();
                // The body is read to the end of the stream and then parsed; the inner finally and
                // the outer finally both release the connection.
                if (is != null) {
                    try {
                        int ch;
                        StringBuffer sb = new StringBuffer();
                        while((ch = is.read()) != -1){
                            sb.append((char) ch);
                        }
                        is.close();
                        String jsonStrings = sb.toString();

                        try {
                            // A body that is not valid JSON leaves result null, which sends
                            // onPostExecute to the Google fallback.
                            result = new JSONObject(jsonStrings);
                        } catch (JSONException e) {
                            if (is != null) is.close();
                            e.printStackTrace();
                        }
                    } catch (Exception e1) {
                        Log.i("openElv_Post", e1.getMessage());
                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                } catch (Exception ex) {
                    // Errors from connecting, writing or getInputStream on an error status are
                    // logged here, and null is returned.
                    Log.i("openElv_Post", ex.getMessage());
                } finally {

                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                // The output stream is closed last, after the connection and the input stream.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException io) {
                    }
                }
            }

            return result;
        }


    @Override
    public void onPostExecute(JSONObject jsonResult) {
        final GraphScreen screen = screenRef.get();
        if (screen == null || cancelled) return;
        // A null result means the POST or the parse failed. The Google request then asks for
        // trailSize samples along the encoded polyline path.
        if (jsonResult == null) {
            // Fall back to the Google elevation service
            String url = "https://maps.googleapis.com/maps/api/elevation/json?path=enc:"
                    + screen.encodedPath + "&samples=" + screen.trailSize
                    + "&key=YOUR_GOOGLE_API_KEY";
            screen.et = (GoogleElevationTask) new GoogleElevationTask(screen).execute(url);
            return;
        }
        try {
            // A missing or non-array "results" value throws, which is caught at the end of this
            // method.
            final JSONArray elevationRecords = (JSONArray) jsonResult.get("results");
            // As with AirMap, at least two records are needed before altitude counts as available.
            if (elevationRecords.length() > 1) screen.altitudeNotAvailable = false;
            int records = elevationRecords.length();
            GraphView.GraphViewData[] graphData = new GraphView.GraphViewData[records];
            double latitude, longitude, altitude;
            double previousLat = -999d;
            double previousLon = -999d;
            boolean emptyDataSet = true;
            double cumulativeMeters = 0;
            for (int i = 0; i < elevationRecords.length(); i++) {
                double distance;
                double meters;
                JSONObject jsonObject = (JSONObject) elevationRecords.get(i);
                // getInt drops any fraction, for example 123.7 m becomes 123.
                altitude = jsonObject.getInt("elevation");
                latitude = jsonObject.getDouble("latitude");
                longitude = jsonObject.getDouble("longitude");
                // The first record only sets the previous point, so its distance is 0.
                if (!(previousLat == -999d)) {
                    distance = cumulativeMeters;
                    meters = GeoUtils.distance(previousLat,
                            previousLon, latitude, longitude);
                    cumulativeMeters += meters;
                }

                // A single nonzero altitude is enough to clear emptyDataSet; if every record reads
                // 0, the dialog is shown instead of the graph.
                if (altitude != 0) emptyDataSet = false;

                if (screen.unitSystem.equals("U.S.")) {
                    altitude = C.feetFromMeters(altitude);
                    distance = C.metersToMiles(cumulativeMeters);
                } else {
                    distance = C.metersToKilometers(cumulativeMeters);
                }

                graphData[i] = new GraphView.GraphViewData(distance, altitude);

                previousLat = latitude;
                previousLon = longitude;
            }

            // If every altitude is 0, the not-available dialog is shown below instead of the
            // graph, and the calculating view is then hidden.
            if (cancelled) return;


            GraphViewSeries.GraphViewSeriesStyle gvSeriesStyle =
                    new GraphViewSeries.GraphViewSeriesStyle(Color.rgb(200, 50, 00), 10);
            GraphViewSeries exampleSeries =
                    new GraphViewSeries(screen.getString(R.string.distance_vs_altitude),
                            gvSeriesStyle, graphData);

            GraphView graphView;

            graphView = new LineGraphView(screen, screen.trailName + ": " +
                    screen.getString(R.string.distance_vs_altitude));
            graphView.getGraphViewStyle().setGridColor(Color.GREEN);
            graphView.getGraphViewStyle().setHorizontalLabelsColor(Color.YELLOW);
            graphView.getGraphViewStyle().setVerticalLabelsColor(Color.RED);
            graphView.getGraphViewStyle().setTextSize(C.spToPx((float)16, screen));
            graphView.getGraphViewStyle().setNumHorizontalLabels(4);
            graphView.getGraphViewStyle().setNumVerticalLabels(5);
            graphView.getGraphViewStyle().setVerticalLabelsWidth(C.spToPx((float)70, screen));
            graphView.setBackgroundColor(Color.BLACK);


            final String labelUnit = screen.unitSystem.equals("U.S.") ? "ft" : "m";
            final String distanceUnit = !screen.trailWasTrimmed ? screen.unitSystem.equals("U.S.") ? "mi" : "km" : "%";

            graphView.setCustomLabelFormatter(new CustomLabelFormatter() {
                @Override
                public String formatLabel(double value, boolean isValueX) {
                    if (isValueX) {
                        // Three decimals, the same as the AirMap labels: 0.4567 becomes 0.457.
                        double rounded = Math.round(value * 1000);
                        return String.valueOf(rounded / 1000d) + " " + distanceUnit;
                    } else {
                        return String.valueOf(Math.round(value)) + " " + labelUnit;
                    }
                }
            });
            graphView.addSeries(exampleSeries); // data
            graphView.setScalable(true);
            graphView.setScrollable(true);

            // Both conditions are needed: enough records and at least one nonzero altitude.
            if ((!screen.altitudeNotAvailable && !emptyDataSet)) {
                if (cancelled) return;
                LinearLayout layout = (LinearLayout) screen.findViewById(R.id.graph_holder);
                layout.addView(graphView);
            } else {
                if (cancelled) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(screen);
                builder.setTitle(screen.getString(R.string.app_name));
                builder.setMessage(screen.getString(R.string.altitude_profile_not_available));
                builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        final GraphScreen screen = screenRef.get();
                        if (screen == null) return;
                        screen.finish();
                        return;
                    }
                });
                builder.show();
            }

        } catch (Exception ex) {
        }

        // The spinner is hidden after the graph, after the dialog, or after a swallowed exception,
        // unless the task was flagged as cancelled.
        if (screen != null) {
            try {
                if (cancelled) return;
                ViewGroup vg = (ViewGroup) screen.findViewById(R.id.circle_calculating_holder);
                vg.setVisibility(View.GONE);
            } catch (Exception ex) {
            }
        }
    }




        /**
         * Builds {"locations": [{"latitude": .., "longitude": ..}, ...]} in list order, for
         * example one point (1.5, 2.5) gives a single entry with those two values.
         */
        private JSONObject buildRequestBody(ArrayList<GeoPoint> points) throws JSONException {
            Iterator iterator = points.iterator();
            JSONObject jsonBody = new JSONObject();
            JSONArray jsonLocations = new JSONArray();
            // The array is attached before it is filled; the body holds the array reference, so
            // the entries added below appear in it.
            jsonBody.put("locations", jsonLocations);
            while (iterator.hasNext()) {
                GeoPoint point = (GeoPoint) iterator.next();
                JSONObject individualPointInfo = new JSONObject();
                individualPointInfo.put("latitude", point.getLatitude());
                individualPointInfo.put("longitude", point.getLongitude());
                jsonLocations.put(individualPointInfo);
            }
            return jsonBody;
        }
    }

}
