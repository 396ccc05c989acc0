package com.torlenex.android.polarisnavigation;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.maps.tiles.ArcGisTopoProvider;
import app.maps.tiles.LabelsOverlayProvider;
import app.maps.tiles.LabelsOverlayTileSource;
import app.maps.tiles.LineOverlay;
import app.maps.tiles.MapnikProvider;
import app.maps.tiles.NatGeoSourceFactory;
import app.maps.tiles.NavChartSourceFactory;
import app.maps.tiles.NavChartTileSource;
import app.maps.tiles.NoaaChartSourceFactory;
import app.maps.tiles.NoaaChartTileSource;
import app.maps.tiles.NoaaEncSourceFactory;
import app.maps.tiles.NoaaEncTileSource;
import app.maps.tiles.Refreshable;
import app.maps.tiles.SatelliteImageryProvider;
import app.maps.tiles.TileOverlayList;
import app.maps.tiles.ToporamaProvider;
import app.maps.tiles.UsgsTopoProvider;
import app.maps.tiles.WikimediaOsmProvider;

import g.d.e.d_2;
import g.d.f.f_2;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.osmdroid.views.MapView;
import org.osmdroid.views.g.g_2;
import org.osmdroid.views.g.h;
import org.osmdroid.views.g.i;
import org.osmdroid.views.g.q;
import org.osmdroid.views.g.s.c_2;

/**
 * Shows a stored trail from waypointDb on an osmdroid map, with start and finish flags, altitude
 * extremes, a chosen tile source and a scale bar. It also offers recording, compass-driven map
 * rotation, a measuring tool and an altitude profile.
 */
public class OsmdroidTrailII extends AppCompatActivity implements d_2, MapViewListener, SensorEventListener, FontSizeDialog.FontSizeListener,
        TileOverlayList, Refreshable {

    private ArrayList<g_2> markerList;
    private MarkerLoadTask backgroundTask;
    private PointLoadTask addTrailTask;
    private f_2 maxAltitudePoint;
    private ArrayList<f_2> linePoints;
    private f_2 minAltitudePoint;
    private org.osmdroid.views.g.p scaleBarOverlay;
    private String trailName;
    private String tableName;
    private String tableNameFromExtras;
    private f_2 centerPoint;
    private String trailNameFromExtras;
    private q operationalChartsOverlay;
    private q noaaChartsOverlay;
    private LineOverlay measuringOverlay;
    private q satLayers;
    private g_2 headingMarker;
    private SQLiteDatabase database;
    private ImageView reticule;
    private LegacyNmeaListener legacyNmeaListener;
    @TargetApi(24)
    private GgaAltitudeListener nmeaListener;
    private LinearCompassView compassView;
    /**
     * Iterators of CopyOnWriteArrayList see a snapshot, so points can be appended while the list
     * is being read without a ConcurrentModificationException. Each append copies the whole array.
     */
    private CopyOnWriteArrayList<f_2> trailPoints;
    private CopyOnWriteArrayList<Integer> trailAltitudes;
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    private Sensor magnetometerSensor;
    private MapView mapView;
    private Sensor rotationSensor;
    private ImageView compassImage;
    private List<h> overlayList;
    private Drawable locationIcon;
    private g.d.a.b_2 mapController;
    private Drawable recordIconOff;
    private f_2 mapCenter;
    private f_2 currentPoint;
    private SharedPreferences preferences;
    private View[] animatedViews;
    private NumberFormat distanceFormat;
    private Display display;
    private TextView totalDistanceView;
    private Runnable handlerRunnable;
    private View arrowView;
    private Handler handler;
    private CompassArrowView arrowOverlay;
    private MenuItem menuItem;
    private AlphaAnimation fadeInAnimation;
    private Location lastLocation;
    private Uri photoUri;
    private AlphaAnimation fadeInAnimation2;
    private AlphaAnimation fadeOutAnimation;
    private TextView distanceReport;
    private TrailOverlay trailOverlay;
    private AlphaAnimation creditsFadeIn;
    private TrailTask trailTask;
    private LocationManager locationManager;
    private i locationOverlay;
    private GpsLocationListener locationListener;
    private ArrayList<String> addedTrailNames;
    private View[] blinkViews;
    private String encodedTrailPath;
    private int displayMode;
    private String coordinateFormat = "degrees";
    private boolean autoCenterOn = false;
    /**
     * 999 marks "no known position" for latitude and longitude.
     */
    private double latitude = 999.0;
    private double longitude = 999.0;
    private long lastFixTime = 0L;
    private long elapsedTimeMillis = 0L;
    private float lastBearing = 0.0F;
    private String unitSystem = "U.S.";
    private boolean usingMbTiles = false;
    private final g.d.f.a_2 canadaBounds = new g.d.f.a_2(85.029282, -14.0, 33.797408, -179.9);
    private String lastMapSelection = "openstreetmap";
    private boolean magneticMapControl = false;
    private Float[] orientation = new Float[2];
    private boolean isTracking = false;
    private float[] rotationVector = new float[5];
    private float compassAzimuth = 0.0F;
    private boolean compassReady = false;
    private boolean compassEnabled = false;
    private int mapOrientation = 0;
    private float currentRotation = 0.0F;
    private int measuringToolSet = 0;
    private boolean firstLayout = true;
    private boolean arrowFlag = true;
    private String activeTable = "";
    private String nameOfTrailTableInProgress = "NoTrail_code_3763";
    private boolean mayResumeRecordingWithoutExiting = false;
    private String waypointName = "";
    private boolean waypointPictureTaken = false;
    private String pathToPictureFile = null;
    private boolean isRecording = false;
    private String distanceUnit = "mi";
    private f_2 selectedPoint = null;
    /**
     * -1000 means no altitude has been parsed from NMEA yet. The profile check treats only values
     * above -1000 as real.
     */
    private double altitude2 = -1000.0;
    private boolean hasAltitude = true;
    private boolean pointsThinned = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        org.osmdroid.config.a_2.a().a("com.torlenex.android.polarisnavigation");
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        String language = preferences.getString("language_pref", "system");
        new LanguageConfigurator(this).setLanguage(language);

        // Any exception here is ignored so the activity still starts.
        try {
            b.d.b.c.e.a_2.a(getApplicationContext());
        } catch (Exception e) {
            //do nothing
        }

        // Extras supply the first values. Saved state read below overrides zoom, auto-centering
        // and the center point.
        Bundle bundle = this.getIntent().getExtras();
        double tempZoom = 13;
        if (bundle != null) {
            autoCenterOn = bundle.getBoolean("autoCenterOn", false);
            tempZoom = bundle.getInt("zoom_level", 13);
            trailName = bundle.getString("trailName");
            trailNameFromExtras = trailName;
            tableName = bundle.getString("tableName");
            tableNameFromExtras = tableName;

            // hasAltitude stays true when no extras arrive. It decides whether Altitude is created
            // and queried below, so it must be set before any SQL on tableName.
            hasAltitude = TrailListDialog.tableHasColumn(tableName, "Altitude",
                    database, this);
        }

        if (savedInstanceState != null) {
            tempZoom = savedInstanceState.getDouble("zoom_level", 13);
            autoCenterOn = savedInstanceState.getBoolean("autoCenterOn", false);
            usingMbTiles = savedInstanceState.getBoolean("usingMbTiles");
            double clat = savedInstanceState.getDouble("centerLat");
            double clng = savedInstanceState.getDouble("centerLng");
            latitude = savedInstanceState.getDouble("myLatitude", 999);
            longitude = savedInstanceState.getDouble("myLongitude", 999);
            centerPoint = new f_2(clat, clng);
            lastMapSelection = savedInstanceState.getString("lastMapSelection");
            // A null map selection becomes empty so later comparisons on it cannot throw.
            if (lastMapSelection == null) {
                lastMapSelection = "";
            }
            // 999 marks "no position", a value no real latitude or longitude reaches. Only a saved
            // fix restores currentPoint.
            if (latitude != 999 && longitude != 999) {
                currentPoint = new f_2(latitude, longitude);
            }
            nameOfTrailTableInProgress = savedInstanceState.getString("nameOfTrailTableInProgress");
            mayResumeRecordingWithoutExiting = savedInstanceState.getBoolean("mayResumeRecordingWithoutExiting");
            trailNameFromExtras = savedInstanceState.getString("trailNameFromExtras");
            tableNameFromExtras = savedInstanceState.getString("tableNameFromExtras");
            waypointName = savedInstanceState.getString("waypointName");
            waypointPictureTaken = savedInstanceState.getBoolean("waypointPictureTaken");
            pathToPictureFile = savedInstanceState.getString("pathToPictureFile");
        }

        setResult(2);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.osmdroid_trail_2_layout);
        mapView = (MapView) findViewById(R.id.mapview);
        TextView title = (TextView) findViewById(R.id.trail_title);
        title.setText(trailName);

        totalDistanceView = (TextView) findViewById(R.id.trail_statistics);

        float titleFontSize = preferences.getFloat("map_title_font_size", 20);

        title.setTextSize(titleFontSize);
        totalDistanceView.setTextSize(titleFontSize);

        // A title size of exactly 6.8 hides the statistics line. The test is exact float equality,
        // so the stored value must be this same literal.
        if (titleFontSize == 6.8f){
            totalDistanceView.setVisibility(View.GONE);
        }

        compassImage = (ImageView) findViewById(R.id.recording_light);
        compassImage.setVisibility(View.VISIBLE);
        locationIcon = getApplicationContext().getResources().getDrawable(R.drawable.record_on);
        recordIconOff = getApplicationContext().getResources().getDrawable(R.drawable.record_off);

        trailPoints = new CopyOnWriteArrayList<>();
        trailAltitudes = new CopyOnWriteArrayList<>();
        markerList = new ArrayList<>();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new GpsLocationListener(this);

        // API 24 replaced GpsStatus.NmeaListener with OnNmeaMessageListener. Only one of the two
        // fields is ever non-null.
        if (Build.VERSION.SDK_INT < 24) {
            legacyNmeaListener = new LegacyNmeaListener(this);
        } else {
            nmeaListener = new GgaAltitudeListener(this);
        }

        linePoints = new ArrayList<f_2>(2);
        mapOrientation = preferences.getInt("map_orientation", 0);
        measuringToolSet = preferences.getInt("tool_set", 0);
        magneticMapControl = preferences.getBoolean("magnetic_map_control", false);
        unitSystem = preferences.getString("unit_pref", "U.S.");

        distanceReport = (TextView) findViewById(R.id.distance_report);

        arrowView = findViewById(R.id.compass_needle);
        reticule = (ImageView) findViewById(R.id.reticule);

        LinearCompassView linearCompass = (LinearCompassView) findViewById(R.id.linear_compass);
        compassView = linearCompass;
        animatedViews = new View[]{linearCompass, findViewById(R.id.linear_compass_background),
                findViewById(R.id.linear_compass_bevel)};

        View mapLayersBtn = findViewById(R.id.map_layers_button);
        View settingsIcon = findViewById(R.id.settings_icon);
        blinkViews = new View[]{mapLayersBtn, settingsIcon, findViewById(R.id.gps_button),
                findViewById(R.id.zoom_holder), (ImageView) findViewById(R.id.rotation_control),
                findViewById(R.id.show_hide_markers_button), findViewById(R.id.add_trails_button),
                findViewById(R.id.radio_buttons_holder)};

        registerForContextMenu(mapLayersBtn);

        mapLayersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapLayersBtn.showContextMenu();
            }
        });

        distanceFormat = NumberFormat.getInstance();
        // Distances always show at least three decimals, so 1.5 appears as "1.500", with the
        // locale's separator.
        distanceFormat.setMinimumFractionDigits(3);
        handler = new Handler();
        fadeInAnimation = new AlphaAnimation(1, 0);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setDuration(600);
        fadeInAnimation2 = new AlphaAnimation(0, 1);
        fadeInAnimation2.setFillAfter(true);
        fadeInAnimation2.setDuration(600);
        display = getWindowManager().getDefaultDisplay();
        TextView credits = (TextView) findViewById(R.id.credits);

        fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(3000);
        fadeOutAnimation.setFillAfter(true);
        creditsFadeIn = new AlphaAnimation(0, 1);
        creditsFadeIn.setDuration(3000);
        creditsFadeIn.setFillAfter(true);
        coordinateFormat = preferences.getString("coordinate_pref", "degrees");

        arrowFlag = preferences.getBoolean("marker_animation_pref", true);

        //Check the activeTable table to see if we are currently recording in a table and to find the name of that table.
        database.execSQL("CREATE TABLE IF NOT EXISTS ActiveTable (TableName TEXT, Recording INTEGER);");
        // Only the first row of ActiveTable counts. A nonzero Recording means a recording is in
        // progress.
        Cursor cur2 = database.rawQuery("SELECT TableName, Recording FROM ActiveTable", null);


        if (cur2.moveToFirst()) {

            activeTable = cur2.getString(cur2.getColumnIndex("TableName"));


            int record = cur2.getInt(cur2.getColumnIndex("Recording"));
            if (record == 0) {
                isRecording = false;

            } else {
                isRecording = true;
                //Read the trail name from the trail table.
                Cursor cur3 = database.rawQuery("SELECT Name, Lat, Lng FROM " + tableName, null);

                if (cur3.getCount() > 0) {
                    cur3.moveToFirst();
                    trailName = cur3.getString(cur3.getColumnIndex("Name"));
                }
                cur3.close();
            }
            cur2.close();
        } else {
            //There is no active table.
            isRecording = false;
        }


        if (isRecording) {
            //Now check to see if that active table has any waypoints to map.

            // Create the table
            database.execSQL("CREATE TABLE IF NOT EXISTS " + activeTable + " (Name TEXT, Lat REAL, Lng REAL);");
            Cursor cur6 = database.rawQuery("SELECT Name, Lat, Lng FROM " + activeTable, null);

            if (cur6.moveToFirst()) {
                cur6.getString(cur6.getColumnIndex("Name"));
            }
            cur6.close();
        }

        //Create the table if it doesn't exist.
        if (hasAltitude) {
            database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                    + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
        } else {
            database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                    + " (Name TEXT, Lat REAL, Lng REAL);");
        }

        //This sets up the initial center of the map
        Cursor cur4 = database.rawQuery("SELECT Name, Lat, Lng FROM " + tableName, null);

        //Let's initialize variables to settle on the initial center of the map
        int markerLat = 0;
        int markerLng = 0;

        // hit is the row count of tableName. It gates both the centering and the point loading
        // below.
        final int hit = cur4.getCount();

        if (hit > 0) {
            cur4.moveToFirst();
            markerLat = cur4.getInt(cur4.getColumnIndex("Lat"));
            markerLng = cur4.getInt(cur4.getColumnIndex("Lng"));

        }

        cur4.close();
        //Center on the first trail point unless restoring saved state.
        if (savedInstanceState == null) {
            // Stored coordinates are read as integers scaled by one million, so 45123456 becomes
            // 45.123456. With an empty table this centers on 0,0. Restored state keeps its own
            // saved center instead.
            centerPoint = new f_2((markerLat * 1.0) / 1000000, (markerLng * 1.0) / 1000000);
        }


        //Fill the List of trail points.
        Cursor cur5;
        if (hasAltitude) {
            cur5 = database.rawQuery("SELECT Name, Lat, Lng, Altitude FROM " + tableName,
                    null);
        } else {
            cur5 = database.rawQuery("SELECT Name, Lat, Lng FROM " + tableName,
                    null);
        }
        // Starting at -10000 and Integer.MAX_VALUE lets the first altitude set both extremes.
        // Because the tests are >= and <=, ties go to the later point. With altitudes 120, 150,
        // 150 the third point becomes maxAltitudePoint.
        int maxAltitude = -10000, minAltitude = Integer.MAX_VALUE;

        if (hit > 0) {
            cur5.moveToFirst();
            int lat = cur5.getInt(cur5.getColumnIndex("Lat"));
            int lng = cur5.getInt(cur5.getColumnIndex("Lng"));
            f_2 point = new f_2(lat, lng);
            // selectedPoint ends as the last row. With a single row it stays the first point,
            // because the loop body never runs.
            selectedPoint = point;
            trailPoints.add(point);
            if (hasAltitude) {
                Integer altitude = cur5.getInt(cur5.getColumnIndex("Altitude"));
                trailAltitudes.add(altitude);
                if (altitude >= maxAltitude) {
                    maxAltitudePoint = point;
                    maxAltitude = altitude;
                }
                if (altitude <= minAltitude) {
                    minAltitudePoint = point;
                    minAltitude = altitude;
                }

            }
            while (cur5.moveToNext()) {
                lat = cur5.getInt(cur5.getColumnIndex("Lat"));
                lng = cur5.getInt(cur5.getColumnIndex("Lng"));
                point = new f_2(lat, lng);
                trailPoints.add(point);
                if (hasAltitude) {
                    Integer altitude = cur5.getInt(cur5.getColumnIndex("Altitude"));
                    trailAltitudes.add(altitude);
                    if (altitude >= maxAltitude) {
                        maxAltitudePoint = point;
                        maxAltitude = altitude;
                    }
                    if (altitude <= minAltitude) {
                        minAltitudePoint = point;
                        minAltitude = altitude;
                    }
                }
                if (cur5.isLast()) {
                    selectedPoint = point;
                }
            }

            cur5.close();
            // displayMode holds the number of loaded points and goes to GraphScreen as
            // trimmedTrailSize.
            displayMode = trailPoints.size();
        }

        //Add start and finish markers if the trail has points
        if (trailPoints != null && trailPoints.size() > 0) {
            f_2 start = trailPoints.get(0);
            f_2 finish = trailPoints.get(trailPoints.size() - 1);

            g_2 startMarker = new g_2(mapView);
            startMarker.c(getString(R.string.start));

            startMarker.a(start);
            startMarker.a(getResources().getDrawable(R.drawable.green_flag));
            startMarker.a(0.0583f, 1.0f);
            mapView.getOverlays().add(startMarker);

            g_2 endMarker = new g_2(mapView);
            endMarker.c(getString(R.string.finish));
            endMarker.a(finish);
            endMarker.a(getResources().getDrawable(R.drawable.checkered_flag));
            endMarker.a(0.0583f, 1.0f);
            mapView.getOverlays().add(endMarker);
        }


        /* DETERMINE THE MAP TYPE */
        String mapName = preferences.getString("map_pref", "openstreetmap");

        // The default tile source is set first. Map names not matched below, including
        // "openstreetmap", "mbtiles" and "operational_charts", keep it.
        final MapnikProvider mapincDigiTrails = new MapnikProvider(this);
        setMapSource(mapincDigiTrails.createSource());
        mapView.setTileSource(mapincDigiTrails.createSource());

        if (mapName.equals("worldatlas")) {
            final WikimediaOsmProvider atlasSource = new WikimediaOsmProvider(this);
            setMapSource(atlasSource.createSource());
            mapView.setTileSource(atlasSource.createSource());
            MapTileHelper.addMapOverlays(R.id.worldatlas, mapView, this);
        }
        else if (mapName.equals("cycle")) {
            ArcGisTopoProvider cycleSource = new ArcGisTopoProvider(this, "CycleMap");
            setMapSource(cycleSource.createSource());
            mapView.setTileSource(cycleSource.createSource());
            MapTileHelper.addMapOverlays(R.id.cycle, mapView, this);
        }
        else if (mapName.equals("nasasatellite")) {
            final SatelliteImageryProvider satMaps = new SatelliteImageryProvider(this);
            setMapSource(satMaps.createSource());
            mapView.setTileSource(satMaps.createSource());


            LabelsOverlayProvider labelsProvider = new LabelsOverlayProvider(this);
            LabelsOverlayTileSource labelOverlay = labelsProvider.createSource();

            g.d.e.i labels = new g.d.e.i(this, labelOverlay);
            satLayers = new q(labels, this);
            satLayers.b(0);
            // Inserted at index 0 so the label tiles draw beneath the trail, markers and scale
            // bar, since osmdroid draws overlays in list order.
            mapView.getOverlays().add(0, satLayers);

            MapTileHelper.addMapOverlays(R.id.nasasatellite, mapView, this);
            credits.setText("\u00A9 US Government - NASA");
        }
        else if (mapName.equals("usgstopo")) {
            UsgsTopoProvider topoSource = new UsgsTopoProvider(this, false);
            setMapSource(topoSource.createSource());
            mapView.setTileSource(topoSource.createSource());
            MapTileHelper.addMapOverlays(R.id.usgstopo, mapView, this);
            credits.setText("\u00A9 USGS: The National Map");
        }
        else if (mapName.equals("usgstopoimagery")) {
            UsgsTopoProvider topoImageryProvider = new UsgsTopoProvider(this, true);

            setMapSource(topoImageryProvider.createSource());
            mapView.setTileSource(topoImageryProvider.createSource());
            MapTileHelper.addMapOverlays(R.id.usgstopoimagery, mapView, this);
            credits.setText("\u00A9 USGS: The National Map");
        }
        else if (mapName.equals("noaa_nautical_charts")) {
            final NoaaChartTileSource NOAAnautical = new NoaaChartSourceFactory(this, "NOAA_Charts").create();
            g.d.e.i noaaOverlay = new g.d.e.i(this, NOAAnautical);
            noaaChartsOverlay = new q(noaaOverlay, this);
            noaaChartsOverlay.b(0);
            // Index 0 puts the chart tiles under every other overlay.
            mapView.getOverlays().add(0, noaaChartsOverlay);
            MapTileHelper.addMapOverlays(R.id.noaa_nautical_charts, mapView, this);
            credits.setText("ESRI, NOAA, USGS");
        }
        else if (mapName.equals("operational_charts")) {
            final NavChartTileSource operationalChartsProvider =
                    new NavChartSourceFactory(this, "World Operational Charts").create();

            g.d.e.i operationalOverlay = new g.d.e.i(this, operationalChartsProvider);
            operationalChartsOverlay = new q(operationalOverlay, this);
            operationalChartsOverlay.b(0);
            mapView.getOverlays().add(0, operationalChartsOverlay);
        }
        else if (mapName.equals("mbtiles")) {
            usingMbTiles = true;
        }
        else if (mapName.equals("hikebike")) {
            switchToCyclOsm(credits);
        }
        else if (mapName.equals("canada_toporama")) {
            ToporamaProvider toporamaProvider = new ToporamaProvider(this);
            setMapSource(toporamaProvider.createSource());
            mapView.setTileSource(toporamaProvider.createSource());
            MapTileHelper.addMapOverlays(R.id.canada_toporama, mapView, this);
            mapView.setScrollableAreaLimitDouble(canadaBounds);
            credits.setText("\u00A9 Canadian Government, Toporama");
            lastMapSelection = "canada_toporama";
            // Zoom is clamped for this source, so 18 becomes 16 and 0 becomes 2.
            if (tempZoom > 17) {
                tempZoom = 16;
            }
            if (tempZoom < 1) {
                tempZoom = 2;
            }
            // A center outside canadaBounds is moved to a fixed point inside it, and the user is
            // told why.
            if (!canadaBounds.a(centerPoint)) {
                centerPoint = new f_2(43.625544, -79.387391);
                showOffMapDialog();
            }
        }
        else if (mapName.equals("nat_geo")) {
            NatGeoSourceFactory natGeoProvider = new NatGeoSourceFactory(this);
            setMapSource(natGeoProvider.createSource());
            mapView.setTileSource(natGeoProvider.createSource());
            MapTileHelper.addMapOverlays(R.id.nat_geo, mapView, this);
            credits.setText("\u00A9 National Geographic");
        }
        else if (mapName.equals("noaa_nautical_charts_enc")) {
            final NoaaEncTileSource nauticalEnc = new NoaaEncSourceFactory(this).create();
            g.d.e.i nauticalEncOverlay = new g.d.e.i(this, nauticalEnc);
            noaaChartsOverlay = new q(nauticalEncOverlay, this);
            noaaChartsOverlay.b(0);
            mapView.getOverlays().add(0, noaaChartsOverlay);
            MapTileHelper.addMapOverlays(R.id.noaa_nautical_charts_enc, mapView, this);
            credits.setText("ESRI, NOAA, USGS");
        }

        // The built-in zoom buttons are never shown. Zooming is by pinch or the zoom_holder
        // controls.
        mapView.getZoomController().a(org.osmdroid.views.a_2.f_2.NEVER);
        mapView.setMultiTouchControls(true);
        mapController = mapView.getController();

        // Zoom and center are applied before loadMbtiles, which receives the same centerPoint.
        mapController.a((double) tempZoom);
        mapController.b(centerPoint);
        if (usingMbTiles) {
            loadMbtiles(centerPoint);
        }

        mapCenter = (f_2) mapView.getMapCenter();
        overlayList = mapView.getOverlays();
        if (Build.VERSION.SDK_INT > 10) {
            Paint vectorPaint = new Paint();
            vectorPaint.setColor(Color.RED);
            vectorPaint.setAntiAlias(true);
            vectorPaint.setAlpha(255);
            vectorPaint.setStyle(Paint.Style.STROKE);
            vectorPaint.setStrokeWidth(DisplayUtils.dpToPx(3f, this));
            TextPaint numberPaint = new TextPaint();
            numberPaint.setStyle(Paint.Style.FILL);
            numberPaint.setAlpha(255);
            numberPaint.setAntiAlias(true);
            numberPaint.setColor(Color.RED);
            numberPaint.setFakeBoldText(true);
            numberPaint.setTextSize(DisplayUtils.dpToPx(17f, this));
            scaleBarOverlay = new org.osmdroid.views.g.p(mapView);
            scaleBarOverlay.b(numberPaint);
            scaleBarOverlay.a(vectorPaint);
            scaleBarOverlay.c(false);
            scaleBarOverlay.a(true);
            scaleBarOverlay.b(false);
            // At a density of 2.0 this passes 44 and 66 pixels.
            int height = DisplayUtils.dpToPx(22f, this);
            scaleBarOverlay.a(height, (int) (height * 1.5));

            // "U.S." selects imperial, "S.I." selects metric, and any other value selects
            // nautical.
            if (unitSystem.equals("U.S.")) {
                scaleBarOverlay.a(org.osmdroid.views.g.p.b_2.imperial);
            } else if (unitSystem.equals("S.I.")) {
                scaleBarOverlay.a(org.osmdroid.views.g.p.b_2.metric);
            } else {
                scaleBarOverlay.a(org.osmdroid.views.g.p.b_2.nautical);
            }
            mapView.getOverlayManager().add(scaleBarOverlay);
        }

        orientation[1] = 0f;
        orientation[0] = 0f;
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // compassEnabled depends only on the magnetometer. Without one, the settings dialog hides
        // the map rotation row.
        if (magnetometerSensor != null) {
            compassEnabled = true;
        }

        // rotationSensor stays null without a rotation vector sensor. The magnetic-control switch
        // then falls back to the accelerometer and magnetometer.
        if (GridGPS.hasRotationSensor(this)) {
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }

        final View menu_dots = (View) findViewById(R.id.menu_dots);
        final PopupMenu pm = new PopupMenu(this, menu_dots);
        pm.inflate(R.menu.trail_popup_menu);

        menuItem = pm.getMenu().findItem(R.id.record_button);

        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.degrees:
                        /* UPDATE THE COORDINATE SYSTEM */
                        preferences.edit().putString("coordinate_pref", "degrees").commit();
                        coordinateFormat="degrees";
                        updateMarkerPositions();
                        break;
                    case R.id.deg_min:
                        /* UPDATE THE COORDINATE SYSTEM */
                        preferences.edit().putString("coordinate_pref", "degmin").commit();
                        coordinateFormat="degmin";
                        updateMarkerPositions();
                        break;
                    case R.id.deg_min_sec:
                        /* UPDATE THE COORDINATE SYSTEM */
                        preferences.edit().putString("coordinate_pref", "degminsec").commit();
                        coordinateFormat="degminsec";
                        updateMarkerPositions();
                        break;
                    case R.id.utm:
                        /* UPDATE THE COORDINATE SYSTEM */
                        preferences.edit().putString("coordinate_pref", "utm").commit();
                        coordinateFormat="utm";
                        updateMarkerPositions();
                        break;
                    case R.id.osgr:
                        /* UPDATE THE COORDINATE SYSTEM */
                        preferences.edit().putString("coordinate_pref", "osgr").commit();
                        coordinateFormat="osgr";
                        updateMarkerPositions();
                        break;
                    case R.id.mgrs:
                        /* UPDATE THE COORDINATE SYSTEM */
                        preferences.edit().putString("coordinate_pref", "mgrs").commit();
                        coordinateFormat="mgrs";
                        updateMarkerPositions();
                        break;
                    case R.id.us:
                        //Update the unit system.
                        unitSystem = "U.S.";
                        preferences.edit().putString("unit_pref", "U.S.").commit();
                        updateTotalDistanceView();
                        updateTrailDisplay();
                        // The distance view is refreshed only while the measuring tool is on. Any
                        // exception there is swallowed so updateUnits still runs.
                        try {
                            if (measuringToolSet == 1) {
                                updateDistanceView();
                            }
                        } catch (Exception e) {
                        }
                        updateUnits();
                        break;
                    case R.id.metric:
                        //Update the unit system.
                        unitSystem = "S.I.";
                        preferences.edit().putString("unit_pref", "S.I.").commit();
                        updateTotalDistanceView();
                        updateTrailDisplay();
                        try {
                            if (measuringToolSet == 1) {
                                updateDistanceView();
                            }
                        } catch (Exception e) {
                        }
                        updateUnits();
                        break;
                    case R.id.nautical:
                        //Update the unit system.
                        unitSystem = "Nautical";
                        preferences.edit().putString("unit_pref", "Nautical").commit();
                        updateTotalDistanceView();
                        updateTrailDisplay();
                        try {
                            if (measuringToolSet == 1) {
                                updateDistanceView();
                            }
                        } catch (Exception e) {
                        }
                        updateUnits();
                        break;
                    case R.id.font_size:
                        new FontSizeDialog(OsmdroidTrailII.this, OsmdroidTrailII.this, menu_dots, (TextView) findViewById(R.id.trail_title), (TextView) findViewById(R.id.trail_statistics), null).showFontSizeDialog();
                        break;
                    case R.id.create_waypoint:
                        showSaveWaypointDialog();
                        break;
                    case R.id.profile:
                        boolean altitudeInProfile = false;
                        if (hasAltitude) {
                            if (database == null || !database.isOpen()) {
                                database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
                            }

                            Cursor cursor = database.rawQuery(
                                    "SELECT Name, Lat, Lng, Altitude FROM " + tableName, null);
                            // Only the first row's Altitude decides. A value above -1000 counts as
                            // recorded altitude, which matches the -1000 starting value of
                            // altitude2.
                            if (cursor.moveToFirst()) {
                                float altitude = cursor.getFloat(cursor.getColumnIndex("Altitude"));
                                if (altitude > -1000) {
                                    altitudeInProfile = true;
                                }
                            }
                        }
                        // Without recorded altitude the profile needs a network connection. A
                        // trail under three points is refused in any case.
                        if (!isNetworkConnected() && !altitudeInProfile) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(OsmdroidTrailII.this);
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(R.string.internet_connection_required);
                            builder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.show();
                        } else if (trailPoints.size() < 3) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(OsmdroidTrailII.this);
                            builder.setTitle(R.string.app_name);
                            builder.setMessage(R.string.trail_is_too_short);
                            builder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.show();
                        } else {
                            Intent intent = new Intent(OsmdroidTrailII.this, GraphScreen.class);
                            intent.putExtra("googleLatLngString", encodedTrailPath);
                            intent.putExtra("trimmedTrailSize", displayMode);
                            intent.putExtra("trailName", trailName);
                            intent.putExtra("trailWasTrimmed", pointsThinned);
                            intent.putExtra("tableName", tableName);
                            startActivity(intent);
                        }
                        break;
                    case R.id.record_button:
                        toggleTrailRecording();
                        break;
                    case R.id.map_all_trails:
                        startTrailLoad();
                        break;
                }
                // After any choice except font size, the last fix is replayed through the location
                // listener. This redraws markers, distances and units with the new setting.
                if (item.getItemId() != R.id.font_size) {

                    if (lastLocation != null && locationListener != null) {
                        //update the map with any changes!
                        locationListener.onLocationChanged(lastLocation);
                    }
                }
                return true;
            }
        });

        //See the hack below.
        menu_dots.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                //Force the popup menu to show icons through reflection.
                try
                {
                    // PopupMenu hides item icons by default. This reaches into its private mPopup
                    // helper and calls setForceShowIcon(true). Any failure is only logged, and the
                    // menu then opens without icons.
                    Field[] fields = pm.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(pm);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", new Class[] { boolean.class });
                            setForceIcons.invoke(menuPopupHelper, true);
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Title and icon are set from isRecording each time the menu opens, since
                // recording can change between openings.
                if (isRecording) {
                    menuItem.setTitle(getString(R.string.stop_recording));
                    menuItem.setIcon(R.drawable.trail_map_stop_record_button);
                } else {
                    menuItem.setTitle(getString(R.string.add_to_trail));
                    menuItem.setIcon(R.drawable.trail_map_record_button);
                }
                pm.show();
            }
        });

        settingsIcon.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {


                final Dialog d = new Dialog(OsmdroidTrailII.this);
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                d.setContentView(R.layout.osmdroid_map_settings_dialog_layout);
                d.setCancelable(true);

                if (!compassEnabled) {
                    d.findViewById(R.id.switch_holder6).setVisibility(View.GONE);
                }

                final SwitchCompat mapRotates = (SwitchCompat) d.findViewById(R.id.switch_map_rotates);
                final TextView mapRotatesText = (TextView) d.findViewById(R.id.switch_map_rotates_text_right);
                mapRotates.setTrackResource(R.drawable.switch_track);
                // The value is re-read from preferences so the switch shows the stored value
                // rather than the field.
                mapOrientation = preferences.getInt("map_orientation", 0);
                if (mapOrientation == 1) {
                    mapRotates.setChecked(true);
                    mapRotatesText.setTextColor(0xFF00FF00);
                } else {
                    mapRotates.setChecked(false);
                    mapRotatesText.setTextColor(0xFF757575);
                }

                mapRotates.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                        if (isChecked) {
                            mapRotatesText.setTextColor(0xFF00FF00);
                            // map_orientation and orientation_pref are written together and must
                            // agree: 1 goes with "heading_up" and 0 with "north_up".
                            preferences.edit().putInt("map_orientation", 1).commit();
                            preferences.edit().putString("orientation_pref", "heading_up").commit();
                            mapOrientation = 1;

                            if (arrowOverlay != null) {
                                mapView.removeView(arrowOverlay);
                            }

                            // The heading marker is built once and reused. Turning rotation off
                            // removes it and sets it to null, so the next switch-on builds a fresh
                            // one.
                            if (headingMarker == null) {
                                headingMarker = new g_2(mapView);
                                headingMarker.a((c_2) null);
                                headingMarker.a(getResources().getDrawable(R.drawable.here_on));
                                headingMarker.a(0.5f, 0.5f);
                            }

                            if (lastLocation != null && locationListener != null) {
                                //update the map with any changes!
                                locationListener.onLocationChanged(lastLocation);
                            }
                        } else {
                            mapRotatesText.setTextColor(0xFF757575);
                            preferences.edit().putInt("map_orientation", 0).commit();
                            preferences.edit().putString("orientation_pref", "north_up").commit();
                            mapOrientation = 0;

                            if (mapView != null) {
                                // Stops any running map animation and snaps back to north-up
                                // before redrawing.
                                mapView.getController().a(false);
                                mapView.clearAnimation();
                                mapView.setMapOrientation(0);
                                mapView.invalidate();

                                if (arrowView != null) {
                                    arrowView.clearAnimation();
                                    arrowView.setRotation(0);
                                    currentRotation = 0;
                                }
                            }

                            if (headingMarker != null && overlayList.contains(headingMarker)) {
                                overlayList.remove(headingMarker);
                                mapView.invalidate();
                                headingMarker = null;
                            }

                            if (lastLocation != null && locationListener != null) {
                                //update the map with any changes!
                                locationListener.onLocationChanged(lastLocation);
                            }
                        }
                    }
                });

                final SwitchCompat measuringTool = (SwitchCompat) d.findViewById(R.id.switch_measuring_tool_1);
                measuringTool.setTrackResource(R.drawable.switch_track);
                final TextView measuringTextOn = (TextView) d.findViewById(R.id.switch_measuring_tool_1_text_right);
                if (measuringToolSet == 1) {
                    measuringTool.setChecked(true);
                    measuringTextOn.setTextColor(0xFF00FF00);
                } else {
                    measuringTool.setChecked(false);
                    measuringTextOn.setTextColor(0xFF757575);
                }
                measuringTool.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                        // Turning the tool on shows the reticule and distance readout. Turning it
                        // off also removes measuringOverlay from the map.
                        if (isChecked) {
                            measuringTextOn.setTextColor(0xFF00FF00);
                            findViewById(R.id.reticule).setVisibility(View.VISIBLE);
                            distanceReport.setVisibility(View.VISIBLE);
                            measuringToolSet = 1;
                            preferences.edit().putInt("tool_set", 1).commit();
                            updateTrailDisplay();

                            if (mapView != null) {
                                mapView.invalidate();
                            }
                        } else {
                            measuringTextOn.setTextColor(0xFF757575);
                            measuringToolSet = 0;
                            if (mapView != null) {
                                mapView.getOverlays().remove(measuringOverlay);
                                mapView.invalidate();
                            }
                            findViewById(R.id.reticule).setVisibility(View.INVISIBLE);
                            distanceReport.setVisibility(View.INVISIBLE);
                            preferences.edit().putInt("tool_set", 0).commit();
                        }
                    }
                });

                final SwitchCompat markerAnimations = (SwitchCompat) d.findViewById(R.id.switch_map_animations);
                markerAnimations.setTrackResource(R.drawable.switch_track);
                final TextView animationMessage = (TextView) d.findViewById(R.id.switch_map_animations_text_right);
                arrowFlag = preferences.getBoolean("marker_animation_pref", true);
                if (arrowOverlay != null) {
                    arrowOverlay.pulseEnabled = arrowFlag;
                }
                // This switch is inverted: checked means marker animations are off, so the
                // preference stores !isChecked.
                if (arrowFlag) {
                    markerAnimations.setChecked(false);
                    animationMessage.setTextColor(0xFF757575);
                } else {
                    markerAnimations.setChecked(true);
                    animationMessage.setTextColor(0xFF00FF00);
                }
                markerAnimations.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                        preferences.edit().putBoolean("marker_animation_pref", !isChecked).commit();
                        arrowFlag = !isChecked;
                        if (arrowOverlay != null) {
                            arrowOverlay.pulseEnabled = !isChecked;
                        }
                        if (isChecked) {
                            animationMessage.setTextColor(0xFF00FF00);
                        } else {
                            animationMessage.setTextColor(0xFF757575);
                        }
                    }
                });

                final SwitchCompat mapRotation = (SwitchCompat) d.findViewById(R.id.switch_controls);
                mapRotation.setTrackResource(R.drawable.switch_track);
                boolean checked = preferences.getBoolean("magnetic_map_control", false);
                if (checked) {
                    mapRotation.setChecked(true);
                }

                mapRotation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                        magneticMapControl = isChecked;
                        preferences.edit().putBoolean("magnetic_map_control", isChecked).commit();

                        // The needle is reset to 0 on every toggle so a later rotation starts from
                        // a known angle.
                        if (arrowView != null) {
                            arrowView.clearAnimation();
                            arrowView.setRotation(0);
                            currentRotation = 0;
                        }

                        if (isChecked) {
                            if (rotationSensor != null) {
                                // A rate of 1 equals SensorManager.SENSOR_DELAY_GAME. isTracking
                                // records whether the rotation vector listener was accepted, and
                                // it decides the fallback below.
                                isTracking = sensorManager.registerListener(OsmdroidTrailII.this, rotationSensor, 1);
                            }

                            //Fall back to the accelerometer and magnetometer when the rotation sensor is not registered.
                            if (!isTracking) {
                                sensorManager.registerListener(OsmdroidTrailII.this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
                                sensorManager.registerListener(OsmdroidTrailII.this, magnetometerSensor, SensorManager.SENSOR_DELAY_UI);
                            }

                            // The compass strip fades in only if it is not already drawing, so
                            // repeated toggles do not replay the animation.
                            if (!compassView.drawingEnabled) {
                                compassView.drawingEnabled = true;
                                animateOverlays(true, false, 500);
                            }
                        } else {
                            // This removes every sensor listener of this activity, whichever set
                            // was registered.
                            sensorManager.unregisterListener(OsmdroidTrailII.this);
                            if (mapView != null) {
                                mapView.getController().a(false);
                                mapView.clearAnimation();
                                mapView.setMapOrientation(0);
                                mapView.invalidate();

                                if (compassView.drawingEnabled) {
                                    animateOverlays(false, false, 500);
                                }
                            }
                        }
                    }
                });

                d.show();
                d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
        });

        trailOverlay = new TrailOverlay(this);

        // The trail overlay is added after the base tile overlays, so it draws above them.
        overlayList.add(trailOverlay);
        if (savedInstanceState != null) {
            // Markers and extra trails shown before recreation are reloaded in the background.
            // Each added trail gets its own PointLoadTask on the thread pool, so they load in
            // parallel.
            boolean loadMarkers = savedInstanceState.getBoolean("showMarkers", false);
            if (loadMarkers) {
                backgroundTask = new MarkerLoadTask(this);
                backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            addedTrailNames = savedInstanceState.getStringArrayList("addedTrails");
            if (addedTrailNames != null && addedTrailNames.size() > 0) {
                for (String testName : addedTrailNames) {
                    addTrailTask = new PointLoadTask(this, testName);
                    addTrailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Replays the restored fix, with bearing 0, once the map has a layout. "GPS_WPN"
                // is only the provider label of that Location.
                if (firstLayout && longitude != 999 && latitude != 999) {
                    Location location = new Location("GPS_WPN");
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);
                    location.setBearing(0);
                    locationListener.onLocationChanged(location);
                }

                // firstLayout is cleared and the listener removed after the first pass, so this
                // runs at most once.
                firstLayout = false;

                ViewTreeObserver observer = mapView.getViewTreeObserver();
                if (observer.isAlive()) {
                    // removeGlobalOnLayoutListener was renamed to removeOnGlobalLayoutListener in
                    // API 16.
                    if (Build.VERSION.SDK_INT >= 16) {
                        observer.removeOnGlobalLayoutListener(this);
                    } else {
                        observer.removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });

        RadioGroup autoCenterGroup = (RadioGroup) findViewById(R.id.auto_center_radio_group);
        if (autoCenterOn) {
            autoCenterGroup.check(R.id.auto_center_on);
        } else {
            autoCenterGroup.check(R.id.auto_center_off);
        }
        autoCenterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.auto_center_on) {
                    autoCenterOn = true;
                } else {
                    autoCenterOn = false;
                }
            }
        });
    }

    @TargetApi(24)
    private static class GgaAltitudeListener implements OnNmeaMessageListener {

        /**
         * The activity is held weakly so a registered listener never keeps a finished activity
         * alive. Messages that arrive after it is collected are ignored.
         */
        WeakReference<OsmdroidTrailII> activity;

        public GgaAltitudeListener(OsmdroidTrailII activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void onNmeaMessage(String message, long timestamp) {
            OsmdroidTrailII thisActivity = activity.get();
            if (thisActivity == null) {
                return;
            }

            // Only GGA sentences carry altitude. $GPGGA comes from GPS-only receivers and $GNGGA
            // from multi-constellation ones. Counting the sentence tag as field 0, field 9 is the
            // altitude above mean sea level. In
            // "$GNGGA,101500.00,4530.000,N,07330.000,W,1,09,0.8,123.4,M,..." it is 123.4.
            if (message.contains("$GPGGA") || message.contains("$GNGGA")) {
                String[] items = message.split(",");
                // A sentence cut short before the altitude field is dropped instead of being
                // indexed past its end.
                if (items.length < 10) {
                    return;
                }
                String alt = items[9];
                // With no fix the altitude field is empty, so parseDouble throws. The last good
                // altitude2 is then kept.
                try {
                    double tmp = Double.parseDouble(alt);
                    thisActivity.altitude2 = tmp;
                    thisActivity.altitudeFixed = true;
                } catch (NumberFormatException e) {
                    //Do nothing with this
                }
            }
        }
    }

    private static class LegacyNmeaListener implements GpsStatus.NmeaListener {

        WeakReference<OsmdroidTrailII> activity;

        public LegacyNmeaListener(OsmdroidTrailII activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void onNmeaReceived(long timestamp, String s) {
            OsmdroidTrailII thisActivity = activity.get();
            if (thisActivity == null) {
                return;
            }

            // This is the same parsing as in GgaAltitudeListener, for the NMEA callback used
            // before API 24. Keep the two in step.
            if (s.contains("$GPGGA") || s.contains("$GNGGA")) {
                String[] items = s.split(",");
                if (items.length < 10) {
                    return;
                }
                String alt = items[9];
                try {
                    double tmp = Double.parseDouble(alt);
                    thisActivity.altitude2 = tmp;
                    thisActivity.altitudeFixed = true;
                } catch (NumberFormatException e) {
                    //Do nothing with this
                }
            }
        }
    }

    /**
     * Counts ticks into minutes and hours on the activity and flashes the record icon. onFinish
     * does nothing, so counting stops silently once millisInFuture runs out.
     */
    private static class ElapsedTimer extends CountDownTimer {

        private WeakReference<OsmdroidTrailII> activityRef;

        public ElapsedTimer(long millisInFuture, long countDownInterval,
                            OsmdroidTrailII activity) {
            super(millisInFuture, countDownInterval);
            activityRef = new WeakReference<OsmdroidTrailII>(activity);
        }

        @Override
        public void onTick(long millisUntilFinished) {

            OsmdroidTrailII thisActivity = activityRef.get();
            if (thisActivity == null) {
                return;
            }

            // blinkCounter runs from 0 to 59. The tick after 59 resets it to 0 and adds a minute,
            // so one minute passes per 60 ticks. At 60 minutes the count resets and adds an hour,
            // so 1 h 59 min plus 60 ticks becomes 2 h 0 min.
            if (thisActivity.blinkCounter < 59) {
                ++thisActivity.blinkCounter;
            } else {
                thisActivity.blinkCounter = 0;
                ++thisActivity.elapsedMinutes;
            }

            if (thisActivity.elapsedMinutes == 60) {
                thisActivity.elapsedMinutes = 0;
                ++thisActivity.elapsedHours;
            }

            // The record icon toggles on every tick, so it blinks at the timer's interval.
            thisActivity.toggleRecordIcon();
        }

        @Override
        public void onFinish() {
        }
    }
}
