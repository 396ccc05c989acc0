package com.torlenex.android.polarisnavigation;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.f_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map screen that draws every saved trail except the current one and looks up ground elevation for
 * trail markers.
 */
public class TrailII extends AppCompatActivity
        implements OnMapReadyCallback, LocationListener, SensorEventListener,
        GoogleMap.b_2, GoogleMap.g_2, GoogleMap.f_2, GoogleMap.h,
        FontSizeDialog.OnLayoutRefreshListener, FontSizeDialog.TrailDialogListener, MapListener, f_2 {
    public SQLiteDatabase database;
    public String tableName;
    private ArrayList<Polyline> markers;
    public CopyOnWriteArrayList<LatLng> trailPoints;
    private MapView mapView;
    private TextView infoText;
    private GoogleMap googleMap;
    private AlphaAnimation fadeAnimation;
    public String lastTrailName;
    public TextView detailText;
    private DatabaseHelper databaseHelper;
    private int pointCount;
    public LatLng currentLatLng;
    private ArrayList<Marker> markers3;
    private boolean mapReady = false;
    /**
     * 999 lies outside the latitude range of -90 to 90, so no real fix can equal this starting
     * value.
     */
    private double lastLat = 999.0;
    private long lastUpdateTime = 0L;
    private long lastUpdateTime2 = 0L;
    /**
     * -9999 means no elevation yet; only a GetElevationTask result above -1000 replaces it.
     */
    private int currentElevation = -9999;
    public boolean elevationFound = false;
    public String noTrailCode = "NoTrail_code_3763";
    public double altitude2 = 0.0;
    public boolean hasAltitude = true;

    /**
     * Holds the activity weakly, so a listener still registered with the location service does not
     * keep a finished activity alive.
     */
    private static class LegacyNmeaListener implements GpsStatus.NmeaListener {
        private WeakReference<TrailII> activityRef;

        public LegacyNmeaListener(TrailII activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onNmeaReceived(long timestamp, String message) {
            TrailII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Accepts GGA sentences from both the GPS-only and the multi-system talker IDs.
            if (message.contains("$GPGGA") || message.contains("$GNGGA")) {
                String[] fields = message.split(",");
                // With fewer than ten fields, index 9 does not exist and reading it would throw.
                if (fields.length < 10) {
                    return;
                }
                // The tenth field of a GGA sentence holds the altitude above mean sea level
                String altitudeField = fields[9];
                // With no fix the altitude field is empty, so parsing fails and the previous
                // altitude is kept.
                try {
                    activity.nmeaAltitude = Double.parseDouble(altitudeField);
                } catch (NumberFormatException e) {}
            }
        }
    }

    /**
     * Loads saved trails off the UI thread. The activity's own table is skipped, and cancellation
     * returns whatever was read so far.
     */
    private static class LoadTrailsTask extends AsyncTask<Void, Integer, ArrayList<ArrayList<LatLng>>> {
        private WeakReference<TrailII> activityRef;

        public LoadTrailsTask(TrailII activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public ArrayList<ArrayList<LatLng>> doInBackground(Void... params) {
            TrailII activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            SQLiteDatabase db = activity.database;
            // Reopens the database if it is missing or was closed while the task was queued.
            if (db == null || !db.isOpen()) {
                activity.database = activity.openOrCreateDatabase("waypointDb", 0, null);
            }
            // Creating the index table first means a fresh install returns no rows instead of
            // failing on a missing table.
            activity.database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT);");
            Cursor cursor = activity.database.rawQuery("SELECT * FROM AllTables", null);
            ArrayList<String> tableNames = new ArrayList<>();
            if (cursor.moveToFirst()) {
                String firstTableName = cursor.getString(cursor.getColumnIndex("TableName"));
                if (!firstTableName.equals(activity.tableName)) {
                    tableNames.add(firstTableName);
                }
                while (!isCancelled()) {
                    String savedTableName = cursor.getString(cursor.getColumnIndex("TableName"));
                    if (!savedTableName.equals(activity.tableName)) {
                        tableNames.add(savedTableName);
                    }
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
                // The cursor is closed only when it had rows.
                cursor.close();
            }
            ArrayList<ArrayList<LatLng>> trails = new ArrayList<>();
            if (tableNames.size() > 0) {
                for (String savedTableName : tableNames) {
                    if (isCancelled()) {
                        return trails;
                    }
                    activity.prepareTable(savedTableName);
                    ArrayList<LatLng> trail = new ArrayList<>();
                    Cursor pointCursor = activity.database.rawQuery("SELECT Name, Lat, Lng FROM " + savedTableName, null);
                    if (pointCursor.moveToFirst()) {
                        while (!isCancelled()) {
                            // Coordinates are stored as microdegrees
                            double lat = pointCursor.getInt(pointCursor.getColumnIndex("Lat"));
                            double lng = pointCursor.getInt(pointCursor.getColumnIndex("Lng"));
                            trail.add(new LatLng(lat / 1E06, lng / 1E06));
                            if (!pointCursor.moveToNext()) {
                                break;
                            }
                        }
                        pointCursor.close();
                        // A table with no rows adds no entry, so trails can be shorter than
                        // tableNames.
                        trails.add(trail);
                    }
                }
                return trails;
            }
            return trails;
        }

        @Override
        public void onPostExecute(ArrayList<ArrayList<LatLng>> trails) {
            TrailII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (trails != null && trails.size() != 0) {
                // If the map is not ready yet, the loaded trails are dropped rather than kept for
                // later.
                if (activity.googleMap == null) {
                    return;
                }
                if (activity.markers == null) {
                    activity.markers = new ArrayList<>();
                }
                // Each trail adds two polylines to markers, outline first and then line. A 6 dp
                // outline under a 4 dp line leaves 1 dp of border on each side.
                for (ArrayList<LatLng> trail : trails) {
                    // Wide black outline underneath the coloured trail line
                    GoogleMap outlineMap = activity.googleMap;
                    PolylineOptions outlineOptions = new PolylineOptions();
                    outlineOptions.width((float) DisplayUtils.dpToPx(6.0F, activity));
                    outlineOptions.color(-16777216);
                    outlineOptions.addAll(trail);
                    Polyline outline = outlineMap.addPolyline(outlineOptions);
                    activity.markers.add(outline);
                    GoogleMap lineMap = activity.googleMap;
                    PolylineOptions lineOptions = new PolylineOptions();
                    lineOptions.width((float) DisplayUtils.dpToPx(4.0F, activity));
                    lineOptions.color(activity.getTrailColor());
                    lineOptions.addAll(trail);
                    Polyline line = lineMap.addPolyline(lineOptions);
                    activity.markers.add(line);
                }
            }
        }
    }

    /**
     * Fetches the elevation of one point. If markerIndex is within markers3, that marker's
     * position replaces the coordinates passed in.
     */
    public static class GetElevationTask extends AsyncTask<Void, Void, Double> {
        /**
         * Starts true; only a successful parse of a service reply clears it.
         */
        boolean failed = true;
        private WeakReference<TrailII> activityRef;
        private double latitude;
        private double longitude;
        private int markerIndex;

        public GetElevationTask(TrailII activity, double latitude, double longitude, int markerIndex) {
            activityRef = new WeakReference<>(activity);
            this.latitude = latitude;
            this.longitude = longitude;
            this.markerIndex = markerIndex;
            if (activity.markers3 != null && activity.markers3.size() > this.markerIndex) {
                this.latitude = activity.markers3.get(this.markerIndex).getPosition().latitude;
                this.longitude = activity.markers3.get(this.markerIndex).getPosition().longitude;
            }
        }

        @Override
        protected Double doInBackground(Void... params) {
            return fetchElevation();
        }

        @Override
        protected void onPostExecute(Double elevation) {
            TrailII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // The -1000 cut also rejects the -9999 start value and the -1E06 no-data value.
            if (!failed && !(elevation < -1000.0) && markerIndex > -1) {
                CopyOnWriteArrayList<LatLng> points = activity.trailPoints;
                // Needs at least two trail points and an index inside trailPoints before the
                // result is applied.
                if (points != null && points.size() >= 2 && markerIndex < activity.trailPoints.size()) {
                    activity.currentElevation = (int) elevation.doubleValue();
                    if (activity.markers3 != null && activity.markers3.size() > markerIndex) {
                        Marker marker = activity.markers3.get(markerIndex);
                        marker.d();
                        marker.f();
                    }
                }
            }
        }

        // Queries several elevation services in turn until one of them gives a usable value
        final Double fetchElevation() {
            Double elevation = -9999.0;
            // This service takes longitude as x and latitude as y.
            String query = "https://nationalmap.gov/epqs/pqs.php?x=" + String.valueOf(longitude) + "&y=" + String.valueOf(latitude)
                    + "&units=Meters&output=xml";
            URL url;
            try {
                url = new URL(query);
            } catch (MalformedURLException e) {
                failed = true;
                url = null;
            }
            HttpsURLConnection connection = null;
            int responseCode;
            InputStream inputStream;
            try {
                connection = (HttpsURLConnection) url.openConnection();
                connection.setReadTimeout(2000);
                connection.setConnectTimeout(2000);
                connection.setHostnameVerifier(new AppHostnameVerifier());
                connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                connection.connect();
                responseCode = connection.getResponseCode();
                try {
                    inputStream = connection.getInputStream();
                } catch (Exception e) {
                    failed = true;
                    inputStream = null;
                }
            } catch (Exception e) {
                responseCode = 404;
                failed = true;
                inputStream = null;
            }
            try {
                if (inputStream != null) {
                    StringBuffer buffer = new StringBuffer();
                    int read;
                    // Each byte is cast straight to a char, so only single-byte characters come
                    // through intact. That is enough for the numeric tags read here.
                    while ((read = inputStream.read()) != -1) {
                        buffer.append((char) read);
                    }
                    if (buffer.indexOf("<Elevation>") != -1) {
                        // 11 is the length of "<Elevation>". In "<Elevation>312.5</Elevation>",
                        // the substring starts just after the tag and yields 312.5.
                        elevation = Double.parseDouble(buffer.substring(buffer.indexOf("<Elevation>")
                                + 11, buffer.indexOf("</Elevation>")));
                        failed = false;
                    }
                    inputStream.close();
                }
            } catch (Exception e) {
                failed = true;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {}
                }
            }

            // -1E06 is the "no data" value of the first service
            if (failed || responseCode != 200 || elevation.doubleValue() == -1E06) {
                String googleQuery = "https://maps.googleapis.com/maps/api/elevation/xml?locations=" + latitude + "," + longitude
                        + "&key=YOUR_GOOGLE_MAPS_API_KEY";
                try {
                    url = new URL(googleQuery);
                } catch (MalformedURLException e) {
                    failed = true;
                }
                try {
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setReadTimeout(2000);
                    connection.setConnectTimeout(2000);
                    connection.setHostnameVerifier(new AppHostnameVerifier());
                    connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                    connection.connect();
                    responseCode = connection.getResponseCode();
                    try {
                        inputStream = connection.getInputStream();
                    } catch (Exception e) {
                        failed = true;
                        inputStream = null;
                    }
                } catch (Exception e) {
                    responseCode = 404;
                    failed = true;
                    inputStream = null;
                }
                try {
                    if (inputStream != null) {
                        StringBuffer buffer = new StringBuffer();
                        int read;
                        while ((read = inputStream.read()) != -1) {
                            buffer.append((char) read);
                        }
                        if (buffer.indexOf("<elevation>") != -1) {
                            // "<elevation>" is also 11 characters long, so the same offset works
                            // for this lower-case tag.
                            elevation = Double.parseDouble(buffer.substring(buffer.indexOf("<elevation>")
                                    + 11, buffer.indexOf("</elevation>")));
                            failed = false;
                        }
                        inputStream.close();
                    }
                } catch (Exception e) {
                    failed = true;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {}
                    }
                }
            }

            // -2000 catches both the -9999 start value and the -1E06 no-data value, along with a
            // failed request.
            if (failed || responseCode != 200 || elevation < -2000.0) {
                // This request uses plain HTTP, so no hostname verifier or SSL factory is set.
                String statisticsQuery = "http://www.datasciencetoolkit.org/coordinates2statistics/" + String.valueOf(latitude)
                        + "," + String.valueOf(longitude) + "?statistics=elevation";
                try {
                    url = new URL(statisticsQuery);
                } catch (MalformedURLException e) {
                    failed = true;
                }
                inputStream = null;
                HttpURLConnection plainConnection = null;
                try {
                    plainConnection = (HttpURLConnection) url.openConnection();
                    plainConnection.setConnectTimeout(2000);
                    plainConnection.setReadTimeout(2000);
                    plainConnection.connect();
                    responseCode = plainConnection.getResponseCode();
                    inputStream = plainConnection.getInputStream();
                    if (inputStream != null) {
                        StringBuffer buffer = new StringBuffer();
                        int read;
                        while ((read = inputStream.read()) != -1) {
                            buffer.append((char) read);
                        }
                        String json = buffer.toString();
                        try {
                            // Expects an array whose first object holds statistics.elevation.value
                            // as an integer. A non-integer value fails the cast, lands in the
                            // generic catch and sets failed.
                            elevation = (double) ((Integer) ((JSONObject) ((JSONObject) ((JSONObject) new JSONArray(json)
                                    .get(0)).get("statistics")).get("elevation"))
                                    .get("value")).intValue();
                            failed = false;
                        } catch (JSONException e) {
                            Log.i("JSON_Elv", "Error " + e.getMessage());
                            failed = true;
                        } catch (Exception e) {
                            failed = true;
                        }
                        inputStream.close();
                    }
                } catch (Exception e) {
                    failed = true;
                } finally {
                    if (plainConnection != null) {
                        plainConnection.disconnect();
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {}
                    }
                }
            }

            if (failed || responseCode != 200 || elevation < -2000.0) {
                String openElevationQuery = "https://api.open-elevation.com/api/v1/lookup?locations=" + String.valueOf(latitude) + ","
                        + String.valueOf(longitude);
                try {
                    url = new URL(openElevationQuery);
                } catch (MalformedURLException e) {
                    failed = true;
                }
                try {
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setReadTimeout(2000);
                    connection.setConnectTimeout(2000);
                    connection.setHostnameVerifier(new AppHostnameVerifier());
                    connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                    connection.connect();
                    connection.getResponseCode();
                    inputStream = connection.getInputStream();
                    if (inputStream != null) {
                        StringBuffer buffer = new StringBuffer();
                        int read;
                        while ((read = inputStream.read()) != -1) {
                            buffer.append((char) read);
                        }
                        String json = buffer.toString();
                        try {
                            // Reads results[0].elevation. It must be an integer for the cast to
                            // succeed; otherwise failed is set.
                            elevation = (double) ((Integer) ((JSONObject) ((JSONArray) new JSONObject(json)
                                    .get("results")).get(0)).get("elevation")).intValue();
                            failed = false;
                            // This service answers 0 where it has no data
                            if (elevation.doubleValue() == 0.0) {
                                // -1E06 falls below the -1000 cut in onPostExecute, so the marker
                                // gets no elevation from this reply.
                                elevation = -1E06;
                            }
                        } catch (JSONException e) {
                            failed = true;
                            Log.i("JSON_Elv", "Error " + e.getMessage());
                        } catch (Exception e) {
                            failed = true;
                        }
                        inputStream.close();
                    }
                } catch (Exception e) {
                    failed = true;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {}
                    }
                }
            }
            // Can still return -9999 or -1E06. Callers must check failed, not just the value.
            return elevation;
        }

        /**
         * A cancelled lookup leaves the activity and its markers untouched.
         */
        @Override
        public void onCancelled(Double elevation) {}
    }
}
