/*
 * Searches for a place typed into the system search box and lists the matching addresses, then
 * either stores the chosen one as a waypoint in the local SQLite table or opens it on a map
 * screen. onCreate normalises the query and starts GeocodeTask, which asks the device Geocoder for
 * up to five matches. If that yields nothing, GeocodeTask starts WebGeocodeTask, which calls the
 * web geocoding service and parses its JSON. On success each task fills the shared waypoints
 * array, and showResults then binds that array to the list through SearchResultAdapter. The tasks
 * reach the activity only through weak references, and onDestroy cancels them and closes the
 * database.
 */
package com.torlenex.android.polarisnavigation;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchableActivity extends AppCompatActivity {
	
	/**
	 * Handle on the waypointDb database. Every method that uses it reopens it first if it is null
	 * or closed, and onDestroy closes it.
	 */
	private SQLiteDatabase database;
	/**
	 * Rows shown in the list, replaced wholesale by whichever geocoding task succeeds. A row whose
	 * latitude is 999.0 carries no coordinates and is ignored on click.
	 */
	private SearchResult[] waypoints;
	private ProgressBar progressBar;
	/**
	 * Set after the first showResults so that a later call does not stack another header above the
	 * list.
	 */
	private boolean headerAdded = false;
	private GeocodeTask geocodeTask;
	private WebGeocodeTask webGeocodeTask;

	private SharedPreferences prefs;
	private String mapPref;
	/**
	 * True when the search was started to view a place on a map rather than to save it as a
	 * waypoint. It chooses which branch the item click takes.
	 */
	private boolean doingMapSearch = false;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.searchable_activity);
        SQLiteDatabase db = database;
        if (db == null || !db.isOpen()) {
        	database = openOrCreateDatabase("waypointDb", 0, null);
        }      
        progressBar = (ProgressBar) findViewById(R.id.progress_circle);

        prefs.getBoolean("waypoint_folders_pref", true);

		// A search launched with APP_DATA carries the mode in its bundle. Otherwise the static
		// flag on GPSWaypointsNavigatorActivity is read.
		Bundle appData = getIntent().getBundleExtra(SearchManager.APP_DATA);
		if (appData != null) {
			doingMapSearch = appData.getBoolean("doingMapSearch");
		} else {
			doingMapSearch = GPSWaypointsNavigatorActivity.doingMapSearch;
		}
        mapPref = prefs.getString("map_pref", "googlemap");
        // Until a geocoder fills it, the list holds a single placeholder row with the
        // internet_required text and 999.0 coordinates, so clicking it saves and opens nothing.
        waypoints = new SearchResult[1];

        String defaultValue = getResources().getString(R.string.internet_required);
        waypoints[0] = new SearchResult(defaultValue, 999.0, 999.0);

		Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			// Spaces become commas and doubled commas collapse, so "10  Main St" becomes
			// "10,,Main,St" and then "10,Main,St" before geocoding.
			query = query.replaceAll(" ", ",");
			query = query.replaceAll("  ", ",");
			query = query.replaceAll(",,", ",");	        
			// Only one geocoding run starts here; the web fallback is chained from
			// GeocodeTask.onPostExecute.
			geocodeTask = new GeocodeTask(this, query);
			geocodeTask.execute();
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
	        String query = intent.getStringExtra(SearchManager.QUERY);
	        query = query.replaceAll(" ", ",");
	        query = query.replaceAll("  ", ",");
	        query = query.replaceAll(",,", ",");	        
	        geocodeTask = new GeocodeTask(this, query);
	        geocodeTask.execute();
	        return;
		}		
    }    


	@Override
	protected void onDestroy() {
		super.onDestroy();
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so cancelling here
        // stops either task from rebuilding the list or hiding the spinner after the activity is
        // gone.
        if (webGeocodeTask != null) webGeocodeTask.cancel(true);
        if (geocodeTask != null) geocodeTask.cancel(true);
        if (database != null && database.isOpen()) database.close();
	}


	/**
	 * Reports whether a WAYPOINTS row already has exactly this name. The table is created first so
	 * the lookup cannot fail on a fresh database, and the name is bound as a query argument rather
	 * than pasted into the SQL.
	 */
	public boolean waypointExists(String name) {
		SQLiteDatabase db = database;
		if (db == null || !db.isOpen()) {
			database = openOrCreateDatabase("waypointDb", 0, null);
		}
		database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
		Cursor c = database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = ?", new String[]{name});
		boolean b = false;
		if (c.getCount() > 0) {
			b = true;
		}
		c.close();
		return b;
	}


    
	/**
	 * Builds a centred header row and binds the current waypoints array to the list. Because the
	 * header takes position 0, a clicked position p maps to waypoints[p-1].
	 */
	public void showResults() {
		TextView textView = new TextView(this);
		textView.setText(getResources().getString(R.string.search_results));
		textView.setTextColor(0xFFFFFFFF);
		textView.setGravity(Gravity.CENTER);
		textView.setHeight(dpToPx(46.7F, getApplicationContext()));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22.0F);
		textView.setBackgroundColor(ContextCompat.getColor(SearchableActivity.this, R.color.grey_dark));
		
        ListView lv = (ListView) findViewById(android.R.id.list);  
        lv.setFastScrollAlwaysVisible(false);
        if (!headerAdded) {
        	lv.addHeaderView(textView);
        }

        lv.setAdapter(new SearchResultAdapter(this));         
        headerAdded = true;
        lv.setTextFilterEnabled(true);
        lv.setBackgroundColor(ContextCompat.getColor(SearchableActivity.this, R.color.grey_dark));
        lv.setCacheColorHint(0);
        
        lv.setDivider(getResources().getDrawable(R.drawable.list_divider));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
			public void onItemClick(AdapterView<?> parent, View arg1, int position,
					long id) {
				// Position 0 is the header, which has no entry in waypoints.
				if (position == 0) return;
				double lat = waypoints[position-1].latitude;
				double lng = waypoints[position-1].longitude;
				String name = waypoints[position-1].address;
				// Save mode: a row with real coordinates becomes a waypoint named by the sanitised
				// address. If a waypoint with that name already exists, a dialog says so and
				// nothing is written.
				if (lat != 999.0 && !doingMapSearch) {
					name = FileNameSanitizer.makeSafeFileName(name);
					if (database == null || !database.isOpen()) {
						database = openOrCreateDatabase("waypointDb", 0, null);
					} 
					if (!waypointExists(name)) {
						database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
						Date date = new Date();
						long timestamp = date.getTime(); 
						// Altitude is written as the fixed value -1000, and the timestamp is the
						// current time in milliseconds.
						database.execSQL("INSERT INTO WAYPOINTS Values(?,?,?,?,?)", new Object[]{name, lat, lng, -1000, timestamp});
						Toast.makeText(SearchableActivity.this, getResources().getString(R.string.waypoints_saved), Toast.LENGTH_LONG).show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(SearchableActivity.this);
						builder.setIcon(R.drawable.icon);
						builder.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
						builder.setMessage(name + " " + getApplicationContext().getResources().getString(R.string.trail_exists));
						builder.setCancelable(false);
						builder.setNeutralButton(getApplicationContext().getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
				// Map mode: the chosen point goes to one viewer picked by map_pref. myLat and
				// myLng get the same 999.0 value this class uses for rows without coordinates.
				if (lat != 999.0 && doingMapSearch) {
					Bundle data = new Bundle();
					data.putDouble("latitude", lat);
					data.putDouble("longitude", lng);
					data.putDouble("myLat", 999.0);
					data.putDouble("myLng", 999.0);
					data.putString("name", name);
					MapTileHelper helper = new MapTileHelper(SearchableActivity.this);

					// googlemap opens ViewWaypointII. A known tile source, or mbtiles when such
					// files exist, opens OsmdroidViewWaypointII.
					if (mapPref.equals("googlemap")) {
						Intent i = new Intent(SearchableActivity.this, ViewWaypointII.class);						
						i.putExtras(data);
						startActivity(i);
					} else if (helper.isKnownMapSource(mapPref)
							|| (mapPref.equals("mbtiles") && helper.hasMbtilesFiles())) {
						Intent i = new Intent(SearchableActivity.this, OsmdroidViewWaypointII.class);						
						i.putExtras(data);
						startActivity(i);

					} else if (mapPref.equals("downloadedmaps") && helper.hasDownloadedMaps()) {
						String path = prefs.getString("map_path", "");
						File f = new File(path);
						if (f.exists()) {
							data.putString("mapName", f.getName());
							data.putString("map_path", path);
							Intent i = new Intent(SearchableActivity.this, MapsforgeViewWaypoint3D.class);
							i.putExtras(data);
							startActivity(i);
						} else {
							// When the stored map file is gone, map_pref is reset to googlemap so
							// later searches skip this branch, and ViewWaypointII opens instead.
							SharedPreferences.Editor peditor = prefs.edit();
							peditor.putString("map_pref", "googlemap");
							peditor.commit();
							Intent i = new Intent(SearchableActivity.this, ViewWaypointII.class);
							i.putExtras(data);
							startActivity(i);
						}
					} else {
						// Any other preference, or a map source whose files are missing, falls
						// back the same way by resetting map_pref and opening ViewWaypointII.
						SharedPreferences.Editor peditor = prefs.edit();
						peditor.putString("map_pref", "googlemap");				
						peditor.commit();
						Intent i = new Intent(SearchableActivity.this, ViewWaypointII.class);						
						i.putExtras(data);
						startActivity(i);
					}			
				}
				// Every click past the header closes the search screen, including a click on the
				// placeholder row.
				finish();
			}
        });
	}            
    
    /**
     * Shows each SearchResult's address in one text row. The weak reference lets the adapter
     * outlive the activity without keeping it alive; once the activity is gone, getView returns
     * null.
     */
    private static class SearchResultAdapter extends ArrayAdapter<SearchResult> {
        private LayoutInflater inflater;
        private WeakReference<SearchableActivity> activityRef;

        SearchResultAdapter(SearchableActivity activity) {
            // The array passed here fixes the row count, while getView reads activity.waypoints
            // directly, so the two agree only while the field still points at this array.
            super(activity, R.layout.searchable_activity_row_layout, R.id.rowlayout, activity.waypoints);
            inflater = LayoutInflater.from(activity);
            activityRef = new WeakReference<>(activity);
        }
 
        public View getView(int convertViewpos, View view, ViewGroup parent) {
            SearchableActivity activity = activityRef.get();
			if (activity == null) return null;
            ViewHolder holder;
            // A recycled row already carries its ViewHolder, so findViewById runs once per
            // inflated row.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.searchable_activity_row_layout, null);
                // Set up the ViewHolder.
                holder.label = (TextView) view.findViewById(R.id.rowlayout);
                // Store the holder with the view.
                view.setTag(holder);
            } else {
                // Reuse the ViewHolder from the convertView.
                holder = (ViewHolder) view.getTag();
            }
            holder.label.setText(activity.waypoints[convertViewpos].address);
            return view;
        }

        private static class ViewHolder {
            public TextView label;
        }
    }


    /**
     * First geocoding pass, using the platform Geocoder. Its String result is "success" only when
     * at least one address came back; any other outcome hands the same query to WebGeocodeTask.
     */
    private static class GeocodeTask extends AsyncTask<Void, Integer, String> {

        private String query;
        private WeakReference<SearchableActivity> activityRef;


        public GeocodeTask(SearchableActivity activity, String query) {
            this.activityRef = new WeakReference<>(activity);
            this.query = query;
        }

        @Override
        public String doInBackground(Void... voids) {
            SearchableActivity activity = activityRef.get();
            if (activity == null) return null;
            Geocoder gc = new Geocoder(activity, Locale.getDefault());
            List<Address> results = null;
            boolean isSuccess = true;
            try {
                // Throwing here sends a device without a geocoder backend to the catch. The catch
                // returns null, which triggers the web fallback.
                if (!Geocoder.isPresent()) {
                    Log.i("GeoCerr", "not available");
                    throw new Exception("Geocoder backend not implemented");
                }
                // At most five candidates are requested, so the list shows up to five rows from
                // this pass.
                results = gc.getFromLocationName(query, 5);
                if (results == null || results.size() <= 0) {
                    isSuccess = false;
                } else {
                    activity.waypoints = new SearchResult[results.size()];
                    int i = 0;
                    for (Address a : results) {
                        // Uses the first address line, or else "locality, country" with missing
                        // parts left empty. For example, no locality and country France gives ",
                        // France", whose leading comma is then stripped to leave " France".
                        String addressText = "";
                        if (a.getMaxAddressLineIndex() > -1) {
                            addressText = a.getAddressLine(0);
                        }
                        if (addressText == null || addressText.equals("")) {
                            addressText = (a.getLocality() == null ? "" : a.getLocality()) + ", "
                                    + (a.getCountryName() == null ? "" : a.getCountryName());

                        }
                        addressText = addressText.replace("null ,", "");
                        addressText = addressText.replace(", ,", ",");
                        if (addressText.charAt(0) == ',') {
                            addressText = addressText.replaceFirst(",", "");
                        }
                        addressText = addressText.replace("United States", "U.S.A.");
                        double latitude = a.getLatitude();
                        double longitude = a.getLongitude();
                        activity.waypoints[i] = new SearchResult(addressText, latitude, longitude);
                        i++;
                    }
                }
            } catch (Exception e) {
                // Any exception counts as failure, so onPostExecute starts the web fallback.
                return null;
            }
            // fall back to web geocoding if the device geocoder failed
            //  or had no results for the query
            if (results == null || !isSuccess) {
                return null;
            }
            return "success";
        }

        @Override
        public void onPostExecute(String results) {
            SearchableActivity activity = activityRef.get();
			if (isCancelled() || activity == null) {
				return;
			}
            // The spinner is hidden only on success. On the fallback path it stays visible until
            // WebGeocodeTask finishes.
            if (results != null && results.equals("success")) {
                activity.showResults();
                activity.progressBar.setVisibility(View.GONE);
            } else {
                activity.webGeocodeTask = new WebGeocodeTask(activity);
                activity.webGeocodeTask.execute(query);
            }
        }

        @Override
        protected void onCancelled (String s) {}
        
    }
    
    
    
    
    /**
     * Second geocoding pass, over HTTPS. The Double result is a status code: -999.0 for any
     * failure and 0.0 otherwise. The parsed rows are written straight into the activity's
     * waypoints.
     */
    static public class WebGeocodeTask extends AsyncTask<String, Void, Double> {
        // The web geocoding service.
        static String geocodeUrl = "https://maps.googleapis.com/maps/api/geocode/json";
        private WeakReference<SearchableActivity> activityRef;


        private WebGeocodeTask(SearchableActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Double doInBackground(String... arguments) {
            // arguments[0] is the query passed on by GeocodeTask.onPostExecute.
            return fetchCoordinates(arguments[0]);
        }
        
        
        @Override
        protected void onPostExecute(Double result) {
            SearchableActivity activity = activityRef.get();
			if (activity == null) return;
            activity.progressBar.setVisibility(View.GONE);

            // -999 shows the invalid_address toast and leaves the list unbuilt. Any other value
            // shows whatever rows fetchCoordinates stored.
            if (result == -999) {
            	Toast.makeText(activity, activity.getString(R.string.invalid_address), Toast.LENGTH_LONG).show();
            } else {
            	activity.showResults();
            }
        }
        
        
        /**
         * Encodes the query and fetches the JSON response. It then copies each result's
         * formatted_address and geometry.location lat and lng into a new waypoints array.
         */
        final Double fetchCoordinates(String query) {
            String clientKey = "YOUR_API_KEY";
            try {
                // URL-encoding turns the commas added in onCreate into %2C, so "10,Main,St" is
                // sent as 10%2CMain%2CSt.
                query = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return -999.0;
            }
            String url = geocodeUrl + "?address=" + query + "&key=" + clientKey;
            URL u;
            try {
                u = new URL(url);
            } catch (MalformedURLException e) {
                return -999.0;
            }
            InputStream httpConn = null;
            java.net.HttpURLConnection urlConn = null;
            StringBuffer jsonResults = null;
			try {
				urlConn = (java.net.HttpURLConnection) u.openConnection();
				// Both timeouts are 5000 ms, so a stalled connect or read ends in an exception
				// that returns -999.0.
				urlConn.setReadTimeout(5000);
				urlConn.setConnectTimeout(5000);
				// An https URL gets the pinned host check and the default SSL socket factory; an
				// http URL is opened plain.
				if (urlConn instanceof HttpsURLConnection) {
					((HttpsURLConnection) urlConn).setHostnameVerifier(new PinnedHostnameVerifier());
					((HttpsURLConnection) urlConn).setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
				}
				urlConn.connect();
				httpConn = urlConn.getInputStream();
                if (httpConn == null) return 0.0;
                jsonResults = new StringBuffer();
                int read = 0;
                // The cancel check runs after every character, so onDestroy can stop a slow download; a
                // cancelled read returns 0.0 rather than parsing partial JSON.
                java.io.Reader reader = new java.io.InputStreamReader(httpConn, "UTF-8");
                while ((read = reader.read()) != -1) {
                    jsonResults.append((char) read);
                    if (isCancelled()) {
                            break;
                    }
                }
                if (isCancelled()) {
                        return 0.0;
                }
			} catch (IOException e) {
                return -999.0;
			} catch (Exception e) {
				return -999.0;
			} finally {
                // The finally block runs on every exit from the try, including the early returns,
                // so the connection is released and the stream closed each time.
                if (urlConn != null) urlConn.disconnect();
                if (httpConn != null) {
					try {
						httpConn.close();
					} catch (Exception e) {}
				}
            }
            try {
                JSONObject jsonObj = new JSONObject(jsonResults.toString());
                jsonObj.toString();
                JSONArray predsJsonArray = jsonObj.getJSONArray("results");
    
                // The activity is fetched only now, after the download. If it has been collected,
                // the parse is skipped and reported as a failure.
                SearchableActivity activity = activityRef.get();
                if (activity == null) return -999.0;
                // The array is sized from the results array, so an empty results list leaves
                // waypoints empty and still returns 0.0, giving a list with only the header.
                activity.waypoints = new SearchResult[predsJsonArray.length()];

                for (int i = 0; i < predsJsonArray.length(); i++) {
                        // A result missing formatted_address or geometry.location throws
                        // JSONException, which turns the whole response into -999.0.
                        JSONObject object = (JSONObject) predsJsonArray.get(i);
                        String addressText = object.getString("formatted_address");
                        double lat = object.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                        double lng = object.getJSONObject("geometry").getJSONObject("location").getDouble("lng");
                        activity.waypoints[i] = new SearchResult(addressText, lat, lng);
                    }
            } catch (JSONException e) {
                    Log.i("JSONerr", e.getMessage());
                return -999.0;
            } catch (Exception e) {
                return -999.0;
            }
            return 0.0;
            
        }    



		@Override
		protected void onCancelled (Double d) {}

        
    }     
    
    
    /**
     * One list row: the display address plus coordinates, with a latitude of 999.0 marking a row
     * that has no location.
     */
    private static class SearchResult {
        public String address;
        public double latitude;
        public double longitude;

        public SearchResult(String address, double latitude, double longitude) {
            this.address = address;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

	/**
	 * Converts dp to pixels at 160 dpi per dp unit. At 320 dpi, 46.7 dp gives 93.4,
	 * which rounds to 93 px.
	 */
	public static int dpToPx(float dp, Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return Math.round(dp * (displayMetrics.densityDpi / 160f));
	}
}
