package com.torlenex.android.polarisnavigation;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.torlenex.android.polarisnavigation.R;
import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapsforgeTrail3D extends AppCompatActivity implements SensorEventListener, MapViewListener, FontSizeDialog.FontSizeListener {

    public static class ColoredPathLayer extends org.oscim.layers.vector.PathLayer {
        public ColoredPathLayer(org.oscim.map.Map m, int color, float linewidth) {
            super(m, color, linewidth);
        }
    }

    private HereMarkerOverlay mapOptions;
    /**
     * 999 lies outside every valid coordinate and marks "no fix yet". The trail sample fields
     * below use the same marker.
     */
    public double latitude = 999, longitude = 999;
    private boolean active = false;
    public String coordinateFormat = "degrees";
    private LinearCompassView compassView2;
    public GeomagneticField geomagneticField;
    public double latitude2 = 999, longitude2 = 999;
    public int counter = 0;
    private int mapState;
    public boolean autoCenterOn = false;
    public boolean animating = false;
    private TextView distanceText;
    public float bearing2 = 0;
    public long centerUntil = 0;
    public float bearingOffset = 0;
    public float magneticDeclination = 0;
    private Sensor sensor;
    private String unitSystem = "U.S.";
    public Sensor accelerometer;
    private boolean magneticMapControl = false;
    private int altitude = -999;
    private int mapOrientation = 0;

    private float compassRotation = 0;

    public AlphaAnimation fadeAnimation;
    private boolean animationFinished = true;
    public double distanceSum;
    public boolean recording = false;
    public int sampleCount = 1;
    public double minLatitude = 999;
    public double maxLatitude = 999;
    public double lastLatitude = 999;
    public double lastLongitude = 999;
    private SQLiteDatabase database;
    public String activeTable = "";
    public String currentTableName = "";
    public String noTrailCode = "NoTrail_code_3763";
    public String waypointName = "";
    public double lastSegmentDistance;
    public double baseDistance = 0;
    public String distanceLabel = "mi";
    private View compassView;
    private org.oscim.layers.tile.vector.VectorTileLayer overlayLayer;
    private ColoredPathLayer trailLayer;
    public org.oscim.map.Map map;
    public CopyOnWriteArrayList<org.oscim.core.GeoPoint> trailPoints;
    public double lastAltitude = -1000;
    public boolean altitudeKnown = false;
    public Dialog accuracyDialog = null;
    public String label;
    private double lastDeclination = 0;
    private double lastDistance;

    /**
     * Fades the given views with the activity's shared animation. Both are held weakly, so the
     * task does nothing once either has been collected.
     */
    private static class FadeOutTask implements Runnable {
        private WeakReference<View[]> viewsRef;
        private WeakReference<MapsforgeTrail3D> activityRef;

        public FadeOutTask(MapsforgeTrail3D activity, View[] views) {
            viewsRef = new WeakReference<>(views);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            View[] views = viewsRef.get();
            MapsforgeTrail3D actv = activityRef.get();

            if (actv == null || views == null) return;

            if (views != null) {
                for (View view : views) {
                    if (view != null) view.startAnimation(actv.fadeAnimation);
                }
            }
            // animating is cleared only when the fade was actually started. An early return leaves
            // it unchanged.
            actv.animating = false;
        }
    }

    /**
     * Holds the activity only weakly so the registered listener does not keep it alive. A fix that
     * arrives after the activity is gone is dropped.
     */
    public static class LocationUpdateListener implements LocationListener {
        public WeakReference<MapsforgeTrail3D> activityRef;
        public LocationUpdateListener(MapsforgeTrail3D activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        public void onLocationChanged(Location location) {

            MapsforgeTrail3D actv = activityRef.get();
            if (actv == null) return;

            GPSWaypointsNavigatorActivity.SpeedClass speedClass = GPSWaypointsNavigatorActivity.SpeedClass.crawling;

            actv.active = true;
            actv.latitude = location.getLatitude();
            actv.latitude2 = location.getLatitude();
            actv.longitude = location.getLongitude();
            actv.longitude2 = location.getLongitude();
            actv.altitude = (int) location.getAltitude();
            // Until an altitude is known, lastAltitude follows each fix. The altitude is truncated
            // to whole meters.
            if (!actv.altitudeKnown) actv.lastAltitude = actv.altitude;
            double accuracy;


            if (actv.accuracyDialog != null) {
                accuracy = location.getAccuracy();
                try {
                    String accuracyString;
                    if (!actv.unitSystem.equals("U.S.")) {
                        accuracyString = (int) Math.round(accuracy) + " m";
                    } else {
                        // This converts meters to feet, so 10 m shows as "33 ft". Any failure
                        // while writing the dialog text is caught, and the rest of the fix is
                        // still processed.
                        accuracy *= 3.2808399;
                        accuracyString = (int) Math.round(accuracy) + " ft";
                    }
                    TextView accuracyStatement = (TextView) actv.accuracyDialog.findViewById(R.id.accuracy_statement);
                    accuracyStatement.setText("+/- " + accuracyString);
                } catch (Exception e) {
                }
            }

            boolean bearingAvailable = false;

            if (location.hasBearing()) {
                actv.bearing2 = location.getBearing();
                bearingAvailable = true;
            }

            // When magnetic map control is on, GPS fixes do not move the marker or turn the
            // compass views.
            if (!actv.magneticMapControl) {

                // set when the compass views were just brought in
                boolean viewsShown = false;

                if (bearingAvailable) {

                    if (actv.map != null) {
                        // The compass views are faded in only when no animation is running and
                        // they are not already drawing. viewsShown then makes the heading below
                        // animate instead of jumping.
                        if (actv.animationFinished && !actv.compassView2.drawingEnabled) {
                            actv.animateViews(true, true, 500);
                            viewsShown = true;
                        }
                        if (actv.compassView2 != null && (actv.animationFinished || viewsShown)) {
                            // If a fade is still running and the views were not just shown, the
                            // heading is left alone for this fix.
                            if (actv.compassView2.drawingEnabled && !viewsShown) {
                                actv.compassView2.setHeading(location.getBearing(), 1);
                            } else if (!actv.compassView2.drawingEnabled && viewsShown) {
                                actv.compassView2.setHeadingAnimated(location.getBearing(), 1, true);
                            }
                        }

                        // In orientation 1 the compass counter-rotates by the course, so it turns
                        // opposite to the direction of travel. In other orientations it is reset
                        // to north, but only on the throttled update.
                        if (actv.mapOrientation == 1) {
                            // centerUntil is set to now + 500, and this test needs a further 500
                            // ms after that. Marker updates are therefore at least 1000 ms apart:
                            // an update at 10000 ms blocks the next one until 11000 ms.
                            if (SystemClock.elapsedRealtime() - actv.centerUntil >= 500) {
                                if (actv.mapOptions != null) actv.mapOptions.updateMarker(actv.map, actv.mapOrientation, actv.latitude2, actv.longitude2, actv.bearing2, actv.bearingOffset, true, actv.autoCenterOn);
                                actv.centerUntil = SystemClock.elapsedRealtime() + 500;
                            }
                            if (actv.compassView != null) {
                                actv.rotateCompass(-1 * actv.bearing2);
                                actv.compassRotation = -1 * actv.bearing2;
                            }
                        } else {
                            if (SystemClock.elapsedRealtime() - actv.centerUntil >= 500) {
                                if (actv.mapOptions != null) actv.mapOptions.updateMarker(actv.map, actv.mapOrientation, actv.latitude2, actv.longitude2, actv.bearing2, actv.bearingOffset, bearingAvailable, actv.autoCenterOn);
                                actv.centerUntil = SystemClock.elapsedRealtime() + 500;
                                if (actv.compassView != null) {
                                    actv.compassView.clearAnimation();
                                    actv.compassView.setRotation(0);
                                    actv.compassRotation = 0;
                                }
                            }
                        }
                    }
                } else if (actv.map != null) {
                    // Without a course the marker is still moved on the throttle. The compass
                    // views are faded out if they are showing.
                    if (SystemClock.elapsedRealtime() - actv.centerUntil >= 500) {
                        if (actv.mapOptions != null) actv.mapOptions.updateMarker(actv.map, actv.mapOrientation, actv.latitude2, actv.longitude2, actv.bearing2, actv.bearingOffset, bearingAvailable, actv.autoCenterOn);
                        actv.centerUntil = SystemClock.elapsedRealtime() + 500;
                    }
                    if (actv.animationFinished && actv.compassView2.drawingEnabled) {
                        actv.animateViews(false, false, 500);
                    }
                }

            }


            double speedKMH;
            double speedMPH1000;
            // Both values are overwritten with the GPS course and keep their last values when a
            // fix has no bearing.
            if (bearingAvailable) actv.magneticDeclination = location.getBearing();

            if (bearingAvailable) actv.bearingOffset = actv.magneticDeclination;

            // get the speed in MPH, multiplied by 10
            speedKMH = location.getSpeed() * 360000.0;
            // Speed in m/s times 360000 gives cm/h, and 160934.4 cm make one mile. For example,
            // 1.5 m/s gives 540000 / 160934.4 = 3.355 mph, which rounds to 34 tenths, or 3.4 mph.
            speedKMH = Math.round(speedKMH / 160934.4 * 10);
            speedMPH1000 = speedKMH / 10;

            // determine what speedClass we are in now
            if ((speedMPH1000 > .6) && (speedMPH1000 < 1.1)) {
                speedClass = GPSWaypointsNavigatorActivity.SpeedClass.crawling;
            } else if ((speedMPH1000 >= 1.1) && (speedMPH1000 < 2.5)) {
                speedClass = GPSWaypointsNavigatorActivity.SpeedClass.slowWalk;
            } else if ((speedMPH1000 >= 2.5) && (speedMPH1000 < 15)) {
                speedClass = GPSWaypointsNavigatorActivity.SpeedClass.pedestrian;
            } else if ((speedMPH1000 >= 15) && (speedMPH1000 < 45)) {
                speedClass = GPSWaypointsNavigatorActivity.SpeedClass.cityVehicle;
            } else if (speedMPH1000 >= 45) {
                speedClass = GPSWaypointsNavigatorActivity.SpeedClass.fast;
            }

            // add to the total distance for the time period for this speed class
            switch (speedClass) {
                case crawling: {
                    // The divisor treats counter as the fix interval in milliseconds, so a segment
                    // is taken every ceil(seconds / interval) fixes. With counter = 2000 this is
                    // 12 / 2 = 6, so every 6th fix. If counter is 0 the divisor is infinite,
                    // sampleCount % Infinity equals sampleCount, and because sampleCount starts at
                    // 1 no segment is ever taken.
                    if (actv.sampleCount % (Math.ceil(12 / ((double) actv.counter / 1000))) == 0) {
                        // The field names do not match their contents. minLatitude and maxLatitude
                        // hold the latitude and longitude of the previous sample, and lastLatitude
                        // and lastLongitude hold the sample before it.
                        actv.lastLatitude = actv.minLatitude;
                        actv.minLatitude = actv.latitude;
                        actv.lastLongitude = actv.maxLatitude;
                        actv.maxLatitude = actv.longitude;

                        // A value of 999 means no earlier sample exists yet. The first sample only
                        // seeds the position, and distance is counted from the second sample on.
                        if (actv.lastLatitude != 999 && actv.lastLongitude != 999) {
                            actv.lastSegmentDistance = GeoMath.distanceMeters(actv.lastLatitude, actv.lastLongitude, actv.minLatitude, actv.maxLatitude);
                            actv.distanceSum += actv.lastSegmentDistance;
                            // Despite its name, lastDeclination accumulates the same segment
                            // distances in meters. It is the value that feeds the displayed trail
                            // distance.
                            actv.lastDeclination += actv.lastSegmentDistance;
                        }
                    }
                    break;
                }
                case slowWalk: {
                    if (actv.sampleCount % (Math.ceil(8 / ((double) actv.counter / 1000))) == 0) {
                        actv.lastLatitude = actv.minLatitude;
                        actv.minLatitude = actv.latitude;
                        actv.lastLongitude = actv.maxLatitude;
                        actv.maxLatitude = actv.longitude;

                        if (actv.lastLatitude != 999 && actv.lastLongitude != 999) {
                            actv.lastSegmentDistance = GeoMath.distanceMeters(actv.lastLatitude, actv.lastLongitude, actv.minLatitude, actv.maxLatitude);
                            actv.distanceSum += actv.lastSegmentDistance;
                            actv.lastDeclination += actv.lastSegmentDistance;
                        }
                    }
                    break;
                }
                case pedestrian: {
                    if (actv.sampleCount % (Math.ceil(5 / ((double) actv.counter / 1000))) == 0) {
                        actv.lastLatitude = actv.minLatitude;
                        actv.minLatitude = actv.latitude;
                        actv.lastLongitude = actv.maxLatitude;
                        actv.maxLatitude = actv.longitude;

                        if (actv.lastLatitude != 999 && actv.lastLongitude != 999) {
                            actv.lastSegmentDistance = GeoMath.distanceMeters(actv.lastLatitude, actv.lastLongitude, actv.minLatitude, actv.maxLatitude);
                            actv.distanceSum += actv.lastSegmentDistance;
                            actv.lastDeclination += actv.lastSegmentDistance;
                        }
                    }
                    break;
                }
                case cityVehicle: {
                    if (actv.sampleCount % (Math.ceil(2 / ((double) actv.counter / 1000))) == 0) {
                        actv.lastLatitude = actv.minLatitude;
                        actv.minLatitude = actv.latitude;
                        actv.lastLongitude = actv.maxLatitude;
                        actv.maxLatitude = actv.longitude;

                        if (actv.lastLatitude != 999 && actv.lastLongitude != 999) {
                            actv.lastSegmentDistance = GeoMath.distanceMeters(actv.lastLatitude, actv.lastLongitude, actv.minLatitude, actv.maxLatitude);
                            actv.distanceSum += actv.lastSegmentDistance;
                            actv.lastDeclination += actv.lastSegmentDistance;
                        }
                    }
                    break;
                }
                case fast: {
                    if (actv.sampleCount % (Math.ceil(1 / ((double) actv.counter / 1000))) == 0) {
                        actv.lastLatitude = actv.minLatitude;
                        actv.minLatitude = actv.latitude;
                        actv.lastLongitude = actv.maxLatitude;
                        actv.maxLatitude = actv.longitude;

                        if (actv.lastLatitude != 999 && actv.lastLongitude != 999) {
                            actv.lastSegmentDistance = GeoMath.distanceMeters(actv.lastLatitude, actv.lastLongitude, actv.minLatitude, actv.maxLatitude);
                            actv.distanceSum += actv.lastSegmentDistance;
                            actv.lastDeclination += actv.lastSegmentDistance;
                        }
                    }
                    break;
                }
            }

            // while recording, add the current position to the drawn trail and show the distance

            if (actv.database.isOpen() && actv.recording) {
                // The trail sampling rate is fixed at a 5-second basis whatever the speed class.
                // Points are only added while the table being recorded is the active one.
                if (actv.sampleCount % Math.ceil(5 / ((double) actv.counter / 1000)) == 0 && actv.activeTable.equals(actv.currentTableName)) {
                    org.oscim.core.GeoPoint newPoint = new org.oscim.core.GeoPoint(actv.latitude, actv.longitude);
                    actv.trailPoints.add(newPoint);
                    actv.trailPoints.add(newPoint);

                    if (actv.trailLayer != null && actv.map != null) {
                        actv.trailLayer.b(actv.trailPoints);
                        actv.map.b(true);
                    }

                    // The shown distance is the stored base distance plus the meters accumulated
                    // during this session.
                    actv.lastDistance = actv.baseDistance + actv.lastDeclination;
                    double displayDistance;
                    if (actv.unitSystem.equals("U.S.")) {
                        displayDistance = UnitConverter.metersToMiles(actv.lastDistance);
                        actv.distanceLabel = "mi";
                    } else {
                        if (actv.unitSystem.equals("S.I.")) {
                            displayDistance = UnitConverter.metersToKilometers(actv.lastDistance);
                            actv.distanceLabel = "km";
                        } else {
                            // Any unit system other than "U.S." or "S.I." falls through to
                            // nautical miles.
                            displayDistance = UnitConverter.metersToNauticalMiles(actv.lastDistance);
                            actv.distanceLabel = "M";
                        }
                    }
                    actv.distanceText.setText(displayDistance + " " + actv.distanceLabel);
                }
            }

            String latDirection = actv.getResources().getString(R.string.latitude_);
            String lonDirection = actv.getResources().getString(R.string.linebreak_longitude);

            double place;
            place = location.getAccuracy();
            place = Math.round(place * 10) / 10L;
            if (actv.unitSystem.equals("U.S.")) {
                Math.round(place * 3.28084);
            }

            actv.getResources().getString(R.string.accuracy_);

            // This counter advances once per fix, and every sampling modulus above counts fixes,
            // not time.
            actv.sampleCount++;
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



}
