/*
 * Shows a sky plot of GNSS satellites that turns with the device heading, along with a
 * constellation legend, a satellite list and a UTC clock. onCreate builds the status callback and
 * location listener. onCreateView inflates the layout and scales the plot bitmaps to the smaller
 * screen side. onResume registers sensors, location updates and the status callback, and onPause
 * removes all of them. Sensor events yield a heading that feeds the linear compass and a short
 * rotation animation of the plot. The two nested static classes reach the fragment through weak
 * references and write into its public fields and views.
 */
package com.torlenex.android.polarisnavigation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * GnssStatus and GnssStatus.Callback exist only from API level 24.
 */
@TargetApi(24)
public class SatellitePositionsFragment2 extends Fragment implements SensorEventListener {

    private Display display;
    private LocationManager locationManager;
    private LocationListener locationListener;
    public ViewGroup rootView;
    private SatelliteStatusCallback gnssCallback;
    /**
     * Reused buffer that the status callback clears and refills with semicolon-separated satellite
     * records on each refresh.
     */
    public StringBuilder satelliteText;
    public Satellites satelliteView;
    public SensorManager sensorManager;
    public Sensor accelerometer;
    public Sensor magnetometer;
    public Sensor rotationVectorSensor;
    public float[] accelValues;
    public float[] magnetValues;
    /**
     * Index 0 holds the previous heading and index 1 the newest one. The rotation-vector branch
     * stores degrees here, while the accelerometer/magnetometer branch stores radians.
     */
    public Float[] headings = new Float[2];
    /**
     * Counts GNSS status events so that only every third one redraws. onPause resets it to 0, so
     * the first event after resuming refreshes at once.
     */
    public int eventCounter = 0;
    private LinearCompassView compassView;
    private float azimuth;
    public GnssStatus gnssStatus;
    private RotateAnimation rotateAnim;
    private Satellites satelliteSurface;
    public int screenSize;
    public int margin;
    /**
     * Starts as a zero-filled array rather than null, so the rotation-vector branch computes a
     * heading even before its first rotation event arrives.
     */
    public float[] rotationVectorValues = new float[5];
    public int satelliteCount = 0;
    /**
     * Selects which satellites the list text includes. 99 lists all of them, and 1, 3, 4, 5 or 6
     * keep only that constellation type. Any other value matches no case, so the list holds only
     * its header.
     */
    public int constellationFilter = 99;
    /**
     * True only when both the accelerometer and the magnetometer registered; used with
     * rotationVectorRegistered to decide whether the compass is shown.
     */
    private boolean sensorsRegistered = false;
    public boolean rotationVectorRegistered = false;


    /**
     * Draws the six legend dots, each with an 8.5dp radius. It does nothing before onCreateView
     * has stored rootView.
     */
    public void updateCircleIcons() {
        if (rootView == null) {
            return;
        }
        ImageView viewToBeUpdated = (ImageView)rootView.findViewById(R.id.usa_circle);
        viewToBeUpdated.setImageBitmap(createCircleBitmap(com.torlenex.android.polarisnavigation.DisplayUtils.dpToPx(8.5f, getContext()), R.color.turquoise));
        viewToBeUpdated = (ImageView)rootView.findViewById(R.id.russia_circle);
        viewToBeUpdated.setImageBitmap(createCircleBitmap(com.torlenex.android.polarisnavigation.DisplayUtils.dpToPx(8.5f, getContext()), R.color.brownish_red));
        viewToBeUpdated = (ImageView)rootView.findViewById(R.id.eu_circle);
        viewToBeUpdated.setImageBitmap(createCircleBitmap(com.torlenex.android.polarisnavigation.DisplayUtils.dpToPx(8.5f, getContext()), R.color.dark_lime));
        viewToBeUpdated = (ImageView)rootView.findViewById(R.id.china_circle);
        viewToBeUpdated.setImageBitmap(createCircleBitmap(com.torlenex.android.polarisnavigation.DisplayUtils.dpToPx(8.5f, getContext()), R.color.light_grey));
        viewToBeUpdated = (ImageView)rootView.findViewById(R.id.japan_circle);
        viewToBeUpdated.setImageBitmap(createCircleBitmap(com.torlenex.android.polarisnavigation.DisplayUtils.dpToPx(8.5f, getContext()), R.color.orange));
        viewToBeUpdated = (ImageView)rootView.findViewById(R.id.india_circle);
        viewToBeUpdated.setImageBitmap(createCircleBitmap(com.torlenex.android.polarisnavigation.DisplayUtils.dpToPx(8.5f, getContext()), R.color.fuchsia));
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no context the method returns early and leaves the callbacks unbuilt; the rest of
        // the lifecycle expects them to exist.
        Context context = getContext();
        if (context == null) {
            return;
        }
        satelliteText = new StringBuilder();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Built once here, then registered in onResume and removed in onPause, so the same
        // instances serve every resume.
        gnssCallback = new SatelliteStatusCallback(this);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new UtcTimeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the layout
        rootView = (ViewGroup)inflater.inflate(R.layout.satellite_positions_twenty_four_black, container, false);
        satelliteView = (Satellites) rootView.findViewById(R.id.surfaceView);

        Activity activity = getActivity();
        if (activity == null) {
            // The view is already inflated at this point, but returning null gives the fragment no
            // UI.
            return null;
        }

        display = activity.getWindowManager().getDefaultDisplay();
        Context context = getContext();
        if (context == null) {
            return null;
        }

        compassView = (LinearCompassView) rootView.findViewById(R.id.linear_compass);
        satelliteView.backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.satellite_bg);
        satelliteView.backgroundDrawable = getResources().getDrawable(R.drawable.satellite_bg);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The plot is sized from the smaller screen side. For a 1080x1920 screen, screenSize is
        // 1080, margin is 81 and the background becomes 918x918.
        screenSize = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
        margin = (int)(screenSize * 0.075);
        satelliteView.backgroundBitmap = Bitmap.createScaledBitmap(satelliteView.backgroundBitmap, screenSize - margin * 2, screenSize - margin * 2, false);

        //Set image for NINETY DEGREES, which is drawn on the surface view.

        satelliteView.ninetyDegreesBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ninety_degrees);
        // With a 918px plot, the scaled size is (int)(918*0.0895833) = 82 by (int)(918*0.04375) =
        // 40.
        satelliteView.ninetyDegreesBitmap = Bitmap.createScaledBitmap(satelliteView.ninetyDegreesBitmap, (int)((screenSize - margin * 2) * 0.08958333333333333), (int)((screenSize - margin * 2) * .04375), false);

        //Set image for NORTH
        satelliteView.northBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.north_red);
        // All four direction letters share this square size, for example (int)(918*0.1033333) = 94
        // for a 918px plot.
        int directionLetterWidth = (int)((screenSize - margin * 2) * .10333333333333333);
        satelliteView.northBitmap = Bitmap.createScaledBitmap(satelliteView.northBitmap, directionLetterWidth, directionLetterWidth, false);

        satelliteView.southBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.south_red);
        satelliteView.southBitmap = Bitmap.createScaledBitmap(satelliteView.southBitmap, directionLetterWidth, directionLetterWidth, false);

        satelliteView.eastBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.east_red);
        satelliteView.eastBitmap = Bitmap.createScaledBitmap(satelliteView.eastBitmap, directionLetterWidth, directionLetterWidth, false);

        satelliteView.westBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.west_red);
        satelliteView.westBitmap = Bitmap.createScaledBitmap(satelliteView.westBitmap, directionLetterWidth, directionLetterWidth, false);


        View keyView = rootView.findViewById(R.id.sat_type_key);
        View countView = rootView.findViewById(R.id.satellite_count);

        SwitchCompat output = (SwitchCompat) rootView.findViewById(R.id.switch_satellites);
        output.setTrackResource(R.drawable.switch_track);

        output.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (satelliteView == null) {
                    return;
                }
                // The switch shows satellites when checked, so the hidden flag is its inverse.
                satelliteView.satellitesHidden = !isChecked;
            }
        });

        updateCircleIcons();
        // Once laid out, move the satellite view below the key if it overlaps and shrink it if it leaves too little room above the count
        ViewTreeObserver test = rootView.getViewTreeObserver();
        test.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // done makes the shrink happen at most once. The counter limits the listener to four
            // layout passes before it removes itself.
            boolean done = false;
            int test = 0;
            @Override
            public void onGlobalLayout() {

                Context context = getContext();
                if (context == null) {
                    return;
                }
                // If the plot sits less than 30dp below the legend key, the plot is re-anchored
                // below the key with a 30dp top margin.
                int diff = satelliteView.getTop() - keyView.getBottom();
                if (diff < com.torlenex.android.polarisnavigation.DisplayUtils.dpToPx(30, context)) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) satelliteView.getLayoutParams();
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
                    params.addRule(RelativeLayout.BELOW, R.id.sat_type_key);
                    params.topMargin = com.torlenex.android.polarisnavigation.DisplayUtils.dpToPx(30, context);
                    satelliteView.setLayoutParams(params);
                    rootView.invalidate();
                }
                int satHeight = satelliteView.backgroundBitmap.getHeight();
                int reduceParam = com.torlenex.android.polarisnavigation.DisplayUtils.dpToPx(10, context);
                diff = countView.getTop() - satelliteView.getBottom();
                // Shrinks the plot in 10dp steps until at least 120dp remain above the count text.
                // For example, at density 1 a gap of 95 becomes 105, 115 and then 125, so the
                // bitmap loses 30px on each side. The loop always ends because diff grows on every
                // step.
                while (diff < com.torlenex.android.polarisnavigation.DisplayUtils.dpToPx(120, context) && !done) {
                    satHeight -= reduceParam;
                    diff += reduceParam;
                    if (diff >= com.torlenex.android.polarisnavigation.DisplayUtils.dpToPx(120, context)) {
                        satelliteView.backgroundBitmap = Bitmap.createScaledBitmap(satelliteView.backgroundBitmap, satHeight, satHeight, false);
                        satelliteView.updateBackground();
                        satelliteView.invalidate();
                        rootView.invalidate();
                        done = true;
                    }
                }

                test++;
                // On the fourth layout pass, the compass is hidden if the plot overlaps it, and
                // the listener detaches.
                if (test >= 4) {
                    ViewTreeObserver obs = rootView.getViewTreeObserver();
                    if (compassView.getTop() < satelliteView.getBottom()) {
                        compassView.setVisibility(View.INVISIBLE);
                        rootView.findViewById(R.id.linear_compass_bevel).setVisibility(View.INVISIBLE);
                    }

                    if (obs.isAlive()) {
                        obs.removeOnGlobalLayoutListener(this);
                    }

                }
            }
        });

        satelliteSurface = satelliteView;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // The rotation-vector sensor is looked up only when the helper says the device has one;
        // otherwise it stays null, and onResume uses the accelerometer and magnetometer.
        if (GridGPS.hasRotationSensor(getContext())) {
            rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        }
        // Both headings start at 0 so the first animation rotates from north.
        headings[1] = 0f;
        headings[0] = 0f;

        return rootView;
    }



    @Override
    public void onDetach() {
        super.onDetach();

    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes everything onResume registers; otherwise sensor, location and GNSS events would
        // keep reaching a paused fragment.
        sensorManager.unregisterListener(this);
        locationManager.removeUpdates(locationListener);
        locationManager.unregisterGnssStatusCallback(gnssCallback);
        eventCounter = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        if (context == null) {
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        sharedPreferences.getString("theme_pref", "light");

        View view = rootView.findViewById(R.id.satellite_layout);
        TextView time = (TextView) rootView.findViewById(R.id.utc_time);
        TextView countView = (TextView) rootView.findViewById(R.id.satellite_count);

        view.setBackgroundResource(R.color.black);
        time.setTextColor(Color.WHITE);
        countView.setTextColor(ContextCompat.getColor(context, R.color.cream));

        // Rebuilds the plot background at full size, screenSize minus both margins, on every
        // resume.
        satelliteView.backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.satellite_bg);
        Drawable drawable = getResources().getDrawable(R.drawable.satellite_bg);
        satelliteView.backgroundDrawable = drawable;
        satelliteView.backgroundBitmap = Bitmap.createScaledBitmap(satelliteView.backgroundBitmap, screenSize - margin * 2, screenSize - margin * 2, false);
        satelliteView.setOutlineColors(0);

        satelliteView.ninetyDegreesBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ninety_degrees);
        satelliteView.ninetyDegreesBitmap = Bitmap.createScaledBitmap(satelliteView.ninetyDegreesBitmap, (int)((screenSize - margin * 2) * 0.08958333333333333), (int)((screenSize - margin * 2) * .04375), false);

        // The accelerometer and magnetometer are used when both exist and there is no usable
        // rotation-vector sensor. Otherwise the rotation-vector sensor is tried at the fastest
        // rate, falling back to the accelerometer and magnetometer if its registration fails.
        if (accelerometer != null && magnetometer != null && (!GridGPS.hasRotationSensor(getContext()) || rotationVectorSensor == null)) {


            boolean accelSuccess = sensorManager.registerListener(this, accelerometer,
                    SensorManager.SENSOR_DELAY_GAME);
            boolean magnetSuccess = sensorManager.registerListener(this, magnetometer,
                    SensorManager.SENSOR_DELAY_GAME);
            if (accelSuccess & magnetSuccess) {
                sensorsRegistered = true;
            }

        } else {


            rotationVectorRegistered = sensorManager.registerListener(this, rotationVectorSensor,
                    SensorManager.SENSOR_DELAY_FASTEST);
            if (!rotationVectorRegistered) {
                boolean accelSuccess = sensorManager.registerListener(this, accelerometer,
                        SensorManager.SENSOR_DELAY_GAME);
                boolean magnetSuccess = sensorManager.registerListener(this, magnetometer,
                        SensorManager.SENSOR_DELAY_GAME);
                if (accelSuccess & magnetSuccess) {
                    sensorsRegistered = true;
                }
            }

        }

        // When no heading source is registered, the compass and its bevel are hidden instead of
        // showing a fixed reading.
        if (!rotationVectorRegistered && !sensorsRegistered) {
            compassView.setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.linear_compass_bevel).setVisibility(View.INVISIBLE);
        }


        satelliteSurface = (Satellites) rootView.findViewById(R.id.surfaceView);
        // A zero-duration, zero-angle rotation clears any rotation left from a previous session,
        // so the plot starts unrotated.
        rotateAnim = new RotateAnimation(0f, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
        rotateAnim.setDuration(0);
        satelliteSurface.startAnimation(rotateAnim);

        try {
            // Asks for GPS fixes at most every 1000ms with no minimum distance; each fix updates
            // the UTC clock.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.0f, locationListener);
        } catch (SecurityException e) {
            // location permission not granted
        }

        try {
            // If registration throws, the clock and satellite list stay as they were.
            locationManager.registerGnssStatusCallback(gnssCallback);
        } catch (SecurityException e) {
            // location permission not granted
        }

    }




    @Override
    public void onSensorChanged(SensorEvent event) {
        if (rotationVectorSensor != null && rotationVectorRegistered) {
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                // The values are copied because the framework may reuse the event's array.
                rotationVectorValues = event.values.clone();
            }

            if (rotationVectorValues != null) {

                float[] rotationMatrix = new float[16];
                float[] orientationValues = new float[3];


                SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVectorValues);
                SensorManager.getOrientation(rotationMatrix, orientationValues);

                // Converts the azimuth from radians to degrees in the range 0 to 360. For example,
                // -0.5 rad becomes -28.65° and then 331.35°.
                if (orientationValues[0] >= 0) {
                    headings[1] = orientationValues[0] * 57.29578f;
                } else {
                    headings[1] = (360.0f + orientationValues[0] * 57.29578f);
                }

                azimuth = headings[1];
                compassView.setHeading(azimuth, 0);
                compassView.invalidate();

                animateCompass(headings[1] - headings[0], headings[0], headings[1]);
                headings[0] = headings[1];
            }
        } else {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Both readings are smoothed with lowPass, which keeps the previous array as its
                // state.
                accelValues = lowPass(event.values.clone(), accelValues);
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magnetValues = lowPass(event.values.clone(), magnetValues);
            }


            if (accelValues != null && magnetValues != null) {
                float[] r = new float[9];
                float[] I = new float[9];
                float[] R2 = new float[9];
                boolean success = SensorManager.getRotationMatrix(r, I, accelValues, magnetValues);

                if (success) {
                    // Remaps the rotation matrix to the current screen rotation so that the
                    // heading follows the screen's top edge rather than the device's natural
                    // orientation.
                    switch (display.getRotation()) {
                        case Surface.ROTATION_0:
                            R2 = r.clone();
                            break;
                        case Surface.ROTATION_90:
                            SensorManager.remapCoordinateSystem(r,
                                    SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, R2);
                            break;
                        case Surface.ROTATION_180:
                            SensorManager.remapCoordinateSystem(r,
                                    SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, R2);
                            break;
                        case Surface.ROTATION_270:
                            SensorManager.remapCoordinateSystem(r,
                                    SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, R2);
                            break;
                        default:
                            break;
                    }
                    float[] values = new float[3];
                    SensorManager.getOrientation(R2, values);
                    headings[1] = values[0];

                    // Moves negative azimuths into 0 to 2π. For example, -1.0 rad becomes 5.283
                    // rad, which the next step turns into 302.7°.
                    if (headings[1] < 0.00) {
                        headings[1] = (float)(headings[1] + Math.PI * 2);
                    }

                    azimuth = (float)(headings[1] * 180.0f / Math.PI);
                    compassView.setHeading(azimuth, 0);
                    compassView.invalidate();
                    // The change since the last event, in degrees, decides which wrap-around case
                    // animateCompass uses.
                    float incrementX = (float)((headings[1] - headings[0]) * 57.29577951308232);
                    float startDegree = (float)(headings[0] * 180.0f / Math.PI);
                    float endDegree = (float)(headings[1] * 180.0f / Math.PI);


                    animateCompass(incrementX, startDegree, endDegree);
                    headings[0] = headings[1];
                }
            }
        }
    }  //end of onSensorChanged


    /**
     * Rotates the plot about its centre by the negative heading, so that directions on the plot
     * stay fixed while the device turns. Each 42ms animation keeps its end angle through
     * fill-after, and the next event starts from the previous end angle.
     */
    public void animateCompass(float incrementX, float animStart, float animEnd) {
        // Before the plot has been measured, the pivot would be 0,0, so no animation is started.
        if (satelliteView.viewWidth == 0) {
            return;
        }

        if (Math.abs(incrementX) > 0) {
            float pivotX = satelliteView.viewWidth/2;
            float pivotY = satelliteView.viewHeight/2;
            if (satelliteSurface == null) {
                satelliteSurface = (Satellites) rootView.findViewById(R.id.surfaceView);
            }

            // Jump across north going upward. For a start of 10° and an end of 350°, the increment
            // is 340, so the rotation runs from -10° to (360 % 340) - 10 = 10°.
            if (incrementX > 180) {

                rotateAnim = new RotateAnimation(animStart * -1f, ((360f % (animEnd - animStart))) - animStart, Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY);
                rotateAnim.setDuration(42);
                LinearInterpolator linearInterpolator = new LinearInterpolator();
                rotateAnim.setInterpolator(linearInterpolator);
                rotateAnim.setFillEnabled(true);
                rotateAnim.setFillAfter(true);
                satelliteSurface.startAnimation(rotateAnim);
            } else if (incrementX < -180) {


                // Jump across north going downward. For a start of 350° and an end of 10°, the
                // rotation runs from 360 - 350 = 10° to -10°.
                rotateAnim = new RotateAnimation(360 - animStart, -1 * animEnd, Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY);
                rotateAnim.setDuration(42);
                LinearInterpolator linearInterpolator = new LinearInterpolator();
                rotateAnim.setInterpolator(linearInterpolator);
                rotateAnim.setFillEnabled(true);
                rotateAnim.setFillAfter(true);
                satelliteSurface.startAnimation(rotateAnim);

            } else {

                rotateAnim = new RotateAnimation(animStart * -1f, -1f * animEnd, Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY);
                rotateAnim.setDuration(42);
                LinearInterpolator linearInterpolator = new LinearInterpolator();
                rotateAnim.setInterpolator(linearInterpolator);
                rotateAnim.setFillEnabled(true);
                rotateAnim.setFillAfter(true);
                satelliteSurface.startAnimation(rotateAnim);
            }
        } else {
            // With no change in heading, no animation is started.
            headings[1] = headings[0];
        }
    }


    /**
     * An exponential filter with weight 0.04: each new sample moves the state 4% of the way toward
     * it. For example, a state of 10 and an input of 20 give 10.4. A null state returns the input
     * array itself, which then becomes the state. The output array is changed in place and must be
     * at least as long as the input.
     */
    protected float[] lowPass(float[] input, float[] output) {
        if (output == null) return input;

        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + .04f * (input[i] - output[i]);
        }
        return output;
    }


    /**
     * The radius is in pixels, and the bitmap is a square with sides twice the radius. At density
     * 2, 8.5dp gives a radius of 17, a 34x34 bitmap and a 2px border drawn at radius 16, so the
     * stroke stays inside the bitmap.
     */
    private Bitmap createCircleBitmap(int radius, int color) {
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(),color));
        paint.setAlpha(0xff);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);

        //Create bitmap
        Bitmap b = Bitmap.createBitmap(radius+radius, radius+radius, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawCircle(radius, radius, radius, paint);

        // Now create a border around the circle
        paint.setColor(Color.WHITE);
        // setting the width of the border
        float strokeWidth = com.torlenex.android.polarisnavigation.DisplayUtils.dpToPx(1, getContext());
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        // drawing the circle border in the canvas
        canvas.drawCircle(radius, radius, radius-strokeWidth/2, paint);

        return b;

    }



    /**
     * Holds the fragment only weakly, so the registered callback does not keep it reachable. Once
     * the fragment is collected, every event does nothing.
     */
    public static class SatelliteStatusCallback extends GnssStatus.Callback {
        WeakReference<SatellitePositionsFragment2> fragmentRef;
        public SatelliteStatusCallback(SatellitePositionsFragment2 fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }


        @Override
        public void onStarted() {
            super.onStarted();
        }

        @Override
        public void onStopped() {
            super.onStopped();
        }

        @Override
        public void onFirstFix(int ttffMillis) {
            super.onFirstFix(ttffMillis);
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {

            SatellitePositionsFragment2 fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            if (fragment.getActivity() == null) {
                return;
            }

            Context context = fragment.getContext();
            if (context == null) {
                return;
            }
            // Only events whose count is a multiple of 3 rebuild the text and redraw. Early
            // returns above skip the increment, so the next event retries.
            if (fragment.eventCounter % 3 == 0) {
                // The latest status is stored on the fragment before the plot is invalidated.
                fragment.gnssStatus = status;

                if (fragment.satelliteView == null) {
                    fragment.satelliteView = (Satellites) fragment.rootView.findViewById(R.id.surfaceView);
                }
                if (fragment.satelliteView == null) {
                    return;
                }
                fragment.satelliteView.invalidate();

                //creating the text field entry

                StringBuilder sb = fragment.satelliteText;
                sb.delete(0, sb.length());
                int satelliteNumber;
                int azimuth;
                int elevation;
                int constellationType;
                int totalSateliiteCount = 0;
                // Each record that follows has the form svid,type,azimuth°,elevation°,+ or -
                // followed by a semicolon. For example, satellite 12 of type 1 at 145.7° azimuth
                // and 30.2° elevation, used in the fix, gives "12,1,145°,30°,+;". The angles are
                // truncated by the int casts.
                sb.append("SAT ID,AZIM ,ELEV ,+" + " / -;");
                fragment.satelliteCount = status.getSatelliteCount();

                for (int i = 0; i < fragment.satelliteCount; i++) {
                    // The used-in-fix count covers every satellite, whatever constellationFilter
                    // is set to.
                    if (status.usedInFix(i)) {
                        totalSateliiteCount++;
                    }
                    satelliteNumber = status.getSvid(i);
                    azimuth = (int)status.getAzimuthDegrees(i);
                    elevation = (int)status.getElevationDegrees(i);
                    boolean positive = status.usedInFix(i);
                    constellationType = status.getConstellationType(i);

                    switch (fragment.constellationFilter) {
                        case (99):
                            sb.append(String.valueOf(satelliteNumber) + "," + String.valueOf(constellationType) + "," + String.valueOf(azimuth) + "°" + "," + String.valueOf(elevation) + "°" + ",");
                            if (positive) {
                                sb.append("+;");
                            } else {
                                sb.append("-;");
                            }
                            break;
                        case 1:
                            if (constellationType == 1) { //1 = American GPS;
                                sb.append(String.valueOf(satelliteNumber) + "," + String.valueOf(constellationType) + "," + String.valueOf(azimuth) + "°"  + "," + String.valueOf(elevation) + "°" + ",");
                                if (positive) {
                                    sb.append("+;");
                                } else {
                                    sb.append("-;");
                                }
                            }
                            break;

                        case 3:
                            if (constellationType == 3) { //3 = Russian GLONASS;
                                sb.append(String.valueOf(satelliteNumber) + "," + String.valueOf(constellationType) + "," + String.valueOf(azimuth) + "°"  + "," + String.valueOf(elevation) + "°" + ",");
                                if (positive) {
                                    sb.append("+;");
                                } else {
                                    sb.append("-;");
                                }
                            }
                            break;
                        case 4:
                            if (constellationType == 4) { //4 = Japanese QZSS;
                                sb.append(String.valueOf(satelliteNumber) + "," + String.valueOf(constellationType) + "," + String.valueOf(azimuth) + "°"  + "," + String.valueOf(elevation) + "°" + ",");
                                if (positive) {
                                    sb.append("+;");
                                } else {
                                    sb.append("-;");
                                }
                            }
                            break;
                        case 5:
                            if (constellationType == 5) { //5 = Chinese BeiDou;
                                sb.append(String.valueOf(satelliteNumber) + "," + String.valueOf(constellationType) + "," + String.valueOf(azimuth) + "°"  + "," + String.valueOf(elevation) + "°" + ",");
                                if (positive) {
                                    sb.append("+;");
                                } else {
                                    sb.append("-;");
                                }
                            }
                            break;
                        case 6:
                            if (constellationType == 6) { //6 = European Galileo;
                                sb.append(String.valueOf(satelliteNumber) + "," + String.valueOf(constellationType) + "," + String.valueOf(azimuth) + "°"  + "," + String.valueOf(elevation) + "°" + ",");
                                if (positive) {
                                    sb.append("+;");
                                } else {
                                    sb.append("-;");
                                }
                            }
                            break;

                    }

                }


                TextView satCountView = (TextView) fragment.rootView.findViewById(R.id.satellite_count);
                // Shows the number of satellites used in the fix against the total reported, for
                // example 8/23.
                satCountView.setText(context.getApplicationContext().getResources().getString(R.string.number_of_satellites_used) + totalSateliiteCount + "/" + fragment.satelliteCount);
            }
            fragment.eventCounter++;
        }
    }
    public static class UtcTimeListener implements LocationListener {
        private WeakReference<SatellitePositionsFragment2> activityRef;
        public UtcTimeListener(SatellitePositionsFragment2 fragment) {
            activityRef = new WeakReference<>(fragment);
        }

        @Override
        public void onLocationChanged(Location location) {
            SatellitePositionsFragment2 fragment = activityRef.get();
            if (fragment == null) {
                return;
            }
            // The fix time is milliseconds since the epoch and is formatted as a medium date and
            // time in the default locale.
            Long timeGPS = location.getTime();
            Date timeGPS2 = new Date(timeGPS);
            DateFormat timeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
            TimeZone zapZoop = TimeZone.getTimeZone("BULYA_BABY");
            timeFormat.setTimeZone(zapZoop);
            String utc = "UTC/GMT: " + timeFormat.format(timeGPS2);
            // rootView must already exist, because updates start only in onResume.
            TextView utcView = (TextView) fragment.rootView.findViewById(R.id.utc_time);
            utcView.setText(utc);

        }

        /**
         * The remaining LocationListener callbacks are left empty; only fixes change the display.
         */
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
}
