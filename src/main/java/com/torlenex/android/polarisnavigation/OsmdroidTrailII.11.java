package com.torlenex.android.polarisnavigation;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import app.maps.tiles.p;

import g.d.e.d_2;
import g.d.f.f_2;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.osmdroid.views.MapView;
import org.osmdroid.views.g.g_2;
import org.osmdroid.views.g.h;
import org.osmdroid.views.g.s.c_2;

public class OsmdroidTrailII extends AppCompatActivity
        implements d_2, TrailDialogListener,
                   SensorEventListener, FontSizeSlider.OnArrowVisibilityListener,
                   b.c.a.b.a_2, p {
    private boolean autoCenterOn = false;
    private f_2 selectedPoint = null;
    private ArrayList<g_2> markerList;
    private double totalDistance = 0.0;
    private double lastSegmentDistance;
    private double totalDistance2;
    private double altitude2 = -1000;
    private boolean altitudeFixed = false;
    private MapView mapView;
    private g.d.a.b_2 mapController;
    private TrailMarkerOverlay bubbleOverlay;
    private String activeTable = "";
    private TrailOverlay trailOverlay;
    /**
     * 999 in these coordinate fields means no sample has been taken yet.
     */
    private double minLongitude = 999;
    private double previousLongitude = 999;
    private double previousLatitude = 999;
    private List<h> overlayList;
    private int altitude = -999;
    private CopyOnWriteArrayList<f_2> trailPoints;
    private CopyOnWriteArrayList<Integer> trailAltitudes;
    private String extraTableName;
    private TextView totalDistanceView;
    private CompassArrowView arrowOverlay;
    private View arrowView;
    private LinearCompassView compassView;
    private ImageView compassImage;
    private int mapOrientation = 0;
    private int displayMode;
    private Drawable hereDrawable;
    private SharedPreferences preferences;
    private float compassSensitivity = 0.09f;
    private RelativeLayout helpOverlay;
    private boolean compassEnabled = false;
    private Location lastLocation;
    private long lastBearingTime = 0;
    private float previousBearing = 0f;
    private float currentBearing = 0f;
    private boolean headingLocked = false;
    private SQLiteDatabase database;
    private Display display;
    private boolean animating = false;
    private boolean animationIdle = true;
    private float currentRotation = 0f;
    private Dialog accuracyDialog = null;
    /**
     * Counting starts at 1, so with t = 25 the first distance sample is taken on the 25th fix.
     */
    private int sampleCount = 1;
    private int gpsSamplingFrequency = 1000;
    private double altitudeValue = 999;
    private boolean isRecording = false;
    private boolean hasAltitude = true;
    private double baseDistance = 0.0;
    private String distanceUnit = "mi";
    private NumberFormat distanceFormat;
    private String unitSystem = "U.S.";
    private double segmentTotal = 0.0;
    private Runnable updateRunnable;
    private f_2 currentPoint;

    private g_2 headingMarker;
    private AlphaAnimation fadeOutAnimation;
    private AlphaAnimation fadeInAnimation;
    private double currentLatitude;
    private double currentLongitude;
    private double latitude = 999;
    private double longitude = 999;
    private long elapsedTimeMillis = 0;
    private float bearing = 0f;

    /**
     * Loads every saved waypoint as a map marker off the main thread. It holds the activity only
     * weakly, and each callback does nothing if the activity has been collected.
     */
    public static class MarkerLoadTask extends AsyncTask<Void, Integer, g_2[]> {

        private WeakReference<OsmdroidTrailII> activityRef;
        private RelativeLayout progressLayout;
        private ProgressBar progressBar;
        private int totalWaypoints;
        private TextView progressText;

        public MarkerLoadTask(OsmdroidTrailII activity){
            activityRef = new WeakReference<>(activity);

            // This inflates and attaches views, so the task must be constructed on the main
            // thread.
            initProgressView();

        }

        private void initProgressView(){

            final OsmdroidTrailII activity = activityRef.get();

            if(activity == null){
                return;
            }

            LayoutInflater inflater = activity.getLayoutInflater();

            progressLayout = (RelativeLayout) inflater.inflate(R.layout.add_waypoint_to_map_progress_dialog, null);
            RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(258f, activity),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layout_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layout_params.bottomMargin = DisplayUtils.dpToPx(80f, activity);
            layout_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            progressLayout.setLayoutParams(layout_params);

            // Reopens the shared handle if it was never opened or has been closed, so the count
            // query below has a live database.
            if(activity.database == null || !activity.database.isOpen()){
                activity.database = activity.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);

            }

            // Creating the table first means a fresh install counts zero rows instead of the query
            // failing on a missing table.
            activity.database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
            String selectAllQuery = "SELECT WaypointName FROM WAYPOINTS";
            Cursor waypoint_cursor = activity.database.rawQuery(selectAllQuery, null);

            // Only the row count is needed here. onProgressUpdate compares against it to decide
            // when to remove the progress view.
            totalWaypoints = waypoint_cursor.getCount();
            waypoint_cursor.close();

            TextView total_waypoints_tv = (TextView) progressLayout.findViewById(R.id.total_waypoints);
            total_waypoints_tv.setText(String.valueOf(totalWaypoints));

            progressBar = (ProgressBar) progressLayout.findViewById(R.id.progress_bar);
            progressBar.setMax(totalWaypoints);
            progressText = (TextView) progressLayout.findViewById(R.id.waypoint_progress_tv);

            // With no waypoints the progress view is never attached. doInBackground then has no
            // rows and publishes no progress, so nothing tries to remove it.
            if(totalWaypoints > 0){
                RelativeLayout root = (RelativeLayout) activity.findViewById(R.id.root);
                try{
                    root.addView(progressLayout);
                    // helpOverlay points at the progress view while it is shown and is set back to
                    // null when loading finishes.
                    activity.helpOverlay = progressLayout;
                }catch(Exception exc){

                }
            }
        }

        @Override
        public void onPostExecute(g_2[] result) {

            final OsmdroidTrailII activity = activityRef.get();
            if(activity == null){
                return;
            }
            //Recall all the Markers just created and add them to the View
            if(activity.mapView == null){
                return;
            }
            if(result != null && result.length > 0)
            {
                for (g_2 m : result) {

                    // Cancellation is checked before each marker, so the markers already added
                    // stay on the map. The button tag is still set to "showing" before returning.
                    if(this.isCancelled()){
                        try {
                            View show_hide_button = activity.findViewById(R.id.show_hide_markers_button);
                            if (show_hide_button != null) {
                                show_hide_button.setTag("showing");
                            }
                        } catch(Exception exc){}
                        return;
                    }

                    activity.mapView.getOverlays().add(m);
                    activity.markerList.add(m);
                    // Invalidating after each marker lets markers appear one by one as they are
                    // added.
                    activity.mapView.invalidate();

                }
                // All three end paths (finished, cancelled mid-add, onCancelled) leave the
                // show/hide button tagged "showing".
                try {
                    View show_hide_button = activity.findViewById(R.id.show_hide_markers_button);
                    if (show_hide_button != null) {
                        show_hide_button.setTag("showing");
                    }
                } catch(Exception exc){}
            }

        }


        @Override
        public g_2[] doInBackground(Void... voids) {

            final OsmdroidTrailII activity = activityRef.get();
            if (activity == null) {
                return null;
            }
            // Standard marker icon to be used
            Bitmap marker_img = BitmapFactory.decodeResource(activity.getResources(),
                    R.drawable.gps_marker);
            int new_width = DisplayUtils.dpToPx(26f, activity);
            // Height follows the icon's aspect ratio. For example, at 52 px wide the height is
            // (int) 77.35 = 77 px.
            int new_height = (int) (new_width * 1.4875); //scale proportionately
            Bitmap resized = Bitmap.createScaledBitmap(marker_img, new_width, new_height, false);

            DateFormat df = DateFormat.getDateTimeInstance();

            BitmapDrawable bmd = new BitmapDrawable(activity.getResources(), resized);

            // This opens its own handle on the background thread instead of using the activity's
            // field.
            SQLiteDatabase database = activity.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
            database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
            String selectWptQuery = "SELECT WaypointName, Latitude, Longitude, TIMESTAMP FROM WAYPOINTS";
            Cursor wptCursor = database.rawQuery(selectWptQuery, null);
            int i = 0;
            // The array is sized from the cursor count. If the task is cancelled, the method
            // returns null rather than a partly filled array.
            g_2[] resultArray = new g_2[wptCursor.getCount()];
            if (wptCursor.moveToFirst()) {

                do {

                    double lat = wptCursor.getDouble(wptCursor.getColumnIndex("Latitude"));
                    double lon = wptCursor.getDouble(wptCursor.getColumnIndex("Longitude"));
                    String wpt_name = wptCursor.getString(wptCursor.getColumnIndex("WaypointName"));
                    long timestamp = wptCursor.getLong(wptCursor.getColumnIndex("TIMESTAMP"));

                    final g_2 marker = new g_2(activity.mapView);

                    marker.a(new f_2(lat, lon));
                    marker.a(bmd);
                    marker.a(0.5f, 1.0f);
                    marker.c(wpt_name);

                    // A timestamp of -1 means no time is stored, so no date text is set for that
                    // marker.
                    if(timestamp != -1) {
                        String date_and_time = df.format(new Date(timestamp));
                        marker.b(date_and_time);
                    }

                    marker.a(new g_2.a_2() {
                        @Override
                        public boolean a(g_2 marker, MapView map) {

                            if (activity.markerList != null && activity.markerList.size() > 0) {
                                for (g_2 m : activity.markerList) {
                                    m.d().a();
                                }
                            }
                            String title = activity.formatCoordinates(marker.k().e(),
                                    marker.k().f());
                            org.osmdroid.views.g.s.c_2 bubble = new org.osmdroid.views.g.s.c_2(R.layout.bonuspack_bubble, map);

                            marker.a(title);



                            marker.a(bubble);


                            marker.n();
                            // Returning false from the click listener.
                            return false;
                        }
                    });

                    resultArray[i] = marker;
                    i++;
                    // Progress is published after each row, so the counter runs from 1 up to the
                    // row count.
                    publishProgress(i);
                    // The cursor is closed on the cancel path as well as at the normal end.
                    if(this.isCancelled()){
                        wptCursor.close();
                        return null;
                    }

                } while (wptCursor.moveToNext());
            }
            wptCursor.close();
            return resultArray;
        }



        @Override
        public void onProgressUpdate(Integer... progress){
            final OsmdroidTrailII activity = activityRef.get();

            if(activity == null){
                return;
            }

            int num = progress[0];

            String display_progress = num + "/" + totalWaypoints;
            progressText.setText(display_progress);

            progressBar.setProgress(num);

            // Uses >= rather than == so the progress view is still removed if the row count grew
            // after the constructor counted the rows.
            if(num >= totalWaypoints) {
                ViewGroup root_parent = (ViewGroup) activity.findViewById(R.id.root);
                root_parent.removeView(progressLayout);
                activity.helpOverlay = null;
            }
        }

        @Override
        public void onCancelled(g_2[] results){
            final OsmdroidTrailII activity = activityRef.get();
            if(activity == null){
                return;
            }
            try {
                View show_hide_button = activity.findViewById(R.id.show_hide_markers_button);
                if (show_hide_button != null) {
                    show_hide_button.setTag("showing");
                }
            } catch(Exception exc){}
        }
    }


    /**
     * Receives GPS fixes, moves the position marker or arrow, and accumulates distance. When
     * recording, it also appends trail points and updates the distance label.
     */
    private static class GpsLocationListener implements LocationListener {

        public WeakReference<OsmdroidTrailII> activityRef;


        public GpsLocationListener(OsmdroidTrailII activity){
            activityRef = new WeakReference<>(activity);
            activity.getResources().getString(R.string.your_current_position);
        }

        @Override
        public void onLocationChanged(Location location) {
            final OsmdroidTrailII activity = activityRef.get();

            if(activity == null){
                return;
            }

            activity.lastLocation = location;

            activity.latitude = location.getLatitude();
            activity.currentLatitude = activity.latitude;
            activity.longitude = location.getLongitude();
            activity.currentLongitude = activity.longitude;
            double latest_altitude = location.getAltitude();
            // While altitudeFixed is set, the stored altitude is kept and fix altitudes are
            // ignored. The int field truncates it, so 123.9 becomes 123.
            if(!activity.altitudeFixed){
                activity.altitude2 = latest_altitude;
            }
            activity.altitude = (int) activity.altitude2;

            if (activity.accuracyDialog != null && activity.accuracyDialog.isShowing()) {
                double accuracy_value = location.getAccuracy();
                String accuracy;
                try {
                    if (!activity.unitSystem.equals("U.S.")) {
                        accuracy = (int) Math.round(accuracy_value) + " m";
                    } else {
                        // Converts meters to feet. For example, an accuracy of 10 m gives
                        // round(32.8) = 33 ft.
                        accuracy = (int) Math.round(accuracy_value * 3.2808399) + " ft";
                    }

                    ((TextView) activity.accuracyDialog.findViewById(R.id.accuracy_statement)).setText("+/- " + accuracy);
                } catch (Exception exc) {
                }
            }
            activity.currentPoint = new f_2(activity.latitude, activity.longitude);

            f_2 location_g = new f_2(activity.latitude, activity.longitude);

            boolean haveBearingAtThisPoint = location.hasBearing();

            float newBearing = location.getBearing();
            long currentTime = SystemClock.elapsedRealtime();
            activity.currentBearing = newBearing;

            if (!activity.headingLocked) {

                if (haveBearingAtThisPoint) {

                    // lastBearingTime is set at the end of every fix, so this measures the gap
                    // since the previous fix, not since the last redraw. Fixes arriving within 600
                    // ms of each other skip the heading update.
                    if (currentTime - activity.lastBearingTime > 600) {

                        boolean enableCompassRequired = false;
                        // If the compass is hidden and no animation is running, the overlays are
                        // faded in and the heading is set with animation. If the compass is
                        // already drawing, the heading is set directly.
                        if (activity.animationIdle && !activity.compassView.drawingEnabled) {
                            enableCompassRequired = true;
                            activity.animateOverlays(true, true, 500);
                        }
                        if (activity.compassView != null &&
                                (activity.animationIdle || enableCompassRequired)) {
                            if (activity.compassView.drawingEnabled && !enableCompassRequired) {
                                activity.compassView.setHeading(newBearing, 1);
                            } else if (!activity.compassView.drawingEnabled && enableCompassRequired) {
                                activity.compassView.setHeadingAnimated(newBearing, 1, true);
                            }
                        }

                        if (activity.mapOrientation == 1) {
                            if (activity.mapView != null) {

                                if (activity.arrowView != null) {
                                    float winningRotBy = -1 * newBearing;
                                    activity.rotateArrow(winningRotBy);
                                    activity.currentRotation = winningRotBy;
                                }

                                // Rotates the map by 360 minus the bearing so the direction of
                                // travel points up. For example, a bearing of 90 gives a rotation
                                // of 270. setFillAfter keeps the map at the final angle after the
                                // animation ends.
                                Animation an = new MapRotateAnimation(activity.mapView, 360 - newBearing);
                                an.setFillAfter(true);
                                an.setDuration(500L);
                                activity.mapView.startAnimation(an);
                                if (activity.autoCenterOn) activity.mapView.getController().a(location_g);

                                if (activity.arrowOverlay != null) activity.mapView.removeView(activity.arrowOverlay);

                                // The heading marker is removed before being re-added, so the
                                // overlay list holds one copy and the marker is drawn last.
                                if (activity.headingMarker != null) {
                                    activity.overlayList.remove(activity.headingMarker);
                                    Drawable d = activity.getResources().getDrawable(R.drawable.here_on);
                                    activity.headingMarker.a(d);
                                    activity.headingMarker.a(location_g);
                                    try {
                                        activity.overlayList.add(activity.headingMarker);
                                    } catch (Exception exc) {
                                    }
                                }
                            }
                        } else {
                            if (activity.mapView != null && activity.arrowOverlay != null) activity.mapView.removeView(activity.arrowOverlay);
                            activity.addArrowOverlay(location_g, activity.currentBearing,
                                    activity.previousBearing, true);
                            if (activity.mapView != null && activity.autoCenterOn) activity.mapView.getController().a(location_g);
                        }
                    }
                } else {
                    // A fix without a bearing switches the arrow to a dot and fades the compass
                    // out if it is showing.
                    if (currentTime - activity.lastBearingTime > 600) {
                        if (activity.arrowOverlay != null) activity.arrowOverlay.setArrowGraphicToDot(true);
                        if (activity.animationIdle && activity.compassView.drawingEnabled) {
                            activity.animateOverlays(false, false, 500);
                        }
                        if (activity.mapView != null && activity.autoCenterOn) {
                            activity.mapView.getController().a(location_g);
                        }
                        if (activity.mapOrientation == 0) {
                            if (activity.mapView != null && activity.arrowOverlay != null) activity.mapView.removeView(activity.arrowOverlay);
                            activity.addArrowOverlay(location_g, activity.currentBearing,
                                    activity.previousBearing, false);
                        } else {
                            if (activity.mapView != null && activity.arrowOverlay != null) activity.mapView.removeView(activity.arrowOverlay);
                            if (activity.headingMarker != null) {
                                activity.overlayList.remove(activity.headingMarker);
                                activity.headingMarker.a(location_g);
                                if (activity.hereDrawable == null) {
                                    activity.hereDrawable = activity.createLocationIcon();
                                }
                                activity.headingMarker.a(activity.hereDrawable);
                                try {
                                    activity.overlayList.add(activity.headingMarker);
                                } catch (Exception exc) {
                                }
                            }
                        }
                    }
                }
            } else {
                // With the heading locked, the fix only moves the marker or arrow. The rotation
                // and compass state are left as they are.
                if (activity.arrowOverlay != null) activity.arrowOverlay.dotMode = false;
                if (activity.mapOrientation == 0) {
                    activity.mapView.removeView(activity.arrowOverlay);
                    activity.addArrowOverlay(location_g);
                } else {
                    if (activity.headingMarker != null) {
                        activity.overlayList.remove(activity.headingMarker);
                        activity.headingMarker.a(location_g);
                        Drawable d = activity.getResources().getDrawable(R.drawable.here_on);
                        activity.headingMarker.a(d);
                        try {
                            activity.overlayList.add(activity.headingMarker);
                        } catch (Exception exc) {
                        }
                    }
                }
                if (activity.autoCenterOn && activity.mapView != null) activity.mapView.getController().a(location_g);
            }
            // Only fixes that carry a bearing update previousBearing, so the last real bearing
            // survives fixes that have none.
            if (haveBearingAtThisPoint) activity.previousBearing = activity.currentBearing;

            double speed = location.getSpeed(); //meters/second
            // Converts m/s to mph, keeping one decimal. For example, 1 m/s gives 1 * 360000 /
            // 160934.4 = 2.2369, times 10 rounds to 22, which becomes 2.2 mph.
            speed = Math.round(speed * 360000.0 / 160934.4 * 10.0);
            double final_speed = speed / 10d;

            // Speeds of 0.6 mph or below keep the default crawling class.
            GPSWaypointsNavigatorActivity.SpeedClass speed_category = GPSWaypointsNavigatorActivity.SpeedClass.crawling;
            if (final_speed > 0.6 && final_speed < 1.1) {
                speed_category = GPSWaypointsNavigatorActivity.SpeedClass.crawling;
            } else if (final_speed >= 1.1 && final_speed < 2.5) {
                speed_category = GPSWaypointsNavigatorActivity.SpeedClass.slowWalk;
            } else if (final_speed >= 2.5 && final_speed < 15) {
                speed_category = GPSWaypointsNavigatorActivity.SpeedClass.pedestrian;
            } else if (final_speed >= 15 && final_speed < 45) {
                speed_category = GPSWaypointsNavigatorActivity.SpeedClass.cityVehicle;
            } else if (final_speed >= 45) {
                speed_category = GPSWaypointsNavigatorActivity.SpeedClass.fast;
            }


            // the faster the movement, the fewer samples between two distance measurements
            switch (speed_category) {
                case crawling: {
                    double a = ((double) activity.gpsSamplingFrequency / 1000);
                    double t = Math.ceil(25d / a);
                    if ((double) activity.sampleCount % t == 0) {
                        // This shifts a two-point window. The old pair moves into
                        // minLongitude/previousLongitude and the current fix goes into
                        // previousLatitude/altitudeValue. These four assignments must stay in this
                        // order.
                        activity.minLongitude = activity.previousLatitude;
                        activity.previousLatitude = activity.currentLatitude;
                        activity.previousLongitude = activity.altitudeValue;
                        activity.altitudeValue = activity.currentLongitude;

                        // 999 is outside any valid coordinate and marks an empty slot. The first
                        // sample only fills the window; distance is added from the second sample
                        // on.
                        if (activity.minLongitude != 999 && activity.previousLongitude != 999) {

                            activity.lastSegmentDistance = GeoMath.distanceMeters(activity.minLongitude,
                                    activity.previousLongitude,
                                    activity.previousLatitude,
                                    activity.altitudeValue);
                            // Both running totals grow by the same segment.
                            activity.totalDistance2 = activity.totalDistance2 + activity.lastSegmentDistance;
                            activity.segmentTotal = activity.segmentTotal + activity.lastSegmentDistance;
                        }
                    }
                    break;
                }
                case slowWalk: {
                    double a = ((double) activity.gpsSamplingFrequency / 1000);
                    double t = Math.ceil(18d / a);
                    if ((double) activity.sampleCount % t == 0) {
                        activity.minLongitude = activity.previousLatitude;
                        activity.previousLatitude = activity.currentLatitude;
                        activity.previousLongitude = activity.altitudeValue;
                        activity.altitudeValue = activity.currentLongitude;
                        if (activity.minLongitude != 999 && activity.previousLongitude != 999) {
                            activity.lastSegmentDistance = GeoMath.distanceMeters(activity.minLongitude,
                                    activity.previousLongitude,
                                    activity.previousLatitude,
                                    activity.altitudeValue);
                            activity.totalDistance2 = activity.totalDistance2 + activity.lastSegmentDistance;
                            activity.segmentTotal = activity.segmentTotal + activity.lastSegmentDistance;
                        }
                    }
                    break;
                }
                case pedestrian: {
                    double a = ((double) activity.gpsSamplingFrequency / 1000);
                    double t = Math.ceil(12d / a);
                    if ((double) activity.sampleCount % t == 0) {
                        activity.minLongitude = activity.previousLatitude;
                        activity.previousLatitude = activity.currentLatitude;
                        activity.previousLongitude = activity.altitudeValue;
                        activity.altitudeValue = activity.currentLongitude;
                        if (activity.minLongitude != 999 && activity.previousLongitude != 999) {
                            activity.lastSegmentDistance = GeoMath.distanceMeters(activity.minLongitude,
                                    activity.previousLongitude,
                                    activity.previousLatitude,
                                    activity.altitudeValue);
                            activity.totalDistance2 = activity.totalDistance2 + activity.lastSegmentDistance;
                            activity.segmentTotal = activity.segmentTotal + activity.lastSegmentDistance;
                        }
                    }
                    break;
                }
                case cityVehicle: {
                    double a = ((double) activity.gpsSamplingFrequency / 1000);
                    double t = Math.ceil(5d / a);
                    if ((double) activity.sampleCount % t == 0) {
                        activity.minLongitude = activity.previousLatitude;
                        activity.previousLatitude = activity.currentLatitude;
                        activity.previousLongitude = activity.altitudeValue;
                        activity.altitudeValue = activity.currentLongitude;
                        if (activity.minLongitude != 999 && activity.previousLongitude != 999) {
                            activity.lastSegmentDistance = GeoMath.distanceMeters(activity.minLongitude,
                                    activity.previousLongitude,
                                    activity.previousLatitude,
                                    activity.altitudeValue);
                            activity.totalDistance2 = activity.totalDistance2 + activity.lastSegmentDistance;
                            activity.segmentTotal = activity.segmentTotal + activity.lastSegmentDistance;
                        }
                    }
                    break;
                }
                case fast: {
                    double a = ((double) activity.gpsSamplingFrequency / 1000);
                    double t = Math.ceil(2d / a);
                    if ((double) activity.sampleCount % t == 0) {
                        activity.minLongitude = activity.previousLatitude;
                        activity.previousLatitude = activity.currentLatitude;
                        activity.previousLongitude = activity.altitudeValue;
                        activity.altitudeValue = activity.currentLongitude;
                        if (activity.minLongitude != 999 && activity.previousLongitude != 999) {
                            activity.lastSegmentDistance = GeoMath.distanceMeters(activity.minLongitude,
                                    activity.previousLongitude,
                                    activity.previousLatitude,
                                    activity.altitudeValue);
                            activity.totalDistance2 = activity.totalDistance2 + activity.lastSegmentDistance;
                            activity.segmentTotal = activity.segmentTotal + activity.lastSegmentDistance;
                        }
                    }
                    break;
                }
            }

            // Trail points are added every ceil(5 / fix interval in seconds) fixes, and only while
            // the shown table is the one named by extraTableName.
            if (activity.database.isOpen() && activity.isRecording) {
                double a = ((double) activity.gpsSamplingFrequency / 1000);

                double t = Math.ceil(5d / a);
                if ((double) activity.sampleCount % t == 0) {
                    if (activity.activeTable.equals(activity.extraTableName)) {

                        // The trail overlay is created on the first recorded point and added to
                        // the overlay list once.
                        if (activity.overlayList != null && activity.trailOverlay == null) {
                            activity.trailOverlay = new TrailOverlay(activity);
                            activity.overlayList.add(activity.trailOverlay);
                        }

                        f_2 trail_location = new f_2(activity.latitude, activity.longitude);
                        activity.trailPoints.add(trail_location);
                        // Altitudes are appended only while hasAltitude holds. The two lists stay
                        // index-aligned only if it never changes during a recording.
                        if (activity.hasAltitude) {
                            Integer altitude = Integer.valueOf((int) Math.round(activity.altitude2));
                            activity.trailAltitudes.add(altitude);

                        }

                        // The shown total is the stored base distance plus the distance counted in
                        // this session, in meters.
                        activity.totalDistance = activity.baseDistance + activity.segmentTotal;
                        double totalDistanceTemp = activity.totalDistance;

                        // "U.S." shows miles and "S.I." shows kilometers. Any other value shows
                        // nautical miles.
                        if (activity.unitSystem.equals("U.S.")) {
                            totalDistanceTemp = DisplayUtils.metersToMiles(totalDistanceTemp);
                            activity.distanceUnit = "mi";
                        } else if (activity.unitSystem.equals("S.I.")) {
                            totalDistanceTemp = DisplayUtils.metersToKilometers(totalDistanceTemp);
                            activity.distanceUnit = "km";
                        } else {
                            totalDistanceTemp = DisplayUtils.metersToNauticalMiles(totalDistanceTemp);
                            // Nautical
                            activity.distanceUnit = "M";
                        }

                        String totalDistanceFinal = activity.distanceFormat.format(totalDistanceTemp) + " " + activity.distanceUnit;
                        activity.totalDistanceView.setText(totalDistanceFinal);
                    }
                }
            }
            if (activity.mapView != null) activity.mapView.invalidate();

            // Both updates run last so that the modulo checks and the 600 ms test above see the
            // previous fix's values.
            activity.sampleCount++;
            activity.lastBearingTime = currentTime;
        }

        @Override
        public void onProviderDisabled(String arg0) {

        }

        @Override
        public void onProviderEnabled(String arg0) {

        }

        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

        }

    }


    /**
     * Fades the given views back in and clears animating so the next overlay animation can start.
     * The view array is held weakly, so if nothing else keeps it, the task may find it gone and do
     * nothing.
     */
    private static class ArrowResetTask implements Runnable {

        private WeakReference<View[]> viewsRef;
        private WeakReference<OsmdroidTrailII> activityRef;

        public ArrowResetTask(OsmdroidTrailII activity, View[] views) {
            viewsRef = new WeakReference<View[]>(views);
            activityRef = new WeakReference<OsmdroidTrailII>(activity);
        }


        @Override
        public void run() {
            final OsmdroidTrailII activity = activityRef.get();
            final View[] views = viewsRef.get();
            if (activity == null || views == null) {
                return;
            }

            for (View view : views) {
                if (view != null) {
                    view.startAnimation(activity.fadeInAnimation);
                }
            }

            activity.animating = false;
        }
    }

}
