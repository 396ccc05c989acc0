package com.torlenex.android.polarisnavigation;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.g_2;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.h;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrailII extends AppCompatActivity implements OnMapReadyCallback, LocationListener, SensorEventListener,
        GoogleMap.b_2, GoogleMap.g_2, GoogleMap.f_2, GoogleMap.h, FontSizeDialog.FontSizeListener,
        FontSizeDialog.OnLayoutRefreshListener, TrailDialogListener, OnMapsSdkInitializedCallback {
    private MapView mapView;
    private GoogleMap googleMap;

    private LatLng lastCenter;
    private SharedPreferences prefs;


    public SQLiteDatabase database;
    private Location lastLocation;
    private ArrayList<Marker> markers2;
    private ArrayList<Marker> markers3;
    private ArrayList<LatLng> routePoints;


    public SensorManager sensorManager;
    public Sensor accelerometer;
    public Sensor magnetometer;

    /**
     * Holds marker_animation_pref and mirrors compassArrowView.pulseEnabled. Camera following is
     * autoCenterOn.
     */
    public boolean autoCenter = true;

    private LatLng defaultCenter;
    private String unitSystem = "U.S.";
    private int toolSet = 0;
    private Marker startMarker;
    private Marker endMarker;
    private boolean magneticMapControl = false;

    public String activeTable = "";
    public String gpsFrequencyPref = "1000";
    public int gpsSamplingMs = 1000;
    public String trailNameFromExtras;
    private String photoPath;
    public TextView detailText;

    /**
     * Copy-on-write lists give readers a snapshot. Iterating while points are appended never
     * throws ConcurrentModificationException.
     */
    public CopyOnWriteArrayList<Integer> altitudes;
    private Bundle savedState;

    public Drawable recordOnDrawable;
    public Drawable dontRotateDrawable;
    public ImageView recordIcon;
    private MenuItem optionsMenuItem;
    public CopyOnWriteArrayList<LatLng> trailPoints;

    private h trailPolyline;
    private h locationMarker;
    private double lastZoomLevel;



    public double gapBearing = 999;
    private TextView infoText;


    public boolean mayResumeRecording = false;
    private CompassArrowView compassArrowView;

    private boolean hasMagnetometer = false;
    private boolean sensorsRegistered = false;
    private Sensor orientationSensor;

    public double altitudeOffset = 0;
    public boolean enableTrailMarkers = true;

    private View fadeTarget;
    private View settingsButton;
    private View markersButton;
    private View mapLayersButton;
    private View animatedView;
    public boolean hasAltitude = true;
    private boolean decimated = false;
    public boolean isRecording = false;


    private LinearCompassView linearCompass;
    private int unitIndex = 0;
    private AlphaAnimation fadeAnimation2;
    private AlphaAnimation fadeAnimation;
    private Handler handler;
    private float compassRotation;
    private View[] animatedViews;
    private View[] buttonViews;
    private Display display;
    private float zoomLevel = 13;
    private View bottomPanel;

    public Float[] headings = new Float[2];
    private long lastUpdateTime2 = 0;
    private String coordinateFormat = "degrees";

    public String waypointName2;
    public String googleLatLngString;
    private int trimmedTrailSize;
    private boolean trailWasTrimmed = false;
    private boolean magnetDialogShown;
    private int mapOrientation = 0;
    private LatLng centerLatLng;
    private LocationManager locationManager;
    private g_2 projection;
    private LegacyNmeaListener legacyNmeaListener;
    @TargetApi(24)
    private NmeaAltitudeListener nmeaListener24;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
        savedState = savedInstanceState;
        Bundle extras = getIntent().getExtras();
        // Fallback map center, used when there is no saved state and no trail rows.
        defaultCenter = new LatLng(34, -106);


        if (extras != null) {
            autoCenterOn = extras.getBoolean("autoCenterOn", false);
            zoomLevel = (float) extras.getInt("zoom_level", 18);
            trailNameFromExtras = trailName = extras.getString("trailName");
            extrasTableName = tableName = extras.getString("tableName");
        }
        // Saved state is read after the extras, so after a recreation its values override the
        // intent's.
        if (savedInstanceState != null) {
            zoomLevel = savedInstanceState.getFloat("zoom_level", 18);
            // When no center was saved, the default center's coordinates are used.
            double centerLat = savedInstanceState.getDouble("lastCenterLat", defaultCenter.a);
            double centerLng = savedInstanceState.getDouble("lastCenterLon", defaultCenter.b);
            lastCenter = new LatLng(centerLat, centerLng);
            autoCenterOn = savedInstanceState.getBoolean("autoCenterOn", false);
            // If the bundle lacks tableName, the value from the extras is kept.
            tableName = savedInstanceState.getString("tableName", tableName);
            // getString returns null when the key is absent, which replaces the initial value of
            // noTrailCode.
            noTrailCode = savedInstanceState.getString("nameOfTrailTableInProgress");
            mayResumeRecording = savedInstanceState.getBoolean("mayResumeRecordingWithoutExiting");
            trailNameFromExtras = savedInstanceState.getString("trailNameFromExtras");
            extrasTableName = savedInstanceState.getString("tableNameFromExtras");
            waypointName = savedInstanceState.getString("waypointName");
            waypointPictureTaken = savedInstanceState.getBoolean("waypointPictureTaken");
            photoPath = savedInstanceState.getString("pathToPictureFile");
            lastLat = savedInstanceState.getDouble("rawLat", lastLat);
            lastLng = savedInstanceState.getDouble("rawLng", lastLng);

        }
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String choice = prefs.getString("language_pref", "system");
        // The language choice is applied before setContentView, so the layout is inflated
        // afterwards.
        new LanguageConfigurator(this).apply(choice);


        setContentView(R.layout.trail_2_layout);
        magneticMapControl = prefs.getBoolean("magnetic_map_control", false);

        distanceText = (TextView) findViewById(R.id.distance_report);
        infoText = (TextView) findViewById(R.id.trail_statistics);

        bottomPanel = findViewById(R.id.compass_needle);

        linearCompass = (LinearCompassView) findViewById(R.id.linear_compass);
        animatedViews = new View[]{linearCompass, findViewById(R.id.linear_compass_background),
            findViewById(R.id.linear_compass_bevel)};

        enableTrailMarkers = prefs.getBoolean("enable_trail_markers", true);
        unitSystem = prefs.getString("unit_pref", "U.S.");
        coordinateFormat = prefs.getString("coordinate_pref", "degrees");
        altitudes = new CopyOnWriteArrayList<Integer>();
        trailPoints = new CopyOnWriteArrayList<LatLng>();
        markers3 = new ArrayList<Marker>();

        compassArrowView = new CompassArrowView(this);



        TextView titleView3 = (TextView) findViewById(R.id.trail_title);
        titleView3.setText(trailName);

        display = getWindowManager().getDefaultDisplay();

        database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);

        // Table that remembers which trail table is being recorded to
        database.execSQL("CREATE TABLE IF NOT EXISTS ActiveTable (TableName TEXT, Recording INTEGER);");

        Cursor cursor = database.rawQuery("SELECT TableName, Recording FROM ActiveTable", null);

        // Only the first ActiveTable row is used. Recording 0 means not recording, and any other
        // value means a recording is in progress.
        if (cursor.moveToFirst()) {

            //Retrieve the name of the trail table being recorded to, and remember it
            activeTable = cursor.getString(cursor.getColumnIndex("TableName"));

            int recording = cursor.getInt(cursor.getColumnIndex("Recording"));
            if (recording == 0) {
                isRecording = false;

            } else {
                isRecording = true;
                Cursor waypointCursor1 = database.rawQuery("SELECT Name, Lat, Lng FROM " + tableName, null);
                if (waypointCursor1.getCount() > 0) {

                    waypointCursor1.moveToFirst();
                    trailName = waypointCursor1.getString(waypointCursor1.getColumnIndex("Name"));
                }
                waypointCursor1.close();
            }
            cursor.close();

        } else {
            isRecording = false;
        }

        recordIcon = (ImageView) findViewById(R.id.recording_light);

        recordIcon.setVisibility(View.VISIBLE);
        recordOnDrawable = getApplicationContext().getResources().getDrawable(
                R.drawable.record_on);
        dontRotateDrawable = getApplicationContext().getResources().getDrawable(
                R.drawable.record_off);


        // Whether tableName has an Altitude column decides the schema used below and the columns
        // selected when reading it.
        hasAltitude = hasColumn(tableName, "Altitude");
        lockButton = findViewById(R.id.zoom_holder);
        fadeTarget = findViewById(R.id.rotation_control);
        markersButton = findViewById(R.id.show_hide_markers_button);
        animatedView = findViewById(R.id.gps_button);

        handler = new Handler();
        // fadeAnimation2 fades out and fadeAnimation fades in, each over 600 ms. fillAfter keeps
        // the view at the final alpha once the animation ends.
        fadeAnimation2 = new AlphaAnimation(1f, 0f);
        fadeAnimation2.setFillAfter(true);
        fadeAnimation2.setDuration(600);

        fadeAnimation = new AlphaAnimation(0f, 1f);
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setDuration(600);

        detailText = (TextView) findViewById(R.id.trail_statistics);

        float textSize = prefs.getFloat("map_title_font_size", 20f);
        titleView3.setTextSize(textSize);

        detailText.setTextSize(textSize);
        // A stored size of exactly 6.8 hides the statistics line altogether instead of drawing it.
        if (textSize == 6.8f) {
            detailText.setVisibility(View.GONE);
        }
        gpsFrequencyPref = prefs.getString("gps_sampling_frequency_pref", "1000");
        // parseInt throws if the stored sampling pref is not a whole number.
        gpsSamplingMs = Integer.parseInt(gpsFrequencyPref);

        // The database is reopened if it was closed, since the schema statements below need an
        // open handle.
        if (database == null || !database.isOpen()) {
            database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        // Creates the trail table if missing, so the SELECTs that follow do not fail on a fresh
        // trail.
        if (hasAltitude) {
            database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
        } else {
            database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL);");
        }
        // The cursor is closed at the end of the found-row branch only. When ActiveTable is empty
        // it is still open and is closed here.
        if (!cursor.isClosed()) {
            cursor.close();
        }

        Cursor waypointCursor;
        int cursorSize;
        if (!hasAltitude) {
            waypointCursor = database.rawQuery("SELECT Name, Lat, Lng FROM " + tableName, null);
            cursorSize = waypointCursor.getCount();
        } else {
            waypointCursor = database.rawQuery("SELECT Name, Lat, Lng, Altitude FROM " + tableName, null);
            cursorSize = waypointCursor.getCount();

        }

        if (cursorSize > 0) {
            waypointCursor.moveToFirst();
            // The first row's Lat and Lng are read as integers and divided by 1E6, so a stored
            // 34500000 becomes 34.5 degrees. With no rows, defaultCenter keeps its earlier value.
            double centerlatitude = waypointCursor.getInt(waypointCursor.getColumnIndex("Lat"));
            centerlatitude = centerlatitude / (double) 1E6;
            double centerlongitude = waypointCursor.getInt(waypointCursor.getColumnIndex("Lng"));
            centerlongitude = centerlongitude / (double) 1E6;
            defaultCenter = new LatLng(centerlatitude, centerlongitude);
        }
        waypointCursor.close();

        // Ensures the active recording table exists before it is queried. It uses the same
        // Altitude choice as tableName.
        if (isRecording) {
            if (hasAltitude) {
                database.execSQL("CREATE TABLE IF NOT EXISTS " + activeTable + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
            } else {
                database.execSQL("CREATE TABLE IF NOT EXISTS " + activeTable + " (Name TEXT, Lat REAL, Lng REAL);");
            }

            Cursor recordingCursor = database.rawQuery("SELECT Name, Lat, Lng FROM " + activeTable, null);
            if (recordingCursor.moveToFirst()) {
                recordingCursor.getString(recordingCursor.getColumnIndex("Name"));

            }
            recordingCursor.close();
        }


        gpsMarkerBitmap = BitmapFactory.decodeResource(getResources(),
               R.drawable.gps_marker);
        int width = DisplayUtils.dpToPx(26, this);
        // Keeps the marker's aspect ratio. 26 dp at density 2 is 52 px wide, and 52 × 1.4875 =
        // 77.35 is truncated to 77 px tall.
        int height = (int) (width * 1.4875);
        gpsMarkerBitmap = Bitmap.createScaledBitmap(gpsMarkerBitmap, width, height, false);

        // Index mapping: S.I. is 0, U.S. is 1, and any other value is 2. It must match the metric,
        // us and nautical menu cases.
        if (unitSystem.equals("S.I.")) {
            unitIndex = 0;
        } else if (unitSystem.equals("U.S.")) {
            unitIndex = 1;
        } else {
            unitIndex = 2;
        }

        markers2 = new ArrayList<Marker>();
        routePoints = new ArrayList<LatLng>();

        // Both headings start at 0 so readers never unbox a null Float.
        headings[1] = 0f;
        headings[0] = 0f;

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // This flag only controls whether the rotation switch is shown in the settings dialog.
        if (magnetometer != null) {
            hasMagnetometer = true;
        }

        // The rotation vector sensor is fetched only when GridGPS reports one. Otherwise
        // orientationSensor stays null and the accelerometer/magnetometer pair is used.
        if (GridGPS.hasRotationSensor(this)) {
            orientationSensor = sensorManager
                    .getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }

        compassSizePx = DisplayUtils.dpToPx((float) 124, this);

        new Handler();

        // Measuring tool 2 does not survive a restart. tool_set is rewritten as 0, and any
        // start/end markers and polyline are cleared.
        toolSet = prefs.getInt("tool_set", 0);
        if (toolSet == 2) {
            prefs.edit().putInt("tool_set", 0).commit();
            if (googleMap != null) {
                if (startMarker != null) {
                    startMarker.e();
                    startMarker = null;
                }
                if (endMarker != null) {
                    endMarker.e();
                    endMarker = null;
                }
                if (trailPolyline != null) {
                    trailPolyline.b();

                }
            }
            toolSet = 0;
        }


        settingsButton = findViewById(R.id.settings_icon);
        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final Dialog dialog = new Dialog(TrailII.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.map_settings_dialog_layout);
                dialog.setCancelable(true);

                // Without a magnetometer, the map-rotation switch row is hidden.
                if (!hasMagnetometer) {
                    View holder = dialog.findViewById(R.id.switch_holder6);
                    holder.setVisibility(View.GONE);
                }


                final SwitchCompat mapRotatesSwitch = (SwitchCompat) dialog.findViewById(R.id.switch_map_rotates);
                final TextView rotatesSwitchTextView = (TextView) dialog.findViewById(R.id.switch_map_rotates_text_right);

                mapRotatesSwitch.setTrackResource(R.drawable.switch_track);
                // The orientation pref is re-read every time the dialog opens, so the switch shows
                // the stored state.
                mapOrientation = prefs.getInt("map_orientation", 0);
                if (mapOrientation == 1) {
                    mapRotatesSwitch.setChecked(true);
                    rotatesSwitchTextView.setTextColor(0xff00ff00);
                } else {
                    mapRotatesSwitch.setChecked(false);
                    rotatesSwitchTextView.setTextColor(0xff757575);
                }

                mapRotatesSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            rotatesSwitchTextView.setTextColor(0xff00ff00);
                            // map_orientation (int) and orientation_pref (string) are both written
                            // so the two prefs stay in step.
                            prefs.edit().putInt("map_orientation", 1).commit();
                            prefs.edit().putString("orientation_pref", "heading_up").commit();
                            mapOrientation = 1;
                            if (compassArrowView != null) {
                                compassArrowView.setBearing(0f);
                            }

                        } else {
                            rotatesSwitchTextView.setTextColor(0xff757575);
                            prefs.edit().putInt("map_orientation", 0).commit();
                            prefs.edit().putString("orientation_pref", "north_up").commit();
                            mapOrientation = 0;
                            if (googleMap != null) {
                                // North-up means bearing 0. The compass panel's rotation is reset
                                // to match.
                                CameraPosition.Builder newPos = new CameraPosition.Builder(googleMap.a());
                                newPos.a(0f);
                                googleMap.b(CameraUpdateFactory.newCameraPosition(newPos.a()));
                                if (bottomPanel != null) {
                                    bottomPanel.clearAnimation();
                                    bottomPanel.setRotation(0);
                                    compassRotation = 0;
                                }


                            }

                        }
                    }
                });
                final SwitchCompat measuringTool1Switch = (SwitchCompat) dialog.findViewById(R.id.switch_measuring_tool_1);
                measuringTool1Switch.setTrackResource(R.drawable.switch_track);
                final TextView measuringToolSwitchTextView1 = (TextView) dialog.findViewById(R.id.switch_measuring_tool_1_text_right);


                final SwitchCompat measuringTool2Switch = (SwitchCompat) dialog.findViewById(R.id.switch_measuring_tool_2);
                measuringTool2Switch.setTrackResource(R.drawable.switch_track);
                final TextView measuringToolSwitchTextView2 = (TextView) dialog.findViewById(R.id.switch_measuring_tool_2_text_right);



                if (toolSet == 1) {
                    measuringTool1Switch.setChecked(true);
                    measuringToolSwitchTextView1.setTextColor(0xff00ff00);
                } else {
                    measuringTool1Switch.setChecked(false);
                    measuringToolSwitchTextView1.setTextColor(0xff757575);
                }

                measuringTool1Switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            measuringToolSwitchTextView1.setTextColor(0xff00ff00);
                            measuringToolSwitchTextView2.setTextColor(0xff757575);
                            // Unchecking the other switch fires its listener, which writes
                            // tool_set 0 and sets toolSet to 0. The put of 1 must come after this
                            // call, or the stored value ends at 0.
                            measuringTool2Switch.setChecked(false);
                            prefs.edit().putInt("tool_set", 1).commit();
                            toolSet = 1;
                            findViewById(R.id.reticule).setVisibility(View.VISIBLE);
                            distanceText.setVisibility(View.VISIBLE);
                            if (startMarker != null) {
                                startMarker.e();
                                startMarker = null;
                            }
                            if (endMarker != null) {
                                endMarker.e();
                                endMarker = null;
                            }
                        } else {
                            measuringToolSwitchTextView1.setTextColor(0xff757575);
                            prefs.edit().putInt("tool_set", 0).commit();
                            toolSet = 0;
                            if (locationMarker != null) {
                                locationMarker.b();

                            }
                            if (trailPolyline != null) {
                                trailPolyline.b();
                            }

                            findViewById(R.id.reticule).setVisibility(View.INVISIBLE);
                            distanceText.setVisibility(View.INVISIBLE);
                        }
                    }
                });


                // Opening the dialog while tool 2 is not selected clears any leftover start/end
                // markers and the measuring polyline.
                if (toolSet == 2) {
                    measuringTool2Switch.setChecked(true);
                    measuringToolSwitchTextView2.setTextColor(0xff00ff00);
                } else {
                    measuringTool2Switch.setChecked(false);
                    measuringToolSwitchTextView2.setTextColor(0xff757575);
                    if (startMarker != null) {
                        startMarker.e();
                        startMarker = null;
                    }
                    if (endMarker != null) {
                        endMarker.e();
                        endMarker = null;
                    }
                    if (trailPolyline != null) {
                        trailPolyline.b();
                    }
                }

                measuringTool2Switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            measuringToolSwitchTextView2.setTextColor(0xff00ff00);
                            measuringToolSwitchTextView1.setTextColor(0xff757575);
                            // Same ordering rule as tool 1. Unchecking tool 1 runs its off branch,
                            // which stores 0 and hides the reticule and distance text, so tool_set
                            // 2 is written only after it.
                            measuringTool1Switch.setChecked(false);
                            prefs.edit().putInt("tool_set", 2).commit();
                            toolSet = 2;

                            showMeasureDialog();

                        } else {
                            distanceText.setVisibility(View.INVISIBLE);
                            measuringToolSwitchTextView2.setTextColor(0xff757575);
                            prefs.edit().putInt("tool_set", 0).commit();
                            toolSet = 0;
                            if (startMarker != null) {
                                startMarker.e();
                                startMarker = null;
                            }
                            if (endMarker != null) {
                                endMarker.e();
                                endMarker = null;
                            }
                            if (trailPolyline != null) {
                                trailPolyline.b();
                            }

                        }
                    }
                });



                final SwitchCompat animationSwitch = (SwitchCompat) dialog.findViewById(R.id.switch_map_animations);
                animationSwitch.setTrackResource(R.drawable.switch_track);
                final TextView animationDisplayTextView = (TextView) dialog.findViewById(R.id.switch_map_animations_text_right);

                // The stored pref is the inverse of the switch. True means animations on and the
                // switch off. The same value drives compassArrowView.pulseEnabled.
                autoCenter = prefs.getBoolean("marker_animation_pref", true);
                if (compassArrowView != null) {
                    compassArrowView.pulseEnabled = autoCenter;
                }
                if (autoCenter) {
                    animationSwitch.setChecked(false);
                    animationDisplayTextView.setTextColor(0xff757575);
                } else {
                    animationSwitch.setChecked(true);
                    animationDisplayTextView.setTextColor(0xff00ff00);
                }
                animationSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Stores !isChecked to keep the inverted meaning read at dialog open.
                        prefs.edit().putBoolean("marker_animation_pref", !isChecked).commit();
                        autoCenter = !isChecked;
                        if (compassArrowView != null) {
                            compassArrowView.pulseEnabled = !isChecked;
                        }
                        if (isChecked) {
                            animationDisplayTextView.setTextColor(0xff00ff00);
                        } else {
                            animationDisplayTextView.setTextColor(0xff757575);
                        }
                    }
                });



                final SwitchCompat controlSwitch = (SwitchCompat) dialog.findViewById(R.id.switch_controls);
                controlSwitch.setTrackResource(R.drawable.switch_track);
                if (prefs.getBoolean("magnetic_map_control", false)){
                    controlSwitch.setChecked(true);}
                controlSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Turning the control on or off always resets the compass panel's rotation
                        // to 0 first.
                        magneticMapControl = isChecked;
                        prefs.edit().putBoolean("magnetic_map_control", isChecked).commit();
                        if (bottomPanel != null) {
                            bottomPanel.clearAnimation();
                            bottomPanel.setRotation(0);
                            compassRotation = 0;
                        }

                        if (isChecked) {
                            // The rotation vector sensor is tried first at game rate. If it is
                            // absent or registration fails, accelerometer and magnetometer are
                            // registered at UI rate instead.
                            if (orientationSensor != null) {
                                sensorsRegistered = sensorManager.registerListener(TrailII.this,
                                        orientationSensor, SensorManager.SENSOR_DELAY_GAME);
                            }
                            if (!sensorsRegistered) {
                                sensorManager.registerListener(TrailII.this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                                sensorManager.registerListener(TrailII.this, magnetometer, SensorManager.SENSOR_DELAY_UI);
                            }
                            // Turning magnetic control on fades the linear compass overlays in,
                            // but only if they are not already drawn.
                            if (!linearCompass.drawingEnabled) {
                                linearCompass.drawingEnabled = true;
                                fadeOverlays(true, false, 500);
                            }
                        } else {
                            // unregisterListener with only the listener removes every sensor this
                            // activity registered, whichever path was used.
                            sensorManager.unregisterListener(TrailII.this);
                            if (googleMap != null) {
                                CameraPosition.Builder newPos = new CameraPosition.Builder(googleMap.a());
                                // Turning magnetic control off also puts the map back to north-up
                                // with bearing 0.
                                newPos.a(0);
                                googleMap.b(CameraUpdateFactory.newCameraPosition(newPos.a()));
                                if (linearCompass.drawingEnabled) {
                                    fadeOverlays(false, false, 500);
                                }
                            }
                            if (compassArrowView != null) {
                                compassArrowView.setBearing(0f);
                                compassArrowView.dotMode = true;

                            }
                        }
                    }
                });

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface paramDialogInterface) {
                        magnetDialogShown = false;
                    }
                });
                dialog.show();
                // The window background is made transparent after show(), once the dialog window
                // exists.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The magnet pulses only when magnetDialogShown is set and magnetic control is
                // off. Dismissing the dialog clears the flag.
                if (magnetDialogShown && !magneticMapControl) {
                    View magnet = dialog.findViewById(R.id.red_magnet);
                    ScaleAnimation scale = new ScaleAnimation(
                            1f, 1.3f, // Start and end values for the X axis scaling
                            1f, 1.3f, // Start and end values for the Y axis scaling
                            Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                            Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
                    scale.setDuration(2000);
                    scale.setFillAfter(true);
                    scale.setRepeatCount(Animation.INFINITE);
                    scale.setRepeatMode(Animation.RESTART);
                    // CycleInterpolator(1) runs one sine cycle per 2000 ms. Scale therefore goes 1
                    // → 1.3 → 1 → 0.7 → 1, restarting indefinitely.
                    scale.setInterpolator(new CycleInterpolator(1));
                    magnet.startAnimation(scale);
                }
            }
        });

        final View mapLayersButton = findViewById(R.id.map_layers_button);
        this.mapLayersButton = mapLayersButton;
        registerForContextMenu(mapLayersButton);
        mapLayersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapLayersButton.showContextMenu();
            }
        });

        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);


        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


        // Only one NMEA listener is built, picked by API level, because OnNmeaMessageListener
        // exists only from API 24.
        if (Build.VERSION.SDK_INT >= 24) {
            nmeaListener24 = new NmeaAltitudeListener(this);

        } else {
            legacyNmeaListener = new LegacyNmeaListener(this);
        }


        mapView = (MapView) findViewById(R.id.map_view);
        mapView.a(savedInstanceState);
        mapView.getMapAsync(this);

        // With a saved position, a synthetic Location is fed through onLocationChanged. This
        // redraws from the last known point before any real fix arrives.
        if (lastLat != 999) {
            centerLatLng = new LatLng(lastLat, lastLng);
            Location dummy = new Location("SatelliteCheck");
            dummy.setLatitude(lastLat);
            dummy.setLongitude(lastLng);
            onLocationChanged(dummy);
        }

        final View menuDots = findViewById(R.id.menu_dots);
        final PopupMenu menu = new PopupMenu(this, menuDots);
        menu.inflate(R.menu.trail_popup_menu);
        optionsMenuItem = menu.getMenu().findItem(R.id.record_button);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.map_all_trails:
                        restartTrailTask();
                        break;
                    case R.id.profile: {
                        boolean hasStoredAltitude = false;
                        if (hasAltitude) {
                            if (database == null || !database.isOpen()) {
                                database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
                            }
                            Cursor altitudeCursor = database.rawQuery("SELECT Name, Lat, Lng, Altitude FROM "
                                    + tableName, null);
                            // Only the first row's Altitude is checked. A value of -1000 or below
                            // counts as no stored altitude.
                            if (altitudeCursor.moveToFirst()
                                    && altitudeCursor.getFloat(altitudeCursor.getColumnIndex("Altitude")) > -1000f) {
                                hasStoredAltitude = true;
                            }
                            altitudeCursor.close();
                        }
                        // The elevation profile needs a network connection unless altitudes are
                        // already stored in the table.
                        if (!isNetworkConnected() && !hasStoredAltitude) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(TrailII.this);
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(R.string.internet_connection_required);
                            builder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.show();
                            break;
                        }
                        // A profile needs at least 3 trail points. With fewer, a message is shown
                        // and GraphScreen is not started.
                        if (trailPoints.size() < 3) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(TrailII.this);
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(R.string.trail_is_too_short);
                            builder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.show();
                            break;
                        }
                        Intent intent = new Intent(TrailII.this, GraphScreen.class);
                        intent.putExtra("googleLatLngString", googleLatLngString);
                        intent.putExtra("trimmedTrailSize", trimmedTrailSize);
                        intent.putExtra("trailName", trailName);
                        intent.putExtra("trailWasTrimmed", trailWasTrimmed);
                        intent.putExtra("tableName", tableName);
                        if (googleMap != null) {
                            LatLng target = googleMap.a().a;
                            float zoom = googleMap.a().b;
                            if (prefs == null) {
                                prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            }
                            // Camera target and zoom are saved as floats before GraphScreen
                            // starts. The cast keeps about 7 significant digits, so longitude
                            // -106.123456789 is stored near -106.12346.
                            prefs.edit().putFloat("trailII_last_lat", (float) target.a)
                                    .putFloat("trailII_last_lon", (float) target.b).putFloat("trailII_last_zoom", zoom)
                                    .commit();
                        }
                        startActivity(intent);
                        break;
                    }
                    case R.id.font_size:
                        FontSizeDialog fontSizeDialog = new FontSizeDialog(TrailII.this, TrailII.this,
                                TrailII.this, findViewById(R.id.menu_dots),
                                (TextView) findViewById(R.id.trail_title),
                                (TextView) findViewById(R.id.trail_statistics), null);
                        fontSizeDialog.showFontSizeDialog();
                        break;
                    case R.id.degrees:
                        prefs.edit().putString("coordinate_pref", "degrees").commit();
                        coordinateFormat = "degrees";
                        reloadMarkers();
                        break;
                    case R.id.deg_min:
                        prefs.edit().putString("coordinate_pref", "degmin").commit();
                        coordinateFormat = "degmin";
                        reloadMarkers();
                        break;
                    case R.id.deg_min_sec:
                        prefs.edit().putString("coordinate_pref", "degminsec").commit();
                        coordinateFormat = "degminsec";
                        reloadMarkers();
                        break;
                    case R.id.utm:
                        prefs.edit().putString("coordinate_pref", "utm").commit();
                        coordinateFormat = "utm";
                        reloadMarkers();
                        break;
                    case R.id.mgrs:
                        prefs.edit().putString("coordinate_pref", "mgrs").commit();
                        coordinateFormat = "mgrs";
                        reloadMarkers();
                        break;
                    case R.id.osgr:
                        prefs.edit().putString("coordinate_pref", "osgr").commit();
                        coordinateFormat = "osgr";
                        reloadMarkers();
                        break;
                    case R.id.create_waypoint:
                        showWaypointNameDialog();
                        break;
                    // unitIndex, unitSystem and unit_pref are changed together so they stay
                    // consistent with the mapping set in onCreate.
                    case R.id.metric:
                        unitIndex = 0;
                        unitSystem = "S.I.";
                        prefs.edit().putString("unit_pref", "S.I.").commit();
                        updateDistanceText();
                        break;
                    case R.id.us:
                        unitIndex = 1;
                        unitSystem = "U.S.";
                        prefs.edit().putString("unit_pref", "U.S.").commit();
                        updateDistanceText();
                        break;
                    case R.id.nautical:
                        unitIndex = 2;
                        unitSystem = "Nautical";
                        prefs.edit().putString("unit_pref", "Nautical").commit();
                        updateDistanceText();
                        break;
                    case R.id.record_button:
                        toggleTrailRecording();
                        break;
                }
                // After any menu action, the last fix is replayed so distance text and markers
                // pick up the new units, format or recording state.
                if (lastLocation != null) {
                    onLocationChanged(lastLocation);
                }
                return true;
            }
        });

        menuDots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forces the popup menu to show the item icons
                try {
                    // PopupMenu hides item icons by default. Its private mPopup helper is reached
                    // by reflection to call setForceShowIcon. Any failure is only logged, and the
                    // menu then shows without icons.
                    for (Field field : menu.getClass().getDeclaredFields()) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(menu);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                    .getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod(
                                    "setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The record item's title and icon are refreshed on every open, so they follow
                // isRecording.
                if (isRecording) {
                    optionsMenuItem.setTitle(getString(R.string.stop_recording));
                    optionsMenuItem.setIcon(R.drawable.trail_map_stop_record_button);
                } else {
                    optionsMenuItem.setTitle(getString(R.string.add_to_trail));
                    optionsMenuItem.setIcon(R.drawable.trail_map_record_button);
                }
                menu.show();
            }
        });

        recordIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the recording light opens the same popup menu as the dots button.
                menuDots.performClick();
            }
        });

        View radioButtonHolder = findViewById(R.id.radio_buttons_holder);
        View addTrailsButton = findViewById(R.id.add_trails_button);
        buttonViews = new View[] {fadeTarget, settingsButton, lockButton, animatedView, mapLayersButton,
                markersButton, radioButtonHolder, addTrailsButton};
        RadioGroup autoCenterRadioGroup = (RadioGroup) findViewById(R.id.auto_center_radio_group);
        if (autoCenterOn) {
            autoCenterRadioGroup.check(R.id.auto_center_on);
        } else {
            autoCenterRadioGroup.check(R.id.auto_center_off);
        }
        // The auto-center choice lives only in memory here. It survives recreation through the
        // saved-state key autoCenterOn.
        autoCenterRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.auto_center_on) {
                autoCenterOn = true;
            } else {
                autoCenterOn = false;
            }
        });
    }


    private String waypointName = "";
    private boolean waypointPictureTaken;
    public String noTrailCode = "NoTrail_code_3763";
    public String tableName;
    public String trailName;
    public String extrasTableName;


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


    @TargetApi(24)
    private static class NmeaAltitudeListener implements OnNmeaMessageListener {

        private WeakReference<TrailII> activityRef;

        public NmeaAltitudeListener(TrailII activity) {
            activityRef = new WeakReference<TrailII>(activity);
        }

        @Override
        public void onNmeaMessage(String message, long timestamp) {
            TrailII activity = activityRef.get();
            if (activity == null) return;
            // Field 9 of a GGA sentence holds the altitude
            if (message.contains("$GPGGA") || message.contains("$GNGGA")) {
                // Java's split keeps empty fields in the middle, so index 9 is still the altitude
                // field when earlier fields are blank. For
                // "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,..." split[9] is "545.4".
                String[] split = message.split(",");
                // Fewer than 10 fields means the sentence has no altitude field, so it is ignored
                // and altitude2 keeps its last value.
                if (split.length < 10) {
                    return;
                }

                String altitude = split[9];
                double temp;
                try {
                    temp = Double.parseDouble(altitude);
                } catch (NumberFormatException e) {
                    return;
                }
                activity.altitude2 = temp;

            }
        }
    }

    /**
     * Pre-API-24 form of the NMEA altitude reader. It follows the same rules as
     * NmeaAltitudeListener.
     */
    private static class LegacyNmeaListener implements GpsStatus.NmeaListener {
        private WeakReference<TrailII> activityRef;

        public LegacyNmeaListener(TrailII activity) {
            activityRef = new WeakReference<TrailII>(activity);
        }
        @Override
        public void onNmeaReceived(long l, String s) {
            TrailII activity = activityRef.get();
            if (activity == null) return;
            // Field 9 of a GGA sentence holds the altitude
            if (s.contains("$GPGGA") || s.contains("$GNGGA")) {
                // Same parse as the API 24 listener: field 9 of a GGA sentence. A short sentence
                // or an unparsable value leaves altitude2 unchanged.
                String[] split = s.split(",");
                if (split.length < 10) {
                    return;
                }

                String altitude = split[9];
                double temp;
                try {
                    temp = Double.parseDouble(altitude);
                } catch (NumberFormatException e) {
                    return;
                }
                activity.altitude2 = temp;
            }
        }
    }

    private Bitmap gpsMarkerBitmap;
    private int compassSizePx;


    private TextView distanceText;
    private View lockButton;
    private boolean autoCenterOn = false;
    /**
     * 999 is outside the valid latitude range of -90 to 90. It marks "no position yet" until saved
     * state supplies rawLat and rawLng.
     */
    private double lastLat = 999d;
    private double lastLng = 999d;
    private float bearingAngle = 0;


    /**
     * Fades every non-null view with fadeAnimation2 and then clears animating. Both references are
     * weak, so a pending post does not keep the activity or its views alive.
     */
    private static class ViewAnimationRunnable implements Runnable {
        private WeakReference<View[]> viewRef;
        private WeakReference<TrailII> activityRef;


        public ViewAnimationRunnable(TrailII activity, View[] views) {
            viewRef = new WeakReference<View[]>(views);
            activityRef = new WeakReference<TrailII>(activity);
        }

        @Override
        public void run() {
            TrailII activity = activityRef.get();
            View[] views = viewRef.get();
            // If either the activity or the view array has been collected, the run does nothing
            // and animating is left as it was.
            if (activity == null || views == null) return;
            for (View view : views) {
                if (view != null) {
                    view.startAnimation(activity.fadeAnimation2);
                }
            }
            activity.animating = false;
        }
    }


    protected enum MovementType {
        crawling, slowWalk,
        pedestrian, cityVehicle, fast
    }

}
