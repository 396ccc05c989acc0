package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.MotionEventCompat;

import app.maps.tiles.CycleOsmProvider;
import app.maps.tiles.LayeredTileProvider;
import app.maps.tiles.MbtilesTileSource;
import app.maps.tiles.Refreshable;
import app.maps.tiles.TileOverlayList;

import g.d.e.d_2;
import g.d.f.f_2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.osmdroid.views.MapView;
import org.osmdroid.views.g.h;
import org.osmdroid.views.g.q;

/**
 * Map activity that shows a trail on an osmdroid MapView over offline mbtiles or online tile
 * sources, with a compass arrow and on-screen views that fade while the map is touched.
 */
public class OsmdroidTrailII extends AppCompatActivity implements d_2, Refreshable,
        MapViewListener, SensorEventListener, FontSizeDialog.FontSizeListener, TileOverlayList {

    private boolean pointsThinned = false;
    private MapView mapView;
    private g.d.a.b_2 mapController;
    private String coordinateFormat = "degrees";
    private MenuItem menuItem;
    private boolean animating = false;
    private AlphaAnimation fadeOutAnimation;
    private Handler handler;
    private double latitude = 999;
    private long lastFixTime = 0;
    private long elapsedTimeMillis = 0;
    private float bearing = 0;
    private float touchY = 0;
    private float prevTouchX = -99999f;
    private float prevTouchY = -99999f;
    private String unitSystem = "U.S.";
    private NumberFormat distanceFormat;
    private boolean usingMbTiles = false;
    private ImageView compassImage;
    private LinearCompassView compassView;
    private float compassSensitivity = 0.09f;
    private boolean compassEnabled = false;
    private int mapOrientation = 0;
    private float currentRotation = 0;
    private q operationalOverlay;
    private q noaaOverlay;
    private q compassOverlay;
    private CopyOnWriteArrayList<f_2> trailPoints;
    private SQLiteDatabase database;
    private ArrayList<q> primaryPoints;
    private ArrayList<q> routeOverlays;
    private View[] animatedViews;
    private boolean animationIdle = true;
    private View[] blinkViews;
    private View arrowView;
    private CompassArrowView arrowOverlay;
    private TextView totalDistanceView;
    private Runnable updateRunnable;
    private boolean arrowFlag = true;
    private SharedPreferences preferences;
    private String pathToPictureFile = null;
    private double baseDistance = 0;
    private double altitudeValue = 999;
    private f_2 selectedPoint = null;
    private double computedTrailDistance = 0;
    private ArrayList<String> addedTrailNames;

    /**
     * Returns false when no archive in the folder can be used; true once the layered provider is
     * installed.
     */
    public boolean loadMbtiles(f_2 geoPoint) {

        // Uses the first mbtiles file in the app's "mbtiles" folder that opens as the MapView
        // tile source, and layers all mbtiles archives found there over it.
        if (!hasMbtilesFiles()) {
            return false;
        } else {
            File mbtileFolder = getExternalFilesDir("mbtiles");
            if (mbtileFolder == null || mbtileFolder.list() == null || mbtileFolder.length() == 0) {
                return false;
            }
            g.d.e.h tileProvider = mapView.getTileProvider();
            tileProvider.a();
            tileProvider.c();
            ArrayList<g.d.e.m.f_2> overlays = new ArrayList<>();
            MbtilesTileSource mbtilesTileSource = null;

            float density = getResources().getDisplayMetrics().density;
            // Tile size follows screen density, e.g. 256 px at density 2.0 gives 512.
            int size = (int) (256 * density);

            // Only the first archive that opens becomes the map's tile source; every archive, that
            // one included, is still tried as an overlay, so one bad file does not stop the
            // others.
            boolean sourceTaken = false;
            for (File f : mbtileFolder.listFiles()) {
                if (f.getName().toLowerCase().endsWith("mbtiles")) {
                    if (!sourceTaken) {
                        try {
                            mbtilesTileSource = MbtilesTileSource.createFromFile(f, size);
                            mapView.setTileSource(mbtilesTileSource);
                            sourceTaken = true;
                        } catch (SQLiteException e) {
                            // failed to load
                        }

                    }
                    try {
                        overlays.add(g.d.e.m.i.b(f));
                    } catch (SQLiteException e) {
                        //database failed to load
                    }

                }
            }

            // Either no archive opened as a source or none as an overlay; the user is told and the
            // caller gets false so another source can be chosen.
            if (mbtilesTileSource == null || overlays.size() == 0) {
                //database is broken
                AlertDialog.Builder adb = new AlertDialog.Builder(OsmdroidTrailII.this);
                adb.setTitle(R.string.error);
                adb.setMessage(R.string.file_failed_use_other_source);

                adb.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                    }
                });
                adb.show();
                return false;
            } else {
                g.d.e.m.f_2[] overlayArray = overlays.toArray(new g.d.e.m.f_2[0]);
                g.d.e.m.m mbLabelProvider = new g.d.e.m.m(this, mbtilesTileSource, overlayArray);
                LayeredTileProvider layeredTileProvider = new LayeredTileProvider(mbtilesTileSource, this, new g.d.e.m.m[]{mbLabelProvider});
                mapView.setTileProvider(layeredTileProvider);
                mapView.invalidate();


                if (mbtilesTileSource != null) {
                    // One above the mean of b() and c(), e.g. (10 + 16) / 2 + 1 = 14.
                    double midPoint = (mbtilesTileSource.b() + mbtilesTileSource.c()) / 2;
                    mapView.getController().a(midPoint + 1);
                    g.d.f.a_2 box = mbtilesTileSource.getBoundingBox();
                    if (box != null) {
                        // When the given point is outside the archive's bounds, the view stays on
                        // the current center if that is inside, otherwise moves to box.i(), and
                        // the user is warned. When the point is inside but the center is not, the
                        // view moves to the point.
                        if (!box.a(geoPoint)) {
                            if (box.a(mapView.getMapCenter())) {
                                mapView.getController().b(mapView.getMapCenter());
                            } else {
                                mapView.getController().b(box.i());
                            }
                            showOffMapDialog();
                        } else {
                            if (!box.a(mapView.getMapCenter())) {
                                mapView.getController().b(geoPoint);
                            }
                        }
                    }
                    mbtilesTileSource.maxZoomLevel = 20;

                }
                return true;
            }
        }
    }

    public boolean hasWaypoint(String name) {
        if (database == null || !database.isOpen()) {
            database = openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);

        }
        // Creating the table when absent lets the lookup run on a fresh database instead of
        // failing because the table does not exist.
        database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
        // The name is bound as a parameter, so quotes in it need no escaping; String.valueOf turns
        // a null name into the text "null".
        Cursor c2 = database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = ?",
                new String[]{String.valueOf(name)});
        boolean result = c2.getCount() > 0;
        c2.close();
        return result;
    }

    public void addArrowOverlay(f_2 location, float bearing, float accuracy, boolean blueDot) {
        if (mapView == null) {
            return;
        }
        // The arrow view is created once and reused; pulseEnabled is taken from arrowFlag only at
        // creation.
        if (arrowOverlay == null) {
            arrowOverlay = new CompassArrowView(this);
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            }
            arrowOverlay.pulseEnabled = arrowFlag;
        }
        MapView.b_2 lp = new MapView.b_2(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, location, 5, 0, 0);

        arrowOverlay.setLayoutParams(lp);
        // A false blueDot selects the dot graphic, a true one the arrow.
        if (!blueDot) {
            arrowOverlay.setArrowGraphicToDot(true);
        } else {
            arrowOverlay.setArrowGraphicToDot(false);
        }

        arrowOverlay.setBearingWithAnimation(bearing, true);

        // addView throws if the arrow already has a parent; that exception is swallowed, so later
        // calls only move and turn the view already on the map.
        try {
            mapView.addView(arrowOverlay);
        } catch (Exception e) {

        }
    }


    public String formatCoordinates(double latitude, double longitude) {
        String coordinateString;
        String latLabel = getResources().getString(R.string.latitude_label);
        String lonLabel = getResources().getString(R.string.longitude_label);

        if (coordinateFormat.equals("degminsec")) {
            coordinateString = latLabel + " " +
                    Location.convert(latitude, Location.FORMAT_SECONDS) +
                    "\n" + lonLabel + " " +
                    Location.convert(longitude, Location.FORMAT_SECONDS) + "\n(WGS84)";

        } else if (coordinateFormat.equals("degmin")) {
            coordinateString = latLabel + " " +
                    Location.convert(latitude, Location.FORMAT_MINUTES) +
                    "\n" + lonLabel + " " +
                    Location.convert(longitude, Location.FORMAT_MINUTES) + "\n(WGS84)";

        } else if (coordinateFormat.equals("degrees")) {
            // Rounds to six decimals, e.g. 45.12345678 becomes 45.123457; the same decimal-degree
            // text is the fallback when UTM, MGRS or grid conversion fails.
            double rounded = ((double) Math.round(latitude * 1000000)) / 1000000;
            double rounded2 = ((double) Math.round(longitude * 1000000)) / 1000000;
            coordinateString = latLabel + " " +
                    rounded + (char) 0x00B0 + "\n" + lonLabel + " " +
                    rounded2 + (char) 0x00B0 + "\n(WGS84)";

        } else if (coordinateFormat.equals("utm")) {
            try {
                d.a.a.a.a_2 latitudeValue = d.a.a.a.a_2.a(latitude);
                d.a.a.a.a_2 longitudeValue = d.a.a.a.a_2.a(longitude);
                coordinateString = "UTM\n" + d.a.a.a.b.h.a(d.a.a.a.b.a_2.a(latitudeValue, longitudeValue).d_4,
                        latitudeValue, longitudeValue, false).toString();
            } catch (Exception e) {
                double rounded = ((double) Math.round(latitude * 1000000)) / 1000000;
                double rounded2 = ((double) Math.round(longitude * 1000000)) / 1000000;
                coordinateString = latLabel + " " +
                        rounded + (char) 0x00B0 + "\n" + lonLabel + " " +
                        rounded2 + (char) 0x00B0 + "\n(WGS84)";
            }
        } else if (coordinateFormat.equals("mgrs")) {
            try {
                // Line breaks are removed from the MGRS text so it sits on the single line after
                // the header.
                coordinateString = "MGRS\n" + d.a.a.a.b.a_2.a(d.a.a.a.a_2.a(latitude), d.a.a.a.a_2.a(longitude))
                        .toString().replace("\n", "");
            } catch (Exception e) {
                double rounded = ((double) Math.round(latitude * 1000000)) / 1000000;
                double rounded2 = ((double) Math.round(longitude * 1000000)) / 1000000;
                coordinateString = latLabel + " " +
                        rounded + (char) 0x00B0 + "\n" + lonLabel + " " +
                        rounded2 + (char) 0x00B0 + "\n(WGS84)";
            }
        } else if (coordinateFormat.equals("osgr")) {
            e.b_2 point = null;
            e.c_2 osgb36 = null;
            try {
                point = new e.b_2(latitude, longitude);
                point.e();
                osgb36 = point.f();
            } catch (IllegalArgumentException e) {
                point = null;

            }
            // Any failure building the point or grid reference falls back to decimal degrees; the
            // output lists easting before northing, then the ten-digit reference.
            if (point != null && osgb36 != null) {
                String northing = String.valueOf((int) Math.round(osgb36.c()));
                String easting = String.valueOf((int) Math.round(osgb36.b()));
                String gridRef = osgb36.a(e.c_2.a_2.TEN_DIGITS);

                coordinateString = "OSGS\n" + easting + ", " + northing + "\n" + gridRef;
            } else {
                double rounded = ((double) Math.round(latitude * 1000000)) / 1000000;
                double rounded2 = ((double) Math.round(longitude * 1000000)) / 1000000;
                coordinateString = latLabel + " " +
                        rounded + (char) 0x00B0 + "\n" + lonLabel + " " +
                        rounded2 + (char) 0x00B0 + "\n(WGS84)";
            }
        } else {
            // An unrecognised format yields an empty string, never null.
            coordinateString = "";
        }

        return coordinateString;
    }

    /**
     * trailName must not be null while the list holds names, since equals is called on it.
     */
    public boolean containsName(String trailName) {
        if (addedTrailNames == null || addedTrailNames.size() == 0) {
            return false;
        } else {
            for (String s : addedTrailNames) {
                if (trailName.equals(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onTrailsRemoved() {
        if (addedTrailNames == null) {
            return;
        }
        // After removal the list is dropped; onTrailSelected recreates it on the next selection.
        addedTrailNames.clear();
        addedTrailNames = null;
    }

    @Override
    public void onTrailSelected(String trailName) {
        if (addedTrailNames == null) {
            addedTrailNames = new ArrayList<String>();
        }
        // Duplicate names are ignored, so each trail name is recorded once.
        if (!containsName(trailName)) {
            addedTrailNames.add(trailName);
        }
    }

    /**
     * altitude is unboxed, so a null value throws.
     */
    public String formatAltitude(Integer altitude) {

        String altitudeString;
        String altitudeText = getString(R.string.altitude_label);
        if (unitSystem.equals("U.S.")) {
            altitudeString = Math.round(DensityUtil.metersToFeet(altitude.intValue())) + " ft";
        } else {
            // Since altitude is an integer, altitude * 10 rounds to itself and the text always
            // ends in ".0", e.g. 123 gives "123.0 meters".
            double halfMeters = ((double) Math.round(altitude * 10)) / 10;
            altitudeString = "" + halfMeters + " meters";
        }
        return altitudeText + " " + altitudeString;
    }

    public Drawable viewToDrawable(final Context context, final View view) {
        // getSize strips the mode bits, so the spec passed to measure is UNSPECIFIED and the view
        // takes the size it asks for; it must come out larger than zero for a drawing cache to
        // exist.
        int widthSpec = View.MeasureSpec.getSize(view.getMeasuredWidth());
        int heightSpec = View.MeasureSpec.getSize(view.getMeasuredHeight());
        view.measure(widthSpec, heightSpec); // Create measuredWidth and measuredHeight
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.setDrawingCacheEnabled(true);
        Bitmap bitmapView = Bitmap.createBitmap(view.getDrawingCache());
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmapView);
        view.getDrawingCache();
        view.setDrawingCacheEnabled(false); // clear drawing cache
        return drawable;
    }

    /**
     * Holds the activity and views weakly so a callback still queued on the handler does not keep
     * a finished activity alive; if either is gone the task does nothing.
     */
    private static class FadeResetTask implements Runnable {

        private WeakReference<View[]> viewsRef;
        private WeakReference<OsmdroidTrailII> activityRef;

        public FadeResetTask(OsmdroidTrailII activity, View[] view) {
            viewsRef = new WeakReference<View[]>(view);
            activityRef = new WeakReference<OsmdroidTrailII>(activity);
        }

        @Override
        public void run() {
            OsmdroidTrailII activity = activityRef.get();
            View[] views = viewsRef.get();
            if (activity != null && views != null) {
                for (View v : views) {
                    if (v != null) {
                        v.startAnimation(activity.fadeInAnimation);
                    }
                }
                // Clearing the flag lets the next qualifying touch start a new fade-out.
                activity.animating = false;
            }
        }
    }

    private Uri getPhotoUri(int photoNumber, String photoName) {

        File destination = getPhotoFile(photoNumber, photoName);
        // The authority must match the FileProvider declared for the app, or getUriForFile throws;
        // null when no file could be produced.
        return destination != null ? FileProvider.getUriForFile(this, "com.torlenex.android.polarisnavigation.fileprovider", destination) : null;
    }

    /**
     * Only photoNumber 1 yields a file; any other number, unmounted external storage or a
     * directory that cannot be made gives null.
     */
    private File getPhotoFile(int photoNumber, String photoName) {
        boolean externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        File dir = null;

        if (externalStorageAvailable) {
            // get Pictures/Polaris_Navigation/Waypoints/ dir
            String appFolder = "Pictures/Polaris_Navigation/Waypoints/";
            // In the directory, get the Waypoint Photos separate directory:
            dir = new File(Environment.getExternalStoragePublicDirectory(appFolder), "Waypoint_Photos");

            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Log.d("Waypoint_Photos", "failed to create directory");
                    return null;
                }
            }

            // append a file name to the dir:
            if (photoNumber == 1) {
                File file = new File(dir.getPath() + File.separator + "IMG_" + photoName + ".png");
                // Records the path as a side effect; the file itself is not created here.
                pathToPictureFile = file.getAbsolutePath();
                return file;
            }
        }
        return null;
    }

    protected CopyOnWriteArrayList<f_2> thinPoints(CopyOnWriteArrayList<f_2> trail) {
        // Drops every second point, repeating until fewer than 510 points remain.
        CopyOnWriteArrayList<f_2> trailPoints1 = new CopyOnWriteArrayList<>();
        int counter = 0;
        // A trail under 510 points comes back as the same list with pointsThinned unchanged. Each
        // pass keeps indices 0, 2, 4, ..., e.g. 1200 points become 600, then 300.
        if (trail.size() < 510) {
            return trail;
        }
        for (f_2 point : trail) {
            if (counter % 2 == 0) {
                trailPoints1.add(point);
            }
            counter++;
        }
        // Set once any halving happened; nothing here resets it to false.
        pointsThinned = true;
        return thinPoints(trailPoints1);
    }


    public int nearestWaypointIndex(g.d.a.a_2 gp) {
        // Index of the trail point closest to gp, or -1 for an empty trail.
        int counter = 0;
        int trailIndex = -1;
        double magnitude = Double.MAX_VALUE;
        // Iterating a CopyOnWriteArrayList walks a snapshot, so points added meanwhile are not
        // considered.
        for (f_2 point : trailPoints) {
            double newMagnitude = GeoMath.distanceMeters(point.e(), point.f(), gp.e(), gp.f());
            // Strict comparison keeps the first of equally distant points.
            if (newMagnitude < magnitude) {
                magnitude = newMagnitude;
                trailIndex = counter;
            }
            counter++;
        }
        return trailIndex;
    }

    public void handleTouch(MotionEvent event) {
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_MOVE:

                // In this handler the bearing field holds the last touch X and prevTouchX the one
                // before it; a move counts only when X or Y changed by more than 4 pixels.
                prevTouchX = bearing;
                bearing = event.getX();
                prevTouchY = touchY;
                touchY = event.getY();
                if (prevTouchX != -99999 && prevTouchY != -99999 &&
                        (Math.abs(prevTouchX - bearing) > 4 ||
                                (Math.abs(prevTouchY - touchY) > 4))) {

                    if (handler != null && updateRunnable != null) {
                        handler.removeCallbacks(updateRunnable);
                    }
                    if (!animating) {
                        animateViews();
                        animating = true;
                    }
                    if (mapOrientation == 0) {
                        updateRunnable = new FadeResetTask(OsmdroidTrailII.this, blinkViews);
                    } else {
                        updateRunnable = new FadeResetTask(OsmdroidTrailII.this, blinkViews);
                    }
                    // The views fade back in 3000 - 250 = 2750 ms after the last qualifying move;
                    // removing the earlier callback first keeps only one fade-in pending, so
                    // continued dragging keeps pushing it back.
                    handler.postDelayed(updateRunnable, (3000 - 250));
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only reschedules when a fade-out is in progress; a touch that never started one
                // leaves nothing to restore.
                if (animating) {
                    if (handler != null && updateRunnable != null) {
                        handler.removeCallbacks(updateRunnable);
                    }
                    if (mapOrientation == 0) {
                        updateRunnable = new FadeResetTask(OsmdroidTrailII.this, blinkViews);
                    } else {
                        updateRunnable = new FadeResetTask(OsmdroidTrailII.this, blinkViews);
                    }
                    handler.postDelayed(updateRunnable, (3000 - 250));
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // Here lastFixTime and elapsedTimeMillis hold the previous and current touch-down
                // times; a new down restarts the fade only if more than 2750 ms passed since the
                // last one.
                lastFixTime = elapsedTimeMillis;
                elapsedTimeMillis = SystemClock.elapsedRealtime();
                if ((elapsedTimeMillis - lastFixTime) > (3000 - 250)) {
                    if (handler != null && updateRunnable != null) {
                        handler.removeCallbacks(updateRunnable);
                    }
                    if (!animating) {
                        animateViews();
                        animating = true;
                    }
                    if (mapOrientation == 0) {
                        updateRunnable = new FadeResetTask(OsmdroidTrailII.this, blinkViews);
                    } else {
                        updateRunnable = new FadeResetTask(OsmdroidTrailII.this, blinkViews);
                    }
                    handler.postDelayed(updateRunnable, (3000 - 250));
                }
        }
    }


    @Override
    public void removeOverlays(ArrayList<q> routeOverlays) {
        // Only stores the given list as primaryPoints; the map's own overlays are left unchanged.
        this.primaryPoints = routeOverlays;
    }

    @Override
    public void addOverlays(ArrayList<q> routeOverlays) {
        // Only stores the given list as routeOverlays; nothing is added to the map here.
        this.routeOverlays = routeOverlays;
    }

    public void setMapSource(g.d.e.n.d_2 tileSource) {
        if (mapView == null) {
            return;
        }
        // The current tile provider must be a g.d.e.g_2, or the cast throws.
        g.d.e.g_2 tileProvider = (g.d.e.g_2) mapView.getTileProvider();
        if (tileProvider != null) {
            tileProvider.a();
            tileProvider.c();
            g.d.e.o.d_2 context = new g.d.e.o.d_2(OsmdroidTrailII.this);
            g.d.e.m.m mapLabelProvider = new g.d.e.m.m(context, tileSource, new g.d.e.m.f_2[0]);
            g.d.e.m.g_2 mbTileProvider = null;
            int apiLevel = Build.VERSION.SDK_INT;
            if (apiLevel < 10) {
                mbTileProvider = new g.d.e.m.u();
            } else {
                mbTileProvider = new g.d.e.m.s();
            }

            g.d.e.m.p[] layers = {new g.d.e.m.k(context, getAssets(), tileSource), new g.d.e.m.q(context, tileSource),
                    mapLabelProvider, new g.d.e.m.j(), new g.d.e.m.l(tileSource, mbTileProvider, new g.d.e.m.r(OsmdroidTrailII.this))};
            LayeredTileProvider layeredTileProvider = new LayeredTileProvider(tileSource, this, layers);
            mapView.setTileSource(tileSource);
            mapView.setTileProvider(layeredTileProvider);
            mapView.invalidate();

        }
    }


    private void switchToCyclOsm(TextView attributionTextView) {
        usingMbTiles = false;
        final CycleOsmProvider cp = new CycleOsmProvider(this);
        setMapSource(cp.createSource());
        mapView.setTileSource(cp.createSource());
        mapView.setTileSource(cp.createSource());
        mapView.getController().b(1, 1);
        // commit() writes the preference synchronously, so the choice is stored before the method
        // returns.
        preferences.edit().putString("map_pref", "hikebike").commit();
        attributionTextView.setText("\u00a9 OpenStreetMap contributors, CyclOsm");

        List<h> overlays = mapView.getOverlays();
        if (overlays != null) {
            if (noaaOverlay != null) {
                overlays.remove(noaaOverlay);
            }
            if (operationalOverlay != null) {
                overlays.remove(operationalOverlay);
            }
            if (compassOverlay != null) {
                overlays.remove(compassOverlay);
            }
        }
        // The fields are cleared so they no longer refer to overlays already taken off the map.
        operationalOverlay = null;
        noaaOverlay = null;
        compassOverlay = null;
    }


    protected float[] lowPassFilter(float[] input, float[] output) {
        // A null output means there is no previous sample, so the first reading is returned as is
        // and becomes the filter state.
        if (output == null) return input;
        for (int i = 0; i < input.length; i++) {
            // Exponential smoothing with factor compassSensitivity: with output 10, input 20 and
            // 0.09 the output becomes 10.9. The output array is changed in place and must be at
            // least as long as input.
            output[i] = output[i] + compassSensitivity * (input[i] - output[i]);
        }
        return output;
    }


    private void animateOverlays(boolean fadeIn, boolean ignoreFirstItem,
                                 int time) {
        AlphaAnimation animation;
        if (fadeIn) {
            animation = new AlphaAnimation(0, 1);
            animation.setAnimationListener(new Animation.AnimationListener() {
                // During a fade-in compass drawing stays off until the end; animationIdle is false
                // while it runs.
                public void onAnimationEnd(Animation animation) {
                    compassView.drawingEnabled = true;
                    animationIdle = true;
                }

                public void onAnimationStart(Animation animation) {
                    animationIdle = false;
                    compassView.drawingEnabled = false;
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            animation = new AlphaAnimation(1, 0);
            animation.setAnimationListener(new Animation.AnimationListener() {
                // During a fade-out compass drawing stays on until the end, then is switched off.
                public void onAnimationEnd(Animation animation) {
                    compassView.drawingEnabled = false;
                    animationIdle = true;
                }

                public void onAnimationStart(Animation animation) {
                    compassView.drawingEnabled = true;
                    animationIdle = false;

                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        // One animation instance is shared by compassView and every animated view; fillAfter keeps
        // the final alpha, so faded views stay invisible until the next fade-in.
        animation.setDuration(time);
        animation.setFillAfter(true);
        animation.setInterpolator(new LinearInterpolator());
        compassView.startAnimation(animation);
        int counter = 0;
        for (View v : animatedViews) {
            // With ignoreFirstItem the first view keeps its current alpha.
            if (ignoreFirstItem && counter == 0) {
                counter++;
            } else {
                counter++;
                v.startAnimation(animation);

            }
        }
    }


    public void rotateArrow(float bearing) {
        //The bearing is in degrees.  The simplest way to achieve the turning motion in either direction
        //using a single RotateAnimation is to determine which way the arrow should turn based on the
        //difference in the new bearing from the existing bearing.  That way the compass can
        //express a turn by either 359 degrees or -1 degree.

        RotateAnimation ra;
        if ((bearing - currentRotation) > 180) {

            // Turning the long way round is avoided by going backwards: from 10 to 350 the
            // difference is 340, 360 % 340 - 10 = 10, so the arrow turns from 10 to -10, twenty
            // degrees anticlockwise, ending where 350 points.
            float newBearing = 360 % (bearing - currentRotation) - currentRotation;
            ra = new RotateAnimation(currentRotation, newBearing * -1, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            ra.setFillAfter(true);
            ra.setDuration(600);
            arrowView.startAnimation(ra);

        } else if ((bearing - currentRotation) < -180) {

            // The mirror case: from 350 to 10 the start is rewritten as -10, so the arrow turns
            // twenty degrees clockwise to 10 instead of 340 degrees back.
            ra = new RotateAnimation(-1 * (360 - currentRotation), bearing, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            ra.setFillAfter(true);
            ra.setDuration(600);
            arrowView.startAnimation(ra);
        } else {
            ra = new RotateAnimation(currentRotation, bearing, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            ra.setFillAfter(true);
            ra.setDuration(600);
            arrowView.startAnimation(ra);
        }
    }


    /**
     * Moves or attaches the arrow without changing its graphic or bearing.
     */
    public void addArrowOverlay(f_2 location) {
        if (mapView == null) {
            return;
        }
        if (arrowOverlay == null) {
            arrowOverlay = new CompassArrowView(this);
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            }
            arrowOverlay.pulseEnabled = arrowFlag;
        }
        MapView.b_2 lp = new MapView.b_2(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, location, 5, 0, 0);
        arrowOverlay.setLayoutParams(lp);
        try {
            mapView.addView(arrowOverlay);
        } catch (Exception e) {

        }

    }


}
