/*
 * Shows a sky plot of GPS satellites that turns with the device heading, plus a linear compass, a
 * used/in-view satellite count and the time of the latest fix. onCreate builds the two location
 * callbacks, onCreateView inflates and sizes the views and looks up the sensors, and onResume
 * registers sensors and location callbacks that onPause removes again, so onPause relies on both
 * earlier steps having run. Sensor readings flow through onSensorChanged into a heading in degrees
 * that drives the compass and rotateSatellites, which animates the Satellites view by the negative
 * heading. A layout listener moves and shrinks the plot when it crowds neighbouring views.
 */
package com.torlenex.android.polarisnavigation;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class SatellitePositionsFragment extends Fragment implements SensorEventListener {

    public ViewGroup rootView;
    public Satellites satelliteView;
    public SatelliteStatusListener gpsStatusListener;

    public SensorManager sensorManager;
    /**
     * Heading pair: index 0 is the previous reading and index 1 the newest; both start at 0 in
     * onCreateView. The rotation-vector path stores degrees here, the accelerometer/magnetometer
     * path radians.
     */
    public Float[] azimuths = new Float[2];
    /**
     * Starts as five zeros and is replaced by a copy of each rotation-vector event's values.
     */
    public float[] rotationVectorValues = new float[5];
    /**
     * Low-pass filtered accelerometer and magnetometer readings; each stays null until its first
     * event, which seeds the filter.
     */
    public float[] gravity;
    public float[] geomagnetic;

    public Sensor accelerometer;
    public Sensor magnetometer;
    public Sensor rotationVectorSensor;
    private Display display;
    public int screenSize;
    public int margin;
    /**
     * Set only when both accelerometer and magnetometer registrations succeed; together with
     * rotationVectorRegistered it decides in onResume whether the compass stays visible.
     */
    private boolean orientationSensorsRegistered = false;

    public boolean rotationVectorRegistered = false;
    private Satellites satelliteSurface;
    private RotateAnimation rotateAnimation;

    private float azimuth;

    private LocationManager locationManager;
    private LocationListener locationListener;

    private LinearCompassView compassView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Builds the satellite status and location listeners; SatelliteStatusListener reads
     * getContext() in its constructor, so this must run after the fragment is attached. With no
     * context it returns early and no listeners exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        if (context == null) {
            return;
        }
        // gps status/satellite data provider
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        gpsStatusListener = new SatelliteStatusListener(this);

        // location manager
        locationManager = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);
        locationListener = new UtcTimeListener(this);

    }

    /**
     * Inflates the layout, scales every bitmap to the plot size and looks up the sensors. Returns
     * null when the activity or context is missing, in which case the sensors stay unset.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(R.layout.satellite_positions_black,
                container, false);
        satelliteView = (Satellites) rootView.findViewById(R.id.surfaceView);

        SwitchCompat satellitesSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_satellites);
        satellitesSwitch.setTrackResource(R.drawable.switch_track);

        satellitesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Satellites satelliteView = SatellitePositionsFragment.this.satelliteView;
                if (satelliteView == null) {
                    return;
                }
                // The switch on shows satellites; switching it off sets satellitesHidden.
                satelliteView.satellitesHidden = !isChecked;
            }
        });

        setCircleIcons();

        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        // get display
        display = activity.getWindowManager().getDefaultDisplay();

        Context context = getContext();
        if (context == null) {
            return null;
        }

        compassView = (LinearCompassView) rootView.findViewById(R.id.linear_compass);
        // set up surfaceView and scale things accordingly

        // initialize satellite objects
        satelliteView.backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.satellite_bg);
        satelliteView.backgroundDrawable = getResources().getDrawable(R.drawable.satellite_bg);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Sizes derive from the shorter screen side: on a 1080 x 1920 display screenSize is 1080,
        // margin is (int)(0.075 * 1080) = 81, and the background becomes 1080 - 2 * 81 = 918 px
        // square.
        screenSize = Math.min(displaymetrics.heightPixels, displaymetrics.widthPixels);
        margin = (int) (0.075 * (double)screenSize);

        satelliteView.backgroundBitmap = Bitmap.createScaledBitmap(satelliteView.backgroundBitmap,
                screenSize - margin * 2, screenSize - margin * 2, false);

        satelliteView.ninetyDegreesBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ninety_degrees);
        // The 90-degree marker is sized as 43/480 by 21/480 of the plot side: for a 918 px plot
        // that is (int)82.24 = 82 by (int)40.16 = 40 px.
        satelliteView.ninetyDegreesBitmap = Bitmap.createScaledBitmap(satelliteView.ninetyDegreesBitmap,
                (int) ((double) (screenSize - margin * 2) * (43.0/480.0)),
                (int) ((double) (screenSize - margin * 2) * (21.0 / 480.0)), false);

        // Rescale our compass icons
        satelliteView.northBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.north_red);
        // All four compass letter icons get the same square size, a fixed fraction of the plot
        // side.
        satelliteView.northBitmap = Bitmap.createScaledBitmap(satelliteView.northBitmap,
                (int) ( (double)(screenSize - margin * 2) * 0.10333333333333333  ),  (int) ( (double)(screenSize - margin * 2) * 0.10333333333333333  ), false);

        satelliteView.southBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.south_red);
        satelliteView.southBitmap = Bitmap.createScaledBitmap(satelliteView.southBitmap,
                (int) ( (double)(screenSize - margin * 2) * 0.10333333333333333  ),  (int) ( (double)(screenSize - margin * 2) * 0.10333333333333333  ), false);

        satelliteView.eastBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.east_red);
        satelliteView.eastBitmap = Bitmap.createScaledBitmap(satelliteView.eastBitmap,
                (int) ( (double)(screenSize - margin * 2) * 0.10333333333333333 ),  (int) ( (double)(screenSize - margin * 2) * 0.10333333333333333  ), false);

        satelliteView.westBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.west_red);
        satelliteView.westBitmap = Bitmap.createScaledBitmap(satelliteView.westBitmap,
                (int) ( (double)(screenSize - margin * 2) * 0.10333333333333333 ),  (int) ( (double)(screenSize - margin * 2) * 0.10333333333333333  ), false);

        // set up launch scaling of surfaceView
        final View satTypeKey = rootView.findViewById(R.id.sat_type_key);
        final View satelliteCount = rootView.findViewById(R.id.satellite_count);
        // Runs on each layout pass until the fourth, then removes itself; bitmapScaled and
        // layoutCount live in the anonymous listener so they persist across passes.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean bitmapScaled = false;
            int layoutCount = 0;

            @Override
            public void onGlobalLayout() {

                Context context = getContext();
                if (context == null) {
                    return;
                }
                /**If our surfaceView is partially overlapping with the sat type key, then put it under that.*/
                if (satelliteView.getTop() - satTypeKey.getBottom() < DisplayUtils.dpToPx(30, context)) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) satelliteView.getLayoutParams();
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                    lp.addRule(RelativeLayout.BELOW, R.id.sat_type_key);
                    lp.topMargin = DisplayUtils.dpToPx(30, context);
                    satelliteView.setLayoutParams(lp);
                    rootView.invalidate();
                }

                /**Scale down our surfaceView if we're having problems.*/
                int distance = satelliteCount.getTop() - satelliteView.getBottom();
                int bitmapDimen = satelliteView.backgroundBitmap.getHeight();
                int delta = DisplayUtils.dpToPx(10, context);
                int maxDistance = DisplayUtils.dpToPx(120, context);
                // Shrinks the plot in 10 dp steps until the gap to the count text would reach 120
                // dp, then rescales the bitmap once. At density 2 (delta 20 px, max 240 px) a gap
                // of 150 px takes five steps to reach 250, so the bitmap loses 100 px per side. If
                // the gap is already large enough, the loop never runs and bitmapScaled stays
                // false, so a later pass can still shrink it.
                while (distance < maxDistance && !bitmapScaled) {

                    bitmapDimen -= delta;
                    distance += delta;

                    if (distance >= maxDistance) {
                        satelliteView.backgroundBitmap = Bitmap.createScaledBitmap(satelliteView.backgroundBitmap, bitmapDimen,
                                bitmapDimen, false);
                        satelliteView.updateBackground();
                        satelliteView.invalidate();
                        rootView.invalidate();
                        bitmapScaled = true;
                    }
                }

                layoutCount++;
                // After four passes the layout is taken as settled: the compass and its bevel are
                // hidden if the compass top lies above the plot's bottom, and the listener is
                // detached (with the older method name below API 16).
                if (layoutCount >= 4) {
                    if (compassView.getTop() < satelliteView.getBottom()) {
                        compassView.setVisibility(View.INVISIBLE);
                        rootView.findViewById(R.id.linear_compass_bevel).setVisibility(View.INVISIBLE);
                    }

                    ViewTreeObserver v = rootView.getViewTreeObserver();
                    if (v.isAlive()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            v.removeOnGlobalLayoutListener(this);
                        } else {
                            v.removeGlobalOnLayoutListener(this);
                        }
                    }
                }

            }
        });

        // coordinate system helpers for compass
        satelliteSurface = (Satellites) satelliteView;
        // get the sensors
        sensorManager = (SensorManager) context.getSystemService(Activity.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // The rotation vector sensor is looked up only when GridGPS reports one; otherwise it
        // stays null and onResume falls back to accelerometer and magnetometer.
        if (GridGPS.hasRotationSensor(getContext())) {
            rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }

        // initialize azimuth values
        azimuths[1] = 0.0f;
        azimuths[0] = 0.0f;

        return rootView;
    }

    /**
     * Puts an 8.5 dp radius filled circle in each of the two legend icons; does nothing before
     * rootView is inflated.
     */
    public void setCircleIcons() {

        if (rootView == null) {
            return;
        }

        ImageView usaIcon = (ImageView) rootView.findViewById(R.id.usa_circle);
        ImageView russiaIcon = (ImageView) rootView.findViewById(R.id.russia_circle);

        Bitmap circleBitmap1 = createCircleBitmap(DisplayUtils.dpToPx(8.5f, getContext()), R.color.turquoise);
        usaIcon.setImageBitmap(circleBitmap1);
        Bitmap circleBitmap2 = createCircleBitmap(DisplayUtils.dpToPx(8.5f, getContext()), R.color.brownish_red);
        russiaIcon.setImageBitmap(circleBitmap2);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Receives GPS status events from LocationManager. It holds the fragment weakly so the
     * registration does not keep it alive, and skips events once the fragment has been collected.
     */
    public static class SatelliteStatusListener implements GpsStatus.Listener {

        private LocationManager locationManager;
        private WeakReference<SatellitePositionsFragment> activityRef;
        public GpsStatus gpsStatus;
        /**
         * Refilled on each status event that lists satellites; an event with a null or empty list
         * leaves the previous contents.
         */
        public ArrayList<GpsSatellite> satellites;

        public SatelliteStatusListener(SatellitePositionsFragment activity) {
            activityRef = new WeakReference<>(activity);
            locationManager = (LocationManager) activity.getContext().getSystemService(activity.getContext().LOCATION_SERVICE);
            satellites = new ArrayList<>();
        }

        @Override
        public void onGpsStatusChanged(int event) {

            // Only satellite status events are handled; other event types pass through the switch
            // without effect.
            switch (event) {
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:


                    final SatellitePositionsFragment activity = activityRef.get();
                    if (activity == null) {
                        return;
                    }

                    // Without fine location permission the event is ignored and the display keeps
                    // its last state.
                    int permissionCheck = ContextCompat.checkSelfPermission(activity.getContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    // Get the gpsStatus object
                    if (gpsStatus == null) {
                        // Later calls pass the previous GpsStatus back so LocationManager refills
                        // that object instead of creating a new one.
                        gpsStatus = locationManager.getGpsStatus(null);
                    } else {
                        gpsStatus = locationManager.getGpsStatus(gpsStatus);
                    }

                    // Update the satellites in our view (if available)
                    Iterable<GpsSatellite> gpsSats = gpsStatus.getSatellites();
                    // A null or empty satellite list ends the event before satellites is cleared,
                    // so the last drawn set stays.
                    if (gpsSats == null) {break;}

                    Iterator<GpsSatellite> sats = gpsSats.iterator();
                    if (sats == null) {
                        break;
                    } else if (!sats.hasNext()) {
                        break;
                    }

                    satellites.clear();
                    GpsSatellite gpsSat;
                    int count = 0;
                    int inView = 0;
                    TextView satCountTextView;

                    // inView counts every non-null satellite and count only those used in the fix;
                    // twelve listed with seven in the fix shows the label followed by "7/12".
                    while (sats.hasNext()) {
                        gpsSat = sats.next();
                        if (gpsSat == null) {
                            continue;
                        }
                        satellites.add(gpsSat);
                        inView++;
                        if (gpsSat.usedInFix()) {
                            count++;
                        }
                    }

                    satCountTextView = (TextView) activity.rootView.findViewById(R.id.satellite_count);

                    satCountTextView.setText(activity.getContext().getResources()
                            .getString(R.string.number_of_satellites_used) + count + "/" + inView);
                    // Redraws the plot after the list has been refilled.
                    activity.satelliteView.invalidate();

                    break;
            }
        }
    }


    /**
     * Shows the time of each GPS fix; holds the fragment weakly like SatelliteStatusListener and
     * ignores fixes once it is gone.
     */
    public static class UtcTimeListener implements LocationListener {

        private WeakReference<SatellitePositionsFragment> fragmentRef;

        public UtcTimeListener(SatellitePositionsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onLocationChanged(Location location) {
            SatellitePositionsFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // location.getTime() is milliseconds since the epoch, formatted with medium date and
            // time styles in the default locale.
            Long utcLong = location.getTime();
            Date date = new Date(utcLong);
            DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
            formatter.setTimeZone(TimeZone.getTimeZone("BULYA_BABY"));


            TextView tv = (TextView) fragment.rootView.findViewById(R.id.utc_time);
            tv.setText("UTC/GMT: " + formatter.format(date));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

    }



    /**
     * Undoes what onResume registered; sensorManager and locationManager must already be set by
     * onCreateView and onCreate, otherwise these calls throw a NullPointerException.
     */
    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
        locationManager.removeUpdates(locationListener);
        locationManager.removeGpsStatusListener(gpsStatusListener);
    }


    /**
     * Resets colors and bitmaps, chooses the orientation sensors, resets the plot rotation and
     * starts location updates; onPause removes each registration again.
     */
    @Override
    public void onResume() {
        super.onResume();


        Context context = getContext();
        if (context == null) {
            return;
        }

        View rl = rootView.findViewById(R.id.satellite_layout);
        TextView utc = (TextView) rootView.findViewById(R.id.utc_time);
        TextView count = (TextView) rootView.findViewById(R.id.satellite_count);

        rl.setBackgroundResource(R.color.black);
        utc.setTextColor(Color.WHITE);
        count.setTextColor(ContextCompat.getColor(context, R.color.cream));

        satelliteView.backgroundBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.satellite_bg);
        satelliteView.backgroundDrawable = getResources().getDrawable(R.drawable.satellite_bg);
        // Reloading here sizes the background to screenSize - 2 * margin again, so any shrinking
        // done by the layout listener does not carry over.
        satelliteView.backgroundBitmap = Bitmap.createScaledBitmap(satelliteView.backgroundBitmap,
                screenSize - margin * 2, screenSize - margin * 2, false);

        satelliteView.setOutlineColors(0);
        satelliteView.ninetyDegreesBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ninety_degrees);
        satelliteView.ninetyDegreesBitmap = Bitmap.createScaledBitmap(satelliteView.ninetyDegreesBitmap,
                (int) ((double)(screenSize - margin * 2) * (43.0 / 480.0)),
                (int) ((double) (screenSize - margin * 2) * (21.0 / 480.0)), false);
        // register sensor listeners
        if ((accelerometer != null) && (magnetometer != null)
                && (!GridGPS.hasRotationSensor(getContext()) || rotationVectorSensor == null)) {

            if (sensorManager.registerListener(this, accelerometer,
                    SensorManager.SENSOR_DELAY_GAME)
                    & sensorManager.registerListener(this, magnetometer,
                    SensorManager.SENSOR_DELAY_GAME)) {
                orientationSensorsRegistered = true;
            }

        } else {
            // The rotation vector sensor is preferred when present, at the fastest rate. If it
            // can't be registered, accelerometer and magnetometer are registered instead, and
            // orientationSensorsRegistered is set when both succeed.
            rotationVectorRegistered = sensorManager.registerListener(this, rotationVectorSensor,
                    SensorManager.SENSOR_DELAY_FASTEST);
            if (!rotationVectorRegistered) {
                if (sensorManager.registerListener(this, accelerometer,
                        SensorManager.SENSOR_DELAY_GAME)
                        & sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME)) {
                    orientationSensorsRegistered = true;
                }
            }

        }



        /**If no orientation sensor could be registered, hide the linear compass*/
        if (!rotationVectorRegistered && !orientationSensorsRegistered) {
            // Without any heading source the compass and its bevel are hidden, and the plot keeps
            // its unrotated position.
            compassView.setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.linear_compass_bevel).setVisibility(View.INVISIBLE);


        }

        satelliteSurface = (Satellites) rootView.findViewById(R.id.surfaceView);
        // A zero-duration rotation from 0 to 0 resets the plot to unrotated before new headings
        // arrive.
        rotateAnimation = new RotateAnimation(0, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        rotateAnimation.setDuration(0);
        satelliteSurface.startAnimation(rotateAnimation);

        try {
            // Fixes come from the GPS provider at most every 1000 ms with no minimum distance;
            // without location permission the SecurityException is swallowed and the time and
            // satellite displays stay unchanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        } catch (SecurityException s) {}

        try {
            // listen for satellite status updates
            locationManager.addGpsStatusListener(gpsStatusListener);
        } catch (SecurityException s) {}


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // The path follows how onResume registered sensors: rotation vector when it succeeded,
        // otherwise filtered accelerometer plus magnetometer.
        if (rotationVectorSensor != null && rotationVectorRegistered) {
            float[] RM;
            float[] orientation = new float[3];

            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                rotationVectorValues = event.values.clone();
            }

            if (rotationVectorValues != null) {
                RM = new float[16];

                SensorManager.getRotationMatrixFromVector(RM, rotationVectorValues);
                SensorManager.getOrientation(RM, orientation);

                // Converts the azimuth from radians (-pi..pi) to 0..360 degrees: -1.0 rad gives
                // 360 - 57.30 = 302.70.
                float degrees = (orientation[0] >= 0) ? orientation[0] * 57.29578f :
                        360 + orientation[0] * 57.29578f;

                azimuths[1] = degrees;

                azimuth = azimuths[1];
                compassView.setHeading(azimuth, 0);
                compassView.invalidate();

                // Passes the change and both headings in degrees, then keeps the new heading as
                // the previous one for the next event.
                rotateSatellites(azimuths[1] - azimuths[0], azimuths[0], azimuths[1]);
                azimuths[0] = azimuths[1];
            }
        } else {


            float[] R = new float[9];
            float[] I = new float[9];
            float[] orientation = new float[3];

            // get accelerometer values
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Each reading updates only its own filtered array; the heading is computed once
                // both arrays exist.
                gravity = lowPassFilter(event.values.clone(), gravity);
            }

            // get magnetometer values
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                geomagnetic = lowPassFilter(event.values.clone(), geomagnetic);
            }

            if (gravity != null && geomagnetic != null) {

                // compute azimuth
                if (SensorManager.getRotationMatrix(R, I, gravity, geomagnetic)) {

                    float[] rR = new float[9];

                    // get display rotation
                    int rotation = display.getRotation();
                    // Remaps the rotation matrix for the current screen rotation so the heading is
                    // relative to the display's top edge; at ROTATION_0 the matrix is copied
                    // unchanged.
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            rR = R.clone();
                            break;
                        case Surface.ROTATION_90:
                            SensorManager.remapCoordinateSystem(
                                    R, SensorManager.AXIS_Y,
                                    SensorManager.AXIS_MINUS_X, rR);

                            break;
                        case Surface.ROTATION_180:
                            SensorManager.remapCoordinateSystem(R,
                                    SensorManager.AXIS_MINUS_X,
                                    SensorManager.AXIS_MINUS_Y, rR);
                            break;
                        case Surface.ROTATION_270:
                            SensorManager.remapCoordinateSystem(R,
                                    SensorManager.AXIS_MINUS_Y,
                                    SensorManager.AXIS_X, rR);
                            break;
                    }


                    // get orientation
                    SensorManager.getOrientation(rR, orientation);

                    // set azimuth to rotate the arrow in the compass
                    azimuths[1] = orientation[0];

                    // correct for negative azimuth
                    if (azimuths[1] < 0f) {
                        // Wraps into 0..2pi, so -0.5 rad becomes about 5.78 rad, which is about
                        // 331.4 degrees after the conversion below.
                        azimuths[1] = (float) (azimuths[1] + 2 * Math.PI);
                    }

                    azimuth = (float) ((float) (180 * azimuths[1]) / Math.PI);
                    compassView.setHeading(azimuth,0);
                    compassView.invalidate();

                    // azimuths holds radians on this path, so the change and both headings are
                    // converted to degrees for rotateSatellites.
                    rotateSatellites((float) ((azimuths[1] - azimuths[0]) * 57.29577951308232)
                            , (float) (azimuths[0] * 180f / Math.PI)
                            , (float) (azimuths[1] * 180f / Math.PI)
                    );
                    azimuths[0] = azimuths[1];
                }
            }
        }
    }

    // rotate satellites in sync with azimuth values
    public void rotateSatellites(float degrees, float from, float to) {
        // Check for Satellites' readiness for rotating, i.e. getWidth(), etc. in SatelliteView
        if(satelliteView.viewWidth==0) {return;}
        // Nothing happens until the Satellites view has a width. The plot turns opposite to the
        // heading: each animation runs from -from to -to degrees around the view's center, lasts
        // 42 ms with a linear interpolator and keeps its end state. A zero change skips the
        // animation.
        if (Math.abs(degrees) > 0f) {
            final float fromDegrees;
            final float toDegrees;
            float pivotX = satelliteView.viewWidth / 2;
            float pivotY = satelliteView.viewHeight / 2;

            if (satelliteSurface == null) {
                satelliteSurface = (Satellites) rootView.findViewById(R.id.surfaceView);
            }

            // Crossing north upward: from 10 to 350 gives a change of 340, so the animation runs
            // from -10 to 360 % 340 - 10 = 10, a 20-degree turn instead of 340.
            if (degrees > 180) {

                fromDegrees = (-1f) * from;
                toDegrees = 360f % (to - from) - from;
                rotateAnimation = new RotateAnimation(fromDegrees, toDegrees,
                        Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE,
                        pivotY);
                rotateAnimation.setDuration(42);
                LinearInterpolator linearInterpolator = new LinearInterpolator();
                rotateAnimation.setInterpolator(linearInterpolator);
                rotateAnimation.setFillEnabled(true);
                rotateAnimation.setFillAfter(true);
                satelliteSurface.startAnimation(rotateAnimation);

            } else if (degrees < -180) {

                // Crossing north downward: from 350 to 10 gives a change of -340, so the animation
                // runs from 360 - 350 = 10 to -10, again a 20-degree turn.
                fromDegrees = 360f - from;

                toDegrees = (-1f) * to;

                rotateAnimation = new RotateAnimation(fromDegrees, toDegrees,
                        Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE,
                        pivotY);
                rotateAnimation.setDuration(42);
                LinearInterpolator linearInterpolator = new LinearInterpolator();
                rotateAnimation.setInterpolator(linearInterpolator);
                rotateAnimation.setFillEnabled(true);
                rotateAnimation.setFillAfter(true);
                satelliteSurface.startAnimation(rotateAnimation);

            } else {
                fromDegrees = (-1f) * from;
                toDegrees = (-1f) * to;

                rotateAnimation = new RotateAnimation(fromDegrees, toDegrees,
                        Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE,
                        pivotY);
                rotateAnimation.setDuration(42);
                LinearInterpolator linearInterpolator = new LinearInterpolator();
                rotateAnimation.setInterpolator(linearInterpolator);
                rotateAnimation.setFillEnabled(true);
                rotateAnimation.setFillAfter(true);
                satelliteSurface.startAnimation(rotateAnimation);

            }

        } else {
            // With no change, azimuths[1] takes azimuths[0]; the caller then copies index 1 back
            // to index 0, so the pair stays equal.
            azimuths[1] = azimuths[0];
        }


    }

    /**
     * Exponential smoothing that moves the state 4% toward each new reading: a filtered 10 and a
     * reading of 20 give 10 + 0.04 * 10 = 10.4. When filteredData is null the raw array is
     * returned and becomes the filter state, which later calls update in place.
     */
    protected float[] lowPassFilter(float[] data, float[] filteredData) {

        final float ALPHA = 0.04f;

        if (filteredData == null) return data;
        for (int i = 0; i < data.length; i++) {
            filteredData[i] += ALPHA * (data[i] - filteredData[i]);
        }
        return filteredData;
    }

    /**This method takes a radius (in pixels) and returns a Bitmap of a circle with that radius*/
    private Bitmap createCircleBitmap(int radius, int colorRes) {
        // The bitmap is 2 * radius square; after the fill, a white 1 dp outline is stroked at
        // radius - width / 2 so it stays inside the bitmap: radius 17 px with a 2 px stroke draws
        // at 16, covering 15 to 17.
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), colorRes));
        paint.setAlpha(255);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);

        // create an empty bitmap onto which to draw the circle
        Bitmap bitmap = Bitmap.createBitmap(radius * 2, radius * 2, Bitmap.Config.ARGB_8888);
        // make a canvas from the bitmap
        Canvas canvas = new Canvas(bitmap);
        // draw circle onto the canvas
        canvas.drawCircle(radius, radius, radius, paint);

        paint.setColor(Color.WHITE);
        float outlineWidth = DisplayUtils.dpToPx(1, getContext());
        paint.setStrokeWidth(outlineWidth);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(radius, radius, radius - outlineWidth / 2, paint);

        return bitmap;
    }

}
