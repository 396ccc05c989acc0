/*
 * Shows a saved trail over an offline mapsforge vector map and lets the user extend it by
 * recording, save waypoints, switch map sources and open an altitude profile; the trail is stored
 * as rows of microdegree coordinates in the SQLite database waypointDb. onCreate loads the trail
 * rows and computes their length, plus an encoded polyline parameter short enough for a URL.
 * onStart builds the tile, trail and marker layers, and onStop clears them again. onResume and
 * onPause start and stop the GPS and NMEA listeners and the elapsed-time counter, and load and
 * store the persisted distance and time rows; onPause also closes the database, which other
 * methods reopen on demand. GPS fixes reach MapsforgeTrailLocationListener, which moves the
 * position marker and, while the shown table is being recorded, appends points to the drawn
 * polyline.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.mapsforge.map.android.view.MapView;

import org.mapsforge.core.model.LatLong;
import app.util.geo.GeoUtils;

/**
 * The overrides near the end of the class implement MapsforgeScreen. The listener, task and
 * receiver objects created here are handed this activity, so they can read and change its public
 * fields directly.
 */
public class MapsforgeTrail extends Activity implements MapsforgeScreen {

    public MapView mapView;
    public Display display;
    public float offsetX = 0f;
    public float offsetY = 0f;

    public AlphaAnimation menuFadeOut;
    public AlphaAnimation menuFadeIn;
    public Handler controlsHandler;
    public Runnable controlsHideRunnable;

    /**
     * True while the radio buttons, menu button and rotation control are faded in.
     * showControlsOnTouch sets it and onControlsHidden clears it, so a new touch fades the
     * controls in only when they are hidden.
     */
    public boolean controlsVisible = false;
    /**
     * Elapsed-realtime stamps of the two latest ACTION_DOWN events. A down event shows the
     * controls again only when it comes more than 2750 ms after the one before it.
     */
    public long previousTapTime = 0;
    public long lastTapTime = 0;
    /**
     * -99999 stands for no earlier move position; showControlsOnTouch skips its drag test while
     * either previous coordinate still holds it.
     */
    public float previousTouchX = -99999f;
    public float previousTouchY = -99999f;
    public float lastTouchX = 0f;
    public float lastTouchY = 0f;

    public SharedPreferences prefs;
    /**
     * The sampling preference is stored as a string of milliseconds. onResume parses it into
     * gpsSamplingFrequency, the minimum time passed to requestLocationUpdates.
     */
    public String gpsFrequencyPref = "1000";
    public int gpsSamplingFrequency = 1000; //every 1.0 seconds
    /**
     * tableName names the SQLite table whose rows make up the shown trail. trailName is the label
     * stored in that table's Name column and shown at the top of the screen.
     */
    public String trailName;
    public String tableName;
    /**
     * Name found in the first row of the table that ActiveTable marks as recording, which may
     * differ from the shown table.
     */
    public String recordingTrailName;

    /**
     * Created on the first call to drawHereMarker and used to post the position marker runnable;
     * onPause and onDestroy remove that runnable from it.
     */
    public Handler markerHandler;
    public Runnable markerRunnable;

    public MapsforgeTrailLocationListener locationListener;
    private NmeaMessageListener nmeaListener;

    /**
     * 999 lies outside every valid latitude and longitude, so it marks that no GPS fix has arrived
     * yet. The record and waypoint menu actions refuse to act while it is set, and the value
     * survives recreation through the saved state.
     */
    public double currentLat = 999;
    public double currentLng = 999;
    public LatLong currentCenter = null;

    public LocationManager locationManager;
    public String unitPref;
    /**
     * bearing holds the latest GPS heading in degrees and lastBearing the one before it; their
     * difference decides which way rotateBearingArrow turns the arrow.
     */
    public float lastBearing = 0;
    public float bearing = 0;
    public RotateAnimation bearingRotation;
    public long lastLocationTime;

    /**
     * The waypointDb connection shared by every method here. onPause closes it, so most methods
     * reopen it before use when it is null or closed.
     */
    public SQLiteDatabase database;
    public boolean recording = false; //trail recording controlled by the user
    /**
     * Every point of the shown trail in row order, loaded in onCreate and extended by GPS fixes
     * while this table is being recorded; onStart copies it into the trail polyline.
     */
    public ArrayList<LatLong> trailPoints;
    public int defaultZoomStep = 1;
    /**
     * previousLat and previousLng follow the latest fix, while savedLat and savedLng come from
     * TOTALDISTANCETABLE in onResume. onPause adds the distance between the two pairs to
     * totalDistance; 999 means unset, as for the current position.
     */
    public double previousLat = 999;
    public double previousLng = 999;
    public double savedLat = 999;
    public double savedLng = 999;
    /**
     * Table named in ActiveTable as the one being recorded; GPS fixes extend the drawn trail only
     * when it equals tableName.
     */
    public String recordingTableName = "";
    /**
     * The table name from the intent, kept in saved state so a recreated screen still has it.
     */
    public String savedTableName = "";

    public boolean locationUpdatesOn = true;
    public boolean resumed = false;
    /**
     * Last point of the trail. Recording may only start near it, and each recorded fix adds the
     * distance from it to totalTrailLength before replacing it.
     */
    public LatLong lastTrailPoint = null;
    /**
     * Once recording stops, mayResumeRecording is set and trailTableInProgress keeps that table,
     * so the next start writes to it even if tableName has changed. Both are carried through saved
     * state, and the initial string is only a placeholder until the first stop.
     */
    public boolean mayResumeRecording = false;
    public String trailTableInProgress = "NoTrail_code_3763";
    public String waypointName = "";
    public boolean autoCenterOn = false;
    /**
     * Sum of the segment lengths of the loaded trail, computed once in onCreate and copied into
     * totalTrailLength.
     */
    public double trailLength = 0;
    public double secondaryDistance = 0;
    /**
     * One of degrees, degmin, degminsec, utm, mgrs or osgr, the values formatCoordinates tests;
     * any other value gives empty bubble text.
     */
    public String coordinateFormat = "degrees";

    /**
     * Absolute path of the photo file made by getOutputMediaFileUri. onActivityResult needs it, so
     * it is kept in saved state in case the screen is recreated while the photo is being taken.
     */
    private String pathToPictureFile = null;

    public String mapName = "";
    /**
     * Running distance persisted in TOTALDISTANCETABLE: read in onResume, increased by the last
     * segment, and written back in onPause or by saveTrailStatistics.
     */
    public double totalDistance;
    public double lastSegmentDistance;
    public NumberFormat distanceFormat;
    /**
     * Recording time counted by ElapsedTimeCounter and persisted in the single TIMETABLE row
     * between onPause and onResume.
     */
    public int seconds;
    public int minutes;
    public int hours;
    public MenuItem recordMenuItem;
    public AlphaAnimation arrowFadeIn;
    public AlphaAnimation arrowFadeOut;
    public AnimationSet arrowAnimationSet;
    /**
     * Pending runnables from the bearing arrow animations. Each animate method removes its
     * previous runnable before posting a new one, and onDestroy removes both.
     */
    private BearingArrowHideTask hideArrowTask;
    private BearingArrowFadeInTask hideArrowTaskAlt;
    public ElapsedTimeCounter elapsedTimer;
    /**
     * The render theme, saved by its ordinal; onStart and setRenderTheme apply it to the tile
     * layer.
     */
    public MapTheme mapTheme = MapTheme.basic;
    /**
     * Set once the not-on-this-map dialog has been shown, and kept in saved state so rotating the
     * screen does not show the dialog again.
     */
    public boolean notOnMapMessageShown = false;
    public boolean firstTime = true;
    boolean mayReturnToGoogleMaps;

    /**
     * False after onStart fails to open the map file. onResume then requests no GPS updates, and
     * onStop and onDestroy skip the map teardown.
     */
    public boolean mapEnabled = true;

    /**
     * Trail length in meters shown in the distance report. It starts as the computed length and
     * grows with each recorded fix.
     */
    double totalTrailLength = 0d;
    /**
     * The trail as an encoded polyline, URL-encoded and shortened until it is at most
     * URL_LENGTH_LIMIT characters long. It is passed to GraphScreen together with trimmedTrailSize
     * and trailWasTrimmed.
     */
    private String googleLatLngParam;
    private static final int URL_LENGTH_LIMIT = 1960;
    private int trimmedTrailSize;
    /**
     * Keeps the length and polyline work in onCreate from running twice for one instance.
     */
    private boolean distanceComputed = false;
    /**
     * Set by halveTrailPoints and trimTrailToLimit whenever they drop points, and passed on to
     * GraphScreen.
     */
    private boolean trailWasTrimmed = false;

    /**
     * -1000 marks that no altitude has been received. The value is set from GPS fixes that carry
     * an altitude and from GGA sentences.
     */
    double lastAltitude = -1000d;
    /**
     * Whether the shown table has an Altitude column, as found by hasColumn. It chooses the schema
     * and the INSERT shape used for new trail rows.
     */
    public boolean tableHasAltitude = true;

    public org.mapsforge.core.graphics.Paint trailPaint;
    public org.mapsforge.map.layer.overlay.Polyline trailLayer;
    public org.mapsforge.map.layer.renderer.TileRendererLayer tileLayer;
    public org.mapsforge.map.layer.cache.TileCache tileCache;

    /**
     * Separate handlers for the fade-out and fade-in tasks, so removing one kind of pending task
     * leaves the other in place.
     */
    private Handler arrowHandler = new Handler();
    private Handler arrowAltHandler = new Handler();

    Dialog waypointNameDialog = null;

    /**
     * initialCenter is where the map is centered when the trail overlaps the map. startPoint and
     * finishPoint carry the flag markers and stay null for an empty table.
     */
    public LatLong initialCenter;
    public LatLong startPoint;
    public LatLong finishPoint;
    /**
     * Ids of the map files found in the Maps folder, filled by onCreateOptionsMenu and matched
     * first in onOptionsItemSelected.
     */
    public ArrayList<Integer> downloadedMapIds;

    /**
     * Builds the screen in a fixed order: locale, intent extras, saved state overrides, layout and
     * paint, then the database reads for recording state, trail points and length. The MapView
     * layers are not built here but in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The language preference is applied before setContentView inflates any layout below.
        String language = prefs.getString("language_pref", "system");
        LocaleApplier localeApplier = new LocaleApplier(this);
        localeApplier.applyLanguage(language);
        String mTitle;

        // Get map information from the Intent.
        Bundle extras = getIntent().getExtras();
        // Without saved state, the zoom starts at 14 and auto-center is off unless the intent says
        // otherwise.
        int zoomLevel = extras.getInt("zoom_level", 14);
        autoCenterOn = extras.getBoolean("autoCenterOn", false);
        mapName = extras.getString("mapName");

        // If the screen is rotated or returned to, these values overwrite
        // defaults acquired from the intent.
        if (savedInstanceState != null) {
            zoomLevel = savedInstanceState.getInt("zoom_level");
            trailTableInProgress = savedInstanceState.getString("nameOfTrailTableInProgress");
            mayResumeRecording = savedInstanceState.getBoolean("mayResumeRecordingWithoutExiting");
            // Auto-center is recovered from the id of the checked radio button rather than from a
            // saved boolean.
            autoCenterOn = savedInstanceState.getInt("checkedRadioButton") == R.id.auto_center_on ? true : false;
            savedTableName = savedInstanceState.getString("tableNameFromExtras");
            notOnMapMessageShown = savedInstanceState.getBoolean("notOnMapMessage");
            firstTime = savedInstanceState.getBoolean("firstTime");
            waypointName = savedInstanceState.getString("waypointName");
            currentLat = savedInstanceState.getDouble("rawLat", 999);
            currentLng = savedInstanceState.getDouble("rawLng", 999);
            pathToPictureFile = savedInstanceState.getString("pathToPictureFile");
            // The saved ordinal maps back as 0 to basic, 1 to night and 2 to driving, which must
            // stay in step with the order of MapTheme's constants; any other value keeps the basic
            // default.
            int themeOrdinal = savedInstanceState.getInt("mapTheme");
            switch (themeOrdinal) {
                case (0):
                    mapTheme = MapTheme.basic;
                    break;
                case (1):
                    mapTheme = MapTheme.night;
                    break;
                case (2):
                    mapTheme = MapTheme.driving;
                    break;
            }
        }

        // The mapsforge graphic factory has to exist before the MapView in the layout is inflated
        // and before createPaint is called below.
        org.mapsforge.map.android.graphics.AndroidGraphicFactory.createInstance(getApplication());
        // Android accepts window features only before setContentView, so this call has to stay
        // above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // this statement removes title bar from the activity
        setContentView(R.layout.mapsforge_map_no_touch_events);
        display = getWindowManager().getDefaultDisplay();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((ImageView) findViewById(R.id.rotation_control)).getLayoutParams();
        lp.addRule(RelativeLayout.BELOW, R.id.north_indicator);

        trailName = extras.getString("trailName");
        tableName = extras.getString("tableName");
        // The intent's table name replaces any value restored from saved state.
        savedTableName = tableName;
        // hasColumn opens the database itself, which matters here because the database is not
        // otherwise opened until further down.
        tableHasAltitude = hasColumn(tableName, "Altitude");
        coordinateFormat = prefs.getString("coordinate_pref", "degrees");
        trailPaint = org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE.createPaint();
        // The color preference holds six hex digits, and the ff prefix makes the color fully
        // opaque ARGB, so ff0000 becomes 0xFFFF0000. The value is parsed as a long because it
        // overflows a signed int, then narrowed back to the color int.
        long c = Long.parseLong("ff" + prefs.getString("trail_color_pref", "ff0000"), 16);
        trailPaint.setColor((int) c);
        // Thickness is a string preference in dp, 5 by default, converted to pixels for the
        // stroke.
        int t = Integer.valueOf(prefs.getString("trail_thickness_pref", "5"));
        trailPaint.setStrokeWidth(UnitUtils.dpToPixels(t, this));
        trailPaint.setStyle(org.mapsforge.core.graphics.Style.STROKE);
        trailPoints = new ArrayList<LatLong>();

        TextView map_message = (TextView) findViewById(R.id.map_message);
        mTitle = trailName;
        map_message.setText(mTitle);
        ImageView north_indicator = (ImageView) findViewById(R.id.north_indicator);
        north_indicator.setVisibility(View.VISIBLE);
        controlsHandler = new Handler();
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.trail_radio_group);
        if (autoCenterOn) {
            radioGroup.check(R.id.auto_center_on);
        }
        radioGroup.setOnCheckedChangeListener(new AutoCenterChangeListener(this));
        TextView menuButton = (TextView) findViewById(R.id.menu_button);
        menuButton.setOnClickListener(new MenuButtonClickListener(this));
        Button addWaypointButton = (Button) findViewById(R.id.save_waypoint_from_map);
        addWaypointButton.setVisibility(View.GONE);

        // This line creates the MapView.
        mapView = (MapView) findViewById(R.id.mapview);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.mapView.setClickable(true);
        this.mapView.getMapScaleBar().setVisible(true);
        this.mapView.setBuiltInZoomControls(true);
        this.mapView.getMapZoomControls().setZoomLevelMin((byte) 6);
        this.mapView.getMapZoomControls().setZoomLevelMax((byte) 20);

        this.tileCache = org.mapsforge.map.android.util.AndroidUtil.createTileCache(this, "mapcache", this.mapView.getModel().displayModel.getTileSize(),
                1f, this.mapView.getModel().frameBufferModel.getOverdrawFactor());

        database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        // ActiveTable names the table being recorded and holds a Recording flag of 0 or 1; the
        // record menu action writes both.
        database.execSQL("CREATE TABLE IF NOT EXISTS ActiveTable (TableName TEXT, Recording INTEGER);");
        Cursor cursor = database.rawQuery("SELECT TableName, Recording FROM ActiveTable", null);
        if (cursor.moveToFirst()) { // Table should never be empty, but check anyway
            recordingTableName = cursor.getString(cursor.getColumnIndex("TableName"));
            int rec = cursor.getInt(cursor.getColumnIndex("Recording"));
            if (rec == 0) {
                recording = false;
            } else {
                recording = true;
                // While a recording is active, trailName is replaced by the Name in the first row
                // of the shown table, provided the table has rows.
                database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL);");
                Cursor nameCursor = database.rawQuery("SELECT Name, Lat, Lng FROM " + tableName, null);
                if (nameCursor.getCount() > 0) {
                    nameCursor.moveToFirst();
                    trailName = nameCursor.getString(nameCursor.getColumnIndex("Name"));
                }
                nameCursor.close();
            }

            cursor.close();
        } else {
            recording = false;
            cursor.close();
        }
        if (recording) {
            // The recording table is created with the schema hasColumn found, so an existing table
            // keeps its Altitude column and a missing one is created without it.
            if (hasColumn(recordingTableName, "Altitude")) {
                database.execSQL("CREATE TABLE IF NOT EXISTS " + recordingTableName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
            } else {
                database.execSQL("CREATE TABLE IF NOT EXISTS " + recordingTableName + " (Name TEXT, Lat REAL, Lng REAL);");
            }
            cursor = database.rawQuery("SELECT Name, Lat, Lng FROM " + recordingTableName, null);
            if (cursor.moveToFirst()) {
                recordingTrailName = cursor.getString(cursor.getColumnIndex("Name"));
            }
            cursor.close();
        }
        //Initialize the recording light image.
        ImageView recordingLight = (ImageView) findViewById(R.id.recording_light);
        recordingLight.setVisibility(View.VISIBLE);

        // A table that does not exist yet has no columns, so hasColumn returned false for it and
        // it is created without Altitude.
        if (tableHasAltitude) {
            database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
        } else {
            database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL);");
        }
        cursor = database.rawQuery("SELECT Name, Lat, Lng FROM " + tableName, null);
        double lat;
        double lng;

        // Lat and Lng are stored as whole microdegrees, so 45123456 reads back as 45.123456. An
        // empty table leaves the initial center at 0, 0.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            lat = (double) cursor.getInt(cursor.getColumnIndex("Lat")) / 1E6;
            lng = (double) cursor.getInt(cursor.getColumnIndex("Lng")) / 1E6;
        } else {
            lat = 0.0;
            lng = 0.0;
        }
        initialCenter = new LatLong(lat, lng);
        ((org.mapsforge.map.model.MapViewPosition) this.mapView.getModel().mapViewPosition).setZoomLevel((byte) zoomLevel, true);
        if (!cursor.isClosed()) {
            cursor.close();
        }
        // A second query walks every row to fill trailPoints. The first row becomes startPoint and
        // the last becomes finishPoint, so a one-row table has both flags on the same point.
        cursor = database.rawQuery("SELECT Name, Lat, Lng FROM " + tableName, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            lat = (double) cursor.getInt(cursor.getColumnIndex("Lat")) / 1E6;
            lng = (double) cursor.getInt(cursor.getColumnIndex("Lng")) / 1E6;
            LatLong startPoint = new LatLong(lat, lng);
            this.startPoint = startPoint;
            finishPoint = startPoint;
            trailPoints.add(startPoint);
            while (cursor.moveToNext()) {
                lat = (double) cursor.getInt(cursor.getColumnIndex("Lat")) / 1E6;
                lng = (double) cursor.getInt(cursor.getColumnIndex("Lng")) / 1E6;

                LatLong workingPoint = new LatLong(lat, lng);
                trailPoints.add(workingPoint);
                if (cursor.isLast()) {
                    finishPoint = workingPoint;
                }
            }
            if (trailPoints.size() > 0) {
                lastTrailPoint = trailPoints.get(trailPoints.size() - 1);
            }
        }

        cursor.close();
        setResult(2);

        // The controls fade over 600 ms and keep their final alpha because of setFillAfter.
        menuFadeOut = new AlphaAnimation(1f, 0f);
        menuFadeOut.setFillAfter(true);
        menuFadeOut.setDuration(600);

        menuFadeIn = new AlphaAnimation(0f, 1f);
        menuFadeIn.setFillAfter(true);
        menuFadeIn.setDuration(600);

        // The arrow fades take 3000 ms, matching the 3000 ms delay of the tasks posted in
        // animateBearingArrowOut and animateBearingArrowIn.
        arrowFadeOut = new AlphaAnimation(1.0f, 0.0f);
        arrowFadeOut.setDuration(3000);
        arrowFadeOut.setFillAfter(true);

        arrowFadeIn = new AlphaAnimation(0.0f, 1.0f);
        arrowFadeIn.setDuration(3000);
        arrowFadeIn.setFillAfter(true);

        arrowAnimationSet = new AnimationSet(false);

        // The listeners are only created here; onResume registers them and onPause removes them.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MapsforgeTrailLocationListener(this);
        nmeaListener = new NmeaMessageListener(this);
        unitPref = prefs.getString("unit_pref", "U.S.");

        // With two or more points, the length of the loaded trail and the polyline parameter for
        // the altitude profile are computed once.
        if (trailPoints.size() > 1 && !distanceComputed) {
            ArrayList<LatLong> localTrail = new ArrayList<LatLong>();
            // trimTrailToLimit returns trailPoints itself when the list is short enough. The
            // halving below always builds new lists, so trailPoints is never changed here.
            localTrail = trimTrailToLimit(trailPoints);
            trimmedTrailSize = localTrail.size();
            trailLength = 0;
            LatLong point = null;
            boolean first = true;
            // Adds the distance of each consecutive pair. For points A, B, C the first pass adds A
            // to B, the second reuses B as the previous point and adds B to C, and the third ends
            // because no next point exists.
            Iterator<LatLong> it = trailPoints.iterator();
            while (it.hasNext()) {
                if (first) {
                    point = it.next();
                }
                double previousLat = point.latitude;
                double previousLng = point.longitude;
                if (it.hasNext()) {
                    point = it.next();
                    double currentLat = point.latitude;
                    double currentLng = point.longitude;
                    trailLength += GeoUtils.distanceBetween(previousLat,
                            previousLng, currentLat, currentLng);
                }
                first = false;
            }
            totalTrailLength = trailLength;

            // The trail is encoded and then URL-encoded as UTF-8; if the URL encoding throws, the
            // unencoded string stays in place.
            googleLatLngParam = PolylineEncoder.encodeLatLongs(localTrail, 10);

            try {
                googleLatLngParam = URLEncoder.encode(googleLatLngParam, "UTF-8");
            } catch (Exception ex) {
            }
            // Each pass halves the point count, so a 500-point trail whose encoded form is too
            // long is retried with 250 points, then 125, until the string is at most 1960
            // characters.
            while (googleLatLngParam.length() > URL_LENGTH_LIMIT) {
                localTrail = halveTrailPoints(localTrail);
                googleLatLngParam = PolylineEncoder.encodeLatLongs(localTrail, 10);
                try {
                    googleLatLngParam = URLEncoder.encode(googleLatLngParam, "UTF-8");
                } catch (Exception exx) {
                }
            }

            String distanceString = "0";
            // The length is treated as meters, rounded to four decimals and shown with at least
            // four, so 1000 m reads 1.0000 km, 0.6214 mi or 0.5400 M depending on the unit
            // preference.
            distanceFormat = NumberFormat.getInstance();
            distanceFormat.setMinimumFractionDigits(4);
            if (unitPref.equals("S.I.")) {
                distanceString = distanceFormat.format(Math.round(trailLength / 1000.0 * 10000.0)
                        / 10000.0) + " km";

            } else if (unitPref.equals("U.S.")) {
                distanceString = distanceFormat.format(Math.round(trailLength * 0.000621371 * 10000.0)
                        / 10000.0) + " mi";
            } else {
                distanceString = distanceFormat.format(Math.round(trailLength * 0.000539957 * 10000.0)
                        / 10000.0) + " M";
            }
            TextView distanceReport = (TextView) findViewById(R.id.distance_report);
            distanceReport.setVisibility(View.VISIBLE);
            distanceReport.setText(distanceString);
            distanceComputed = true;
        }

        // The dots open a popup of coordinate formats, and the popup's item listener receives this
        // activity.
        View menuDots = findViewById(R.id.menu_dots);
        PopupMenu popupMenu = new PopupMenu(MapsforgeTrail.this, menuDots);
        popupMenu.inflate(R.menu.coordinate_format_popup_menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenuItemClickListener(this));
        menuDots.setOnClickListener(new MenuDotsClickListener(this, popupMenu));
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mapsforge_menu, menu);

        // An MBTiles item is added only when the mbtiles folder on shared storage holds at least
        // one file ending in mbtiles or MBTILES.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File path = new File(Environment.getExternalStoragePublicDirectory(
                    "Polaris_Navigation/"), "mbtiles");
            // verify the path exists
            boolean pathIsOkay = false;
            if (path.list() != null && path.list().length != 0) {
                for (String file : path.list()) {
                    if (file.endsWith("mbtiles") || file.endsWith("MBTILES")) {
                        pathIsOkay = true;
                        break;
                    }
                }

                if (pathIsOkay) {
                    menu.add(0, 717292, menu.size() - 1, getString(R.string.mbTiles));
                }
            }
        }

        // The order value of the USGS imagery item is where the submenu of downloaded vector maps
        // is inserted.
        int k = menu.findItem(R.id.usgstopoimagery).getOrder();

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // A file in the Maps folder counts as a downloaded map only if its name equals one of
            // the names from GeoUtils.getMapNames; other files are skipped.
            String[] maps = new File(Environment.getExternalStorageDirectory()
                    + "/Polaris_Navigation/Maps").list();
            if (maps != null && maps.length > 0) {
                downloadedMapIds = new ArrayList<Integer>();
                HashMap<Integer, String> nameList = GeoUtils.getMapNames();
                int downloadedMapCount = 0;
                for (int i = 0; i < maps.length; i++) {
                    Integer id = findMapIdByName(nameList, maps[i]);
                    if (id != null) {
                        downloadedMapCount++;
                        downloadedMapIds.add(id);
                    }
                }
                if (downloadedMapCount > 0) {
                    SubMenu sm = menu.addSubMenu(0, R.string.downloaded_maps, k, R.string.vector_maps);
                    for (Integer id : downloadedMapIds) {
                        // The map id serves both as the item id, which onOptionsItemSelected
                        // matches against downloadedMapIds, and as the string resource for the
                        // item's title.
                        sm.add(0, id.intValue(), sm.size(), id.intValue());
                    }
                }
            }
        }

        // These fixed ids are the cases 53962, 21864 and 3763 handled in onOptionsItemSelected.
        menu.add(0, 53962, menu.size() - 1, R.string.show_altitude_profile);
        menu.getItem(menu.size() - 1).setIcon(R.drawable.graph_icon);

        menu.add(0, 21864, menu.size() - 1, R.string.save_current);
        menu.getItem(menu.size() - 1).setIcon(R.drawable.waypoints);

        menu.add(0, 3763, menu.size() - 1, R.string.add_to_trail);
        recordMenuItem = menu.getItem(menu.size() - 1);
        recordMenuItem.setIcon(R.drawable.record);
        // When a recording is already running, the item offers stop instead of record.
        if (recording) {
            recordMenuItem.setTitle(R.string.stop_recording);
            recordMenuItem.setIcon(R.drawable.stop_recording);
        }

        return true;
    }

    /**
     * Frees the map only when onStart managed to open it, then removes every runnable still queued
     * on the handlers so that none of them runs against a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapEnabled) {
            tileCache.destroy();
            ((org.mapsforge.map.model.MapViewPosition) this.mapView.getModel().mapViewPosition).destroy();
            this.mapView.destroy();
        }
        org.mapsforge.map.android.graphics.AndroidResourceBitmap.clearResourceBitmaps();
        trailPoints.clear();

        if (markerHandler != null && markerRunnable != null) {
            markerHandler.removeCallbacks(markerRunnable);
        }
        if (controlsHandler != null && controlsHideRunnable != null) {
            controlsHandler.removeCallbacks(controlsHideRunnable);
        }
        if (arrowHandler != null && hideArrowTask != null) {
            arrowHandler.removeCallbacks(hideArrowTask);
        }
        if (hideArrowTaskAlt != null && arrowAltHandler != null) {
            arrowAltHandler.removeCallbacks(hideArrowTaskAlt);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Downloaded map choices are checked before the switch because their ids come from
        // GeoUtils.getMapNames at run time and cannot be case labels.
        int id = item.getItemId();
        //Handle downloaded maps choice
        if (downloadedMapIds != null && downloadedMapIds.size() > 0) {
            for (Integer mapId : downloadedMapIds) {
                if (item.getItemId() == mapId) {
                    String mapIdName = (String) GeoUtils.getMapNames().get(mapId);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The choice is stored in the preferences, and the screen restarts on itself
                    // with the new map name, keeping the trail, table, zoom and auto-center.
                    editor.putString("map_pref", "downloadedmaps")
                            .putString("map_name", mapIdName);
                    editor.commit();
                    Intent i;
                    i = new Intent(MapsforgeTrail.this, MapsforgeTrail.class);
                    Bundle b = new Bundle();
                    b.putString("trailName", trailName);
                    b.putString("tableName", tableName);
                    b.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
                    b.putBoolean("autoCenterOn", autoCenterOn);
                    b.putString("mapName", mapIdName);
                    i.putExtras(b);
                    startActivity(i);
                    finish();
                    return super.onOptionsItemSelected(item);
                }
            }
        }
        switch (id) {
            case 3763: {

                // Recording needs both a fix and a trail end; without either, only a
                // waiting-for-satellite message is shown.
                if (currentLat == 999 || lastTrailPoint == null) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(MapsforgeTrail.this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.waiting_for_satellite);
                    builder.setPositiveButton(R.string.ok,
                            new DismissDialogListener(MapsforgeTrail.this));
                    builder.show();
                    break;
                }

                // If recording is turned off, recording is
                // initiated with the following code.
                if (!recording) {
                    // From API level 21, an active battery saver stops the start and offers its
                    // settings instead. Any error in this check is ignored, and the start goes on.
                    if (Build.VERSION.SDK_INT >= 21) {
                        try {
                            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            if (powerManager.isPowerSaveMode()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MapsforgeTrail.this);
                                builder.setIcon(R.drawable.icon);
                                builder.setTitle(R.string.warning);
                                builder.setMessage(R.string.turn_off_power_saver);
                                builder.setNegativeButton(R.string.cancel, new DismissDialogListener(MapsforgeTrail.this));
                                builder.setPositiveButton(R.string.ok, new PowerSaverOkListener(MapsforgeTrail.this));
                                builder.show();
                                return true;
                            }
                        } catch (Exception ex) {
                        }
                    }

                    // With more than one point, the trail end is refreshed from the list, which
                    // recorded fixes may have extended.
                    if (trailPoints != null && trailPoints.size() > 1) {
                        lastTrailPoint = trailPoints.get(trailPoints.size() - 1);
                    }

                    // After an earlier stop in this screen, recording resumes in the table that
                    // was being recorded.
                    if (mayResumeRecording) {
                        tableName = trailTableInProgress;
                    }

                    tableHasAltitude = hasColumn(tableName, "Altitude");

                    // Recording may only resume within 50 meters of the trail's end.
                    if (GeoUtils.distanceBetween(currentLat, currentLng, lastTrailPoint.latitude,
                            lastTrailPoint.longitude) < 50d) {

                        if (tableHasAltitude) {
                            database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName +
                                    " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
                            // No starting row is written while the altitude is still unknown.
                            // Otherwise the row stores microdegrees and the altitude rounded to
                            // one decimal, so 1234.56 m is stored as 1234.6.
                            if (currentLat == 999 || currentLng == 999 || lastAltitude == -1000) {

                            } else {

                                database.execSQL("INSERT INTO " + tableName + " Values(?,"
                                        + Math.round(currentLat * 1E6) + ","
                                        + Math.round(currentLng * 1E6) + ","
                                        + ((double) Math.round(lastAltitude * 10)) / 10 + ")",
                                        new Object[]{trailName});
                            }
                        } else {
                            //Create trail table if it doesn't already exist.
                            database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName +
                                    " (Name TEXT, Lat REAL, Lng REAL);");

                            // Without an Altitude column, the starting row holds only the name and
                            // the microdegree coordinates.
                            if (currentLat == 999 || currentLng == 999) {
                            } else {
                                database.execSQL("INSERT INTO " + tableName + " Values(?,"
                                        + Math.round(currentLat * 1E6) + ","
                                        + Math.round(currentLng * 1E6) + ")",
                                        new Object[]{trailName});
                            }
                        }
                        //Allow location updates to continue when app is in background
                        SharedPreferences.Editor ed3 = prefs.edit();
                        // This preference and the BACKGROUND_RECORDING_IN_PROGRESS flag below are
                        // both set on start; stopping clears the flag again.
                        ed3.putBoolean("allow_background_recording", true);
                        ed3.commit();

                        // Start location updates even if application is not active
                        locationUpdatesOn = true;
                        // TrailRecordingService receives the table and trail names through the
                        // extras.
                        Intent i = new Intent();
                        Bundle b = new Bundle();
                        b.putString("tableName", tableName);
                        b.putString("trailName", trailName);
                        i.putExtras(b);
                        i.setClassName(getApplicationContext(),
                                "com.torlenex.android.polarisnavigation.TrailRecordingService");
                        startService(i);

                        SharedPreferences bgr;
                        SharedPreferences.Editor bgrEditor;
                        bgr = getSharedPreferences("BACKGROUND_RECORDING_IN_PROGRESS", MODE_PRIVATE);
                        bgrEditor = bgr.edit();
                        bgrEditor.putBoolean("InProgress", true);
                        bgrEditor.commit();

                        // Change menu item title to "Stop Recording"
                        String trailRecordString = getResources()
                                .getString(R.string.stop_recording);
                        recording = true;
                        recordMenuItem.setTitle(trailRecordString);
                        recordMenuItem.setIcon(R.drawable.stop_recording);
                        // An empty where clause makes the update apply to every ActiveTable row,
                        // so all of them name this table as recording.
                        database.execSQL("CREATE TABLE IF NOT EXISTS ActiveTable (TableName TEXT, Recording INTEGER);");
                        Cursor cursor = database.rawQuery("SELECT TableName FROM ActiveTable", null);
                        if (cursor.getCount() == 0) {
                            database.execSQL("INSERT INTO ActiveTable Values('" + tableName + "'," + 1 + ")");
                        } else {
                            ContentValues row = new ContentValues();
                            row.put("TableName", tableName);
                            row.put("Recording", 1);

                            database.update("ActiveTable", row, "", null);
                        }
                        cursor.close();
                        // Setting recordingTableName to tableName lets the location listener start
                        // extending the drawn trail.
                        recordingTableName = tableName;

                    } else {
                        // Otherwise a message reports that the trail end is too far, and nothing
                        // is written.
                        AlertDialog.Builder builder = new AlertDialog.Builder(MapsforgeTrail.this);
                        builder.setTitle(R.string.app_name);
                        builder.setMessage(R.string.trail_end_to_far);
                        builder.setPositiveButton(R.string.ok, new DismissDialogListener(MapsforgeTrail.this));
                        builder.show();

                    }

                } // end if !recording

                else {
                    // Stopping keeps this table as the one to resume, then stops the service and
                    // clears the in-progress flag.
                    recording = false;
                    trailTableInProgress = tableName;
                    mayResumeRecording = true;

                    // Stop the background location service
                    Intent i = new Intent();
                    i.setClassName(MapsforgeTrail.this,
                            "com.torlenex.android.polarisnavigation.TrailRecordingService");
                    stopService(i);
                    SharedPreferences bgr;
                    SharedPreferences.Editor bgrEditor;
                    bgr = getSharedPreferences("BACKGROUND_RECORDING_IN_PROGRESS", MODE_PRIVATE);
                    bgrEditor = bgr.edit();
                    bgrEditor.putBoolean("InProgress", false);
                    bgrEditor.commit();

                    String addToTrailString = getResources().getString(
                            R.string.add_to_trail);
                    recordMenuItem.setTitle(addToTrailString);
                    recordMenuItem.setIcon(R.drawable.record);
                    // The database may have been closed by onPause, so it is reopened if needed.
                    if (database == null || !database.isOpen()) {
                        database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
                    }
                    // The Recording flag is set to 0 with the same insert-or-update-all pattern
                    // used at the start.
                    Cursor cursor = database.rawQuery("SELECT Recording FROM ActiveTable", null);
                    if (cursor.getCount() == 0) {
                        database.execSQL("INSERT INTO ActiveTable Values('" + tableName + "'," + 0 + ")");
                    } else {
                        ContentValues row = new ContentValues();
                        row.put("TableName", tableName);
                        row.put("Recording", 0);

                        database.update("ActiveTable", row, "", null);
                    }
                    ImageView recordingLight = (ImageView) findViewById(R.id.recording_light);
                    recordingLight.setImageDrawable(getApplicationContext()
                            .getResources().getDrawable(R.drawable.record_off));

                    cursor.close();
                }

                break;
            }
            // The TrailII screen gets the zoom raised by the density scale, so zoom 15 on a
            // display of density 2.0 is passed as 17; the other map screens get the zoom
            // unchanged.
            case R.id.google_maps: {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("map_pref", "googlemap").commit();
                Intent i = new Intent(MapsforgeTrail.this, TrailII.class);
                Bundle b = new Bundle();
                b.putString("trailName", trailName);
                b.putString("tableName", tableName);
                b.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel() + getDensityScale());
                b.putBoolean("autoCenterOn", autoCenterOn);
                i.putExtras(b);
                startActivity(i);
                finish();
                break;
            }
            // Each map source case stores its key in map_pref, starts OsmdroidTrail with the same
            // trail, table, zoom and auto-center extras, and finishes this screen.
            case R.id.osm_map: {
                prefs.edit().putString("map_pref", "openstreetmap").commit();
                Intent i = new Intent(MapsforgeTrail.this, OsmdroidTrail.class);
                Bundle b = new Bundle();
                b.putString("trailName", trailName);
                b.putString("tableName", tableName);
                b.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
                b.putBoolean("autoCenterOn", autoCenterOn);
                i.putExtras(b);
                startActivity(i);
                finish();
                break;
            }
            case R.id.topo_map: {
                prefs.edit().putString("map_pref", "cycle").commit();
                Intent i = new Intent(MapsforgeTrail.this, OsmdroidTrail.class);
                Bundle b = new Bundle();
                b.putString("trailName", trailName);
                b.putString("tableName", tableName);
                b.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
                b.putBoolean("autoCenterOn", autoCenterOn);
                i.putExtras(b);
                startActivity(i);
                finish();
                break;
            }
            case R.id.operational_charts: {
                prefs.edit().putString("map_pref", "operational_charts").commit();
                Intent i = new Intent(MapsforgeTrail.this, OsmdroidTrail.class);
                Bundle b = new Bundle();
                b.putString("trailName", trailName);
                b.putString("tableName", tableName);
                b.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
                b.putBoolean("autoCenterOn", autoCenterOn);
                i.putExtras(b);
                startActivity(i);
                finish();
                break;
            }
            case R.id.europe_map: {
                prefs.edit().putString("map_pref", "europe_map").commit();
                Intent i = new Intent(MapsforgeTrail.this, OsmdroidTrail.class);
                Bundle b = new Bundle();
                b.putString("trailName", trailName);
                b.putString("tableName", tableName);
                b.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
                b.putBoolean("autoCenterOn", autoCenterOn);
                i.putExtras(b);
                startActivity(i);
                finish();
                break;
            }
            case R.id.noaa_nautical_charts: {
                prefs.edit().putString("map_pref", "noaa_nautical_charts").commit();
                Intent i = new Intent(MapsforgeTrail.this, OsmdroidTrail.class);
                Bundle b = new Bundle();
                b.putString("trailName", trailName);
                b.putString("tableName", tableName);
                b.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
                b.putBoolean("autoCenterOn", autoCenterOn);
                i.putExtras(b);
                startActivity(i);
                finish();
                break;
            }
            case R.id.nasasatellite: {
                prefs.edit().putString("map_pref", "nasasatellite").commit();
                Intent i = new Intent(MapsforgeTrail.this, OsmdroidTrail.class);
                Bundle b = new Bundle();
                b.putString("trailName", trailName);
                b.putString("tableName", tableName);
                b.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
                b.putBoolean("autoCenterOn", autoCenterOn);
                i.putExtras(b);
                startActivity(i);
                finish();
                break;
            }
            case R.id.canada_toporama: {
                prefs.edit().putString("map_pref", "canada_toporama").commit();
                Intent i = new Intent(MapsforgeTrail.this, OsmdroidTrail.class);
                Bundle b = new Bundle();
                b.putString("trailName", trailName);
                b.putString("tableName", tableName);
                b.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
                b.putBoolean("autoCenterOn", autoCenterOn);
                i.putExtras(b);
                startActivity(i);
                finish();
                break;
            }
            case R.id.hikebike: {
                prefs.edit().putString("map_pref", "hikebike").commit();
                Intent i = new Intent(MapsforgeTrail.this, OsmdroidTrail.class);
                Bundle b = new Bundle();
                b.putString("trailName", trailName);
                b.putString("tableName", tableName);
                b.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
                b.putBoolean("autoCenterOn", autoCenterOn);
                i.putExtras(b);
                startActivity(i);
                finish();
                break;
            }
            case R.id.worldatlas: {
                prefs.edit().putString("map_pref", "worldatlas").commit();
                Intent i = new Intent(MapsforgeTrail.this, OsmdroidTrail.class);
                Bundle b = new Bundle();
                b.putString("trailName", trailName);
                b.putString("tableName", tableName);
                b.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
                b.putBoolean("autoCenterOn", autoCenterOn);
                i.putExtras(b);
                startActivity(i);
                finish();
                break;
            }

            // Theme changes rebuild the tile layer through setRenderTheme; if that throws,
            // mapTheme is left as it was.
            case R.id.basic_style:
                try {
                    setRenderTheme(org.mapsforge.map.rendertheme.InternalRenderTheme.OSMARENDER);
                    mapTheme = MapTheme.basic;
                } catch (Exception ex) {
                }
                break;

            case R.id.night_style:
                try {
                    setRenderTheme(new org.mapsforge.map.android.rendertheme.AssetsRenderTheme(this, "", "renderthemes/grey_detailed.xml"));
                    mapTheme = MapTheme.night;
                } catch (Exception ex) {
                }
                break;

            case R.id.driving_style:
                try {
                    setRenderTheme(new org.mapsforge.map.android.rendertheme.AssetsRenderTheme(this, "", "renderthemes/driving.xml"));
                    mapTheme = MapTheme.driving;
                } catch (Exception ex) {
                }
                break;

            case R.id.usgstopo: {

                prefs.edit().putString("map_pref", "usgstopo").commit();
                Intent i = new Intent(MapsforgeTrail.this, OsmdroidTrail.class);
                Bundle b = new Bundle();
                b.putString("trailName", trailName);
                b.putString("tableName", tableName);
                b.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
                b.putBoolean("autoCenterOn", autoCenterOn);
                i.putExtras(b);
                startActivity(i);
                finish();
                break;
            }

            case R.id.usgstopoimagery: {

                prefs.edit().putString("map_pref", "usgstopoimagery").commit();
                Intent i = new Intent(MapsforgeTrail.this, OsmdroidTrail.class);
                Bundle b = new Bundle();
                b.putString("trailName", trailName);
                b.putString("tableName", tableName);
                b.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
                b.putBoolean("autoCenterOn", autoCenterOn);
                i.putExtras(b);
                startActivity(i);
                finish();
                break;
            }

            case 717292: {

                prefs.edit().putString("map_pref", "mbtiles").commit();
                Intent i = new Intent(MapsforgeTrail.this, OsmdroidTrail.class);
                Bundle b = new Bundle();
                b.putString("trailName", trailName);
                b.putString("tableName", tableName);
                b.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) mapView.getModel().mapViewPosition).getZoomLevel());
                b.putBoolean("autoCenterOn", autoCenterOn);
                i.putExtras(b);
                startActivity(i);
                finish();
                break;
            }

            // The naming dialog opens only when the WAYPOINTS table has at most two rows and a fix
            // is known.
            case 21864: {
                // limit to two waypoints
                if (database == null || !database.isOpen()) {
                    database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
                }
                database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");

                Cursor cursor = database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS ORDER BY WaypointName", null);

                // More than two saved rows bring up the limit dialog, whose OK button leads to
                // UpgradeListener.
                if (cursor.getCount() > 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(R.drawable.icon);
                    builder.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
                    builder.setMessage(getApplicationContext().getResources().getString(R.string.two_waypoint_limit));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getApplicationContext().getResources().getString(R.string.ok),
                            new UpgradeListener(MapsforgeTrail.this));
                    builder.setNegativeButton(getApplicationContext().getResources().getString(R.string.cancel),
                            new DismissDialogListener(MapsforgeTrail.this));
                    AlertDialog alert = builder.create();
                    alert.show();

                } else if (currentLat == 999 || currentLng == 999) {
                    // Without a fix there is no position to save.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(R.drawable.icon);
                    builder.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
                    builder.setMessage(getApplicationContext().getResources().getString(R.string.waiting_for_satellite));
                    builder.setCancelable(false);
                    builder.setNeutralButton(getApplicationContext().getResources().getString(R.string.ok),
                            new DismissDialogListener(MapsforgeTrail.this));
                    AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    waypointNameDialog = new Dialog(MapsforgeTrail.this);
                    final Dialog alert = waypointNameDialog;
                    alert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                    alert.setContentView(R.layout.waypoint_name_dialog);
                    alert.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
                    alert.setTitle(getApplicationContext().getResources().getString(R.string.enter_waypoint_name));

                    // The accuracy header of the dialog is set to wrap its content.
                    final ViewGroup accuracy = (ViewGroup) alert.findViewById(R.id.accuracy_title);
                    ViewGroup.LayoutParams lp = accuracy.getLayoutParams();
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                    Button saveWaypoint = (Button) alert.findViewById(R.id.save_waypoint_name_button);
                    // SaveWaypointNameListener checks and stores the typed name when the button is
                    // pressed.
                    saveWaypoint.setOnClickListener(new SaveWaypointNameListener(MapsforgeTrail.this, alert));

                    alert.show();
                }
                cursor.close();
                break;
            }

            case 53962: {
                // Local altitude data makes an internet connection unnecessary.
                Cursor c = null;
                boolean altitudeOn = false;

                // Only the first row's Altitude is read; any value above -1000 counts as local
                // altitude data.
                if (tableHasAltitude) {
                    c = database.rawQuery("SELECT Name, Lat, Lng, Altitude FROM " + tableName, null);
                    if (c.moveToFirst()) {
                        float altitude = c.getFloat(c.getColumnIndex("Altitude"));
                        if (altitude > -1000) {
                            altitudeOn = true;
                        }
                    }
                    c.close();
                }

                if (!isNetworkAvailable() && !altitudeOn) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MapsforgeTrail.this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.internet_connection_required);
                    builder.setPositiveButton(R.string.ok, new DismissDialogListener(MapsforgeTrail.this));
                    builder.show();
                } else if (trailPoints.size() < 3) {
                    // The profile also needs at least three trail points; with fewer, a too-short
                    // message appears.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MapsforgeTrail.this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.trail_is_too_short);
                    builder.setPositiveButton(R.string.ok, new DismissDialogListener(MapsforgeTrail.this));
                    builder.show();
                } else {

                    // GraphScreen gets the shortened polyline string prepared in onCreate, the
                    // size of the trimmed trail and whether any points were dropped.
                    Intent intent = new Intent(MapsforgeTrail.this, GraphScreen.class);
                    intent.putExtra("googleLatLngString", googleLatLngParam);
                    intent.putExtra("trimmedTrailSize", trimmedTrailSize);
                    intent.putExtra("trailWasTrimmed", trailWasTrimmed);
                    intent.putExtra("trailName", trailName);
                    intent.putExtra("tableName", tableName);

                    startActivity(intent);
                }
                break;
            }
        } // end switch
        return super.onOptionsItemSelected(item);
    } // end method

    /**
     * Keeps the points at even indexes, so 5 points become those at 0, 2 and 4. It always returns
     * a new list and marks the trail as trimmed.
     */
    protected ArrayList<LatLong> halveTrailPoints(ArrayList<LatLong> Trail) {
        ArrayList<LatLong> localTrail = new ArrayList<LatLong>();
        int j = 0;

        for (LatLong gp : Trail) {
            if (j % 2 == 0) {
                localTrail.add(Trail.get(j));
            }
            j++;
        }
        trailWasTrimmed = true;
        return localTrail;
    } // end method

    /**
     * Halves the list repeatedly until it has fewer than 510 points, so 1200 points become 600,
     * then 300, which is returned. A list already under the limit is returned as the same object.
     */
    protected ArrayList<LatLong> trimTrailToLimit(ArrayList<LatLong> Trail) {

        final int TRAIL_POINT_MAX = 510;

        ArrayList<LatLong> localTrail = new ArrayList<LatLong>();
        if (Trail.size() < TRAIL_POINT_MAX) {
            return Trail;
        }
        int j = 0;

        for (LatLong gp : Trail) {
            if (j % 2 == 0) {
                localTrail.add(Trail.get(j));
            }
            j++;
        }
        trailWasTrimmed = true;
        return trimTrailToLimit(localTrail); // recursive invocation
    } // end method

    /**
     * Stops GPS and NMEA input, persists the distance and elapsed time, then closes the database;
     * the writes must come before database.close().
     */
    @Override
    public void onPause() {
        super.onPause();
        locationManager.removeUpdates(locationListener);
        locationManager.removeNmeaListener(nmeaListener);

        // With a saved position known, the distance from it to the latest fix is added. If no fix
        // has arrived since onResume, previousLat still equals savedLat and the added segment is
        // zero.
        if (savedLat != 999 && savedLng != 999) {
            lastSegmentDistance = GeoUtils.distanceBetween(savedLat,
                    savedLng, previousLat, previousLng);
            totalDistance += lastSegmentDistance;
        }

        // TOTALDISTANCETABLE keeps one row holding the running distance and the last position.
        database.execSQL("CREATE TABLE IF NOT EXISTS TOTALDISTANCETABLE (TotalDistance REAL, Lat REAL, Lng REAL);");
        ContentValues row = new ContentValues();
        row.put("TotalDistance", Double.valueOf(totalDistance));
        row.put("Lat", Double.valueOf(currentLat));
        row.put("Lng", Double.valueOf(currentLng));
        // update returns the number of changed rows; zero means the table is empty, so the row is
        // inserted instead.
        if (database.update("TOTALDISTANCETABLE", row, "", null) == 0) {
            database.insert("TOTALDISTANCETABLE", null, row);
        }

        // TIMETABLE likewise keeps one row of hours, minutes and seconds.
        database.execSQL("CREATE TABLE IF NOT EXISTS TIMETABLE (HOURS INTEGER, MINUTES INTEGER, SECONDS INTEGER);");
        Cursor cursor = database.rawQuery("SELECT HOURS, MINUTES, SECONDS FROM TIMETABLE", null);
        if (cursor.getCount() == 0) {
            database.execSQL("INSERT INTO TIMETABLE Values(" + hours + ","
                    + minutes + "," + seconds + ")");
        } else if (cursor.getCount() != 0) {
            ContentValues vall = new ContentValues();
            vall.put("HOURS", hours);
            vall.put("MINUTES", minutes);
            vall.put("SECONDS", seconds);
            database.update("TIMETABLE", vall, "", null);
        }
        cursor.close();

        // Closing here is why later methods reopen the database when they find it closed.
        database.close();
        // elapsedTimer is created in onResume, so this line relies on onResume having run first.
        elapsedTimer.cancel();
        resumed = false;
        if (markerHandler != null && markerRunnable != null) {
            markerHandler.removeCallbacks(markerRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The GPS rate is read on every resume, so a changed preference takes effect when the
        // screen returns.
        gpsFrequencyPref = prefs.getString("gps_sampling_frequency_pref", "1000");
        gpsSamplingFrequency = Integer.parseInt(gpsFrequencyPref);

        ViewGroup bearingArrowContainer = (ViewGroup) findViewById(R.id.bearing_arrow_container);
        bearingArrowContainer.setVisibility(View.VISIBLE);
        // The bearing arrow is shown and then faded out over three seconds each time the screen
        // resumes.
        animateBearingArrowOut();
        locationUpdatesOn = true;

        if (database == null || !database.isOpen()) {
            database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }

        database.execSQL("CREATE TABLE IF NOT EXISTS TOTALDISTANCETABLE (TotalDistance REAL, Lat REAL, Lng REAL);");
        database.execSQL("CREATE TABLE IF NOT EXISTS TIMETABLE (HOURS INTEGER, MINUTES INTEGER, SECONDS INTEGER);");

        Cursor cursor = database.rawQuery("SELECT TotalDistance, Lat, Lng FROM TOTALDISTANCETABLE", null);

        // The saved totals are read back. previousLat and previousLng start at the saved position,
        // so the next pause measures from there.
        if (cursor.moveToFirst()) {
            totalDistance = cursor.getDouble(cursor.getColumnIndex("TotalDistance"));
            savedLat = cursor.getDouble(cursor.getColumnIndex("Lat"));
            savedLng = cursor.getDouble(cursor.getColumnIndex("Lng"));
            previousLat = savedLat;
            previousLng = savedLng;
        }
        cursor.close();

        cursor = database.rawQuery("SELECT HOURS, MINUTES, SECONDS FROM TIMETABLE", null);
        if (cursor.moveToFirst()) {
            seconds = cursor.getInt(cursor.getColumnIndex("SECONDS"));
            minutes = cursor.getInt(cursor.getColumnIndex("MINUTES"));
            hours = cursor.getInt(cursor.getColumnIndex("HOURS"));
        }
        cursor.close();

        try {

            // GPS and NMEA updates are requested only when the map file opened in onStart; any
            // error from the request is ignored.
            if (mapEnabled) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, gpsSamplingFrequency, 0f, locationListener);
                locationManager.addNmeaListener(nmeaListener);
            }
        } catch (Exception ex) {
        }
        // The counter runs without end: it ticks each second for 999999999 ms and restarts itself
        // when done.
        elapsedTimer = new ElapsedTimeCounter(999999999L, 1000L, this);
        elapsedTimer.start();
        // A synthetic ACTION_DOWN shows the controls on resume exactly as a real touch would,
        // including the scheduled hiding.
        MotionEvent fakeMotion = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        showControlsOnTouch(fakeMotion);
    }

    /**
     * Save necessary information.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys match those read back in onCreate; nothing is written until the MapView exists.
        if (mapView != null) {
            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.trail_radio_group);
            savedInstanceState.putInt("zoom_level", ((org.mapsforge.map.model.MapViewPosition) this.mapView.getModel().mapViewPosition).getZoomLevel());
            savedInstanceState.putString("nameOfTrailTableInProgress", trailTableInProgress);
            savedInstanceState.putBoolean("mayResumeRecordingWithoutExiting", mayResumeRecording);
            savedInstanceState.putInt("checkedRadioButton", radioGroup.getCheckedRadioButtonId());
            savedInstanceState.putString("tableNameFromExtras", savedTableName);
            savedInstanceState.putInt("mapTheme", mapTheme.ordinal());
            savedInstanceState.putBoolean("notOnMapMessage", notOnMapMessageShown);
            savedInstanceState.putBoolean("firstTime", firstTime);
            savedInstanceState.putString("waypointName", waypointName);
            savedInstanceState.putDouble("rawLat", currentLat);
            savedInstanceState.putDouble("rawLng", currentLng);
            savedInstanceState.putString("pathToPictureFile", pathToPictureFile);
        }
    }

    /**
     * Opens the picture screen for a photo just taken, with the current coordinates.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100 is handled. If photo coordinates are enabled and a photo path was
        // prepared, PictureActivity opens under request code 80 with the path, the current
        // position and the waypoint name.
        if (requestCode == 100) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean photoCoordinates = prefs.getBoolean("photo_coord_pref", true);
            if (photoCoordinates && pathToPictureFile != null) {
                Intent intent = new Intent(MapsforgeTrail.this, PictureActivity.class);
                intent.putExtra("pathToPictureFile", pathToPictureFile);
                intent.putExtra("waypointLat", currentLat);
                intent.putExtra("waypointLng", currentLng);
                intent.putExtra("waypointName", waypointName);
                startActivityForResult(intent, 80);
            }
        }
    }

    /**
     * Truncates the display density to an int with a floor of 1, so density 2.75 gives 2 and 0.75
     * gives 1.
     */
    public int getDensityScale() {

        DisplayMetrics metrics = new DisplayMetrics();
        MapsforgeTrail.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float d = metrics.density; // density is a measure of how many pixels there are to an inch
        int iD = (int) d;
        if (d >= 1) {
            return iD;
        } else {
            return 1;
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Builds every map layer in order: tile layer, trail polyline, waypoint markers, then start
     * and finish flags. onStop clears them, so each start rebuilds the same set.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // An unreadable map file raises IllegalArgumentException; mapEnabled then turns false and
        // no layers are built.
        try {
            // tile renderer layer for the map file
            final org.mapsforge.map.reader.MapFile mapFile = new org.mapsforge.map.reader.MapFile(getMapFile());
            this.tileLayer = new org.mapsforge.map.layer.renderer.TileRendererLayer(tileCache, mapFile,
                    this.mapView.getModel().mapViewPosition, false, true, false, org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE);
        } catch (IllegalArgumentException ex) {
            mapEnabled = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(MapsforgeTrail.this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.damaged_map_file);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.cancel, new DismissDialogListener(MapsforgeTrail.this));
            builder.setPositiveButton(R.string.ok, new CloseScreenListener(MapsforgeTrail.this));
            builder.show();
            return;
        }

        // add the tile layer to the map
        org.mapsforge.map.rendertheme.XmlRenderTheme renderTheme;
        // Asset themes that fail to load fall back to the built-in OSMARENDER theme.
        switch (mapTheme) {
            case basic:
                renderTheme = org.mapsforge.map.rendertheme.InternalRenderTheme.OSMARENDER;
                break;
            case night:
                try {
                    renderTheme = new org.mapsforge.map.android.rendertheme.AssetsRenderTheme(this, "", "renderthemes/grey_detailed.xml");
                } catch (IOException e) {
                    renderTheme = org.mapsforge.map.rendertheme.InternalRenderTheme.OSMARENDER;
                }
                break;
            case driving:
                try {
                    renderTheme = new org.mapsforge.map.android.rendertheme.AssetsRenderTheme(this, "", "renderthemes/driving.xml");
                } catch (IOException e) {
                    renderTheme = org.mapsforge.map.rendertheme.InternalRenderTheme.OSMARENDER;
                }
                break;
            default:
                renderTheme = org.mapsforge.map.rendertheme.InternalRenderTheme.OSMARENDER;
        }
        if (tileLayer != null) {
            tileLayer.setXmlRenderTheme(renderTheme);
            this.mapView.getLayerManager().getLayers().add(tileLayer);
        }

        // The trail polyline is added after the tile layer so it draws above the map.
        trailLayer = new org.mapsforge.map.layer.overlay.Polyline(trailPaint, org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE);
        if (trailPoints != null && trailPoints.size() > 0) {
            trailLayer.getLatLongs().addAll(trailPoints);
        }

        org.mapsforge.map.layer.Layers markerLayers = this.mapView.getLayerManager().getLayers();
        markerLayers.add(trailLayer);

        if (database == null || !database.isOpen()) {
            database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
        Cursor cursor = database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS", null);
        double longitude;
        double latitude;
        String wpName;
        // One marker bitmap serves every waypoint, and each waypoint marker gets a vertical offset
        // of minus half the bitmap's height.
        org.mapsforge.core.graphics.Bitmap gpsMarker = org.mapsforge.map.android.graphics.AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.gps_marker_4mapforge));

        // This line creates a ViewGroup for the bubble image.
        ViewGroup group = (ViewGroup) getLayoutInflater().inflate(R.layout.mapsforge_bubble, null);
        // A single inflated bubble view is reused: its text is set for each marker, then rendered
        // to a new bitmap by createMarkerFromView.
        TextView waypointLabel = (TextView) group.findViewById(R.id.mapsforge_bubble);

        if (cursor.moveToFirst()) {
            cursor.moveToFirst();

            do {
                latitude = cursor.getDouble(cursor.getColumnIndex(
                        "Latitude"));
                longitude = cursor.getDouble(cursor.getColumnIndex(
                        "Longitude"));
                wpName = cursor.getString(cursor.getColumnIndex("WaypointName"));

                LatLong workingPoint = new LatLong(latitude, longitude);
                org.mapsforge.map.android.graphics.AndroidBitmap b1 = (org.mapsforge.map.android.graphics.AndroidBitmap) gpsMarker;
                WaypointMarker gpsMarkerItem = new WaypointMarker(workingPoint, gpsMarker, 0, -b1.getHeight() / 2, MapsforgeTrail.this);
                this.mapView.getLayerManager().getLayers().add(gpsMarkerItem);

                waypointLabel.setText(formatCoordinates(latitude, longitude, wpName));
                org.mapsforge.core.graphics.Bitmap bubble = createMarkerFromView(this, group);
                org.mapsforge.map.android.graphics.AndroidBitmap b2 = (org.mapsforge.map.android.graphics.AndroidBitmap) bubble;

                // The bubble is offset upward by half its own height plus the marker's full
                // height. It is attached to the marker rather than added to the layers here.
                BubbleMarker bubbleItem = new BubbleMarker(workingPoint, b2, 0, -b2.getHeight() / 2 - b1.getHeight(), wpName, MapsforgeTrail.this);
                gpsMarkerItem.setBubble(bubbleItem);

            } while (cursor.moveToNext());
        }
        cursor.close();

        // The start and finish flags follow the same pattern. The flag image is also offset
        // horizontally by half its width, and the bubble is labelled with the start or finish
        // string.
        if (startPoint != null) {
            org.mapsforge.core.graphics.Bitmap startMarker = org.mapsforge.map.android.graphics.AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.green_flag_4mapforge));
            org.mapsforge.map.android.graphics.AndroidBitmap sm = (org.mapsforge.map.android.graphics.AndroidBitmap) startMarker;
            WaypointMarker startMarkerItem = new WaypointMarker(startPoint, startMarker, sm.getWidth() / 2, -sm.getHeight() / 2, this);

            String wpName1 = getString(R.string.start);

            waypointLabel.setText(formatCoordinates(startPoint.latitude, startPoint.longitude, wpName1));
            org.mapsforge.core.graphics.Bitmap bubble = createMarkerFromView(this, group);
            org.mapsforge.map.android.graphics.AndroidBitmap bmp2 = (org.mapsforge.map.android.graphics.AndroidBitmap) bubble;

            BubbleMarker bubbleItem = new BubbleMarker(startPoint, bmp2, 0, -bmp2.getHeight() / 2 - sm.getHeight(), wpName1, MapsforgeTrail.this);
            startMarkerItem.setBubble(bubbleItem);

            markerLayers.add(startMarkerItem);
        }

        if (finishPoint != null) {

            org.mapsforge.core.graphics.Bitmap endMarker = org.mapsforge.map.android.graphics.AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.checkered_flag_4mapforge));
            org.mapsforge.map.android.graphics.AndroidBitmap em = (org.mapsforge.map.android.graphics.AndroidBitmap) endMarker;
            WaypointMarker endMarkerItem = new WaypointMarker(finishPoint, endMarker, em.getWidth() / 2, -em.getHeight() / 2, this);

            String wpName1 = getString(R.string.finish);

            waypointLabel.setText(formatCoordinates(finishPoint.latitude, finishPoint.longitude, wpName1));
            org.mapsforge.core.graphics.Bitmap bubble = createMarkerFromView(this, group);
            org.mapsforge.map.android.graphics.AndroidBitmap bmp2 = (org.mapsforge.map.android.graphics.AndroidBitmap) bubble;

            BubbleMarker bubbleItem = new BubbleMarker(finishPoint, bmp2, 0, -bmp2.getHeight() / 2 - em.getHeight(), wpName1, MapsforgeTrail.this);
            endMarkerItem.setBubble(bubbleItem);

            markerLayers.add(endMarkerItem);
        }

        // Here we determine whether or not the track overlaps the map
        if (isTrailOnMap()) {
            ((org.mapsforge.map.model.MapViewPosition) this.mapView.getModel().mapViewPosition).setCenter(initialCenter);
        } else {
            // When no sampled trail point lies inside the map, both auto-center buttons are
            // disabled with auto-center off checked. The map then opens at zoom 7 over the center
            // of the map file's bounds.
            RadioGroup rg = (RadioGroup) findViewById(R.id.trail_radio_group);
            rg.getChildAt(0).setEnabled(false);
            rg.check(R.id.auto_center_off);
            rg.getChildAt(1).setEnabled(false);
            ((org.mapsforge.map.model.MapViewPosition) this.mapView.getModel().mapViewPosition).setCenter(getMapCenter());
            ((org.mapsforge.map.model.MapViewPosition) this.mapView.getModel().mapViewPosition).setZoomLevel((byte) 7, true);
            // The not-on-map dialog appears only once; its No button closes the screen.
            if (notOnMapMessageShown) {
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(MapsforgeTrail.this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.trail_not_on_this_map);
                builder.setNegativeButton(R.string.no, new CloseScreenListener(MapsforgeTrail.this));
                builder.setPositiveButton(R.string.ok, new DismissDialogListener(MapsforgeTrail.this));
                builder.show();
                notOnMapMessageShown = true;
            }
        }
    }

    /**
     * Find out if the trail overlaps map
     */
    public boolean isTrailOnMap() {

        // Tests seven sample points instead of every point: with 100 points they are indexes 0,
        // 25, 33, 50, 67, 75 and 99, and any one inside the map file's bounding box is enough. An
        // empty trail or a missing tile layer counts as off the map.
        if (trailPoints == null || trailPoints.size() < 1) {
            return false;
        }
        if (tileLayer == null) {
            return false;
        }
        org.mapsforge.core.model.BoundingBox rect = tileLayer.getMapDataStore().boundingBox();
        LatLong[] testPoints = new LatLong[7];
        testPoints[0] = trailPoints.get(0);
        int k = trailPoints.size();
        testPoints[1] = trailPoints.get((int) (k * .25));
        testPoints[2] = trailPoints.get((int) (k * .33));
        testPoints[3] = trailPoints.get((int) (k * .50));
        testPoints[4] = trailPoints.get((int) (k * .67));
        testPoints[5] = trailPoints.get((int) (k * .75));
        testPoints[6] = trailPoints.get(k - 1);

        for (LatLong gp : testPoints) {
            if (rect.contains(gp)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Midpoint of the map file's bounding box, so latitudes 40 and 50 with longitudes -10 and 10
     * give 45, 0. Without a tile layer it returns 0, 0.
     */
    public LatLong getMapCenter() {
        if (tileLayer == null) {
            return new LatLong(0, 0);
        }
        org.mapsforge.core.model.BoundingBox rect = tileLayer.getMapDataStore().boundingBox();

        double centerLat;
        double centerLng;
        centerLat = (rect.minLatitude + rect.maxLatitude) / 2;
        centerLng = (rect.minLongitude + rect.maxLongitude) / 2;
        LatLong p = new LatLong(centerLat, centerLng);
        return p;
    }

    /**
     * Static so that the location listener can refresh the label. Any unit preference other than
     * U.S. or S.I. shows totalTrailLength in nautical miles.
     */
    static void updateDistanceReport(MapsforgeTrail trail) {
        TextView distanceReport = (TextView) trail.findViewById(R.id.distance_report);
        if (distanceReport != null) {
            distanceReport.setText(trail.unitPref.equals("U.S.") ? UnitUtils.toMilesString(trail.totalTrailLength) + " mi"
                    : trail.unitPref.equals("S.I.") ? UnitUtils.toKilometersString(trail.totalTrailLength) + " km"
                    : UnitUtils.toNauticalMilesString(trail.totalTrailLength) + " M");
        }
    }

    /**
     * The tile layer is removed and destroyed before all remaining layers are cleared; onStart
     * rebuilds them all.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mapEnabled) {
            if (tileLayer != null) {
                this.mapView.getLayerManager().getLayers().remove(tileLayer);
                tileLayer.onDestroy();
            }
        }
        this.mapView.getLayerManager().getLayers().clear();
    }

    /**
     * Toggles between locking the current orientation and following the sensor, tracked through
     * the view's tag. In portrait, upright or upside down, the lock is plain portrait; in
     * landscape, ROTATION_90 locks landscape and any other rotation locks reverse landscape.
     */
    public void handleRotation(View view) {
        ImageView rotationControl = (ImageView) view;
        String tag = (String) rotationControl.getTag();
        int rotation = display.getRotation();
        int orientation;
        if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) {
            orientation = 90;
        } else {
            orientation = 0;
        }
        if (orientation == 0) {
            if (tag.equals("allow_rotation")) {
                rotationControl.setTag("dont_allow_rotation");
                rotationControl.setImageResource(R.drawable.dont_rotate_screen);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                rotationControl.setTag("allow_rotation");
                rotationControl.setImageResource(R.drawable.rotate_screen);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        } else if (orientation == 90) {
            if (tag.equals("allow_rotation")) {
                rotationControl.setTag("dont_allow_rotation");
                rotationControl.setImageResource(R.drawable.dont_rotate_screen);
                if (rotation == Surface.ROTATION_90) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            } else {
                rotationControl.setTag("allow_rotation");
                rotationControl.setImageResource(R.drawable.rotate_screen);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }

    /**
     * Animates the bearing arrow from the current bearing to the new one.
     */
    public void rotateBearingArrow(float lastBearing, float currentBearing, float newBearing) {

        // Only a visible arrow is animated. The location listener passes the bearing change as
        // lastBearing, so a change beyond plus or minus 180 degrees is turned the short way round.
        ImageView arrow = (ImageView) findViewById(R.id.bearing_arrow);

        if (arrow.getVisibility() == View.VISIBLE) {
            // From 10 to 350 degrees the change is 340, so the animation runs from 10 to -((360 %
            // 340) - 10), which is -10: a 20 degree turn instead of 340.
            if (lastBearing > 180f) {

                bearingRotation = new RotateAnimation
                        (1.0f * currentBearing, -1.0f * ((360f % (newBearing - currentBearing)) - currentBearing), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                bearingRotation.setFillAfter(true);
                bearingRotation.setDuration(800);
                arrow.startAnimation(bearingRotation);
            } else if (lastBearing < -180f) {
                // From 350 to 10 degrees the change is -340, so the animation runs from -(360 -
                // 350), which is -10, to 10.
                bearingRotation = new RotateAnimation
                        (-1.0f * (360f - currentBearing), 1.0f * newBearing, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                bearingRotation.setFillAfter(true);
                bearingRotation.setDuration(800);
                arrow.startAnimation(bearingRotation);
            } else {
                // Changes within 180 degrees animate directly from the old to the new bearing over
                // 800 ms and hold the final angle.
                bearingRotation = new RotateAnimation
                        (1.0f * currentBearing, 1.0f * newBearing, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                bearingRotation.setFillAfter(true);
                bearingRotation.setDuration(800);
                arrow.startAnimation(bearingRotation);
            }
        }

    }

    /**
     * Called on every tick. While recording, the light alternates each second: on for even second
     * counts and off for odd ones.
     */
    public void blinkRecordingLight() {
        ImageView recordingLight = (ImageView) findViewById(R.id.recording_light);

        if (recording) {
            if (seconds % 2 == 0) {
                recordingLight.setImageDrawable(getApplicationContext().getResources()
                        .getDrawable(R.drawable.record_on));
            } else {
                recordingLight.setImageDrawable(getApplicationContext()
                        .getResources().getDrawable(R.drawable.record_off));
            }
        }
    }

    /**
     * Matches the exact name through a bound parameter. The WAYPOINTS table is created first so
     * that the query works on a fresh database.
     */
    public boolean waypointExists(String waypointName) {

        if (database == null || !database.isOpen()) {
            database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
        Cursor cursor = database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = ?",
                new String[]{waypointName});
        boolean exists;
        if (cursor.getCount() > 0) {
            exists = true;
        } else {
            exists = false;
        }
        cursor.close();
        return exists;
    }

    /**
     * Creates the file for a waypoint photo and returns its content URI.
     */
    private Uri getOutputMediaFileUri(int type) {
        // Only type 1 produces a file, named IMG_ plus the current waypointName plus .png under
        // Waypoint_Photos. Its path is stored in pathToPictureFile and a FileProvider content URI
        // is returned. Any other type, missing storage or a folder that cannot be made gives null.
        File mediaFile;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory("Polaris_Navigation/Waypoints/"),
                    "Waypoint_Photos");
            if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
                Log.d("Waypoint_Photos", "failed to create directory");
                mediaFile = null;
            } else if (type == 1) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + waypointName + ".png");
                pathToPictureFile = mediaFile.getAbsolutePath();
            } else {
                mediaFile = null;
            }
        } else {
            mediaFile = null;
        }
        if (mediaFile != null) {
            return FileProvider.getUriForFile(this, "com.torlenex.android.polarisnavigation.fileprovider", mediaFile);
        }
        return null;
    }

    /**
     * A zero-length rotation at the current bearing is combined with the three-second fade, so the
     * arrow keeps its heading while it disappears. BearingArrowHideTask is posted for when the
     * fade ends, after any earlier one is removed, so only one is pending.
     */
    public void animateBearingArrowOut() {
        ImageView arrow = (ImageView) findViewById(R.id.bearing_arrow);
        arrow.setVisibility(View.VISIBLE);
        RotateAnimation bearingRotation = new RotateAnimation(bearing, bearing, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        bearingRotation.setFillAfter(true);
        bearingRotation.setFillEnabled(true);
        bearingRotation.setFillBefore(true);
        arrowAnimationSet = new AnimationSet(false);
        arrowAnimationSet.setFillAfter(true);
        arrowAnimationSet.addAnimation(bearingRotation);
        arrowAnimationSet.addAnimation(arrowFadeOut);
        arrow.startAnimation(arrowAnimationSet);
        if (arrowHandler != null && hideArrowTask != null) {
            arrowHandler.removeCallbacks(hideArrowTask);
        }

        hideArrowTask = new BearingArrowHideTask(this, arrow);
        arrowHandler.postDelayed(hideArrowTask, 3000);
    }

    /**
     * The counterpart of animateBearingArrowOut: the arrow fades in at its heading, and a
     * BearingArrowFadeInTask is posted three seconds later, replacing any pending one.
     */
    public void animateBearingArrowIn() {
        ImageView arrow = (ImageView) findViewById(R.id.bearing_arrow);
        arrow.setVisibility(View.VISIBLE);
        RotateAnimation bearingRotation = new RotateAnimation(bearing, bearing, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        bearingRotation.setFillAfter(true);
        bearingRotation.setFillEnabled(true);
        bearingRotation.setFillBefore(true);
        arrowAnimationSet = new AnimationSet(false);
        arrowAnimationSet.setFillAfter(true);
        arrowAnimationSet.addAnimation(bearingRotation);
        arrowAnimationSet.addAnimation(arrowFadeIn);
        arrow.startAnimation(arrowAnimationSet);
        if (hideArrowTaskAlt != null && arrowAltHandler != null) {
            arrowAltHandler.removeCallbacks(hideArrowTaskAlt);
        }

        hideArrowTaskAlt = new BearingArrowFadeInTask(this);
        arrowAltHandler.postDelayed(hideArrowTaskAlt, 3000);

    }

    /**
     * Save trail statistics in case of shut down, pause, or the user switches to another task
     */
    protected void saveTrailStatistics() {
        // Writes the same distance and time rows as onPause but leaves the database open.
        if (database == null || !database.isOpen()) {
            database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        database.execSQL("CREATE TABLE IF NOT EXISTS TOTALDISTANCETABLE (TotalDistance REAL, Lat REAL, Lng REAL);");
        Cursor cursor = database.rawQuery("SELECT TotalDistance, Lat, Lng FROM TOTALDISTANCETABLE", null);
        // Each table keeps a single row: it is inserted when the table is empty, otherwise every
        // row is updated through the empty where clause.
        if (cursor.getCount() == 0) {
            database.execSQL("INSERT INTO TOTALDISTANCETABLE Values("
                    + totalDistance + "," + currentLat +
                    "," + currentLng + ")");
        } else if (cursor.getCount() != 0) {
            ContentValues vall = new ContentValues();
            vall.put("TotalDistance", Double.valueOf(totalDistance));
            vall.put("Lat", Double.valueOf(currentLat));
            vall.put("Lng", Double.valueOf(currentLng));
            database.update("TOTALDISTANCETABLE", vall, "", null);
        }
        database.execSQL("CREATE TABLE IF NOT EXISTS TIMETABLE (HOURS INTEGER, MINUTES INTEGER, SECONDS INTEGER);");
        if (!cursor.isClosed()) {
            cursor.close();
        }
        cursor = database.rawQuery("SELECT HOURS, MINUTES, SECONDS FROM TIMETABLE", null);
        if (cursor.getCount() == 0) {
            database.execSQL("INSERT INTO TIMETABLE Values(" + hours + ","
                    + minutes + "," + seconds + ")");
        } else if (cursor.getCount() != 0) {
            ContentValues vall = new ContentValues();
            vall.put("HOURS", hours);
            vall.put("MINUTES", minutes);
            vall.put("SECONDS", seconds);
            database.update("TIMETABLE", vall, "", null);
        }

        cursor.close();
    }

    /**
     * The String formatCoordinates() returns a string formatted according to the user's chosen format.
     * <p>
     * The choice is made by reading the String for the key "coordinate_pref" in the
     * shared Preferences file.
     *
     * @param latitude
     * @param longitude
     * @param label
     */
    public String formatCoordinates(double latitude, double longitude, String label) {
        // Every format starts with the label on its own line. For utm, mgrs and osgr a conversion
        // failure falls back to the decimal-degree text, and an unrecognized format returns an
        // empty string.
        String label1 = getResources().getString(R.string.latitude_label);
        String label2 = getResources().getString(R.string.longitude_label);
        String report = "";
        if (coordinateFormat.equals("degminsec")) {
            // Location.convert gives colon-separated degrees, minutes and seconds for
            // FORMAT_SECONDS, and degrees and minutes for FORMAT_MINUTES.
            String lat = Location.convert(latitude, Location.FORMAT_SECONDS);
            String lng = Location.convert(longitude, Location.FORMAT_SECONDS);
            report = label + "\n" + label1 + " " + lat + "\n" +
                    label2 + " " + lng + "\n" + "(WGS84)";
        } else if (coordinateFormat.equals("degmin")) {
            String lat = Location.convert(latitude, Location.FORMAT_MINUTES);
            String lng = Location.convert(longitude, Location.FORMAT_MINUTES);
            report = label + "\n" + label1 + " " + lat + "\n" +
                    label2 + " " + lng + "\n" + "(WGS84)";
        } else if (coordinateFormat.equals("degrees")) {
            // Decimal degrees are rounded to six places, so 45.1234567 shows as 45.123457°.
            report = label + "\n" + label1 + " " +
                    Math.round(latitude * 1E6) / 1E6 + "\u00B0" + "\n" +
                    label2 + " " + Math.round(longitude * 1E6) / 1E6 + "\u00B0" + "\n" + "(WGS84)";
        } else if (coordinateFormat.equals("utm")) {
            try {
                geo.coords.conversion.core.Angle latitudeAngle = geo.coords.conversion.core.Angle.fromDegrees(latitude);
                geo.coords.conversion.core.Angle longitudeAngle = geo.coords.conversion.core.Angle.fromDegrees(longitude);
                // UTM uses the zone taken from the MGRS conversion of the same point.
                geo.coords.conversion.core.grid.UtmCoord utmCoord = geo.coords.conversion.core.grid.UtmCoord.fromLatLon(geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(latitudeAngle, longitudeAngle).zone, latitudeAngle, longitudeAngle, false);
                report = label + "\nUTM\n" + utmCoord.toString();
            } catch (Exception ex) {
                report = label + "\n" + label1 + " " +
                        Math.round(latitude * 1E6) / 1E6 + "\u00B0" + "\n" +
                        label2 + " " + Math.round(longitude * 1E6) / 1E6 + "\u00B0" + "\n" + "(WGS84)";
            }
        } else if (coordinateFormat.equals("mgrs")) {
            try {
                geo.coords.conversion.core.grid.MgrsCoord mgrsCoord = geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(geo.coords.conversion.core.Angle.fromDegrees(latitude), geo.coords.conversion.core.Angle.fromDegrees(longitude));
                // Line breaks in the MGRS text are removed so that it fits on one bubble line.
                String stringRep = mgrsCoord.toString().replace("\n", "");
                report = label + "\nMGRS\n" + stringRep;
            } catch (Exception ex) {
                report = label + "\n" + label1 + " " +
                        Math.round(latitude * 1E6) / 1E6 + "\u00B0" + "\n" +
                        label2 + " " + Math.round(longitude * 1E6) / 1E6 + "\u00B0" + "\n" + "(WGS84)";
            }
        } else if (coordinateFormat.equals("osgr")) { //Ordnance Survey Great Britain format
            geo.OsGridReference osgr = null;
            boolean success = false;
            try {
                geo.LatLonPoint latlng = geo.LatLonPoint.fromWgs84(latitude, longitude);
                latlng.convertDatum();
                osgr = latlng.toOsGridReference();
                success = true;
            } catch (IllegalArgumentException ex) {
                //Do nothing, just prevent the crash.
            }
            // The grid line shows northing before easting, each rounded to a whole number,
            // followed by the ten-digit grid reference.
            if (success && osgr != null) {
                String xCoordString = String.valueOf((int) Math.round(osgr.getEasting()));
                String yCoordString = String.valueOf((int) Math.round(osgr.getNorthing()));
                String gridReference = osgr.format(geo.OsGridReference.Precision.TEN_DIGITS);
                report = label + "\nOSGS\n" + yCoordString + ", " + xCoordString + "\n" + gridReference;
            } else {
                report = label + "\n" + label1 + " " +
                        Math.round(latitude * 1E6) / 1E6 + "\u00B0" + "\n" +
                        label2 + " " + Math.round(longitude * 1E6) / 1E6 + "\u00B0" + "\n" + "(WGS84)";
            }
        }

        return report;
    }

    /**
     * Draws the marker for the current location on the map,
     * rotated to the given direction.
     */
    public void drawHereMarker(LatLong currentLatLng, float rotation) {

        // Both marker images are turned by the same matrix around the center of their drawable
        // bounds, then wrapped as WaypointMarkers at the fix. The pair goes to a new
        // HereMarkerBlinker posted on markerHandler, after any pending earlier one is removed.
        BitmapDrawable markerA = (BitmapDrawable) getResources().getDrawable(R.drawable.here_on_4mapforge);
        Bitmap markerABitmap = markerA.getBitmap();

        BitmapDrawable markerB = (BitmapDrawable) getResources().getDrawable(R.drawable.here_off_4mapforge);
        Bitmap markerBBitmap = markerB.getBitmap();

        Matrix matrix = new Matrix();
        Rect rect1 = markerA.copyBounds();
        matrix.setRotate(rotation, rect1.exactCenterX(), rect1.exactCenterY());

        Bitmap hereImageA = Bitmap.createBitmap(markerABitmap, rect1.left, rect1.top,
                markerABitmap.getWidth(), markerABitmap.getHeight(),
                matrix, false);

        org.mapsforge.core.graphics.Bitmap hereA = org.mapsforge.map.android.graphics.AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(getResources(), hereImageA));

        Rect rect2 = markerB.copyBounds();

        Bitmap hereImageB = Bitmap.createBitmap(markerBBitmap, rect2.left, rect2.top,
                markerBBitmap.getWidth(), markerBBitmap.getHeight(),
                matrix, false);

        org.mapsforge.core.graphics.Bitmap hereB = org.mapsforge.map.android.graphics.AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(getResources(), hereImageB));

        WaypointMarker oI = new WaypointMarker(currentLatLng, hereA, 0, 0);
        WaypointMarker oI2 = new WaypointMarker(currentLatLng, hereB, 0, 0);

        if (markerHandler == null) {
            markerHandler = new Handler();
        }
        if (markerHandler != null && markerRunnable != null) {
            markerHandler.removeCallbacks(markerRunnable);
        }
        markerRunnable = new HereMarkerBlinker(this, oI, oI2);

        markerHandler.post(markerRunnable);
    }

    /**
     * Does nothing until onStart has built a tile layer. Otherwise the layer is destroyed and
     * recreated with the new theme, the tile cache is destroyed, and the new layer is inserted at
     * index 0 so the trail and markers stay above it.
     */
    public void setRenderTheme(org.mapsforge.map.rendertheme.XmlRenderTheme renderTheme) {

        if (this.tileLayer == null) {
            return;
        }

        org.mapsforge.map.layer.Layers layers = this.mapView.getLayerManager().getLayers();

        layers.remove(this.tileLayer);
        this.tileLayer.onDestroy();

        this.tileCache.destroy();
        final org.mapsforge.map.reader.MapFile mapFile = new org.mapsforge.map.reader.MapFile(getMapFile());
        this.tileLayer = new org.mapsforge.map.layer.renderer.TileRendererLayer(tileCache, mapFile,
                this.mapView.getModel().mapViewPosition, false, true, false, org.mapsforge.map.android.graphics.AndroidGraphicFactory.INSTANCE);

        this.tileLayer.setXmlRenderTheme(renderTheme);

        layers.add(0, this.tileLayer);
        this.mapView.getLayerManager().redrawLayers();
    }

    /**
     * The map file is the intent's mapName inside Polaris_Navigation/Maps on shared storage.
     */
    private File getMapFile() {
        File f = new File(Environment.getExternalStorageDirectory() + "/Polaris_Navigation/Maps", mapName);
        return f;
    }

    /**
     * Registers for battery change broadcasts, which feed MapsforgeTrailBatteryReceiver; a failed
     * registration is ignored.
     */
    final void registerBatteryReceiver() {
        MapsforgeTrailBatteryReceiver batteryReceiver = new MapsforgeTrailBatteryReceiver(this);
        IntentFilter theFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        try {
            registerReceiver(batteryReceiver, theFilter);
        } catch (Exception ex) {
        }
    }

    /**
     * Renders the view into a bitmap to be used as a marker image.
     */
    public org.mapsforge.core.graphics.Bitmap createMarkerFromView(Context context, View view) {

        // The raw measured sizes are passed as measure specs with no mode bits, which
        // View.MeasureSpec reads as UNSPECIFIED, so the view takes its natural wrapped size; a
        // freshly inflated view measures from 0, 0. After layout, the drawing cache is copied into
        // a new bitmap before the cache is turned off.
        int measureWidth = view.getMeasuredWidth();
        int finalMeasureWidth = View.MeasureSpec.getSize(measureWidth);

        int measureHeight = view.getMeasuredHeight();
        int finalMeasureHeight = View.MeasureSpec.getSize(measureHeight);
        view.measure(finalMeasureWidth, finalMeasureHeight);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        view.setDrawingCacheEnabled(false);
        return org.mapsforge.map.android.graphics.AndroidGraphicFactory.convertToBitmap(drawable);
    }

    /**
     * A linear search by value: the first key whose name equals the file name wins, and null means
     * the file is not a known map.
     */
    public Integer findMapIdByName(HashMap<Integer, String> maps, String name) {
        for (Map.Entry<Integer, String> entry : maps.entrySet()) {
            if (name.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    private boolean hasColumn(String table, String column) {
        if (database == null || !database.isOpen()) {
            database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        Cursor cursor = database.rawQuery("PRAGMA table_info(" + table + ")", null);
        if (cursor.moveToFirst()) {
            do {
                if (cursor.getString(1).equals(column)) {
                    cursor.close();
                    return true;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return false;
    }

    /**
     * The event always goes to the views first and is then used to show the controls; false is
     * returned whatever the views did.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        super.dispatchTouchEvent(e);
        showControlsOnTouch(e);
        return false;
    }

    /*
     ** Called when the phone's screen is touched.
     **
     */
    public void showControlsOnTouch(MotionEvent e) {
        // Each path that shows the controls also replaces the pending ControlsHideTask with a new
        // one 2750 ms ahead, so the controls hide 2750 ms after the last qualifying touch. The
        // task gets weak references to the three views.
        int action = e.getActionMasked();
        ViewGroup radioButtonHolder = (ViewGroup) findViewById(R.id.radio_buttons_holder);
        TextView menuButton = (TextView) findViewById(R.id.menu_button);
        ImageView rotationControl = (ImageView) findViewById(R.id.rotation_control);

        switch (action) {
            // Lifting a finger while the controls are visible restarts the hide delay.
            case (MotionEvent.ACTION_UP): {
                if (controlsVisible) {
                    if (controlsHandler != null && controlsHideRunnable != null) {
                        controlsHandler.removeCallbacks(controlsHideRunnable);
                    }

                    controlsHideRunnable = new ControlsHideTask(this, new WeakReference[]{new WeakReference<ViewGroup>(radioButtonHolder),
                            new WeakReference<TextView>(menuButton), new WeakReference<ImageView>(rotationControl)});
                    controlsHandler.postDelayed(controlsHideRunnable, 2750);
                }

                break;
            }
            case (MotionEvent.ACTION_DOWN): {
                previousTapTime = lastTapTime;
                lastTapTime = SystemClock.elapsedRealtime();

                // A down event within 2750 ms of the previous down neither shows the controls nor
                // reschedules their hiding.
                if ((lastTapTime - previousTapTime) > 2750) {

                    if (controlsHandler != null && controlsHideRunnable != null) {
                        controlsHandler.removeCallbacks(controlsHideRunnable);
                    }
                    if (!controlsVisible) {
                        radioButtonHolder.setVisibility(View.VISIBLE);
                        radioButtonHolder.startAnimation(menuFadeIn);
                        menuButton.startAnimation(menuFadeIn);
                        rotationControl.startAnimation(menuFadeIn);
                        controlsVisible = true;
                    }
                    controlsHideRunnable = new ControlsHideTask(this, new WeakReference[]{new WeakReference<ViewGroup>(radioButtonHolder),
                            new WeakReference<TextView>(menuButton), new WeakReference<ImageView>(rotationControl)});
                    controlsHandler.postDelayed(controlsHideRunnable, 2750);
                }
                break;
            }
            case (MotionEvent.ACTION_MOVE): {
                previousTouchX = lastTouchX;
                lastTouchX = e.getX();
                previousTouchY = lastTouchY;
                lastTouchY = e.getY();
                // A move counts only when it shifts more than 4 pixels on either axis from the
                // previous move event.
                if (previousTouchX != -99999f && previousTouchY != -99999f) {
                    if (Math.abs(previousTouchX - lastTouchX) > 4 ||
                            Math.abs(previousTouchY - lastTouchY) > 4) {
                        if (controlsHandler != null && controlsHideRunnable != null) {
                            controlsHandler.removeCallbacks(controlsHideRunnable);

                        }
                        if (!controlsVisible) {
                            radioButtonHolder.startAnimation(menuFadeIn);
                            menuButton.startAnimation(menuFadeIn);
                            rotationControl.startAnimation(menuFadeIn);
                            controlsVisible = true;
                        }
                        controlsHideRunnable = new ControlsHideTask(this, new WeakReference[]{new WeakReference<ViewGroup>(radioButtonHolder),
                                new WeakReference<TextView>(menuButton), new WeakReference<ImageView>(rotationControl)});
                        controlsHandler.postDelayed(controlsHideRunnable, 2750);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        int screenLayout = config.screenLayout;
        int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Screens larger than "large" temporarily report "large" while the menu opens
        if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            config.screenLayout =
                    Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = screenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    /**
     * Rebuilds the bubble bitmap of every WaypointMarker that has one, using the current
     * coordinate format and the marker's height for the offset. Only the bubble found on the map,
     * the last one if several are, is swapped on the layers, and only after the loop, so the layer
     * list is not changed while it is iterated.
     */
    public void updateBubbles() {
        if (mapView == null) {
            return;
        }
        org.mapsforge.map.layer.Layers mO = this.mapView.getLayerManager().getLayers();
        if (mO == null || mO.size() == 0) {
            return;
        }

        BubbleMarker oldBubble = null;
        WaypointMarker bubbleContainer = null;

        for (final org.mapsforge.map.layer.Layer aD : mO) {
            if (!(aD instanceof WaypointMarker)) {
                continue;
            }
            WaypointMarker markerInterface = (WaypointMarker) aD;
            if (markerInterface.bubble != null) {
                if (mO.contains(markerInterface.bubble)) {
                    oldBubble = markerInterface.bubble;
                    bubbleContainer = markerInterface;
                }
                // This line creates a ViewGroup for the bubble image.
                ViewGroup group = (ViewGroup) getLayoutInflater().inflate(R.layout.mapsforge_bubble, null);
                TextView waypointLabel = (TextView) group.findViewById(R.id.mapsforge_bubble);

                LatLong point = markerInterface.getLatLong();
                String waypointName = markerInterface.bubble.waypointName;
                org.mapsforge.core.graphics.Bitmap originalDrawable = markerInterface.getBitmap();
                org.mapsforge.map.android.graphics.AndroidBitmap ob = (org.mapsforge.map.android.graphics.AndroidBitmap) originalDrawable;
                waypointLabel.setText(formatCoordinates(point.latitude, point.longitude, waypointName));
                org.mapsforge.core.graphics.Bitmap bubble = createMarkerFromView(this, group);
                org.mapsforge.map.android.graphics.AndroidBitmap bmp2 = (org.mapsforge.map.android.graphics.AndroidBitmap) bubble;

                markerInterface.bubble = new BubbleMarker(point, bmp2, 0, -bmp2.getHeight() / 2 - ob.getHeight(),
                        waypointName, MapsforgeTrail.this);
            }
        }
        if (oldBubble != null && bubbleContainer != null) {
            mO.remove(oldBubble);
            if (!mO.contains(bubbleContainer.bubble)) {
                mO.add(bubbleContainer.bubble);
            }
        }
    }

    /**
     * Lets the next touch fade the controls in again.
     */
    @Override
    public void onControlsHidden() {
        controlsVisible = false;
    }

    /**
     * Runs the same fade-out as onResume.
     */
    @Override
    public void fadeOutBearingArrow() {
        animateBearingArrowOut();
    }

    @Override
    public Handler getMarkerHandler() {
        return markerHandler;
    }

    /**
     * Changing the format redraws the text of every bubble.
     */
    @Override
    public void setCoordinateFormat(String format) {
        coordinateFormat = format;
        updateBubbles();
    }

    /**
     * Only the flag changes; the map recenters on the next GPS fix.
     */
    @Override
    public void setAutoCenter(boolean autoCenter) {
        autoCenterOn = autoCenter;
    }

    /**
     * A GPS fix moves the "you are here" marker and, with auto-center on, the map. While
     * recording, the fix also extends the trail drawn on the map and its length (the rows are
     * written by TrailRecordingService).
     */
    static class MapsforgeTrailLocationListener extends SatelliteGraph.NullLocationListener {
        private final MapsforgeTrail trail;

        MapsforgeTrailLocationListener(MapsforgeTrail trail) {
            this.trail = trail;
        }

        /**
         * Updates the activity's fields in a fixed order: position, time and altitude first, then
         * the bearing arrow and the recorded trail, then the previous position, and finally the
         * marker and the map center.
         */
        @Override
        public void onLocationChanged(Location location) {
            MapsforgeTrail t = trail;
            t.currentLat = location.getLatitude();
            t.currentLng = location.getLongitude();
            t.lastLocationTime = location.getTime();
            // The altitude is kept from the last fix that had one, so a fix without altitude keeps
            // the older value.
            if (location.hasAltitude()) t.lastAltitude = location.getAltitude();
            LatLong point = new LatLong(t.currentLat, t.currentLng);
            if (location.hasBearing()) {
                t.lastBearing = t.bearing;
                t.bearing = location.getBearing();
                // The change is passed first so that rotateBearingArrow can detect turns across
                // north.
                t.rotateBearingArrow(t.bearing - t.lastBearing, t.lastBearing, t.bearing);
            }
            // Points are added only while recording, and only when the shown table is the one
            // being recorded.
            if (t.recording && t.recordingTableName.equals(t.tableName) && t.trailPoints != null) {
                if (t.lastTrailPoint != null) {
                    t.totalTrailLength += GeoUtils.distanceBetween(t.lastTrailPoint.latitude, t.lastTrailPoint.longitude,
                            t.currentLat, t.currentLng);
                }
                t.trailPoints.add(point);
                if (t.trailLayer != null) {
                    t.trailLayer.getLatLongs().add(point);
                    t.trailLayer.requestRedraw();
                }
                t.lastTrailPoint = point;
                updateDistanceReport(t);
            }
            // previousLat and previousLng feed the last-segment distance that onPause adds.
            t.previousLat = t.currentLat;
            t.previousLng = t.currentLng;
            t.drawHereMarker(point, t.bearing);
            // With auto-center on, every fix recenters the map on itself.
            if (t.autoCenterOn) {
                ((org.mapsforge.map.model.MapViewPosition) t.mapView.getModel().mapViewPosition).setCenter(point);
            }
        }
    }

    /** The altitude of a GGA sentence, for the trail points of a table with an Altitude column. */
    static class NmeaMessageListener implements android.location.OnNmeaMessageListener {
        private final MapsforgeTrail trail;

        NmeaMessageListener(MapsforgeTrail trail) {
            this.trail = trail;
        }

        @Override
        public void onNmeaMessage(String nmea, long timestamp) {
            // GGA sentences from GPS alone or from combined systems both count. Splitting on
            // commas puts the sentence id at index 0 and the altitude at index 9, and an empty or
            // malformed field leaves lastAltitude as it was.
            if (nmea.startsWith("$GPGGA") || nmea.startsWith("$GNGGA")) {
                String[] parts = nmea.split(",");
                try {
                    if (parts.length > 9) trail.lastAltitude = Double.parseDouble(parts[9]);
                } catch (NumberFormatException e) {
                    // no altitude in this sentence
                }
            }
        }
    }

    /** Counts the recording time once a second and blinks the recording light. */
    static class ElapsedTimeCounter extends android.os.CountDownTimer {
        private final MapsforgeTrail trail;

        /**
         * The context must be the MapsforgeTrail activity, since it is cast here.
         */
        ElapsedTimeCounter(long millisInFuture, long countDownInterval, Context context) {
            super(millisInFuture, countDownInterval);
            trail = (MapsforgeTrail) context;
        }

        /**
         * Time advances only while recording. At 59 seconds the next tick sets seconds to 0 and
         * adds a minute, and 60 minutes likewise become an hour.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            if (trail.recording) {
                trail.seconds++;
                if (trail.seconds == 60) {
                    trail.seconds = 0;
                    trail.minutes++;
                }
                if (trail.minutes == 60) {
                    trail.minutes = 0;
                    trail.hours++;
                }
            }
            trail.blinkRecordingLight();
        }

        /**
         * Restarting on finish keeps the counter running until onPause cancels it.
         */
        @Override
        public void onFinish() {
            start();
        }
    }

    /** When the battery runs low, the trail's distance and time are saved. */
    static class MapsforgeTrailBatteryReceiver extends android.content.BroadcastReceiver {
        private final MapsforgeTrail trail;

        MapsforgeTrailBatteryReceiver(MapsforgeTrail trail) {
            this.trail = trail;
        }

        /**
         * Saves when the charge is at or below 10 percent of the scale, using integer division.
         * Level 9 of 100 gives 9 and level 16 of 150 gives 10, so both save, while a missing level
         * of -1 never does.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, 100);
            if (level >= 0 && level * 100 / scale <= 10) {
                trail.saveTrailStatistics();
            }
        }
    }

    /** Saves the current position as a waypoint under the name typed in the dialog. */
    static class SaveWaypointNameListener implements View.OnClickListener {
        private final MapsforgeTrail trail;
        private final Dialog dialog;

        SaveWaypointNameListener(MapsforgeTrail trail, Dialog dialog) {
            this.trail = trail;
            this.dialog = dialog;
        }

        /**
         * An empty name, or one already in WAYPOINTS, is refused with a toast and the dialog stays
         * open. Otherwise the row stores the current fix, lastAltitude (still -1000 if no altitude
         * has arrived) and the current time in milliseconds.
         */
        @Override
        public void onClick(View v) {
            String name = ((android.widget.EditText) dialog.findViewById(R.id.waypoint_name)).getText().toString();
            if (name.equals("") || trail.waypointExists(name)) {
                android.widget.Toast.makeText(trail, R.string.invalid_waypoint_name, android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            trail.database.execSQL("INSERT INTO WAYPOINTS (WaypointName, Latitude, Longitude, ALTITUDE, TIMESTAMP) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{name, trail.currentLat, trail.currentLng, trail.lastAltitude, System.currentTimeMillis()});
            dialog.dismiss();
        }
    }

    /** Opens the battery saver settings, so the user can turn it off before recording. */
    static class PowerSaverOkListener implements android.content.DialogInterface.OnClickListener {
        private final MapsforgeTrail trail;

        PowerSaverOkListener(MapsforgeTrail trail) {
            this.trail = trail;
        }

        /**
         * Recording is not started here; after the settings screen the user has to choose record
         * again.
         */
        @Override
        public void onClick(android.content.DialogInterface dialog, int which) {
            dialog.dismiss();
            trail.startActivity(new Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS));
        }
    }
}
