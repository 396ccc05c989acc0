package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MotionEventCompat;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.c_2;
import com.google.android.gms.maps.d_2;
import com.google.android.gms.maps.e_2;
import com.google.android.gms.maps.f_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.h;
import com.google.android.gms.maps.model.i;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Map activity that shows the user's position together with saved trails.
 */
public class TrailII extends AppCompatActivity implements
        e_2,
        LocationListener,
        SensorEventListener,
        c_2.b_2,
        c_2.g_2,
        c_2.f_2,
        c_2.h,
        FontSizeDialog.OnArrowVisibilityListener,
        FontSizeDialog.OnLayoutRefreshListener,
        TrailDialogListener,
        f_2 {

    // UI and map components
    private View bottomPanel;
    private c_2 googleMap;
    private MapView mapView;
    private TextView infoText;
    private ArrayList<h> markers;
    private ArrayList<com.google.android.gms.maps.model.e_2> markers3;
    private h locationMarker;
    private ArrayList<String> addedTrails;
    private LinearCompassView linearCompass;
    private View animatedView;
    private View[] animatedViews;
    private View[] buttonViews;
    private AlphaAnimation fadeAnimation;
    private Handler handler;
    private ViewAnimationRunnable fadeRunnable;
    public CopyOnWriteArrayList<LatLng> trailPoints;
    public SQLiteDatabase database;

    // Location and state
    public String lastTrailName;
    private boolean mapReady = false;
    /**
     * 999 lies outside every valid latitude and longitude, so no real fix can equal it.
     */
    private double lastLat = 999;
    private double lastLng = 999;
    private String coordinateFormat = "degrees";
    private String unitSystem = "U.S.";
    private boolean animating = false;
    private int pointCount;
    private long lastUpdateTime2 = 0;

    /**
     * -99999 is the value the move branch of handleTouch compares against before measuring drag
     * distance.
     */
    private float lastAzimuth = -99999;
    private float lastPitch = -99999;
    private float bearingAngle = 0;
    private float currentY = 0;

    // Trail management
    private int selectedIndex = -1;
    private ElevationLookupTask elevationLookup;
    /**
     * 999 is out of range for both a distance here and a bearing in degrees.
     */
    public double lastDistance = 999;
    public double gapBearing = 999;
    public LatLng lastPoint = null;
    public String noTrailCode = "NoTrail_code_3763";
    public double altitudeOffset = 0;
    public boolean enableTrailMarkers = true;
    public boolean hasAltitude = true;
    private boolean decimated = false;

    private float compassRotation;
    private boolean firstFix;

    /**
     * Formats geographic coordinates according to user's preferred format.
     *
     * @param lat Latitude in decimal degrees
     * @param lng Longitude in decimal degrees
     * @return Formatted coordinate string for display
     */
    public String formatCoordinates(double lat, double lng) {
        String result = "";
        String lat_label = getResources().getString(R.string.latitude_label);
        String lng_label = getResources().getString(R.string.longitude_label);

        // Any coordinateFormat not matched below leaves the result as an empty string.
        if (coordinateFormat.equals("degminsec")) {
            String lat_entry = Location.convert(lat, Location.FORMAT_SECONDS);
            String lng_entry = Location.convert(lng, Location.FORMAT_SECONDS);
            result = lat_label + " " + lat_entry + "\n"
                    + lng_label + " " + lng_entry + "\n(WGS84)";
        } else if (coordinateFormat.equals("degmin")) {
            String lat_entry = Location.convert(lat, Location.FORMAT_MINUTES);
            String lng_entry = Location.convert(lng, Location.FORMAT_MINUTES);
            result = lat_label + " " + lat_entry + "\n"
                    + lng_label + " " + lng_entry + "\n(WGS84)";
        } else if (coordinateFormat.equals("degrees")) {
            // The cast to double comes before the division, so the fraction survives; 51.50073519
            // becomes 51500735 and then 51.500735.
            double lat_entry = (double) Math.round(lat * 1000000) / 1000000;
            double lng_entry = (double) Math.round(lng * 1000000) / 1000000;
            result = lat_label + " " + lat_entry + "°\n"
                    + lng_label + " " + lng_entry + "°\n(WGS84)";
        } else if (coordinateFormat.equals("utm")) {
            boolean ok;
            ok = false;
            // Any exception from the conversion leaves ok false, so the decimal-degree fallback
            // below runs.
            try {
                d.a.a.a.a_2 UTM_Lat;
                d.a.a.a.a_2 UTM_Long;
                d.a.a.a.b.a_2 _UTM;
                UTM_Lat = d.a.a.a.a_2.a(lat);
                UTM_Long = d.a.a.a.a_2.a(lng);
                _UTM = d.a.a.a.b.a_2.a(UTM_Lat, UTM_Long);
                result = "UTM\n" + (d.a.a.a.b.h.a(_UTM.d_4, UTM_Lat, UTM_Long, false).toString());
                ok = true;
            } catch (Exception ignore) {
            }

            // If for some reason, the coordinates are unable to be output in UTM, output in decimal degrees:

            if (!ok) {
                double lat_entry = (double) Math.round(lat * 1000000) / 1000000;
                double lng_entry = (double) Math.round(lng * 1000000) / 1000000;
                result = lat_label + " " + lat_entry + "°\n"
                        + lng_label + " " + lng_entry + "°\n(WGS84)";
            }

        } else if (coordinateFormat.equals("mgrs")) {
            try {
                d.a.a.a.a_2 UTM_Lat;
                d.a.a.a.a_2 UTM_Long;
                d.a.a.a.b.a_2 mgrs;
                UTM_Lat = d.a.a.a.a_2.a(lat);
                UTM_Long = d.a.a.a.a_2.a(lng);
                mgrs = d.a.a.a.b.a_2.a(UTM_Lat, UTM_Long);
                // Newlines are stripped so the grid reference stays on the single line under the
                // header.
                result = "MGRS\n" + (mgrs.toString()).replace("\n", "");

            } catch (Exception ignore) {

                // If for some reason, the coordinates are unable to be output in MGRS, use decimal degrees instead:

                double lat_entry = (double) Math.round(lat * 1000000) / 1000000;
                double lng_entry = (double) Math.round(lng * 1000000) / 1000000;
                result = lat_label + " " + lat_entry + "°\n"
                        + lng_label + " " + lng_entry + "°\n(WGS84)";

            }
        } else if (coordinateFormat.equals("osgr")) {
            e.c_2 ordGrid = null;
            boolean ok = false;
            // Only IllegalArgumentException is caught here; any other exception from the grid
            // conversion leaves this method.
            try {
                e.b_2 coordinate = new e.b_2(lat, lng);
                coordinate.e();
                ordGrid = coordinate.f();
                ok = true;
            } catch (IllegalArgumentException ignore) {
            }

            // A conversion that reports success but yields no grid object also falls back to
            // decimal degrees.
            if (ok && ordGrid != null) {

                String easting = String.valueOf((int) Math.round(ordGrid.c()));
                String northing = String.valueOf((int) Math.round(ordGrid.b()));
                String gridRef = ordGrid.a(e.c_2.a_2.TEN_DIGITS);
                // Northing is listed before easting.
                String code = (northing + ", " + easting);
                result = "OSGS\n" + code + "\n" + gridRef;

            } else {

                // If for some reason, the coordinates are unable to be output as a grid reference, output in decimal degrees:

                double lat_entry = (double) Math.round(lat * 1000000) / 1000000;
                double lng_entry = (double) Math.round(lng * 1000000) / 1000000;
                result = lat_label + " " + lat_entry + "°\n"
                        + lng_label + " " + lng_entry + "°\n(WGS84)";
            }
        }

        return result;
    }

    /**
     * Handles touch events for hiding/showing UI elements during interaction.
     *
     * @param event Touch event
     */
    public void handleTouch(MotionEvent event) {
        // Masking drops the pointer index bits; secondary-pointer down and up actions match no
        // case and are ignored.
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN: {
                long currentTime = SystemClock.elapsedRealtime();
                // Taps within 2750 ms of the last handled one are ignored, the same span the
                // fade-back runnable waits.
                if (currentTime - lastUpdateTime2 > 2750) {
                    if (handler != null && fadeRunnable != null) {
                        handler.removeCallbacks(fadeRunnable);       // Cancels any pending visibility change actions, interrupting reset of timer.
                    }
                    // animating stops a fade from restarting on every tap; ViewAnimationRunnable
                    // clears it when it runs.
                    if (!animating) {
                        int count = buttonViews.length;
                        for (int i = 0; i < count; i++) {
                            View view = buttonViews[i];
                            view.startAnimation(fadeAnimation);
                        }
                        animating = true;
                    }
                    // The replacement runnable restarts the 2750 ms countdown from this touch.
                    fadeRunnable = new ViewAnimationRunnable(this, buttonViews);
                    handler.postDelayed(fadeRunnable, 2750);
                    lastUpdateTime2 = currentTime;
                }
            }
            break;
            // Lifting a finger only reschedules when the buttons are mid-fade, so the countdown
            // starts again from the lift.
            case MotionEvent.ACTION_UP: {
                if (animating) {
                    if (handler != null && fadeRunnable != null) {
                        handler.removeCallbacks(fadeRunnable);       // Cancels any pending visibility change actions, interrupting reset of timer.
                    }
                    fadeRunnable = new ViewAnimationRunnable(this, buttonViews);
                    handler.postDelayed(fadeRunnable, 2750);
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                lastAzimuth = bearingAngle;
                bearingAngle = event.getX();
                lastPitch = currentY;
                currentY = event.getY();
                if (lastAzimuth != -99999 && lastPitch != -99999) {
                    // A move of more than 4 px on either axis since the last move event counts as
                    // a drag.
                    if (Math.abs(lastAzimuth - bearingAngle) > 4 || Math.abs(lastPitch - currentY) > 4) {
                        if (handler != null && fadeRunnable != null) {
                            handler.removeCallbacks(fadeRunnable);
                        }
                        if (!animating) {
                            int count = buttonViews.length;
                            for (int i = 0; i < count; i++) {
                                View view = buttonViews[i];
                                view.startAnimation(fadeAnimation);
                            }
                            animating = true;
                        }
                        fadeRunnable = new ViewAnimationRunnable(this, buttonViews);
                        handler.postDelayed(fadeRunnable, 2750);
                    }
                }
            }
        }
    }

    /**
     * The weak reference lets a finished activity be collected while this task is still pending;
     * every step checks it first.
     */
    private static class TrailLoadTask extends AsyncTask<Void, Void, ArrayList<LatLng>> {
        private WeakReference<TrailII> activityRef;
        private String trailName;

        public TrailLoadTask(TrailII activity, String trailName) {
            activityRef = new WeakReference<>(activity);
            this.trailName = trailName;
        }

        @Override
        public ArrayList<LatLng> doInBackground(Void... params) {
            ArrayList<LatLng> points = new ArrayList<>();
            TrailII activity = activityRef.get();
            if (activity == null) return points;

            Context context = activity.getApplicationContext();
            // The task opens its own database handle on the worker thread instead of using the
            // activity's field.
            SQLiteDatabase db = context.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);

            // CREATE TABLE IF NOT EXISTS leaves an existing table alone; a missing one is created
            // empty, so the query below returns no rows instead of failing.
            boolean edited = TrailListDialog.tableHasColumn(trailName, "Altitude", db, context);
            if (edited) {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + trailName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
            } else {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + trailName + " (Name TEXT, Lat REAL, Lng REAL);");
            }

            Cursor c = db.rawQuery("SELECT Name, Lat, Lng FROM " + trailName, null);
            if (c.moveToFirst()) {
                do {
                    // Coordinates are stored scaled by 1E6; 51500735 becomes 51.500735.
                    double Lat = c.getInt(c.getColumnIndex("Lat")) / 1E6;
                    double Lng = c.getInt(c.getColumnIndex("Lng")) / 1E6;
                    points.add(new LatLng(Lat, Lng));
                } while (c.moveToNext());
            }
            c.close();

            return points;
        }

        @Override
        public void onPostExecute(ArrayList<LatLng> points) {
            TrailII activity = activityRef.get();
            // Nothing is drawn once the task is cancelled or the activity is gone.
            if (activity == null || isCancelled()) return;

            c_2 map = activity.googleMap;
            if (map == null) return;

            if (activity.markers == null) {
                activity.markers = new ArrayList<>();
            }

            // Black outline line drawn beneath the coloured trail line
            float density = DisplayUtils.dpToPx(4f, activity);
            i poly = new i();
            poly.a(density * 1.5f);
            poly.a(Color.BLACK);
            poly.a(points);
            h trailLine = map.a(poly);
            // Both lines go into markers with the other map objects.
            activity.markers.add(trailLine);

            i poly2 = new i();
            poly2.a(density);
            poly2.a(activity.randomTrailColor());
            poly2.a(points);
            h trailLine2 = map.a(poly2);
            activity.markers.add(trailLine2);
        }
    }

    /**
     * Checks if a column exists in a database table.
     *
     * @param tableName Table name to check
     * @param colName   Column name to find
     * @return true if column exists, false otherwise
     */
    private boolean hasColumn(String tableName, String colName) {
        // The database is reopened lazily whenever it is null or was closed.
        if (database == null || !database.isOpen()) {
            database = openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
        }
        Cursor tableInfo = database.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        if (tableInfo.moveToFirst()) {
            do {
                if (tableInfo.getString(1).equals(colName)) {
                    // The cursor is closed on both return paths.
                    tableInfo.close();
                    return true;
                }
            } while (tableInfo.moveToNext());
        }
        tableInfo.close();
        return false;
    }


    /**
     * alt must not be null; unboxing a null Integer throws.
     */
    public String formatAltitude(Integer alt) {
        String altLabel = getString(R.string.altitude_label);
        String elevationStr;
        if (unitSystem.equals("U.S.")) {
            // Feet are shown as a whole number.
            elevationStr = Math.round(DisplayUtils.metersToFeet(alt)) + " ft";
        } else {
            // alt is already whole, so meters always show one zero decimal, as in 125 becoming
            // "125.0 meters".
            double altD = (double) Math.round(alt * 10) / 10;
            elevationStr = altD + " meters";
        }
        return altLabel + " " + elevationStr;
    }

    /**
     * Map callback for a touched point. Vibrates briefly, finds the nearest trail
     * point and opens its marker's info window. When the trail has no altitude
     * data, starts an elevation lookup for that point.
     */
    @Override
    public void a(LatLng point) {
        // With trail markers disabled a touch gives no vibration and no lookup.
        if (!enableTrailMarkers) {
            return;
        }

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // vibrate(x) = vibrate x milliseconds.  This is a short haptic feedback to indicate item touched:
        v.vibrate(30);

        // -1 means no trail point was found for the touch.
        selectedIndex = findNearestTrailIndex(point);
        if (selectedIndex == -1) {
            return;
        }
        // markers3 can be shorter than the trail, so the index is checked before use.
        if (selectedIndex >= markers3.size()) {
            return;
        }
        com.google.android.gms.maps.model.e_2 marker = markers3.get(selectedIndex);
        marker.f();


        if (!hasAltitude) {
            if (isNetworkConnected()) {
                // Only one elevation lookup runs at a time; the newest touch replaces the earlier
                // request.
                if (elevationLookup != null) {
                    elevationLookup.cancel(true); // Cancel any ongoing task
                }
                elevationLookup = new ElevationLookupTask(this, point.latitude, point.longitude, selectedIndex);
                elevationLookup.execute();
            }
        }
    }

    /**
     * Formats distance value into readable string with units: miles for "U.S.",
     * kilometers for "S.I.", otherwise "M".
     *
     * @param currentMeters double containing distance in meters
     * @return Formatted string like "5.2 mi"
     */
    public String formatDistance(double currentMeters) {
        String separator = "M";
        double distance = 0;

        // Format distance display based on user's unit preference
        if (unitSystem.equals("U.S.")) {
            distance = DisplayUtils.metersToMiles(currentMeters);
            separator = "mi";
        } else if (unitSystem.equals("S.I.")) {
            distance = DisplayUtils.metersToKilometers(currentMeters);
            separator = "km";
        } else {
            distance = DisplayUtils.metersToNauticalMiles(currentMeters);
            separator = "M";
        }

        // The distance is joined unrounded, so it shows every digit the double carries.
        String formattedString = distance + " " + separator;

        lastTrailName = separator;

        // Return the formatted string
        return formattedString;
    }

    /**
     * Calculates cumulative distances from start point and from given index to end.
     * <p>
     * Computes two distances simultaneously:
     * - Distance from trail start point to given index
     * - Distance from given index point to trail end
     * <p>
     * The running totals are kept as whole numbers, truncated after each segment.
     *
     * @param index Starting point index for distance calculation
     * @return double array containing [distance to index, distance to end] in meters
     */
    private double[] distancesAroundPoint(int index) {
        // points is the last index; with 5 points and index 2 the first loop sums segments 0-1 and
        // 1-2 and the second sums 2-3 and 3-4.
        int points = trailPoints.size() - 1;

        // Calculate forward distance (start to desired index)
        double lat1;
        double lng1;
        double lat2;
        double lng2;
        int distance_progress = 0;
        // index must not exceed the last index, or get(k + 1) throws; an empty list with index 0
        // yields [0, 0].
        for (int k = 0; k < index; k++) {
            lat1 = trailPoints.get(k).latitude;
            lng1 = trailPoints.get(k).longitude;
            lat2 = trailPoints.get(k + 1).latitude;
            lng2 = trailPoints.get(k + 1).longitude;

            // The total is truncated after each segment: three 10.9 m segments give 10, 20, then
            // 30 instead of 32.7.
            distance_progress = (int) (distance_progress + GeoMath.distanceMeters(lat1, lng1, lat2, lng2));
        }

        // Calculate backward distance (desired index to end)
        int distance_to_finish = 0;
        for (int k = index; k < points; k++) {
            lat1 = trailPoints.get(k).latitude;
            lng1 = trailPoints.get(k).longitude;
            lat2 = trailPoints.get(k + 1).latitude;
            lng2 = trailPoints.get(k + 1).longitude;

            distance_to_finish = (int) (distance_to_finish + GeoMath.distanceMeters(lat1, lng1, lat2, lng2));
        }

        double[] distances = new double[2];

        distances[0] = distance_progress;
        distances[1] = distance_to_finish;

        return distances;
    }

    /**
     * Keeps every second point until fewer than 510 remain; 1200 points become 600, then 300. A
     * list already under 510 is returned as the same object.
     */
    protected CopyOnWriteArrayList<LatLng> decimateTrail(CopyOnWriteArrayList<LatLng> list) {
        CopyOnWriteArrayList<LatLng> newList = new CopyOnWriteArrayList<>();
        if (list.size() < 510) {
            return list;
        }
        int loopIndex = 0;
        for (LatLng point : list) {
            if (loopIndex % 2 == 0) {       // Only add even-indexed points
                newList.add(list.get(loopIndex));
            }
            loopIndex++;
        }
        // decimated stays true once any halving has happened.
        decimated = true;
        return decimateTrail(newList);      // Recursive call with new list
    }

    /**
     * One animation instance drives the compass and every view, so they all fade in step.
     */
    private void fadeOverlays(boolean fadeIn, boolean isBillboard, int duration) {
        AlphaAnimation animation;
        if (fadeIn) {
            animation = new AlphaAnimation(0f, 1f);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Fading in keeps the compass from drawing until the fade ends; fading out
                    // lets it draw until the fade ends. firstFix is false only while either fade
                    // runs.
                    firstFix = false;
                    linearCompass.drawingEnabled = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    linearCompass.drawingEnabled = true;
                    firstFix = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            animation = new AlphaAnimation(1f, 0f);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    linearCompass.drawingEnabled = true;
                    firstFix = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    linearCompass.drawingEnabled = false;
                    firstFix = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        animation.setDuration(duration); // duration in milliseconds
        // fillAfter keeps the final alpha, so views stay hidden after a fade-out instead of
        // snapping back.
        animation.setFillAfter(true);    // keeps the view in the new state after animation ends
        animation.setInterpolator(new LinearInterpolator());

        linearCompass.startAnimation(animation);
        int i = 0;
        for (View view : animatedViews) {
            // With isBillboard the first view in animatedViews keeps its current state.
            if (isBillboard && i == 0) {
                i++;
                continue; // first view is left alone
            }
            i++;
            view.startAnimation(animation);
        }
    }

    public void rotateCompass(float radians) {
        if (bottomPanel == null) {
            return;
        }
        float newRotation = radians;

        RotateAnimation animation;
        if (newRotation - compassRotation > 180) {                   // sweep 180 degrees or go other way
            // Pivot values of .5f relative to self rotate the panel about its centre; each branch
            // runs for 600 ms and keeps its end angle.
            animation = new RotateAnimation(compassRotation, ((360 % (newRotation - compassRotation)) - compassRotation) * (-1), Animation.RELATIVE_TO_SELF, .5f,
                    Animation.RELATIVE_TO_SELF, .5f);
            animation.setFillAfter(true);
            animation.setDuration(600);
            bottomPanel.startAnimation(animation);
        } else if (newRotation - compassRotation < -180) {
            animation = new RotateAnimation((360 - compassRotation) * (-1), newRotation, Animation.RELATIVE_TO_SELF, .5f,
                    Animation.RELATIVE_TO_SELF, .5f);
            animation.setFillAfter(true);
            animation.setDuration(600);
            bottomPanel.startAnimation(animation);
        } else {
            animation = new RotateAnimation((compassRotation), newRotation, Animation.RELATIVE_TO_SELF, .5f,
                    Animation.RELATIVE_TO_SELF, .5f);
            animation.setFillAfter(true);
            animation.setDuration(600);
            bottomPanel.startAnimation(animation);
        }
    }

    /**
     * Latitude and minimum longitude bounds are inclusive; the maximum longitude is exclusive.
     */
    private boolean isInUsa(double latitude, double longitude) {
        // Check if location is within a fixed latitude/longitude rectangle
        double maxLatitude = 83.076256;
        double minLatitude = 41.755615;
        double minLongitude = -141.040384;
        double maxLongitude = -52.689889;
        return latitude <= maxLatitude && latitude >= minLatitude && longitude >= minLongitude && longitude < maxLongitude;
    }

    @Override
    public void onTrailSelected(String trailName) {
        if (addedTrails == null) {
            addedTrails = new ArrayList<>();
        }
        // A trail name is only recorded once.
        if (!isTrailAdded(trailName)) {
            addedTrails.add(trailName);
        }
    }

    @Override
    public void onMarkerAdded(h mapObject) {
        if (markers == null) {
            markers = new ArrayList<>();
        }
        markers.add(mapObject);
    }

    @Override
    public void onArrowVisibilityChanged(boolean showArrow) {
    }

    @Override
    public View d(com.google.android.gms.maps.model.e_2 arg0) {
        return null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void a(d_2.a_2 renderer) {
        // Only logs which renderer was chosen; no map state changes.
        switch (renderer) {
            case LATEST:
                Log.d("MapsDemo", "The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.d("MapsDemo", "The legacy version of the renderer is used.");
                break;
            default:
                break;
        }
    }

    /**
     * The weak reference lets the activity be collected while this listener stays registered.
     */
    @SuppressWarnings("deprecation")
    private static class LegacyNmeaListener implements GpsStatus.NmeaListener {
        private WeakReference<TrailII> activityRef;

        public LegacyNmeaListener(TrailII activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onNmeaReceived(long timestamp, String nmea) {
            TrailII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Field 9 of a GGA sentence holds the altitude
            if (nmea.contains("$GPGGA") || nmea.contains("$GNGGA")) {
                String[] split = nmea.split(",");
                // Short sentences are dropped so split[9] cannot go out of bounds.
                if (split.length < 10) {
                    return;
                }
                String value = split[9];
                try {
                    // An empty or malformed field keeps the previous altitude2.
                    activity.altitude2 = Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    // Ignore invalid format
                }
            }
        }
    }

    /**
     * The weak reference lets the activity be collected while the timer keeps ticking.
     */
    private static class ElapsedTimer extends CountDownTimer {
        public WeakReference<TrailII> activityRef;

        public ElapsedTimer(long millisInFuture, long countDownInterval, TrailII activity) {
            super(millisInFuture, countDownInterval);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            TrailII activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Each tick adds one second whatever the tick interval is; 0:59:59 rolls to 1:00:00,
            // and hours have no upper limit.
            if (activity.elapsedSeconds < 59) {
                activity.elapsedSeconds++;
            } else {
                activity.elapsedSeconds = 0;
                activity.elapsedMinutes++;
            }
            if (activity.elapsedMinutes == 60) {
                activity.elapsedMinutes = 0;
                activity.elapsedHours++;
            }
            // The record icon blinks once per tick.
            activity.blinkRecordIcon();
        }

        @Override
        public void onFinish() {
        }
    }

    /**
     * Weak references keep a posted runnable from holding the activity or its views after they are
     * gone.
     */
    private static class ViewAnimationRunnable implements Runnable {
        private WeakReference<View[]> viewsRef;
        private WeakReference<TrailII> activityRef;

        public ViewAnimationRunnable(TrailII activity, View[] views) {
            viewsRef = new WeakReference<>(views);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            TrailII activity = activityRef.get();
            View[] views = viewsRef.get();
            if (activity != null && views != null) {
                for (View view : views) {
                    if (view != null) {
                        view.startAnimation(activity.fadeAnimation2);
                    }
                }
                // Clearing animating lets the next touch start the fade again.
                activity.animating = false;
            }
        }
    }
}
