package com.torlenex.android.polarisnavigation;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.OnNmeaMessageListener;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.e_2;
import com.google.android.gms.maps.f_2;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.h;
import com.google.android.gms.maps.model.i;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrailII extends AppCompatActivity implements e_2,
        LocationListener, SensorEventListener, GoogleMap.b_2, GoogleMap.g_2,
        GoogleMap.f_2, GoogleMap.h,
        FontSizeDialog.OnArrowVisibilityListener, FontSizeDialog.OnLayoutRefreshListener,
        MapViewListener, f_2 {

    /**
     * -999 means no GGA altitude has been received yet.
     */
    public double altitude2 = -999; // Altitude from the latest GGA sentence

    private MapView mapView;
    private GoogleMap googleMap;
    private SharedPreferences prefs;
    private Bitmap gpsMarkerBitmap;
    private AlphaAnimation fadeAnimation2;
    private String unitSystem = "U.S.";

    public SQLiteDatabase database;
    private ArrayList<Marker> markers2;
    private ArrayList<Marker> markers3;
    private View lockButton;
    private View animatedView;
    public String tableName;
    public h trailPolyline2;
    private BitmapDescriptor dotIcon;
    private TextView infoText;

    public TextView detailText;

    public boolean enableTrailMarkers = true;
    public int selectedIndex2;
    private int pointCount;

    public boolean hasAltitude = true;

    /**
     * 999 is a sentinel meaning no distance has been computed yet.
     */
    public double lastDistance = 999; // Large number flag
    public double startDistance = 0;
    /**
     * 999 is outside the 0 to 360 degree range, so it marks a bearing that has not been set.
     */
    public double gapBearing = 999; // Large number flag
    public LatLng lastPoint = null;

    public double altitudeOffset = 0;

    private long lastUpdateTime2 = 0;

    private boolean trailLoaded;
    public String lastTrailName;
    public CopyOnWriteArrayList<LatLng> trailPoints;
    public CopyOnWriteArrayList<Integer> altitudes;
    public LatLng currentLatLng; // Point with the highest recorded altitude
    public LatLng highestPoint; // Point with the lowest recorded altitude
    public String declinationMode;

    private boolean recording;
    private boolean reRecording = false;

    private double distanceMeters;

    // <editor-fold> TrailLoadTask2 class
    private static class TrailLoadTask2 extends AsyncTask<Void, Integer, Void> {
        private WeakReference<TrailII> activityRef;

        public TrailLoadTask2(TrailII activity) {
            this.activityRef = new WeakReference<>(activity);

        }

        @Override
        public Void doInBackground(Void... voids) {
            final TrailII activity = activityRef.get();
            if (activity == null) {
                return null; // Prevents NPE
            }

            if ( activity.database == null|| !activity.database.isOpen()) {
                activity.database = activity.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
            }

            if (activity.hasAltitude) {
                activity.database.execSQL("CREATE TABLE IF NOT EXISTS " + activity.tableName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
            } else {
                activity.database.execSQL("CREATE TABLE IF NOT EXISTS " + activity.tableName + " (Name TEXT, Lat REAL, Lng REAL);");
            }

            Cursor c;
            int numRows;


            if (!activity.hasAltitude) {
                c = activity.database.rawQuery("SELECT Name, Lat, Lng FROM " + activity.tableName, null);
                numRows = c.getCount();
            } else {
                c = activity.database.rawQuery("SELECT Name, Lat, Lng, Altitude FROM " + activity.tableName, null);
                numRows = c.getCount();
            }


            LatLng priorPoint;
            // The >= and <= tests below mean that on a tie the later point wins. These markers are
            // only set when hasAltitude is true.
            int maxAlt2 = -10000; // Flag value for logging maximum altitude
            int minAlt2 = Integer.MAX_VALUE; // Flag value for logging minimum altitude

            if (numRows > 0) {
                c.moveToFirst();
                // Coordinates are stored as integers scaled by one million, so 45123456 becomes
                // 45.123456 degrees.
                Double lat = ((double) c.getInt(c.getColumnIndex("Lat"))) / 1000000;
                Double lng = ((double) c.getInt(c.getColumnIndex("Lng"))) / 1000000;
                priorPoint = new LatLng(lat, lng);
                activity.trailPoints.add(priorPoint);

                if (activity.hasAltitude) { // Adds first altitude to CopyOnWriteArray
                    Integer altitude = c.getInt(c.getColumnIndex("Altitude"));
                    activity.altitudes.add(altitude);
                    if (altitude >= maxAlt2) {
                        maxAlt2 = altitude;
                        activity.currentLatLng = priorPoint;
                    }
                    if (altitude <= minAlt2) {
                        minAlt2 = altitude;
                        activity.highestPoint = priorPoint;
                    }
                }

                while (c.moveToNext()) {
                    lat = ((double) c.getInt(c.getColumnIndex("Lat"))) / 1000000;
                    lng = ((double) c.getInt(c.getColumnIndex("Lng"))) / 1000000;
                    LatLng nextPoint = new LatLng(lat, lng);
                    // Adds each segment's length in meters to altitudeOffset, so after the loop it
                    // holds the trail's total length on top of its prior value.
                    activity.altitudeOffset += GeoMath.distanceMeters(nextPoint.latitude, nextPoint.longitude, priorPoint.latitude, priorPoint.longitude);
                    activity.trailPoints.add(nextPoint);
                    if (activity.hasAltitude) { // Adds altitudes to CopyOnWriteArray
                        Integer altitude = c.getInt(c.getColumnIndex("Altitude"));
                        activity.altitudes.add(altitude);
                        if (altitude >= maxAlt2) {
                            maxAlt2 = altitude;
                            activity.currentLatLng = nextPoint;
                        }
                        if (altitude <= minAlt2) {
                            minAlt2 = altitude;
                            activity.highestPoint = nextPoint;
                        }
                    }
                    priorPoint = nextPoint;
                }
                activity.startDistance = activity.altitudeOffset;
                activity.distanceMeters = activity.startDistance;
            }
            c.close();

            // Encode a reduced copy of the trail points
            CopyOnWriteArrayList<LatLng> cleanedList = activity.decimateTrail(activity.trailPoints);
            // pointCount counts the reduced list, not trailPoints.
            activity.pointCount = cleanedList.size();

            activity.declinationMode = PolylineEncoder.encodeLatLngs(cleanedList, 10);


            // If encoding fails, declinationMode keeps the unencoded polyline string.
            try {
                activity.declinationMode = URLEncoder.encode(activity.declinationMode,"UTF-8");
            } catch (Exception e) {
                // do nothing
            }

            if (activity.trailPoints.size() > 0) {
                activity.lastPoint = activity.trailPoints.get(activity.trailPoints.size() - 1);
            }



            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            TrailII activity = activityRef.get();
            if (activity == null) {
                return; // Prevents NPE
            }

            // Set before drawing, even when the trail turns out to be empty.
            activity.recording = true;


            // A line needs at least two points, so a trail with only one point gets no polyline
            // and no markers.
            if (activity.trailPoints != null && activity.trailPoints.size() > 1 && activity.googleMap != null) {
                // Trail color and line thickness from preferences
                int color = (int) Long.parseLong("ff" + activity.prefs.getString("trail_color_pref", "ff0000"), 16);
                int thickness = DensityUtil.toPixels(Integer.parseInt(activity.prefs.getString("trail_thickness_pref", "5")), activity);

                // Draw polyline
                h trailPolyline = activity.googleMap.a(new i().a((float) thickness)
                        .a(color).a(activity.trailPoints)
                        .a(false));

                activity.trailPolyline2 = trailPolyline;


                if (activity.enableTrailMarkers) {
                    // Trail point markers; the highest and lowest points get a separate icon
                    Marker marker;
                    BitmapDescriptor highlightedIcon = BitmapDescriptorFactory.fromBitmap(activity.createCompassBitmap());

                    for (LatLng point: activity.trailPoints) {
                        BitmapDescriptor iconChoice = activity.dotIcon;
                        if (activity.hasAltitude) {
                            // Identity comparison works because currentLatLng and highestPoint are
                            // the same objects that were added to trailPoints.
                            iconChoice = (point == activity.currentLatLng || point == activity.highestPoint) ? highlightedIcon : activity.dotIcon;
                        }

                        marker = activity.googleMap.addMarker(new MarkerOptions()
                                .position(point)
                                .a((float) .5, (float) .5)
                                .icon(iconChoice)
                                .b("Closest Marker")
                                .a("is_trail_point"));
                        activity.markers3.add(marker);
                    }

                    // Start and finish markers
                    activity.googleMap.addMarker(new MarkerOptions()
                            .b(activity.getString(R.string.start))
                            .a((float) 0, (float) 1)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.green_flag))
                            .position(activity.trailPoints.get(0)));

                    activity.googleMap.addMarker(new MarkerOptions()
                            .b(activity.getString(R.string.finish))
                            .a((float) 0, (float) 1)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.checkered_flag))
                            .position(activity.trailPoints.get(activity.trailPoints.size() - 1)));
                }
            }

            if ( activity.database == null || !activity.database.isOpen()) {
                activity.database = activity.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
            }

            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMinimumFractionDigits(3);
            String tempString;
            Double value;

            if (activity.unitSystem.equals("S.I.")) {
                // Rounds to four decimal places before formatting, for example 1234.5 m becomes
                // 1.2345 km.
                value = (double) Math.round((activity.altitudeOffset / 1000) * 10000);
                tempString = numberFormat.format(value / 10000) + " km";

            } else if (activity.unitSystem.equals("U.S.")) {
                // Converts meters to miles: 1609.344 m times 0.000621371 gives about 1.0000 mi.
                value = (double) Math.round((activity.altitudeOffset * 0.000621371) * 10000);
                tempString = numberFormat.format(value / 10000) + " mi";

            } else {
                // Any other unit system is treated as nautical: 1852 m times 0.000539957 gives
                // about 1.0000 M.
                value = (double) Math.round((activity.altitudeOffset * 0.000539957) * 10000);
                tempString = numberFormat.format(value / 10000) + " M";
            }


            // The cast truncates toward zero, so 1234.9 m gives 1234.
            activity.selectedIndex2 = (int) activity.altitudeOffset;
            activity.detailText.setText(tempString);


            activity.trailLoaded = true;

        }
    }

    // </editor-fold>

    // <editor-fold> Class used to display elapsed recording time
    private static class ElapsedTimer extends CountDownTimer {
        public WeakReference<TrailII> activityRef;

        public ElapsedTimer(long millisInFuture, long countDownInterval, TrailII activity) {
            super(millisInFuture, countDownInterval);


            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onFinish() {
            // do nothing
        }

        @Override
        public void onTick(long millisUntilFinished) {
            final TrailII activity = activityRef.get();
            if (activity == null) {
                return; // Prevents NPE
            }

            // Each tick adds one second, so the display only matches real time when
            // countDownInterval is 1000 ms. Seconds run 0 to 59 and minutes 0 to 59 before
            // carrying over.
            if (activity.elapsedSeconds < 59) {
                ++activity.elapsedSeconds;
            } else {
                activity.elapsedSeconds = 0;
                ++activity.elapsedMinutes;
            }
            if (activity.elapsedMinutes == 60) {
                activity.elapsedMinutes = 0;
                ++activity.elapsedHours;
            }

            activity.blinkRecordIcon();

        }
    }
    // </editor-fold>

    // <editor-fold> Waypoint data used by the MarkersTask class
    public static class TrailPoint {
        public String name;
        public double latitude;
        public double longitude;
        public long timestamp;

        public TrailPoint(String name, double latitude, double longitude, long timestamp) {
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
            this.timestamp = timestamp;
        }
    }

    /**
     * Loads the saved waypoints from the SQLite database and adds them to the map as markers.
     */
    public static class MarkersTask extends AsyncTask<Void, Integer, TrailPoint[]> {
        private WeakReference<TrailII> activityRef;

        public MarkersTask(TrailII activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public TrailPoint[] doInBackground(Void... unused) {
            TrailII activity = activityRef.get();

            if (activity == null) {
                // A null result is handled in onPostExecute by the null check on result.
                return null; // Prevent NPE
            }

            if ( activity.database == null || !activity.database.isOpen()) {
                activity.database = activity.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
            }
            activity.database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, " +
                    "ALTITUDE FLOAT, TIMESTAMP INTEGER)");

            double latitude, longitude;
            String waypointName;
            long timestamp;
            Cursor c = activity.database.rawQuery("SELECT WaypointName, Latitude, Longitude, TIMESTAMP FROM WAYPOINTS", null);
            // The array is sized from the row count, so every slot is filled by the loop. An empty
            // table gives an empty array, and no markers are added.
            TrailPoint[] trailPoints = new TrailPoint[c.getCount()];
            int i = 0;
            if (c.moveToFirst()) {
                do {
                    latitude = c.getDouble(c.getColumnIndex("Latitude"));
                    longitude = c.getDouble(c.getColumnIndex("Longitude"));
                    waypointName = c.getString(c.getColumnIndex("WaypointName"));
                    timestamp = c.getLong(c.getColumnIndex("TIMESTAMP"));
                    trailPoints[i] = new TrailPoint(waypointName, latitude, longitude, timestamp);
                    i++;
                } while (c.moveToNext());
            }
            c.close();
            return trailPoints;
        }

        @Override
        public void onPostExecute(TrailPoint[] result) {
            TrailII activity = activityRef.get();
            if (activity == null) {
                return; // Prevents NPE
            }

            if (activity.googleMap == null) {
                return; // Prevents NPE
            }


            Marker waypointMarker;
            DateFormat df = DateFormat.getDateTimeInstance();
            if (result != null && result.length > 0) {
                for (TrailPoint trailPoint: result) {
                    String coords = activity.formatCoordinates(trailPoint.latitude, trailPoint.longitude);
                    // Newlines in the coordinate text are replaced with the token "5y9rtzs". The
                    // same token separates the timestamp appended below.
                    coords = coords.replace("\n", "5y9rtzs");
                    // A timestamp of -1 means the waypoint has no time, so only the coordinates
                    // are shown.
                    if (trailPoint.timestamp != -1) {
                        String time = df.format(new Date(trailPoint.timestamp));
                        time =  "5y9rtzs" + time;
                        coords = coords + time;
                    }
                    waypointMarker = activity.googleMap.addMarker(new MarkerOptions()
                            .a((float) .5, (float) 1)
                            .b(trailPoint.name)
                            .position(new LatLng(trailPoint.latitude, trailPoint.longitude))
                            .icon(BitmapDescriptorFactory.fromBitmap(activity.gpsMarkerBitmap))
                            .a(coords));
                    activity.markers2.add(waypointMarker);
                }
            }
            try {
                View button = activity.findViewById(R.id.show_hide_markers_button);
                if (button != null) {
                    // The tag records that the waypoint markers are currently visible. It is set
                    // even when no waypoints were added.
                    button.setTag("showing");
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    }
    // </editor-fold>

    // <editor-fold> GPS altitude listeners
    private static class LegacyNmeaListener implements GpsStatus.NmeaListener {
        private WeakReference<TrailII> activityRef;
        public LegacyNmeaListener(TrailII activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
            TrailII activity = activityRef.get();
            if (activity == null) {
                return; // Prevents NPE
            }

            // Handles GGA sentences from GPS-only and multi-constellation receivers. In GGA, field
            // 9 is the altitude above mean sea level.
            if ((nmea.contains("$GPGGA")) || (nmea.contains("$GNGGA"))) {
                String[] s = nmea.split(",");
                // Guards the index-9 read on truncated sentences.
                if (s.length < 10) {return;}
                String alt = s[9];
                try {
                    // An empty altitude field throws here, so altitude2 keeps its previous value.
                    double altitude = Double.parseDouble(alt);
                    activity.altitude2 = altitude;
                } catch (NumberFormatException e) {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Same parsing as LegacyNmeaListener, for the listener interface available from API 24.
     */
    @TargetApi(24)
    private static class NmeaAltitudeListener implements OnNmeaMessageListener {

        private WeakReference<TrailII> activityRef;
        public NmeaAltitudeListener(TrailII activity){
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onNmeaMessage(String nmea, long timestamp) {
            TrailII activity = activityRef.get();
            if (activity == null) {
                return; // Prevents NPE
            }

            if ((nmea.contains("$GPGGA")) || (nmea.contains("$GNGGA"))) {
                String[] s = nmea.split(",");
                if (s.length < 10) {return;}
                String alt = s[9];
                try {
                    double altitude = Double.parseDouble(alt);
                    activity.altitude2 = altitude;
                } catch (NumberFormatException e) {
                    // Do nothing
                }
            }
        }
    }
    // </editor-fold>

    private ViewAnimationRunnable fadeRunnable;
    private View fadeTarget;

    // Starts the fade animation on the given views
    private static class ViewAnimationRunnable implements Runnable {
        /**
         * Both references are weak, so a posted runnable keeps neither the views nor the activity
         * alive. It does nothing if either has been collected.
         */
        private WeakReference<View[]> viewsRef;
        private WeakReference<TrailII> activityRef;
        public ViewAnimationRunnable(TrailII activity, View[] views) {
            this.viewsRef = new WeakReference<>(views);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            final TrailII activity = activityRef.get();
            if (activity == null) {
                return; // Prevents NPE
            }
            View[] views = viewsRef.get();
            if (views == null) {
                return; // Prevents NPE
            }
            for (View view: views) {
                if (view != null) {
                    view.startAnimation(activity.fadeAnimation2);
                }
            }

            // Cleared once the animations have started, not when they end.
            activity.animating = false;
        }
    }

    public int elapsedHours;
    public int elapsedMinutes;
    public int elapsedSeconds;

    protected enum MovementType {
        crawling,
        slowWalk,
        pedestrian,
        cityVehicle,
        fast
    }

    private boolean animating = false;
}
