/*
 * Shows an osmdroid map with a red pin, the live GPS position and optional layers of saved
 * waypoints and trails. The user picks a base map from a context menu; each choice rebuilds the
 * tile provider or adds a chart TilesOverlay at the bottom of the overlay list, and stores its key
 * in the "map_pref" preference, which onCreate reads to rebuild the same map next launch. A tap
 * moves the pin and prints its coordinates in the chosen format, and the save button writes the
 * pin into the WAYPOINTS table of the "waypointDb" SQLite database. GPS fixes move a position
 * marker; while drafting, a line from the fix to the map center shows distance and bearing.
 * Waypoint markers and trails load in AsyncTasks that hold the activity through weak references,
 * and onSaveInstanceState records which of them to reload after recreation.
 */
package com.torlenex.android.polarisnavigation;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.maps.tiles.ArcGisTopoProvider;
import app.maps.tiles.CycleOsmProvider;
import app.maps.tiles.LabelsOverlayProvider;
import app.maps.tiles.LabelsOverlayTileSource;
import app.maps.tiles.LayeredTileProvider;
import app.maps.tiles.LineOverlay;
import app.maps.tiles.MapnikProvider;
import app.maps.tiles.MbTilesProvider;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.modules.MapTileApproximater;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

/**
 * Besides being the map screen, the activity acts as the trail dialog listener, as a holder of the
 * trail and route overlay lists passed in through addOverlays and removeOverlays, and as a
 * Refreshable whose refresh() switches the map to the ENC chart overlay.
 */
public class OsmdroidMapII extends AppCompatActivity implements IRegisterReceiver, TrailDialogListener, TileOverlayList, Refreshable {

    /**
     * Shared by the ad code: onStart posts adRequest on this handler, and AdListener removes and
     * re-posts the same Runnable after a failed load.
     */
    public Handler handler;
    public AdRequestTask adRequest;
    private TextView distanceReport;
    private View reticule;

    /**
     * The red pin's coordinates, with 999 meaning no pin has been placed. Map taps set them, and
     * the save button, the coordinate text, the info toast and saved instance state all check for
     * 999 before using them.
     */
    public double savedLat = 999;
    public double savedLng = 999;
    /**
     * Both slots receive the same start point in onCreate, and zoomLevels gets the start zoom in
     * both slots.
     */
    private GeoPoint[] defaultCenters = new GeoPoint[2];
    private int[] zoomLevels = new int[2];
    /**
     * formatCoordinates accepts "degrees", "degmin", "degminsec", "utm", "mgrs" and "osgr". Any
     * other value makes it return an empty string. onResume reloads this from the
     * "coordinate_pref" preference.
     */
    private String coordinateFormat = "degrees";
    /**
     * "S.I." selects kilometres and metric scale units, "U.S." selects miles and imperial units,
     * and any other value, such as "Nautical", selects nautical miles.
     */
    private String unitSystem = "U.S.";
    /**
     * True while tiles come from local .mbtiles files. It is saved in instance state and reloaded
     * in onCreate, which then calls loadMbTiles after the start center is set.
     */
    private boolean usingMbTiles = false;
    private SharedPreferences prefs;
    private GpsLocationListener locationListener = null;
    /**
     * The latest GPS fix, or 999 before the first fix. centerMap and updateDistanceReport do
     * nothing until both are real values.
     */
    public double gpsLat = 999;
    public double gpsLng = 999;
    public GeoPoint mapCenter = null;
    /**
     * BoundingBox takes north, east, south, west in that order. The Toporama source uses this box
     * both to decide whether to recenter and to limit scrolling; refresh() also tests the GPS
     * position against it.
     */
    private final BoundingBox canadaBounds = new BoundingBox(85.029282, -14, 33.797408, -179.900000); //declares boundaries when map source is Canada
    private final BoundingBox europeBounds = new BoundingBox(70.680575, 45, 36.586127, -10.473632); //declares boundaries when map source is Europe
    /**
     * Restored from saved state and read once by refresh() to decide whether to recenter on the
     * GPS position, after which refresh() clears it.
     */
    private String lastMapSelection = "";

    /**
     * Ensures the GPS button is made visible only once, on the first location update.
     */
    private boolean hasGpsFix = false;
    /**
     * While true, every touch move redraws draftLine between the GPS point and the map center and
     * updates distanceReport.
     */
    private boolean drafting = false;
    private ArrayList<GeoPoint> draftPoints = null;
    private LineOverlay draftLine = null;
    private GeoPoint gpsPoint = null;
    private NumberFormat numberFormat = null;

    /**
     * Created empty in onCreate and filled by MarkerLoadTask.onPostExecute. showHideMarkers
     * toggles these markers' enabled flag rather than removing them from the map.
     */
    private ArrayList<Marker> markers = null;
    public boolean adLoaded = false;

    /**
     * A static class holding only a WeakReference, so callbacks from the ad library do not keep a
     * destroyed activity reachable; each callback returns early once the reference is cleared.
     */
    public static class AdListener extends com.google.android.gms.ads.AdListener {
        private WeakReference<OsmdroidMapII> activityRef;

        public AdListener(OsmdroidMapII activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onAdLoaded() {
            OsmdroidMapII activity = activityRef.get();
            if (activity == null) return;

            // adLoaded stops onStart from posting further ad requests once a banner has loaded.
            activity.adLoaded = true;
            activity.adImage.setVisibility(View.GONE);
            activity.adView.setVisibility(View.VISIBLE);
            activity.adView.setVisibility(View.VISIBLE);
            // All four values are fractions of the parent size: the banner starts one full parent
            // width to the right and slides to its place over 2100 ms. setFillAfter keeps it at
            // the end position once the animation stops.
            TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
            anim.setDuration(2100);
            anim.setFillAfter(true);
            activity.adView.startAnimation(anim);
        }

        @Override
        public void onAdClosed() {
        }

        @Override
        public void onAdOpened() {
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            OsmdroidMapII activity = activityRef.get();
            if (activity == null) return;

            // On failure the banner is hidden and the static placeholder image takes its place.
            activity.adView.setVisibility(View.GONE);
            activity.adImage.setVisibility(View.VISIBLE);

            // For error code 2 the placeholder gets no click action. For every other code it opens
            // the store listing through an ACTION_VIEW intent, replacing the listener set in
            // onCreate.
            if (errorCode == 2) {
                activity.adImage.setOnClickListener(null);
            } else {
                activity.adImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OsmdroidMapII activity = (OsmdroidMapII) activityRef.get();
                        if (activity == null) return;
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.gpswaypointsnavigator"));
                        activity.startActivity(intent);
                    }
                });
            }
            //retry the ad request later
            activity.handler.removeCallbacks(activity.adRequest);
            // Removing any pending copy first means at most one retry is queued, even if several
            // failures arrive; the next request runs 15 seconds later.
            activity.handler.postDelayed(activity.adRequest, 15000);
        }

        @Override
        public void onAdLeftApplication() {
        }
    }


    /**
     * The Runnable that builds and sends one ad request. onStart and the failure retry post it; it
     * does nothing once the activity has been collected.
     */
    private static class AdRequestTask implements Runnable {
        private WeakReference<OsmdroidMapII> activityRef;

        public AdRequestTask(OsmdroidMapII mapActivity) {
            activityRef = new WeakReference<OsmdroidMapII>(mapActivity);
        }

        @Override
        public void run() {
            OsmdroidMapII activity = activityRef.get();
            if (activity == null) return;
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addTestDevice("YOUR_TEST_DEVICE_ID");
            try {
                // The last network-provider location, when there is one, is attached to the
                // request. Any exception here, such as a missing location permission, is swallowed
                // so the request still goes out without a location.
                Location location = ((LocationManager) activity.getSystemService(LOCATION_SERVICE)).getLastKnownLocation("network");
                if (location != null) {
                    builder.setLocation(location);
                }
            } catch (Exception e) {
            }

            AdRequest adRequest = builder.build();
            activity.adView.loadAd(adRequest);
        }
    }

    public AdView adView;
    public View adImage;


    /**
     * Bound to the GPS button. It does nothing until a fix has arrived, then animates the map to
     * the latest fix.
     */
    public void centerMap(View view) {
        if (gpsLat != 999 && gpsLng != 999) {
            mapController.animateTo(new GeoPoint(gpsLat, gpsLng));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs before the view hierarchy handles the move, so while the user pans, the draft line
        // and distance text follow the new map center on every move event.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            updateDistanceReport();
        }
        return super.dispatchTouchEvent(event);
    }


    /**
     * Rebuilds the draft line and the distance and bearing text from the current map center and
     * the GPS fix. It returns silently when the overlays or the map are not set up yet, when there
     * is no fix, or when drafting is off.
     */
    public void updateDistanceReport() {
        if (mapOverlays == null || mapView == null) return;

        if (gpsLat != 999 && gpsLng != 999) {
            mapCenter = (GeoPoint) mapView.getMapCenter();
            //draw line between map center and current position
            if (drafting) {
                // draftPoints is reused on each call; clearing it keeps exactly two points, the
                // map center first and the GPS point second.
                if (draftPoints == null) {
                    draftPoints = new ArrayList<GeoPoint>(2);
                }
                draftPoints.clear();
                // The existing line is reused only while it is still in the overlay list.
                // toggleDrafting removes it when drafting stops, so the next update builds a new
                // LineOverlay and adds it again.
                if (draftLine != null && mapOverlays.contains(draftLine)) {
                    draftPoints.add(mapCenter);
                    draftPoints.add(new GeoPoint(gpsLat, gpsLng));
                    draftLine.setPoints(draftPoints);
                } else {
                    draftLine = new LineOverlay(this, mapView);
                    draftPoints.add(mapCenter);
                    draftPoints.add(gpsPoint);
                    draftLine.setPoints(draftPoints);
                    mapOverlays.add(draftLine);
                }
                //update distance and bearing info
                double distance = GeoMath.distanceMeters(gpsPoint.getLatitude(), gpsPoint.getLongitude(), mapCenter.getLatitude(), mapCenter.getLongitude());
                int degrees = (int) Math.round(GeoMath.bearingDegrees(gpsPoint.getLatitude(), gpsPoint.getLongitude(), mapCenter.getLatitude(), mapCenter.getLongitude()));
                String degreesText = String.valueOf(degrees) + "\u00b0";
                String distanceString = null;
                // Created once with the device locale and at least three fraction digits, so 1.5
                // km shows as "1.500 km" in an English locale.
                if (numberFormat == null) {
                    numberFormat = NumberFormat.getInstance();
                    numberFormat.setMinimumFractionDigits(3);
                }

                // Metres are converted to the display unit chosen by unitSystem, and the unit
                // label is appended; the final else covers "Nautical" and any unrecognized value.
                if (unitSystem.equals("S.I.")) {
                    double result = DisplayUtils.toKilometers(distance);
                    distanceString = numberFormat.format(result) + " km";
                } else if (unitSystem.equals("U.S.")) {
                    double result = DisplayUtils.toMiles(distance);
                    distanceString = numberFormat.format(result) + " mi";
                } else {
                    double result = DisplayUtils.toNauticalMiles(distance);
                    distanceString = numberFormat.format(result) + " M";
                }

                // The text view shows two lines: distance on the first, bearing on the second.
                distanceString = distanceString + "\n" + degreesText;
                distanceReport.setText(distanceString);
            }
        }
    }


    /**
     * Loads the points of one trail table in the background and draws it as a black outlined
     * polyline on the UI thread. onCreate starts one of these per trail name saved in instance
     * state.
     */
    private static class TrailLoadTask extends AsyncTask<Void, Void, ArrayList<GeoPoint>> {

        private WeakReference<OsmdroidMapII> activityRef;
        private String trailName;

        public TrailLoadTask(OsmdroidMapII activity, String selectedTrail) {
            activityRef = new WeakReference<>(activity);
            this.trailName = selectedTrail;
        }

        @Override
        public ArrayList<GeoPoint> doInBackground(Void... doesNothing) {

            ArrayList<GeoPoint> points = new ArrayList<>();

            OsmdroidMapII activity = activityRef.get();
            if (activity == null) return points;

            Context ctx = activity.getApplicationContext();
            // The task opens its own database handle and closes it before returning, separate from
            // the activity's waypointDb.
            SQLiteDatabase mDb = ctx.openOrCreateDatabase("waypointDb", 0, null);

            // Creating the table when it is missing lets the SELECT below succeed, so an unknown
            // trail name gives an empty point list instead of an exception. The Altitude column is
            // included only when tableHasColumn reports it.
            if (TrailListDialog.tableHasColumn(trailName, "Altitude", mDb, ctx)) {
                mDb.execSQL("CREATE TABLE IF NOT EXISTS " + trailName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
            } else {
                mDb.execSQL("CREATE TABLE IF NOT EXISTS " + trailName + " (Name TEXT, Lat REAL, Lng REAL);");
            }
            Cursor mCursor = mDb.rawQuery("SELECT Name, Lat, Lng FROM " + trailName, null);
            int LatColumn = mCursor.getColumnIndex("Lat");
            int LngColumn = mCursor.getColumnIndex("Lng");
            if (mCursor.moveToFirst()) {
                do {
                    // Each stored value is read as an integer and divided by 1E6, so a stored
                    // 45123456 becomes 45.123456 degrees.
                    double lat = mCursor.getInt(LatColumn) / 1E6;
                    double lng = mCursor.getInt(LngColumn) / 1E6;
                    GeoPoint p = new GeoPoint(lat, lng);
                    points.add(p);
                } while (mCursor.moveToNext());
            }
            mCursor.close();
            mDb.close();

            return points;
        }

        @Override
        public void onPostExecute(ArrayList<GeoPoint> points) {

            OsmdroidMapII activity = activityRef.get();
            // A cancelled task or a collected activity draws nothing.
            if (activity == null || isCancelled()) return;

            // Two polylines share the same points: a black border 1.5 times as wide, added first,
            // and a randomly coloured line added after it. Because later overlays draw on top, the
            // colour appears with a black edge; at density 2, an 8 px line sits over a 12 px
            // border.
            float dp4 = DisplayUtils.dpToPx(4, activity);
            org.osmdroid.views.overlay.PolyOverlayWithIW borderLine = new org.osmdroid.views.overlay.Polyline();
            borderLine.setPoints(points);
            borderLine.getOutlinePaint().setColor(Color.BLACK);
            borderLine.getOutlinePaint().setStrokeJoin(Paint.Join.ROUND);
            borderLine.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
            borderLine.getOutlinePaint().setStrokeWidth(dp4 * 1.5f);
            borderLine.getOutlinePaint().setAntiAlias(true);
            borderLine.setGeodesic(false);

            org.osmdroid.views.overlay.PolyOverlayWithIW line = new org.osmdroid.views.overlay.Polyline();
            line.setPoints(points);
            line.getOutlinePaint().setColor(activity.randomColor());
            line.getOutlinePaint().setAntiAlias(true);
            line.getOutlinePaint().setStrokeJoin(Paint.Join.ROUND);
            line.getOutlinePaint().setStrokeCap(Paint.Cap.ROUND);
            line.getOutlinePaint().setStrokeWidth(dp4);
            line.setGeodesic(false);
            activity.mapView.getOverlays().add(borderLine);
            activity.mapView.getOverlays().add(line);
            activity.mapView.invalidate();
        }
    }

    /**
     * Picks uniformly from the 18 colours below; nextInt(18) returns 0 to 17, which always indexes
     * inside the array. A new Random is made on each call.
     */
    public int randomColor() {
        Random random = new Random();
        int colorChoice = random.nextInt(18);
        int[] colorChoices = new int[]{
                Color.RED,
                Color.BLUE,
                Color.YELLOW,
                Color.MAGENTA,
                Color.GREEN,
                Color.CYAN,
                0xffffc600,
                0xff81c19b,
                0xfff6c19b,
                0xff47789b,
                0xff008200,
                0xff4763b6,
                0xff9e6343,
                0xffd787ff,
                0xffa9f8f3,
                0xff9c00ff,
                0xff84ffbb,
                0xffb82d2d,
        };

        return colorChoices[colorChoice];
    }

    private TrailLoadTask trailTask;
    private MarkerLoadTask markerTask;
    /**
     * Toggles between locking the screen to its current orientation and following the sensor. The
     * image tag, "allow_rotation" or "dont_allow_rotation", records the current state.
     */
    public void handleRotation(View v) {
        Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(40);
        ImageView rotationImage = (ImageView) v;
        String tag = (String) rotationImage.getTag();
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int detectedScreenSize = 0;
        // detectedScreenSize groups rotations into portrait-like (0) and landscape-like (90):
        // ROTATION_0 and ROTATION_180 give 0, rotation 1 and any other value give 90.
        switch (rotation) {
            case Surface.ROTATION_0:
                detectedScreenSize = 0;
                break;
            case 1:
                detectedScreenSize = 90;
                break;
            case Surface.ROTATION_180:
                detectedScreenSize = 0;
                break;
            default:
                detectedScreenSize = 90;
                break;
        }
        if (detectedScreenSize == 90) {
            if (tag.equals("allow_rotation")) {
                rotationImage.setTag("dont_allow_rotation");
                rotationImage.setImageResource(R.drawable.dont_rotate_screen);
                // setRequestedOrientation takes ActivityInfo screen orientation values. Rotation 1
                // locks to 0 (landscape); the other landscape rotation locks to 8 (reverse
                // landscape), so the picture is not flipped.
                if (rotation == 1) {
                    setRequestedOrientation(0);
                } else {
                    setRequestedOrientation(8);
                }
            } else {
                rotationImage.setTag("allow_rotation");
                rotationImage.setImageResource(R.drawable.rotate_screen);
                // 4 is the sensor orientation value, which lets the device rotate freely again.
                setRequestedOrientation(4);
            }
        } else if (tag.equals("allow_rotation")) {
            rotationImage.setTag("dont_allow_rotation");
            rotationImage.setImageResource(R.drawable.dont_rotate_screen);
            // Portrait-like rotations, including ROTATION_180, are locked to 1, the normal
            // portrait value.
            setRequestedOrientation(1);
        } else {
            rotationImage.setTag("allow_rotation");
            rotationImage.setImageResource(R.drawable.rotate_screen);
            setRequestedOrientation(4);
        }
    }

    /**
     * Returns the display density truncated to an int when it is above 1, and 0 otherwise. A
     * density of 2.625 gives 2, and 1.0 gives 0. The googlemap menu branch adds this to the zoom
     * level it passes on.
     */
    public int getDensityScale() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        int scale = 0;
        if (metrics.density > 1) {
            scale = (int) metrics.density;
        }

        return scale;
    }

    /**
     * True only when external storage is mounted and the app's "mbtiles" external files directory
     * holds at least one name ending in "mbtiles". Unlike loadMbTiles, this check is
     * case-sensitive.
     */
    public boolean hasMbTilesFiles() {

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            //External storage isn't available - return false
            return false;
        }

        File dir = getExternalFilesDir("mbtiles");
        if (dir == null || !dir.exists() || dir.list() == null || dir.list().length == 0) {
            return false;
        } else {
            boolean hasFiles = false;
            String[] files = dir.list();
            for (String fName : files) {
                if (fName.endsWith("mbtiles")) {
                    hasFiles = true;
                    break;
                }
            }
            return hasFiles;
        }
    }


    /**
     * Refreshes the pin's coordinate text after a format change. Nothing is written while no pin
     * has been placed (999).
     */
    public void updateCoordinateText() {
        if (coordinateReport == null) return;
        if (savedLat != 999 && savedLng != 999) {
            coordinateReport.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            coordinateReport.setText(formatCoordinates(savedLat, savedLng));
        }
    }

    /**
     * Keeps the scale bar in step with unitSystem using the same mapping as onCreate. scaleBar is
     * null on SDK 10 and lower, where it is never created.
     */
    public void applyUnitSystem() {
        if (scaleBar == null) return;
        if (unitSystem.equals("U.S.")) {
            scaleBar.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.imperial);
        } else if (unitSystem.equals("S.I.")) {
            scaleBar.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.metric);
        } else {
            scaleBar.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.nautical);
        }
        if (mapView == null) return;
        mapView.invalidate();
    }

    public void showNoWaypointDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(OsmdroidMapII.this);
        dialog.setMessage(getString(R.string.no_waypoint_created));
        dialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the map-type context menu. Most source branches follow one pattern: clear
     * usingMbTiles and the scroll limit, install the tile source, nudge the map by one pixel,
     * store the choice in "map_pref" with a synchronous commit, set the credits text, and remove
     * and null the chart overlays, so at most one chart layer stays on the map.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        TextView credits = (TextView) findViewById(R.id.credits);

        switch (id) {

            case R.id.downloadedmaps:
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // The dialog opens only when loadMapFiles finds downloaded maps; otherwise the
                    // user is offered the downloader screen.
                    MapChooserDialog mapDialog = new MapChooserDialog(OsmdroidMapII.this, 6, null, null, null);
                    if (mapDialog.loadMapFiles()) {
                        mapDialog.setUpList();
                        mapDialog.show();
                    } else {
                        AlertDialog.Builder adb = new AlertDialog.Builder(OsmdroidMapII.this);
                        adb.setTitle(R.string.app_name);
                        adb.setMessage(R.string.there_are_no_maps);
                        adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                //open map download screen
                                Intent intent = new Intent(OsmdroidMapII.this, MapDownloader.class);
                                startActivity(intent);
                                // The map activity finishes when the downloader opens, so
                                // returning from the downloader does not come back to this
                                // instance.
                                finish();
                            }
                        });

                        adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        adb.show();
                    }
                } else {
                    AlertDialog.Builder adb = new AlertDialog.Builder(OsmdroidMapII.this);
                    adb.setTitle(R.string.app_name);
                    adb.setMessage(R.string.sd_card_required_for_download);
                    adb.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    adb.show();
                }
                break;

            // The base tile source is left unchanged here; the operational charts are drawn as a
            // TilesOverlay above it.
            case R.id.operational_charts:
                usingMbTiles = false;
                mapView.setScrollableAreaLimitDouble(null);
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "operational_charts").commit();
                credits.setText("© ESRI, NOAA, USGS");
                List<Overlay> mapsOverlays = mapView.getOverlays();
                if (mapsOverlays != null) {
                    if (noaaOverlay != null) {
                        mapsOverlays.remove(noaaOverlay);
                    }
                    if (operationalOverlay != null) {
                        mapsOverlays.remove(operationalOverlay);
                    }
                    if (nasaOverlay != null) {
                        mapsOverlays.remove(nasaOverlay);
                    }
                }
                noaaOverlay = null;
                nasaOverlay = null;
                NavChartTileSource tileSource = new NavChartSourceFactory(this, "World Operational Charts").create();
                MapTileProviderBasic provider = new MapTileProviderBasic(this, tileSource);
                operationalOverlay = new org.osmdroid.views.overlay.TilesOverlay(provider, this);
                // A loading background colour of 0 is fully transparent, so the base map stays
                // visible through tiles of this overlay that have not loaded yet.
                operationalOverlay.setLoadingBackgroundColor(0);
                // Index 0 draws the chart first, beneath the tap overlay, markers, pin and trails
                // added later.
                mapView.getOverlays().add(0, operationalOverlay);
                MapTileHelper.addMapOverlays(id, mapView, this);

                break;

            case R.id.openstreetmap:
                usingMbTiles = false;
                org.osmdroid.tileprovider.tilesource.ITileSource tileSource2 = new MapnikProvider(this).createSource();
                applyTileSource(tileSource2);
                MapTileHelper.addMapOverlays(id, mapView, this);
                mapView.setScrollableAreaLimitDouble(null);
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "openstreetmap").commit();
                credits.setText("© OpenStreetMap contributors");
                List<Overlay> mapsOverlays2 = mapView.getOverlays();
                if (mapsOverlays2 != null) {
                    if (noaaOverlay != null) {
                        mapsOverlays2.remove(noaaOverlay);
                    }
                    if (operationalOverlay != null) {
                        mapsOverlays2.remove(operationalOverlay);
                    }
                    if (nasaOverlay != null) {
                        mapsOverlays2.remove(nasaOverlay);
                    }
                }
                operationalOverlay = null;
                noaaOverlay = null;
                nasaOverlay = null;
                break;

            case R.id.usgstopo:
                usingMbTiles = false;
                org.osmdroid.tileprovider.tilesource.ITileSource tileSource4 = new UsgsTopoProvider(this, false).createSource();
                applyTileSource(tileSource4);
                MapTileHelper.addMapOverlays(id, mapView, this);

                mapView.setScrollableAreaLimitDouble(null);
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "usgstopo").commit();
                credits.setText("© USGS: The National Map");
                List<Overlay> mapsOverlays3 = mapView.getOverlays();
                if (mapsOverlays3 != null) {
                    if (noaaOverlay != null) {
                        mapsOverlays3.remove(noaaOverlay);
                    }
                    if (operationalOverlay != null) {
                        mapsOverlays3.remove(operationalOverlay);
                    }
                    if (nasaOverlay != null) {
                        mapsOverlays3.remove(nasaOverlay);
                    }
                }
                operationalOverlay = null;
                noaaOverlay = null;
                nasaOverlay = null;
                break;


            // The ENC chart choice uses the same code as the Refreshable callback.
            case R.id.noaa_nautical_charts_enc:
                refresh();
                break;

            case R.id.worldatlas:
                usingMbTiles = false;
                org.osmdroid.tileprovider.tilesource.ITileSource wikimapSource = new WikimediaOsmProvider(this).createSource();
                applyTileSource(wikimapSource);
                MapTileHelper.addMapOverlays(id, mapView, this);

                mapView.setScrollableAreaLimitDouble(null);
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "worldatlas").commit();
                credits.setText("© Openstreetmap contributors, ESRI");
                List<Overlay> mapsOverlays4 = mapView.getOverlays();
                if (mapsOverlays4 != null) {
                    if (noaaOverlay != null) {
                        mapsOverlays4.remove(noaaOverlay);
                    }
                    if (operationalOverlay != null) {
                        mapsOverlays4.remove(operationalOverlay);
                    }
                    if (nasaOverlay != null) {
                        mapsOverlays4.remove(nasaOverlay);
                    }
                }
                operationalOverlay = null;
                noaaOverlay = null;
                nasaOverlay = null;
                break;

            case R.id.cycle:
                usingMbTiles = false;

                ArcGisTopoProvider arcgisProvider7 = new ArcGisTopoProvider(this, "CycleMap");
                org.osmdroid.tileprovider.tilesource.ITileSource source7 = arcgisProvider7.createSource();
                applyTileSource(source7);
                MapTileHelper.addMapOverlays(id, mapView, this);

                mapView.setScrollableAreaLimitDouble(null);
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "cycle").commit();
                credits.setText("© OpenStreetMap contributors");
                List<Overlay> mapsOverlays7 = mapView.getOverlays();
                if (mapsOverlays7 != null) {
                    if (noaaOverlay != null) {
                        mapsOverlays7.remove(noaaOverlay);
                    }
                    if (operationalOverlay != null) {
                        mapsOverlays7.remove(operationalOverlay);
                    }
                    if (nasaOverlay != null) {
                        mapsOverlays7.remove(nasaOverlay);
                    }
                }
                operationalOverlay = null;
                noaaOverlay = null;
                nasaOverlay = null;
                break;


            case 5910431: //mbTiles menu item added in onCreateContextMenu
                usingMbTiles = true;
                mapView.setScrollableAreaLimitDouble(null);
                // Tiles are loaded for the current map center, and loadMbTiles uses that center
                // when it decides whether to recenter inside the file's bounds.
                loadMbTiles((GeoPoint) mapView.getMapCenter());
                MapTileHelper.addMapOverlays(id, mapView, this);
                mapView.invalidate();
                mapView.getController().scrollBy(1, 1);
                credits.setText("© OpenStreetMap contributors");
                prefs.edit().putString("map_pref", "mbtiles").commit();
                List<Overlay> mapsOverlays8 = mapView.getOverlays();
                if (mapsOverlays8 != null) {
                    if (noaaOverlay != null) {
                        mapsOverlays8.remove(noaaOverlay);
                    }
                    if (operationalOverlay != null) {
                        mapsOverlays8.remove(operationalOverlay);
                    }
                    if (nasaOverlay != null) {
                        mapsOverlays8.remove(nasaOverlay);
                    }
                }
                operationalOverlay = null;
                noaaOverlay = null;
                nasaOverlay = null;
                break;

            case R.id.nasasatellite:
                usingMbTiles = false;
                SatelliteImageryProvider satelliteProvider = new SatelliteImageryProvider(this);
                org.osmdroid.tileprovider.tilesource.ITileSource satelliteImagerySource = satelliteProvider.createSource();
                applyTileSource(satelliteImagerySource);
                MapTileHelper.addMapOverlays(id, mapView, this);

                mapView.setScrollableAreaLimitDouble(null);
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "nasasatellite").commit();
                credits.setText("© US Government - NASA, ESRI");
                List<Overlay> mapsOverlays9 = mapView.getOverlays();
                if (mapsOverlays9 != null) {
                    if (noaaOverlay != null) {
                        mapsOverlays9.remove(noaaOverlay);
                    }
                    if (operationalOverlay != null) {
                        mapsOverlays9.remove(operationalOverlay);
                    }
                    if (nasaOverlay != null) {
                        mapsOverlays9.remove(nasaOverlay);
                    }
                    // The satellite source gets a labels TilesOverlay at the bottom of the overlay
                    // list. nasaOverlay is reassigned here, so it is not nulled with the other two
                    // chart overlays below.
                    LabelsOverlayTileSource labelsSource = new LabelsOverlayProvider(this).createSource();
                    MapTileProviderBasic labelsProvider = new MapTileProviderBasic(this, labelsSource);
                    nasaOverlay = new org.osmdroid.views.overlay.TilesOverlay(labelsProvider, this);
                    nasaOverlay.setLoadingBackgroundColor(0);
                    mapsOverlays9.add(0, nasaOverlay);
                }
                operationalOverlay = null;
                noaaOverlay = null;
                break;

            case R.id.noaa_nautical_charts:
                usingMbTiles = false;
                mapView.setScrollableAreaLimitDouble(null);
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "noaa_nautical_charts").commit();
                credits.setText("© ESRI, NOAA, USGS");
                // This branch removes the chart overlays through mapView.getOverlays() directly,
                // then installs a new chart overlay at index 0.
                if (operationalOverlay != null) {
                    mapView.getOverlays().remove(operationalOverlay);
                }
                if (noaaOverlay != null) {
                    mapView.getOverlays().remove(noaaOverlay);
                }
                if (nasaOverlay != null) {
                    mapView.getOverlays().remove(nasaOverlay);
                }
                operationalOverlay = null;
                nasaOverlay = null;
                NoaaChartTileSource noaaSource = new NoaaChartSourceFactory(this, "NOAA_Charts").create();
                MapTileProviderBasic noaaProvider = new MapTileProviderBasic(this, noaaSource);
                noaaOverlay = new org.osmdroid.views.overlay.TilesOverlay(noaaProvider, this);
                noaaOverlay.setLoadingBackgroundColor(0);
                mapView.getOverlays().add(0, noaaOverlay);
                MapTileHelper.addMapOverlays(id, mapView, this);
                // A warning dialog is shown each time this chart is selected; onPostCreate shows
                // it again at startup when it is the saved choice.
                NoaaWarningDialog.showRasterWarningWithCallback(this, mapView, R.string.noaa_raster_warning);
                break;

            case R.id.googlemap:
                Intent intent = new Intent(this, MapII.class);
                prefs.edit().putString("map_pref", "googlemap").commit();
                Bundle extras8 = new Bundle();
                //Start MapII with approximately the same zoom level.

                extras8.putInt("zoom_level", mapView.getZoomLevel() + getDensityScale());
                intent.putExtras(extras8);
                startActivity(intent);
                finish();
                break;

            case R.id.hikebike:
                // The scroll limit is cleared here because selectHikeBike does not clear it
                // itself.
                mapView.setScrollableAreaLimitDouble(null);
                selectHikeBike(credits);
                MapTileHelper.addMapOverlays(id, mapView, this);
                break;

            case R.id.canada_toporama:
                usingMbTiles = false;
                // The limit is cleared before any recentering, so the setCenter call below is not
                // held back by a limit left from an earlier source.
                mapView.setScrollableAreaLimitDouble(null); //resets the scrollable area to remove area limits

                //if the map center isn't in Canada, center on Toronto
                GeoPoint center = (GeoPoint) mapView.getMapCenter();

                if (!canadaBounds.contains(center)) {
                    // The defaultCenter field is also overwritten, so a later use of it sees the
                    // point inside Canada.
                    defaultCenter = new GeoPoint(43.625544, -79.387391);
                    mapView.getController().setCenter(defaultCenter);
                }

                //apply source and markers
                ToporamaProvider toporama = new ToporamaProvider(this);
                org.osmdroid.tileprovider.tilesource.ITileSource toporamaSource = toporama.createSource();
                applyTileSource(toporamaSource);
                MapTileHelper.addMapOverlays(id, mapView, this);
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "canada_toporama").commit();
                credits.setText("© Canadian Government, Toporama");
                List<Overlay> mapsOverlays12 = mapView.getOverlays();
                if (mapsOverlays12 != null) {
                    if (noaaOverlay != null) {
                        mapsOverlays12.remove(noaaOverlay);
                    }
                    if (operationalOverlay != null) {
                        mapsOverlays12.remove(operationalOverlay);
                    }
                    if (nasaOverlay != null) {
                        mapsOverlays12.remove(nasaOverlay);
                    }
                }
                operationalOverlay = null;
                noaaOverlay = null;
                nasaOverlay = null;
                //keep the zoom level within range for this source
                if (mapView.getZoomLevelDouble() > 17) {
                    mapView.getController().setZoom(16.0);
                }
                if (mapView.getZoomLevelDouble() < 1) {
                    mapView.getController().setZoom(3.0);
                }
                //set up scroller limit boundaries
                mapView.setScrollableAreaLimitDouble(canadaBounds);
                break;

            case R.id.usgstopoimagery:
                usingMbTiles = false;
                UsgsTopoProvider usgsSource = new UsgsTopoProvider(this, true);
                org.osmdroid.tileprovider.tilesource.ITileSource imagerySource = usgsSource.createSource();
                applyTileSource(imagerySource);
                MapTileHelper.addMapOverlays(id, mapView, this);

                mapView.setScrollableAreaLimitDouble(null);
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "usgstopoimagery").commit();
                credits.setText("© USGS: The National Map");
                List<Overlay> mapsOverlays5 = mapView.getOverlays();
                if (mapsOverlays5 != null) {
                    if (noaaOverlay != null) {
                        mapsOverlays5.remove(noaaOverlay);
                    }
                    if (operationalOverlay != null) {
                        mapsOverlays5.remove(operationalOverlay);
                    }
                    if (nasaOverlay != null) {
                        mapsOverlays5.remove(nasaOverlay);
                    }
                }
                operationalOverlay = null;
                noaaOverlay = null;
                nasaOverlay = null;
                break;

            case R.id.nat_geo:

                usingMbTiles = false;
                NatGeoSourceFactory natSource = new NatGeoSourceFactory(this);
                org.osmdroid.tileprovider.tilesource.ITileSource ngSource = natSource.create();
                applyTileSource(ngSource);
                MapTileHelper.addMapOverlays(id, mapView, this);
                mapView.setScrollableAreaLimitDouble(null);
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "nat_geo").commit();
                credits.setText("© National Geographic");
                List<Overlay> mapsOverlays10 = mapView.getOverlays();
                if (mapsOverlays10 != null) {
                    if (noaaOverlay != null) {
                        mapsOverlays10.remove(noaaOverlay);
                    }
                    if (operationalOverlay != null) {
                        mapsOverlays10.remove(operationalOverlay);
                    }
                    if (nasaOverlay != null) {
                        mapsOverlays10.remove(nasaOverlay);
                    }
                }
                operationalOverlay = null;
                noaaOverlay = null;
                nasaOverlay = null;

                break;

        }
        return super.onContextItemSelected(item);
    }

    /**
     * Loads every saved waypoint as a map marker. The constructor runs on the calling thread,
     * counts the rows and shows a progress view. doInBackground builds one marker per row and
     * reports each one, onProgressUpdate removes the view when the count is reached, and
     * onPostExecute adds the markers to the map and to activity.markers.
     */
    public static class MarkerLoadTask extends AsyncTask<Void, Integer, Marker[]> {
        private int totalWaypoints;
        private RelativeLayout progressLayout;
        private TextView progressText;
        private ProgressBar progressBar;
        private WeakReference<OsmdroidMapII> activityRef;

        public MarkerLoadTask(OsmdroidMapII activity) {
            activityRef = new WeakReference<>(activity);
            setupProgressDialog();
        }

        private void setupProgressDialog() {

            OsmdroidMapII activity = activityRef.get();
            if (activity == null) return;

            // The progress view is 258 dp wide, centred horizontally, and sits 80 dp above the
            // bottom of the root layout.
            progressLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.add_waypoint_to_map_progress_dialog, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(258, activity), ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.bottomMargin = DisplayUtils.dpToPx(80, activity);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            progressLayout.setLayoutParams(params);
            // The activity's shared database handle is reopened if something closed it.
            if (activity.waypointDb == null || !activity.waypointDb.isOpen()) {
                activity.waypointDb = activity.openOrCreateDatabase("waypointDb", 0, null);
            }
            activity.waypointDb.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
            Cursor c = activity.waypointDb.rawQuery("SELECT WaypointName FROM WAYPOINTS", null);
            // The row count becomes the progress maximum. With zero waypoints the progress view is
            // never added, and the finished task adds nothing.
            totalWaypoints = c.getCount();
            c.close();
            TextView totalText = progressLayout.findViewById(R.id.total_waypoints);
            totalText.setText(String.valueOf(totalWaypoints));

            progressBar = progressLayout.findViewById(R.id.progress_bar);
            progressBar.setMax(totalWaypoints);
            progressText = (TextView) progressLayout.findViewById(R.id.waypoint_progress_tv);

            if (totalWaypoints > 0) {
                RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.root);
                try {
                    layout.addView(progressLayout);
                    // The activity keeps a reference so the back key can dismiss the progress view
                    // while loading continues.
                    activity.progressLayout = progressLayout;
                } catch (Exception e) {
                }
            }
        }

        @Override
        protected void onPostExecute(Marker[] markerArray) {
            OsmdroidMapII activity = activityRef.get();
            if (activity == null) return;
            if (activity.mapView == null) return;
            // Markers are added one at a time, and the map is invalidated after each one. If the
            // task has been cancelled, the loop stops early and leaves the ones already added.
            if (markerArray != null && markerArray.length > 0) {
                for (Marker m : markerArray) {
                    if (isCancelled()) {
                        try {
                            View markerButton = activity.findViewById(R.id.show_hide_markers_button);
                            if (markerButton != null) {
                                markerButton.setTag("showing");
                            }
                        } catch (Exception e) {
                        }
                        return;
                    } else {
                        activity.mapView.getOverlays().add(m);
                        activity.markers.add(m);
                        activity.mapView.invalidate();
                    }
                }

                // After a full load the button tag is set to "showing", which onSaveInstanceState
                // records so markers are reloaded after recreation.
                try {
                    View markerButton = activity.findViewById(R.id.show_hide_markers_button);
                    if (markerButton != null) {
                        markerButton.setTag("showing");
                    }
                } catch (Exception e) {
                }
            }
        }

        @Override
        protected Marker[] doInBackground(Void... params) {

            OsmdroidMapII activity = activityRef.get();
            if (activity == null) return null;
            // A separate handle is opened on the background thread and closed on every return path
            // below.
            SQLiteDatabase waypointDb = activity.openOrCreateDatabase("waypointDb", 0, null);
            waypointDb.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
            Cursor c = waypointDb.rawQuery("SELECT WaypointName, Latitude, Longitude, TIMESTAMP FROM WAYPOINTS", null);
            int nameColumn = c.getColumnIndex("WaypointName");
            int latColumn = c.getColumnIndex("Latitude");
            int lngColumn = c.getColumnIndex("Longitude");
            int timeColumn = c.getColumnIndex("TIMESTAMP");
            int i = 0;
            Marker[] markerArray = new Marker[c.getCount()];
            // The icon is decoded and scaled once and the same drawable is shared by all markers.
            // The scaled size comes from 26 dp and 1.4875 times that.
            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.gps_marker);
            int height = DisplayUtils.dpToPx(26, activity);
            int width = (int) (height * 1.4875);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, height, width, false);
            DateFormat df = DateFormat.getDateTimeInstance();
            BitmapDrawable icon = new BitmapDrawable(activity.getResources(), scaledBitmap);

            if (c.moveToFirst()) {
                do {
                    double lat = c.getDouble(latColumn);
                    double lng = c.getDouble(lngColumn);
                    String name = c.getString(nameColumn);
                    long timeStamp = c.getLong(timeColumn);

                    Marker marker = new Marker(activity.mapView);
                    marker.setPosition(new GeoPoint(lat, lng));
                    marker.setIcon(icon);
                    // Anchor (0.5, 1.0) puts the bottom centre of the icon on the coordinate.
                    marker.setAnchor(0.5F, 1.0F);
                    marker.setTitle(name);
                    // A timestamp of -1 means no date is shown. Waypoints saved from this screen
                    // store the current time in milliseconds, so they always get a formatted date
                    // line.
                    if (timeStamp != -1) {
                        Date timeDate = new java.util.Date(timeStamp);
                        marker.setSubDescription(df.format(timeDate));
                    }
                    marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {

                        @Override
                        public boolean onMarkerClick(Marker m, MapView mapView) {

                            // Tapping a marker first closes the info window of every loaded
                            // marker, so only one bubble is open at a time.
                            if (activity.markers != null && activity.markers.size() > 0) {
                                for (Marker c : activity.markers) {
                                    c.getInfoWindow().close();
                                }
                            }

                            //We need to recreate the description.
                            double lat = m.getPosition().getLatitude();
                            double lng = m.getPosition().getLongitude();
                            // The snippet is rebuilt on every tap, so it always uses the current
                            // coordinate format, even after the format was changed while the
                            // marker was loaded.
                            String title = activity.formatCoordinates(lat, lng);
                            MarkerInfoWindow infoWindow = new MarkerInfoWindow(R.layout.bonuspack_bubble, mapView);
                            m.setSnippet(title);

                            m.setInfoWindow(infoWindow);
                            m.showInfoWindow();
                            // Returning false leaves the tap unconsumed for other overlays after
                            // the bubble opens.
                            return false;
                        }
                    });
                    markerArray[i] = marker;
                    i++;
                    // Progress counts from 1 to the row count, one report per built marker.
                    publishProgress(i);
                    // Cancellation is checked after each row; returning null skips the rest of the
                    // rows and sends null to onCancelled.
                    if (isCancelled()) {
                        c.close();
                        waypointDb.close();
                        return null;
                    }
                } while (c.moveToNext());
            }
            c.close();
            waypointDb.close();
            return markerArray;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

            OsmdroidMapII activity = activityRef.get();
            if (activity == null) return;

            int prog = progress[0];
            // For example, "3/10" after the third marker. When the count reaches the total, the
            // progress view is removed and the activity's reference is cleared.
            progressText.setText(prog + "/" + totalWaypoints);
            progressBar.setProgress(prog);
            if (prog >= totalWaypoints) {
                RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.root);
                layout.removeView(progressLayout);
                activity.progressLayout = null;
            }
        }

        /**
         * A cancelled load removes its progress view. Unless hiding or a newer load replaced it, it
         * leaves the button tag as "showing", the same as a finished one.
         */
        @Override
        protected void onCancelled(Marker[] markerArray) {
            OsmdroidMapII activity = activityRef.get();
            if (activity == null) return;
            RelativeLayout rootLayout = (RelativeLayout) activity.findViewById(R.id.root);
            if (rootLayout != null && progressLayout != null) {
                rootLayout.removeView(progressLayout);
            }
            // The activity's reference is cleared only if it still points to this task's view, so
            // a newer load's progress view is left alone.
            if (activity.progressLayout == progressLayout) {
                activity.progressLayout = null;
            }
            // A cancelled task that is no longer the activity's current marker task returns here
            // and leaves the button tag unchanged.
            if (activity.markerTask != this) return;
            try {
                View markerButton = activity.findViewById(R.id.show_hide_markers_button);
                if (markerButton != null) {
                    markerButton.setTag("showing");
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Setup order matters: preferences and language come first, then the layout, ad views, map
     * source from "map_pref", start center from the waypoint table or saved state, controller, pin
     * and buttons, scale bar, mbtiles, popup menu, and finally the background tasks that reload
     * markers and trails.
     */
    @Override
    @TargetApi(14)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get reference to the default SharedPreferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //User's Language Preferences
        String language = prefs.getString("language_pref", "system");
        LanguageSetter setter = new LanguageSetter(this);
        setter.applyLanguage(language);

        // The osmdroid user agent is set before setContentView creates the MapView that downloads
        // tiles.
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("com.torlenex.android.polarisnavigation");
        //Initialize Google Play Services
        try {
            // Any failure to update the security provider is swallowed, and the map still opens.
            com.google.android.gms.security.ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (Exception e) {
        }

        //Zoom level passed in by the launching activity
        double defaultZoom = 13;
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // A launching activity can pass an integer "zoom_level"; without it the start zoom is
            // 13.
            defaultZoom = extras.getInt("zoom_level", 13);
        }

        // The result code is set up front, so the caller receives it however this activity ends.
        setResult(21864);

        // The no-title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.osmdroid_map2);

        //Set up AdMob
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");

        //layout for AdMob
        handler = new Handler();
        adRequest = new AdRequestTask(this);
        RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.ad_layout);
        adLayout.addView(adView);
        adImage = findViewById(R.id.ad_image);
        // Until an ad fails to load, clicking the placeholder image opens the store listing.
        // onAdFailedToLoad replaces this listener.
        adImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Open the app's Google Play page
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.gpswaypointsnavigator"));
                startActivity(intent);
            }
        });

        AdListener adListener = new AdListener(this);
        adView.setAdListener(adListener);

        coordinateReport = (TextView) findViewById(R.id.coordinate_report);
        markers = new ArrayList<>();

        // registerForContextMenu makes a long press open the map-type menu, and the click listener
        // opens the same menu on a normal tap.
        View mapType = (View) findViewById(R.id.map_layers_button);
        registerForContextMenu(mapType);
        mapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapType.showContextMenu();
            }
        });

        mapView = (MapView) findViewById(R.id.mapview);
        // The MapEventsOverlay is added first, so every later overlay is drawn above it, and
        // single taps reach MapTapListener.
        MapTapListener mapTapListener = new MapTapListener(this);
        org.osmdroid.views.overlay.MapEventsOverlay mapTapOverlay = new org.osmdroid.views.overlay.MapEventsOverlay(mapTapListener);
        mapView.getOverlays().add(mapTapOverlay);
        distanceReport = (TextView) findViewById(R.id.distance_report);
        reticule = findViewById(R.id.reticule);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.gps_marker);
        // The current-position icon is scaled from the resource's pixel size times the density,
        // divided by 2.5. A 100 px image at density 2 becomes 80 px.
        double height = bm.getWidth() * metrics.density;
        height = height / 2.5;
        double width = bm.getHeight() * metrics.density;
        width = width / 2.5;

        Bitmap bitmapResized = Bitmap.createScaledBitmap(bm, (int) height, (int) width, false);
        BitmapDrawable icon = new BitmapDrawable(getResources(), bitmapResized);
        currentPositionMarker = new Marker(mapView);
        currentPositionMarker.setIcon(icon);
        currentPositionMarker.setTitle(getString(R.string.current_position));

        //Get the default unit system preference
        unitSystem = prefs.getString("unit_pref", "U.S."); //saved default or U.S. unit system
        TextView credits = (TextView) findViewById(R.id.credits);
        // Mapnik tiles are set first as the baseline. The branches below override it, or keep it
        // underneath a chart TilesOverlay at index 0. An unrecognized value leaves Mapnik in
        // place.
        String map_pref = prefs.getString("map_pref", "openstreetmap");

        //Set up default map
        MapnikProvider mPro = new MapnikProvider(this);
        org.osmdroid.tileprovider.tilesource.ITileSource source = mPro.createSource();
        mapView.setTileSource(source);
        credits.setText("© Openstreetmap contributors");

        //Apply any saved map overlay preferences
        if (map_pref.equals("worldatlas")) {
            WikimediaOsmProvider atlasProvider = new WikimediaOsmProvider(this);
            //Creates the map source and applies the layer.
            org.osmdroid.tileprovider.tilesource.ITileSource source2 = atlasProvider.createSource();
            mapView.setTileSource(source2);
            MapTileHelper.addMapOverlays(R.id.worldatlas, mapView, this);
            credits.setText("© Openstreetmap contributors, ESRI");
        } else if (map_pref.equals("cycle")) {
            ArcGisTopoProvider arcgisProvider3 = new ArcGisTopoProvider(this, "CycleMap");
            //Creates the map source and applies the layer.
            org.osmdroid.tileprovider.tilesource.ITileSource source3 = arcgisProvider3.createSource();
            mapView.setTileSource(source3);
            MapTileHelper.addMapOverlays(R.id.cycle, mapView, this);
        } else if (map_pref.equals("nasasatellite")) {
            SatelliteImageryProvider satelliteProvider = new SatelliteImageryProvider(this);
            org.osmdroid.tileprovider.tilesource.ITileSource satelliteImagerySource = satelliteProvider.createSource();
            mapView.setTileSource(satelliteImagerySource);
            LabelsOverlayTileSource labelsSource = new LabelsOverlayProvider(this).createSource();
            MapTileProviderBasic labelsProvider = new MapTileProviderBasic(this, labelsSource);
            nasaOverlay = new org.osmdroid.views.overlay.TilesOverlay(labelsProvider, this);
            nasaOverlay.setLoadingBackgroundColor(0);
            mapView.getOverlays().add(0, nasaOverlay);
            MapTileHelper.addMapOverlays(R.id.nasasatellite, mapView, this);
            credits.setText("© US Government - NASA");
        } else if (map_pref.equals("usgstopo")) {
            UsgsTopoProvider usgsSource = new UsgsTopoProvider(this, false);
            mapView.setTileSource(usgsSource.createSource());
            MapTileHelper.addMapOverlays(R.id.usgstopo, mapView, this);
            credits.setText("© USGS: The National Map");
        } else if (map_pref.equals("usgstopoimagery")) {
            UsgsTopoProvider usgsSource = new UsgsTopoProvider(this, true);
            mapView.setTileSource(usgsSource.createSource());
            MapTileHelper.addMapOverlays(R.id.usgstopoimagery, mapView, this);
            credits.setText("© USGS: The National Map");
        } else if (map_pref.equals("noaa_nautical_charts")) {
            NoaaChartTileSource noaaSource = new NoaaChartSourceFactory(this, "NOAA_Charts").create();
            MapTileProviderBasic noaaProvider = new MapTileProviderBasic(this, noaaSource);
            noaaOverlay = new org.osmdroid.views.overlay.TilesOverlay(noaaProvider, this);
            noaaOverlay.setLoadingBackgroundColor(0);
            mapView.getOverlays().add(0, noaaOverlay);
            MapTileHelper.addMapOverlays(R.id.noaa_nautical_charts, mapView, this);
            credits.setText("ESRI, NOAA, USGS");
        } else if (map_pref.equals("operational_charts")) {
            NavChartTileSource tileSource = new NavChartSourceFactory(this, "World Operational Charts").create();
            MapTileProviderBasic provider = new MapTileProviderBasic(this, tileSource);
            operationalOverlay = new org.osmdroid.views.overlay.TilesOverlay(provider, this);
            operationalOverlay.setLoadingBackgroundColor(0);
            mapView.getOverlays().add(0, operationalOverlay);
        } else if (map_pref.equals("mbtiles")) {
            usingMbTiles = true;
        } else if (map_pref.equals("hikebike")) {
            selectHikeBike(credits);
        } else if (map_pref.equals("canada_toporama")) {
            ToporamaProvider toporama = new ToporamaProvider(this);
            org.osmdroid.tileprovider.tilesource.ITileSource toporamaSource = toporama.createSource();
            mapView.setTileSource(toporamaSource);
            MapTileHelper.addMapOverlays(R.id.canada_toporama, mapView, this);
            mapView.setScrollableAreaLimitDouble(canadaBounds);
            credits.setText("© Canadian Government, Toporama");
        } else if (map_pref.equals("nat_geo")) {
            NatGeoSourceFactory natSource = new NatGeoSourceFactory(this);
            org.osmdroid.tileprovider.tilesource.ITileSource ngSource = natSource.create();
            mapView.setTileSource(ngSource);
            credits.setText("© National Geographic");
        } else if (map_pref.equals("noaa_nautical_charts_enc")) {
            //ENC chart config here
            NoaaEncTileSource encSource = new NoaaEncSourceFactory(this).create();
            MapTileProviderBasic encProvider = new MapTileProviderBasic(this, encSource);
            noaaOverlay = new org.osmdroid.views.overlay.TilesOverlay(encProvider, this);
            noaaOverlay.setLoadingBackgroundColor(0);
            mapView.getOverlays().add(0, noaaOverlay);
            MapTileHelper.addMapOverlays(R.id.noaa_nautical_charts_enc, mapView, this);
            credits.setText("ESRI, NOAA, USGS");
        }

        // The built-in zoom buttons are never shown; pinch zoom and the app's own zoom buttons
        // replace them.
        mapView.getZoomController().setVisibility(org.osmdroid.views.CustomZoomButtonsController.Visibility.NEVER);
        mapView.setMultiTouchControls(true);

        //Opens or creates the waypoint database
        waypointDb = openOrCreateDatabase("waypointDb", 0, null);
        //Create a table with name WAYPOINTS to store waypoint data IF the table does not already exist.
        waypointDb.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
        //Retrieve stored waypoints from database.
        Cursor mCursor = waypointDb.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS", null);

        int LatColumn = 0;
        int LngColumn = 0;

        // Without any stored waypoints the map starts at this fixed point with zoom 13 in both
        // slots.
        defaultCenter = new GeoPoint(50.450372, -104.612957);
        zoomLevels[0] = 13;
        zoomLevels[1] = 13;

        // The last row returned becomes the start center.
        if (mCursor.moveToLast()) {
            LatColumn = mCursor.getColumnIndex("Latitude");
            LngColumn = mCursor.getColumnIndex("Longitude");
            double lat = mCursor.getDouble(LatColumn);
            double lng = mCursor.getDouble(LngColumn);
            defaultCenter = new GeoPoint(lat, lng);

            //A last waypoint named "White Sands New Mexico" falls back to the default center and zoom.
            int NameColumn = mCursor.getColumnIndex("WaypointName");
            String name = mCursor.getString(NameColumn);
            if (name.equals("White Sands New Mexico")) {
                defaultCenter = new GeoPoint(50.450372, -104.612957);
                defaultZoom = 4;
                zoomLevels[0] = (int) defaultZoom;
                zoomLevels[1] = (int) defaultZoom;
            }
        }
        mCursor.close();
        defaultCenters[1] = defaultCenters[0] = defaultCenter;

        // Retrieve activity state, if any.
        //If null, default activity state will be used.
        if (savedInstanceState != null) {
            // Saved state overrides the start zoom, the mbtiles flag, the pin and the map center.
            // Zoom is stored as a double, unlike the integer intent extra.
            defaultZoom = savedInstanceState.getDouble("zoom_level", 13);
            usingMbTiles = savedInstanceState.getBoolean("usingMbTiles");
            double lat = savedInstanceState.getDouble("lat");
            double lng = savedInstanceState.getDouble("lon");
            savedLat = savedInstanceState.getDouble("saveableLat", 999);
            savedLng = savedInstanceState.getDouble("saveableLng", 999);
            defaultCenter = new GeoPoint(lat, lng);
            double latCenter = savedInstanceState.getDouble("centerLat");
            double lngCenter = savedInstanceState.getDouble("centerLng");
            mapCenter = new GeoPoint(latCenter, lngCenter);
            lastMapSelection = savedInstanceState.getString("lastMapSelection");
            if (lastMapSelection == null) {
                lastMapSelection = "";
            }
        }

        //Set default center and zoom
        mapController = mapView.getController();
        // A saved map center takes priority over the last waypoint. For the Toporama source, a
        // start point outside canadaBounds is replaced by a fixed point inside it at zoom 7.
        defaultCenter = mapCenter != null ? mapCenter : defaultCenter;
        if (map_pref.equals("canada_toporama") && !canadaBounds.contains(defaultCenter)) {
            defaultCenter = new GeoPoint(43.625544, -79.387391);
            defaultZoom = 7;
        }
        mapController.setCenter(defaultCenter);
        mapController.setZoom(defaultZoom);

        //Keep a reference to the map's overlay list
        mapOverlays = mapView.getOverlays();

        //Set up pin marker
        Bitmap pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pin2_unscaled);
        // The pin is an 80 dp square whose bottom centre marks the point. With its info window set
        // to null, tapping the pin opens no bubble.
        int edgeSize = DisplayUtils.dpToPx(80, this);
        Bitmap pinBitmapResized = Bitmap.createScaledBitmap(pinBitmap, edgeSize, edgeSize, false);
        BitmapDrawable pinIcon = new BitmapDrawable(getResources(), pinBitmapResized);
        pinMarker = new Marker(mapView);
        pinMarker.setIcon(pinIcon);
        // A restored pin keeps its coordinates; otherwise the pin starts at the map center but
        // savedLat and savedLng stay 999, so saving still reports that no waypoint has been
        // chosen.
        if (savedLat != 999 && savedLng != 999) {
            pinMarker.setPosition(new GeoPoint(savedLat, savedLng));
        } else {
            pinMarker.setPosition(defaultCenter);
        }
        pinMarker.setInfoWindow((MarkerInfoWindow) null);
        pinMarker.setAnchor(0.5F, 1.0F);

        mapView.getOverlays().add(pinMarker);

        Button saveWaypointFromMapButton = findViewById(R.id.save_waypoint_from_map);

        saveWaypointFromMapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (waypointDb == null || !waypointDb.isOpen()) {
                    waypointDb = openOrCreateDatabase("waypointDb", 0, null);
                }

                waypointDb.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
                Cursor c2 = waypointDb.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS ORDER BY WaypointName", null);
                // The save is refused when more than 5 rows exist, so this button can save up to
                // the 6th waypoint. With 6 stored, the Upgrade screen opens instead.
                if (c2.getCount() > 5) { //the limit
                    c2.close();
                    Intent goPremium = new Intent(OsmdroidMapII.this, Upgrade.class);
                    goPremium.putExtra("limits", true);
                    goPremium.putExtra("limit_type", 1);
                    startActivity(goPremium);
                    return;
                }
                c2.close();
                // The naming dialog opens only after a tap has placed the pin; otherwise the user
                // sees the no-waypoint message.
                if (savedLat != 999 && savedLng != 999) {
                    final Dialog nameDialog = new Dialog(OsmdroidMapII.this, R.style.Theme_WhiteEditDialog);
                    nameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    nameDialog.setContentView(R.layout.waypoint_name_dialog);
                    TextView enterNameTv = (TextView) nameDialog.findViewById(R.id.enter_name_label);
                    enterNameTv.setText(R.string.enter_waypoint_name);
                    final EditText waypointNameField = (EditText) nameDialog.findViewById(R.id.waypoint_name);

                    // When the name field gains focus, the keyboard is forced visible; the show
                    // listener focuses the field as soon as the dialog appears.
                    waypointNameField.setOnFocusChangeListener((v, hasFocus) -> {
                        if (hasFocus) {
                            nameDialog.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    });

                    nameDialog.setOnShowListener(dialog -> {
                        waypointNameField.requestFocus();
                        waypointNameField.setSelected(true);
                    });

                    Button saveButton = (Button) nameDialog.findViewById(R.id.save_waypoint_name_button);
                    saveButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Quotes and commas are removed, and parentheses become underscores,
                            // so "Camp (A), 'North'" becomes "Camp _A_ North".
                            String waypointTitle = waypointNameField.getText().toString()
                                    .replace("'", "")
                                    .replace("\"", "")
                                    .replace(",", "")
                                    .replace('(', '_')
                                    .replace(')', '_');

                            // A name that is empty after cleanup does nothing, and the dialog
                            // stays open.
                            if (waypointTitle.length() > 0) {
                                // Names must be unique by exact match; a duplicate shows an error
                                // and nothing is inserted.
                                boolean exists = waypointExists(waypointTitle);
                                if (!exists) {
                                    Context ctx2 = getApplicationContext();
                                    if (waypointDb == null || !waypointDb.isOpen()) {
                                        waypointDb = ctx2.openOrCreateDatabase("waypointDb", 0, null);
                                    }
                                    waypointDb.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
                                    long timeStamp = new Date().getTime();
                                    // Values are bound as arguments. Altitude is stored as -1000,
                                    // and the timestamp as milliseconds since the epoch, which
                                    // MarkerLoadTask later formats as the marker's date.
                                    waypointDb.execSQL("INSERT INTO WAYPOINTS Values(?,?,?,?,?)",
                                            new Object[]{waypointTitle, savedLat, savedLng, -1000, timeStamp});
                                    waypointNameField.setText("");
                                    nameDialog.dismiss();
                                    //Show toast: waypoints saved
                                    String saved = getResources().getString(R.string.waypoints_saved);
                                    // Duration 0 is Toast.LENGTH_SHORT.
                                    Toast.makeText(OsmdroidMapII.this, saved, 0).show();
                                } else {
                                    AlertDialog.Builder waypointError = new AlertDialog.Builder(OsmdroidMapII.this);
                                    waypointError.setIcon(R.drawable.icon);
                                    waypointError.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
                                    waypointError.setMessage(waypointTitle + " " + getApplicationContext().getResources().getString(R.string.trail_exists));
                                    waypointError.setCancelable(false);
                                    waypointError.setNeutralButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });


                                    waypointError.create().show();
                                }
                            }
                        }
                    });
                    nameDialog.show();
                } else {
                    showNoWaypointDialog();
                }
            }
        });

        // The scale bar exists only above SDK 10. On older versions scaleBar stays null, and
        // applyUnitSystem returns early.
        if (Build.VERSION.SDK_INT > 10) {
            //Set up scale bar
            Paint strokePaint = new Paint();
            strokePaint.setColor(Color.RED);
            strokePaint.setAntiAlias(true);
            strokePaint.setAlpha(255);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(DisplayUtils.dpToPx(3, this));

            TextPaint scaleBarPaint = new TextPaint();
            scaleBarPaint.setStyle(Paint.Style.FILL);
            scaleBarPaint.setAlpha(255);
            scaleBarPaint.setAntiAlias(true);
            scaleBarPaint.setColor(Color.RED);
            scaleBarPaint.setFakeBoldText(true);
            scaleBarPaint.setTextSize(DisplayUtils.dpToPx(17, this));

            scaleBar = new org.osmdroid.views.overlay.ScaleBarOverlay(mapView);
            scaleBar.setTextPaint(scaleBarPaint);
            scaleBar.setBarPaint(strokePaint);
            scaleBar.setCentred(false);
            // Only the latitude scale, the horizontal bar, is drawn. It sits 22 dp from the left
            // and 33 dp from the top.
            scaleBar.drawLatitudeScale(true);
            scaleBar.drawLongitudeScale(false);

            int margin = DisplayUtils.dpToPx(22, this);
            scaleBar.setScaleBarOffset(margin, (int) (margin * 1.5));

            if (unitSystem.equals("U.S.")) {
                scaleBar.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.imperial);
            } else if (unitSystem.equals("S.I.")) {
                scaleBar.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.metric);
            } else {
                scaleBar.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.nautical);
            }

            mapView.getOverlayManager().add(scaleBar);
        }

        // Mbtiles load after the start center and zoom are set, because loadMbTiles compares that
        // center with the file's bounds and then sets its own zoom.
        if (usingMbTiles) { //set up mbTiles map
            loadMbTiles(defaultCenter);
        }

        //Set up menu dots button
        View menuButton = findViewById(R.id.menu_dots);
        // Unit choices update unitSystem, the preference and the scale bar. Coordinate choices
        // update coordinateFormat, the preference and the pin's text. Each is committed
        // synchronously.
        PopupMenu menu = new PopupMenu(this, menuButton);
        menu.inflate(R.menu.compass_popup_menu);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.metric:
                        unitSystem = "S.I.";
                        prefs.edit().putString("unit_pref", "S.I.").commit();
                        applyUnitSystem();
                        break;

                    case R.id.us:
                        unitSystem = "U.S.";
                        prefs.edit().putString("unit_pref", "U.S.").commit();
                        applyUnitSystem();
                        break;

                    case R.id.nautical:
                        unitSystem = "Nautical";
                        prefs.edit().putString("unit_pref", "Nautical").commit();
                        applyUnitSystem();
                        break;

                    case R.id.degrees:
                        prefs.edit().putString("coordinate_pref", "degrees").commit();
                        coordinateFormat = "degrees";
                        updateCoordinateText();
                        break;

                    case R.id.deg_min:
                        prefs.edit().putString("coordinate_pref", "degmin").commit();
                        coordinateFormat = "degmin";
                        updateCoordinateText();
                        break;

                    case R.id.deg_min_sec:
                        prefs.edit().putString("coordinate_pref", "degminsec").commit();
                        coordinateFormat = "degminsec";
                        updateCoordinateText();
                        break;

                    case R.id.mgrs:
                        prefs.edit().putString("coordinate_pref", "mgrs").commit();
                        coordinateFormat = "mgrs";
                        updateCoordinateText();
                        break;

                    case R.id.utm:
                        prefs.edit().putString("coordinate_pref", "utm").commit();
                        coordinateFormat = "utm";
                        updateCoordinateText();
                        break;

                    case R.id.osgr:
                        prefs.edit().putString("coordinate_pref", "osgr").commit();
                        coordinateFormat = "osgr";
                        updateCoordinateText();
                        break;
                }
                return true;
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.show();
            }
        });

        // Markers reload only when the button was "showing" at save time. Each restored trail gets
        // its own task, and trailTask keeps only the most recently started one.
        if (savedInstanceState != null) { //begin loading overlays if the layer was added previously

            boolean loadMarkers = savedInstanceState.getBoolean("showMarkers", false);
            if (loadMarkers) {
                markerTask = new MarkerLoadTask(this);
                markerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            addedTrails = savedInstanceState.getStringArrayList("addedTrails");
            if (addedTrails != null && addedTrails.size() > 0) {
                for (String name : addedTrails) {
                    trailTask = new TrailLoadTask(this, name);
                    trailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Builds the map-type menu each time it opens. The mbtiles item appears only while
     * hasMbTilesFiles finds a file, and it takes the same order value as the USGS imagery item so
     * they sit together.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.osm_map_menu, menu);
        int order = menu.findItem(R.id.usgstopoimagery).getOrder();
        if (hasMbTilesFiles()) {
            // 5910431 is the item id handled by the mbtiles case in onContextItemSelected.
            menu.add(0, 5910431, order, getString(R.string.mbTiles));
        }

        LayoutInflater layoutInflater = getLayoutInflater();
        View contextHeader = layoutInflater.inflate(R.layout.context_menu_title_layout, null);
        ((TextView) contextHeader.findViewById(R.id.title)).setText(R.string.select_map_type);
        menu.setHeaderView(contextHeader);
    }

    /**
     * Cancels the running marker task and the last trail task, marks an open trail dialog as
     * closed, and clears every overlay. The tile provider is then detached and its source cleared.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (markerTask != null) {
            markerTask.cancel(true);
        }
        if (trailTask != null) {
            trailTask.cancel(true);
        }

        if (trailsDialog != null) {
            trailsDialog.closed = true;
        }
        mapView.getOverlays().clear();
        mapView.getOverlayManager().clear();
        org.osmdroid.tileprovider.MapTileProviderArray provider = (org.osmdroid.tileprovider.MapTileProviderArray) mapView.getTileProvider();
        if (provider != null) {
            provider.detach();
            provider.setTileSource((org.osmdroid.tileprovider.tilesource.ITileSource) null);
        }
    }


    /**
     * While a marker progress view is showing, the back key only removes that view and is
     * consumed; loading continues. Otherwise back keeps its default behaviour.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && progressLayout != null) {
            RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.root);
            rootLayout.removeView(progressLayout);
            progressLayout = null;
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * GPS updates stop while the activity is paused; onResume registers the same listener again.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        manager.removeUpdates(locationListener);
    }

    /**
     * Copies each fix into gpsLat, gpsLng and gpsPoint and moves the current-position marker. It
     * holds the activity weakly, like the other callbacks.
     */
    private static class GpsLocationListener implements LocationListener {

        WeakReference<OsmdroidMapII> activityRef;

        public GpsLocationListener(OsmdroidMapII activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onLocationChanged(Location location) {

            OsmdroidMapII activity = activityRef.get();
            if (activity == null) return;

            activity.gpsLat = location.getLatitude();
            activity.gpsLng = location.getLongitude();
            activity.gpsPoint = new GeoPoint(activity.gpsLat, activity.gpsLng);

            // The GPS button appears on the first fix and is never hidden again.
            if (!activity.hasGpsFix) {
                View centerButton = activity.findViewById(R.id.gps_button);
                centerButton.setVisibility(View.VISIBLE);
                activity.hasGpsFix = true;
            }

            // The marker is removed and then added again, so it appears only once and is drawn
            // after, and above, the other overlays.
            if (activity.mapView.getOverlays().contains(activity.currentPositionMarker)) {
                activity.mapView.getOverlays().remove(activity.currentPositionMarker);
            }
            activity.currentPositionMarker.setPosition(new GeoPoint(activity.gpsLat, activity.gpsLng));
            activity.mapView.getOverlayManager().add(activity.currentPositionMarker);
            activity.mapView.invalidate();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }


    /**
     * In landscape rotations (1 and 3), the linear container collapses to zero height and the menu
     * dots are hidden. The chart warning is shown here at startup when the saved map is the raster
     * chart.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        //Handle horizontal compact screens here.
        Display display = getWindowManager().getDefaultDisplay();
        View linearContainer = findViewById(R.id.linear_container);
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) linearContainer.getLayoutParams();

        int rotation = display.getRotation();
        if (rotation == 1 || rotation == 3) {
            params1.height = 0;
            linearContainer.setLayoutParams(params1);
            View menuDots = findViewById(R.id.menu_dots);
            menuDots.setVisibility(View.GONE);
        }

        String map_pref = prefs.getString("map_pref", "openstreetmap");
        if (map_pref.equals("noaa_nautical_charts")) {
            NoaaWarningDialog.showRasterWarningWithCallback(this, mapView, R.string.noaa_raster_warning);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The coordinate format is reloaded on every resume, so a change made on another screen
        // applies when the user returns.
        this.coordinateFormat = prefs.getString("coordinate_pref", "degrees");
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationListener == null) {
            locationListener = new GpsLocationListener(this);
        }

        try {
            // Requests GPS updates every 2000 ms with no minimum distance. Without location
            // permission, the SecurityException is swallowed and the map works without a fix.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0f, locationListener);
        } catch (SecurityException e) {
        }
    }

    /**
     * Writes the keys onCreate reads back. "lat"/"lon" hold the pin when one exists, or the map
     * center otherwise; "centerLat"/"centerLng" always hold the map center.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        if (mapView != null) {
            savedInstanceState.putDouble("zoom_level", mapView.getZoomLevelDouble());
            savedInstanceState.putBoolean("usingMbTiles", usingMbTiles);
            double lat;
            double lng;
            if (savedLat != 999 && savedLat != 999) {
                lat = savedLat;
                lng = savedLng;
            } else {
                org.osmdroid.api.IGeoPoint center = mapView.getMapCenter();
                lat = center.getLatitude();
                lng = center.getLongitude();
            }
            savedInstanceState.putDouble("lat", lat);
            savedInstanceState.putDouble("lon", lng);
            savedInstanceState.putDouble("saveableLat", savedLat);
            savedInstanceState.putDouble("saveableLng", savedLng);
            GeoPoint center2 = (GeoPoint) mapView.getMapCenter();
            double lat2 = center2.getLatitude();
            double lng2 = center2.getLongitude();
            savedInstanceState.putDouble("centerLat", lat2);
            savedInstanceState.putDouble("centerLng", lng2);
        }

        savedInstanceState.putString("lastMapSelection", lastMapSelection);

        View showHideMarkersButton = findViewById(R.id.show_hide_markers_button);
        // The button tag must hold a String; only "showing" asks onCreate to reload markers.
        boolean loadMarkers = ((String) showHideMarkersButton.getTag()).equals("showing");
        savedInstanceState.putBoolean("showMarkers", loadMarkers);

        // Without added trails the key is left out, and onCreate then reads a null list and starts
        // no trail tasks.
        if (addedTrails != null) {
            savedInstanceState.putStringArrayList("addedTrails", addedTrails);
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start posts one ad request until a banner has loaded.
        if (!adLoaded) {
            handler.post(adRequest);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * On screens larger than LARGE, the configuration reports LARGE only while the options menu
     * opens and is restored right after; smaller screens open the menu normally.
     */
    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    /**
     * Toggles waypoint markers using the view's tag. Hiding disables each marker and cancels a
     * running load. Showing re-enables the markers already loaded, or starts a new load when none
     * exist yet.
     */
    public void showHideMarkers(View v) {
        if (markers == null || mapView == null) return;
        String state = (String) v.getTag();
        if (state.equals("showing")) {
            if (markers.size() > 0) {
                for (Marker marker : markers) {
                    marker.setEnabled(false);
                }
                mapView.invalidate();
            }
            // A load still running is cancelled so its markers do not appear after hiding.
            if (markerTask != null) {
                markerTask.cancel(true);
                markerTask = null;
            }
            v.setTag("hiding");
        } else {
            if (markers.size() > 0) {
                for (Marker marker : markers) {
                    marker.setEnabled(true);
                }
                mapView.invalidate();
            } else {
                // A previous task is cancelled before a new one starts, so two loads never add
                // duplicate markers.
                if (markerTask != null) {
                    markerTask.cancel(true);
                }
                markerTask = new MarkerLoadTask(this);
                markerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            v.setTag("showing");
        }
    }

    private AddTrailDialog2 trailsDialog;

    /**
     * Any earlier trail dialog is marked closed before a new one opens; dismissal clears the field
     * so onDestroy does not touch a finished dialog.
     */
    public void showHideTrails(View v) {
        if (mapView == null) return;
        if (trailsDialog != null) {
            trailsDialog.closed = true;
        }
        trailsDialog = new AddTrailDialog2(this, mapView);
        trailsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                trailsDialog = null;
            }
        });
        trailsDialog.show();
    }


    /**
     * Only the coordinate text has a message: while a pin exists, it shows the uppercased
     * pin-location label near the top centre, 8 dp down.
     */
    public void showInfoToast(View view) {
        int gravity = 0;
        String toastText = "";
        int yOffset = findViewById(R.id.map_container).getTop() + DisplayUtils.dpToPx(4, this);
        switch (view.getId()) {
            case R.id.coordinate_report:
                if (savedLng == 999 || savedLat == 999) return;
                gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                toastText = getString(R.string.red_pin_location);
                toastText = toastText.toUpperCase();
                yOffset = DisplayUtils.dpToPx(8, this);
        }

        Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
        toast.setGravity(gravity, 0, yOffset);
        toast.show();
    }


    /**
     * Drafting needs a GPS fix. Turning it on shows the distance text and reticule and draws the
     * line at once. Turning it off hides them and removes the line, which the next update then
     * re-adds.
     */
    public void toggleDrafting(View view) {
        if (gpsPoint == null || mapView == null) return;
        String currentState = (String) view.getTag();
        if (currentState.equals("not_drafting")) {
            drafting = true;
            view.setTag("drafting");
            distanceReport.setVisibility(View.VISIBLE);
            reticule.setVisibility(View.VISIBLE);
            updateDistanceReport();
            mapView.invalidate();
        } else {
            drafting = false;
            view.setTag("not_drafting");
            distanceReport.setVisibility(View.GONE);
            reticule.setVisibility(View.INVISIBLE);
            if (draftLine != null) {
                mapView.getOverlays().remove(draftLine);
                mapView.invalidate();
            }
        }
    }

    /**
     * The controller is fetched on demand in case these buttons are used before onCreate assigns
     * it.
     */
    public void zoomIn(View v) {
        if (mapController == null) {
            mapController = mapView.getController();
        }
        mapController.zoomIn();
    }

    public void zoomOut(View v) {
        if (mapController == null) {
            mapController = mapView.getController();
        }
        mapController.zoomOut();
    }

    /**
     * Checks for an exact name match through a bound argument and creates the table first, so a
     * fresh database returns false instead of failing.
     */
    public boolean waypointExists(String name) {
        if (waypointDb == null || !waypointDb.isOpen()) {
            waypointDb = openOrCreateDatabase("waypointDb", 0, null);
        }
        waypointDb.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
        Cursor c = waypointDb.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = ?", new String[]{name});
        boolean exists = c.getCount() > 0;
        c.close();
        return exists;
    }

    @Override
    public void onMarkerAdded(com.google.android.gms.maps.model.Polyline newMarker) {
    }

    @Override
    public void onTrailsRemoved() {
        // Clearing the list stops onSaveInstanceState from saving trails that are no longer shown.
        if (addedTrails == null) return;
        addedTrails.clear();
        addedTrails = null;
    }

    public boolean isTrailAdded(String name) {
        if (addedTrails == null || addedTrails.size() == 0) return false;

        for (String t : addedTrails) {
            if (name.equals(t)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Records a trail name once for saved state; a repeated selection is ignored.
     */
    @Override
    public void onTrailSelected(String name) {
        if (addedTrails == null) {
            addedTrails = new ArrayList<>();
        }
        if (!isTrailAdded(name)) {
            addedTrails.add(name);
        }
    }


    /**
     * Receives map taps from the MapEventsOverlay added in onCreate; long presses are left
     * unhandled.
     */
    private static class MapTapListener implements org.osmdroid.events.MapEventsReceiver {

        private WeakReference<OsmdroidMapII> activityRef;

        public MapTapListener(OsmdroidMapII activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean longPressHelper(GeoPoint geoPoint) {
            return false;
        }

        //Moves the red pin to the touched point and reports its coordinates
        @Override
        public boolean singleTapConfirmedHelper(GeoPoint geoPoint) {

            OsmdroidMapII activity = activityRef.get();
            if (activity == null) return false;
            Vibrator vibrator = (Vibrator) activity.getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(30);
            // The tapped point becomes the pin and the source of the coordinate text, and of any
            // waypoint saved next.
            activity.savedLat = geoPoint.getLatitude();
            activity.savedLng = geoPoint.getLongitude();
            if (activity.coordinateReport != null) {
                activity.coordinateReport.setText(activity.formatCoordinates(activity.savedLat, activity.savedLng));
            }

            // The pin is removed and then added again at the end of the list, so it draws above
            // every other overlay.
            if (activity.mapOverlays != null && activity.mapOverlays.size() > 0 && activity.pinMarker != null) {
                activity.mapOverlays.remove(activity.pinMarker);
            }

            if (activity.pinMarker != null && activity.mapOverlays != null) {
                activity.pinMarker.setPosition(geoPoint);
                activity.mapOverlays.add(activity.pinMarker);
            }
            activity.mapView.invalidate();
            // Returning false leaves the tap unconsumed for other overlays.
            return false;
        }
    }

    /**
     * Builds the two- or three-line text for a coordinate in coordinateFormat. The UTM, MGRS and
     * OSGR branches fall back to the decimal-degree text when conversion fails.
     */
    public String formatCoordinates(double latitude, double longitude) {
        String coordinateAnnouncement = "";

        String positionLabel1 = getResources().getString(R.string.latitude_label);
        String positionLabel2 = getResources().getString(R.string.longitude_label);

        if (coordinateFormat.equals("degminsec")) {
            //set up coordinate line for Degrees Minutes Seconds
            coordinateAnnouncement = positionLabel1 + " " + Location.convert(latitude, Location.FORMAT_SECONDS) + "\n"
                    + positionLabel2 + " " + Location.convert(longitude, Location.FORMAT_SECONDS) + "\n(WGS84)";
        } else if (coordinateFormat.equals("degmin")) {
            //set up coordinate line for Decimal Minutes
            coordinateAnnouncement = positionLabel1 + " " + Location.convert(latitude, Location.FORMAT_MINUTES) + "\n"
                    + positionLabel2 + " " + Location.convert(longitude, Location.FORMAT_MINUTES) + "\n(WGS84)";
        } else if (coordinateFormat.equals("degrees")) {
            //set up coordinate line for Decimal Degrees
            double lat = (double) Math.round(latitude * 1000000) / 1000000;
            double lng = (double) Math.round(longitude * 1000000) / 1000000;
            coordinateAnnouncement = positionLabel1 + " " + lat + "°\n" + positionLabel2 + " " + lng + "°\n(WGS84)";
        } else if (this.coordinateFormat.equals("utm")) {
            try {
                geo.coords.conversion.core.Angle latAngle = geo.coords.conversion.core.Angle.fromDegrees(latitude);
                geo.coords.conversion.core.Angle lngAngle = geo.coords.conversion.core.Angle.fromDegrees(longitude);
                // The UTM zone is taken from the MGRS conversion of the same point, and the result
                // is then built from that zone and the two angles.
                coordinateAnnouncement = "UTM\n" + geo.coords.conversion.core.grid.UtmCoord.fromLatLon(geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(latAngle, lngAngle).zone, latAngle, lngAngle, false).toString();
            } catch (Exception ex) {
                double lat = (double) Math.round(latitude * 1000000) / 1000000;
                double lng = (double) Math.round(longitude * 1000000) / 1000000;
                coordinateAnnouncement = positionLabel1 + " " + lat + "°\n" + positionLabel2 + " " + lng + "°\n(WGS84)";
            }
        } else if (this.coordinateFormat.equals("mgrs")) {
            try {
                // Line breaks in the MGRS text are removed, so the grid reference fits on the
                // second line.
                String formatString = geo.coords.conversion.core.grid.MgrsCoord.fromLatLon(geo.coords.conversion.core.Angle.fromDegrees(latitude), geo.coords.conversion.core.Angle.fromDegrees(longitude)).toString().replace("\n", "");
                coordinateAnnouncement = "MGRS\n" + formatString;
            } catch (Exception ex) {
                double lat = (double) Math.round(latitude * 1000000) / 1000000;
                double lng = (double) Math.round(longitude * 1000000) / 1000000;
                coordinateAnnouncement = positionLabel1 + " " + lat + "°\n" + positionLabel2 + " " + lng + "°\n(WGS84)";
            }
        } else if (coordinateFormat.equals("osgr")) {
            geo.OsGridReference osgr = null;
            geo.LatLonPoint llp = null;
            boolean conversionSucceeded = true;
            try {
                llp = new geo.LatLonPoint(latitude, longitude);
                // The point is converted to the grid's datum before the grid reference is built.
                // An IllegalArgumentException, or a null result, leads to the decimal fallback.
                llp.convertDatum();
                osgr = llp.toOsGridReference();
            } catch (IllegalArgumentException ex) {
                conversionSucceeded = false;
            }
            if (!conversionSucceeded || osgr == null) {
                double lat = (double) Math.round(latitude * 1000000) / 1000000;
                double lng = (double) Math.round(longitude * 1000000) / 1000000;
                coordinateAnnouncement = positionLabel1 + " " + lat + "°\n" + positionLabel2 + " " + lng + "°\n(WGS84)";
            } else {
                String easting = String.valueOf((int) Math.round(osgr.getEasting()));
                String northing = String.valueOf((int) Math.round(osgr.getNorthing()));
                String tenDigitRef = osgr.format(geo.OsGridReference.Precision.TEN_DIGITS);
                // The text lists northing first, then easting (both rounded to whole numbers), and
                // then the ten-digit reference on its own line.
                tenDigitRef = northing + ", " + easting + "\n" + tenDigitRef;
                coordinateAnnouncement = "OSGS\n" + tenDigitRef;
            }
        }

        return coordinateAnnouncement;
    }


    /**
     * Uses the first .mbtiles file that opens as the tile source, and every file that opens as an
     * archive. It then installs a layered provider, sets a start zoom and keeps the view inside
     * the file's bounds. It returns false, after showing an error dialog when no usable file was
     * found.
     */
    public boolean loadMbTiles(GeoPoint gp) {

        boolean succeeded = false;
        if (!hasMbTilesFiles()) return succeeded;
        File dir = getExternalFilesDir("mbtiles");
        if (dir == null || (dir.list() == null | dir.length() == 0)) return succeeded;

        org.osmdroid.tileprovider.MapTileProviderArray oldProvider = (org.osmdroid.tileprovider.MapTileProviderArray) mapView.getTileProvider();

        ArrayList<org.osmdroid.tileprovider.modules.IArchiveFile> tilesList = new ArrayList<>();
        float scale = this.getResources().getDisplayMetrics().density;
        // Tiles are scaled by density: 256 px at density 1, 768 px at density 3.
        int tileSize = (int) (256 * scale); //fixed tile size
        boolean tilesReady = false;
        MbTilesProvider mbtiles = null;
        File[] files = dir.listFiles();
        for (File mbTilesFile : files) {
            // Matching here lowercases the name, so "Map.MBTILES" is accepted even though
            // hasMbTilesFiles would not count it.
            if (mbTilesFile.getName().toLowerCase().endsWith("mbtiles")) {
                if (!tilesReady) {
                    try {
                        mbtiles = MbTilesProvider.open(mbTilesFile, tileSize);
                        mapView.setTileSource(mbtiles);
                        tilesReady = true;
                    } catch (SQLiteException sle) {
                    }
                }
                try {
                    tilesList.add(org.osmdroid.tileprovider.modules.MBTilesFileArchive.getDatabaseFileArchive(mbTilesFile));
                } catch (SQLiteException sle) {
                }
            }
        }

        if (mbtiles != null & tilesList.size() != 0) {
            //display the map
            org.osmdroid.tileprovider.modules.IArchiveFile[] fileArray = tilesList.toArray(new org.osmdroid.tileprovider.modules.IArchiveFile[0]);
            org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider archiveProvider = new org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider(this, mbtiles, fileArray);
            LayeredTileProvider layeredProvider = new LayeredTileProvider(mbtiles, this, new org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider[]{archiveProvider});
            // The old provider is stopped before it is replaced so it does not keep loading tiles
            // for the previous source.
            oldProvider.clearTileCache();
            oldProvider.detach();
            mapView.setTileProvider(layeredProvider);
            mapView.invalidate();
            if (mbtiles != null) {
                //start one level above the middle of the file's zoom range
                double startZoom = (mbtiles.getMinimumZoomLevel() + mbtiles.getMaximumZoomLevel()) / 2 + 1;
                mapView.getController().setZoom(startZoom);
                BoundingBox boundry = mbtiles.getBounds();
                // If the given point is outside the bounds, the current center is kept when it is
                // inside, and the bounds' center is used otherwise. If the point is inside but the
                // current center is not, the map moves to the point; if both are inside, nothing
                // changes.
                if (boundry != null) {
                    if (!boundry.contains(gp)) {
                        if (boundry.contains(mapView.getMapCenter())) {
                            mapView.getController().setCenter(mapView.getMapCenter());
                        } else {
                            mapView.getController().setCenter(boundry.getCenterWithDateLine());
                        }
                    } else if (!boundry.contains(mapView.getMapCenter())) {
                        mapView.getController().setCenter(gp);
                    }
                }
                // After the start zoom is chosen, the source allows zooming in to 20.
                mbtiles.maxZoomLevel = 20;
            }
            succeeded = true;
        } else {
            AlertDialog.Builder adb = new AlertDialog.Builder(OsmdroidMapII.this);
            adb.setTitle(R.string.error);
            adb.setMessage(R.string.file_failed_use_other_source);
            adb.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            adb.show();
        }

        return succeeded;
    }

    /**
     * Shared by the menu and onCreate. It installs the CyclOSM source, stores "hikebike" and
     * removes the chart overlays, but leaves the scroll limit to its callers.
     */
    private void selectHikeBike(TextView credits) {
        usingMbTiles = false;
        CycleOsmProvider provider = new CycleOsmProvider(this);
        org.osmdroid.tileprovider.tilesource.ITileSource source = provider.createSource();
        applyTileSource(source);
        mapView.getController().scrollBy(1, 1);
        prefs.edit().putString("map_pref", "hikebike").commit();
        credits.setText("© OpenStreetMap contributors, CyclOsm");
        List<Overlay> mapsOverlays13 = mapView.getOverlays();
        if (mapsOverlays13 != null) {
            if (noaaOverlay != null) {
                mapsOverlays13.remove(noaaOverlay);
            }
            if (operationalOverlay != null) {
                mapsOverlays13.remove(operationalOverlay);
            }
            if (nasaOverlay != null) {
                mapsOverlays13.remove(nasaOverlay);
            }
        }
        operationalOverlay = null;
        noaaOverlay = null;
        nasaOverlay = null;
    }


    /**
     * Holds the same list object that mapView.getOverlays() returned in onCreate, so changes made
     * through either are seen by both.
     */
    public List<Overlay> mapOverlays;
    public MapView mapView;
    public IMapController mapController;
    public TextView coordinateReport;
    public GeoPoint defaultCenter;
    public org.osmdroid.views.overlay.ScaleBarOverlay scaleBar;
    public Marker currentPositionMarker;
    private SQLiteDatabase waypointDb;
    public Marker pinMarker;
    public org.osmdroid.views.overlay.TilesOverlay noaaOverlay;
    public org.osmdroid.views.overlay.TilesOverlay operationalOverlay;
    private org.osmdroid.views.overlay.TilesOverlay nasaOverlay;
    private RelativeLayout progressLayout;

    /**
     * Only the TileOverlayList methods below read or write these lists: addOverlays sets
     * trailOverlays, which getOverlays returns, and removeOverlays sets routeOverlays, which
     * getPendingOverlays returns.
     */
    private ArrayList<org.osmdroid.views.overlay.TilesOverlay> trailOverlays;
    private ArrayList<org.osmdroid.views.overlay.TilesOverlay> routeOverlays;
    private ArrayList<String> addedTrails;


    @Override
    public ArrayList<org.osmdroid.views.overlay.TilesOverlay> getOverlays() {
        return trailOverlays;
    }

    @Override
    public ArrayList<org.osmdroid.views.overlay.TilesOverlay> getPendingOverlays() {
        return routeOverlays;
    }

    @Override
    public void removeOverlays(ArrayList<org.osmdroid.views.overlay.TilesOverlay> trailsArray) {
        routeOverlays = trailsArray;
    }

    @Override
    public void addOverlays(ArrayList<org.osmdroid.views.overlay.TilesOverlay> trailsArray) {
        trailOverlays = trailsArray;
    }

    @Override
    public void destroy() {
    }

    /**
     * Switches to the ENC chart overlay using the same pattern as the menu branches, except that
     * the new overlay is added through the local list. If the previous selection was Canada or
     * Europe and the GPS position lies outside that area, the map recenters on the position.
     */
    @Override
    public void refresh() {
        usingMbTiles = false;
        mapView.setScrollableAreaLimitDouble(null);
        mapView.getController().scrollBy(1, 1);
        prefs.edit().putString("map_pref", "noaa_nautical_charts_enc").commit();
        TextView credits = (TextView) findViewById(R.id.credits);
        credits.setText("© ESRI, NOAA, USGS");
        List<Overlay> mapsOverlays11 = mapView.getOverlays();
        if (mapsOverlays11 != null) {
            if (noaaOverlay != null) {
                mapsOverlays11.remove(noaaOverlay);
            }
            if (operationalOverlay != null) {
                mapsOverlays11.remove(operationalOverlay);
            }
            if (nasaOverlay != null) {
                mapsOverlays11.remove(nasaOverlay);
            }
        }
        operationalOverlay = null;
        noaaOverlay = null;
        nasaOverlay = null;

        NoaaEncTileSource encSource = new NoaaEncSourceFactory(this).create();
        MapTileProviderBasic noaaProvider = new MapTileProviderBasic(this, encSource);
        noaaOverlay = new org.osmdroid.views.overlay.TilesOverlay(noaaProvider, this);
        noaaOverlay.setLoadingBackgroundColor(0);
        mapsOverlays11.add(0, noaaOverlay);
        MapTileHelper.addMapOverlays(R.id.noaa_nautical_charts_enc, mapView, this);

        //if the current position is outside the previous map's area, center on it
        GeoPoint position = new GeoPoint(gpsLat, gpsLng);
        if (lastMapSelection.equals("canada_toporama") && !canadaBounds.contains(position)
                || lastMapSelection.equals("europe_map") && !europeBounds.contains(position)) { //set default to current position
            mapView.getController().setCenter(position);
        }
        // Cleared after use, so the recentering check applies only once, to the first refresh
        // after a restore.
        lastMapSelection = "";
    }

    /**
     * Replaces the map's tile provider with a new layered provider for the given source. Modules
     * are listed in this order: bundled assets, the file-system cache, an empty archive list, the
     * approximater that scales tiles from other zoom levels, and the network downloader. Nothing
     * happens when the map or its current provider is missing.
     */
    public void applyTileSource(org.osmdroid.tileprovider.tilesource.ITileSource source) {

        //Rebuilds the map's tile provider chain for the given source
        if (mapView == null) return;
        org.osmdroid.tileprovider.MapTileProviderBase oldProvider = (org.osmdroid.tileprovider.MapTileProviderBase) mapView.getTileProvider();
        if (oldProvider == null) return;
        // The old provider's cache is cleared and the provider detached before the new one is
        // installed, so it stops loading tiles for the old source.
        oldProvider.clearTileCache();
        oldProvider.detach();
        org.osmdroid.tileprovider.util.SimpleRegisterReceiver receiver = new org.osmdroid.tileprovider.util.SimpleRegisterReceiver(this);
        org.osmdroid.tileprovider.modules.IArchiveFile[] noArchives = new org.osmdroid.tileprovider.modules.IArchiveFile[0];
        org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider archiveProvider = new org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider(receiver, source, noArchives);
        org.osmdroid.tileprovider.modules.MapTileModuleProviderBase[] providers = new org.osmdroid.tileprovider.modules.MapTileModuleProviderBase[5];
        providers[0] = new org.osmdroid.tileprovider.modules.MapTileAssetsProvider(receiver, getAssets(), source);
        providers[1] = new org.osmdroid.tileprovider.modules.MapTileFilesystemProvider(receiver, source);
        providers[2] = archiveProvider;
        providers[3] = new MapTileApproximater();

        org.osmdroid.tileprovider.modules.IFilesystemCache fileStorage = null;
        // Downloaded tiles are written through TileWriter below SDK 10, and through SqlTileWriter
        // from SDK 10 on.
        if (Build.VERSION.SDK_INT < 10) {
            fileStorage = new TileWriter();
        } else {
            fileStorage = new org.osmdroid.tileprovider.modules.SqlTileWriter();
        }

        providers[4] = new org.osmdroid.tileprovider.modules.MapTileDownloader(source, fileStorage, new org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck(this));
        LayeredTileProvider layeredProvider = new LayeredTileProvider(source, this, providers);

        // The source is set before the provider, and the invalidate call then redraws with the new
        // chain.
        mapView.setTileSource(source);
        mapView.setTileProvider(layeredProvider);
        mapView.invalidate();
    }

}
