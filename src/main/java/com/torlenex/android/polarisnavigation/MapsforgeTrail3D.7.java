package com.torlenex.android.polarisnavigation;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapsforgeTrail3D extends AppCompatActivity implements SensorEventListener, TrailDialogListener, FontSizeSlider.OnArrowVisibilityListener {

    public CopyOnWriteArrayList<org.oscim.core.GeoPoint> trailPoints;
    private org.oscim.core.GeoPoint highestPoint,lowestPoint;
    private LoadingHandler loadingHandler;
    private SQLiteDatabase database;
    public String tableName;
    public double distanceOfHighestPoint = 0.0;
    public double distanceOfLowestPoint = 0.0;
    public CopyOnWriteArrayList<Integer> altitudes;
    private boolean animationFinished = true;
    private View[] animatedViews;
    private ArrayList<String> addedTrails;
    public org.oscim.map.Map map;
    private org.oscim.layers.tile.vector.VectorTileLayer overlayLayer;

    // location stuff
    public LocationManager locationManager;
    public org.oscim.core.GeoPoint startPoint;
    public org.oscim.core.GeoPoint currentPoint;
    public org.oscim.core.GeoPoint destinationPoint;
    /**
     * 999 lies outside any valid latitude or longitude range.
     */
    public double lastLatitude = 999.0;
    public double lastLongitude = 999.0;

    // compass stuff
    public SensorManager sensorManager;
    private Sensor sensor;
    /**
     * -99999 lies outside any azimuth in degrees.
     */
    public float previousAzimuth = -99999.0F;
    public float currentAzimuth = -99999.0F;
    public Float[] orientationValues = new Float[2];

    // display stuff
    private LinearCompassView compassView2;
    public SharedPreferences prefs;
    private String unitSystem = "U.S.";
    public String distanceLabel = "mi";


    private boolean active = false;
    public String coordinateFormat = "degrees";

    public int counter = 0;

    private int mapState;
    public Runnable pendingUpdate;
    private boolean trailThinned = false;
    public boolean isPaused = false;
    public String trailName = "NoTrail_code_3763";

    public static class BubbleLayer extends org.oscim.layers.marker.ItemizedLayer<org.oscim.layers.marker.MarkerItem> {

        public BubbleLayer(org.oscim.map.Map map, org.oscim.layers.marker.MarkerSymbol defaultMarker) {
            super(map, defaultMarker);
        }
    }
    /**
     * Fades compassView2 and every view in animatedViews with one shared animation. When viewFound
     * is true, the first view in animatedViews is skipped. Compass drawing is off during a fade-in
     * and after a fade-out finishes. setFillAfter keeps the final alpha once the animation ends.
     */
    private void animateViews(boolean fadeIn, final boolean viewFound, int duration) {
        AlphaAnimation animation;
        if (fadeIn) {
            animation = new AlphaAnimation(0f, 1f);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animationFinished = false;
                    compassView2.drawingEnabled = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    compassView2.drawingEnabled = true;
                    animationFinished = true;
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
                    compassView2.drawingEnabled = true;
                    animationFinished = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    compassView2.drawingEnabled = false;
                    animationFinished = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        animation.setDuration(duration);
        animation.setFillAfter(true);
        animation.setInterpolator(new LinearInterpolator());
        compassView2.startAnimation(animation);
        int count = 0;
        for (View view : animatedViews) {
            if (!viewFound || count != 0) {
                view.startAnimation(animation);
            }
            count++;
        }
    }

    @Override
    public void onTrailSelected(String tableName) {
        // The list is created on first use, so callers need not set it up beforehand.
        if (addedTrails == null) addedTrails = new ArrayList<>();

        if (!containsWaypoint(tableName)) addedTrails.add(tableName);
    }

    private boolean tableHasColumn(String tableName, String column) {
        if (database == null || !database.isOpen()) {
            database = this.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        Cursor dbCursor = database.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        if (dbCursor.moveToFirst()) {
            do {
                String currentColumn = dbCursor.getString(1);
                if (currentColumn.equals(column)) {
                    dbCursor.close();
                    return true;
                }
            } while (dbCursor.moveToNext());
        }
        dbCursor.close();
        return false;
    }

    /**
     * Returns null when external storage is not mounted, when the folder cannot be created, or
     * when waypointPhotoChoice is not 1. pathToPictureFile is set only when a file is returned.
     */
    private File waypointPhotoFile(int waypointPhotoChoice, String currentTime) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory("" + Environment.DIRECTORY_PICTURES + "/Polaris_Navigation/Waypoints/"), "Waypoint_Photos");
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) return null;
            }
            if (waypointPhotoChoice == 1) {
                File file = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + currentTime + ".png");
                pathToPictureFile = file.getAbsolutePath();
                return file;
            }
        }
        return null;
    }

    private String pathToPictureFile = null;
    /**
     * Halves the list by keeping every other point (indices 0, 2, 4, …) and recurses until fewer
     * than 510 remain. For example, 1200 points become 600 and then 300. A list already under the
     * limit, including an empty one, comes back as the same instance. trailThinned is set once any
     * halving happens.
     */
    protected CopyOnWriteArrayList<org.oscim.core.GeoPoint> thinMarkers(CopyOnWriteArrayList<org.oscim.core.GeoPoint> markers) {

        final int maxMarkers = 510;
        int count = 0;
        int remainder = 2;

        CopyOnWriteArrayList<org.oscim.core.GeoPoint> thinnedSet = new CopyOnWriteArrayList<>();

        if (markers.size() < maxMarkers) return markers;

        for (org.oscim.core.GeoPoint marker : markers) {
            if (count % remainder == 0) thinnedSet.add(marker);
            count++;
        }

        trailThinned = true;
        return thinMarkers(thinnedSet);
    }

    public boolean coordsVisible = true;

    /**
     * Nothing happens, not even showing the scrim, if any of these is null. The map file loads off
     * the main thread, and message 3 then hides the scrim through loadingHandler.
     */
    private void loadMapFile(final org.oscim.theme.ThemeFile mapFile) {
        if (mapFile == null || map == null || loadingHandler == null) return;
        findViewById(R.id.loading_scrim).setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                map.a(mapFile);
                loadingHandler.obtainMessage(3).sendToTarget();
            }
        }).start();
    }

    @Override
    public void onArrowVisibilityChanged(boolean visible) {
    }

    @Override
    public void onMarkerAdded(com.google.android.gms.maps.model.h marker) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void startPointClick() {
    }

    /**
     * Holds the activity weakly, so queued messages do not keep a destroyed activity alive. Any
     * message hides the loading scrim, whatever its what value.
     */
    private static class LoadingHandler extends Handler {
        private WeakReference<MapsforgeTrail3D> activityRef;

        public LoadingHandler(MapsforgeTrail3D referencedActivity) {
            activityRef = new WeakReference<>(referencedActivity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) return;

            try {
                activity.findViewById(R.id.loading_scrim).setVisibility(View.GONE);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Loads every other saved trail in the background. It checks for cancellation between tables
     * and between rows.
     */
    private static class TrailLoadTask extends AsyncTask<Void, Integer, ArrayList<ArrayList<org.oscim.core.GeoPoint>>> {

        private WeakReference<MapsforgeTrail3D> activityRef;

        public TrailLoadTask(MapsforgeTrail3D referencedActivity) {
            activityRef = new WeakReference<>(referencedActivity);
        }

        @Override
        public ArrayList<ArrayList<org.oscim.core.GeoPoint>> doInBackground(Void... zero) {

            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) return null;

            // The database is reopened here if the activity closed it.
            if (activity.database == null || !activity.database.isOpen()) {
                activity.database = activity.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
            }
            activity.database.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT);");
            Cursor dbCursor = activity.database.rawQuery("SELECT * FROM AllTables", null);
            String tableName;
            org.oscim.core.GeoPoint prelimGp;
            ArrayList<String> tableNames = new ArrayList<>();


            if (dbCursor.moveToFirst()) {
                tableName = dbCursor.getString(dbCursor.getColumnIndex("TableName"));
                // The activity's own trail table is left out, so only the other saved trails are
                // drawn.
                if (!tableName.equals(activity.tableName)) tableNames.add(tableName);
                do {
                    if (isCancelled()) break;
                    tableName = dbCursor.getString(dbCursor.getColumnIndex("TableName"));
                    if (!tableName.equals(activity.tableName)) tableNames.add(tableName);
                } while (dbCursor.moveToNext());
                dbCursor.close();
            }

            ArrayList<ArrayList<org.oscim.core.GeoPoint>> allTrails = new ArrayList<>();
            if (tableNames.size() > 0) {
                for (String trailTable : tableNames) {
                    if (isCancelled()) return allTrails;
                    activity.onTrailSelected(trailTable);
                    ArrayList<org.oscim.core.GeoPoint> trail = new ArrayList<org.oscim.core.GeoPoint>();
                    Cursor trailTableCursor = activity.database.rawQuery("SELECT Name, Lat, Lng FROM " + trailTable, null);
                    // A table with no rows adds no entry to allTrails.
                    if (trailTableCursor.moveToFirst()) {
                        do {
                            if (isCancelled()) break;
                            // Coordinates are stored as integer microdegrees. For example,
                            // 37774900 / 1E6 gives 37.7749.
                            int lat = trailTableCursor.getInt(trailTableCursor.getColumnIndex("Lat"));
                            int lng = trailTableCursor.getInt(trailTableCursor.getColumnIndex("Lng"));
                            prelimGp = new org.oscim.core.GeoPoint(lat / 1E6, lng / 1E6);
                            trail.add(prelimGp);
                        } while (trailTableCursor.moveToNext());
                        trailTableCursor.close();
                        allTrails.add(trail);
                    }
                }
                return allTrails;
            }
            return allTrails;
        }

        @Override
        public void onPostExecute(ArrayList<ArrayList<org.oscim.core.GeoPoint>> allTrails) {

            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) return;

            if (allTrails == null || allTrails.size() == 0) return;

            if (activity.map == null) return;

            for (ArrayList<org.oscim.core.GeoPoint> trail : allTrails) {
                int color = activity.randomColor();
                float mapLineThickness = DisplayUtils.dpToPixels(2f, activity);
                org.oscim.layers.vector.PathLayer po = new org.oscim.layers.vector.PathLayer(activity.map, color, mapLineThickness);
                // The black line is twice as wide and goes into the layer list before the colored
                // one, so it can show as an outline around it.
                org.oscim.layers.vector.PathLayer po2 = new org.oscim.layers.vector.PathLayer(activity.map, Color.BLACK, mapLineThickness * 2f);
                po.b(trail);
                po2.b(trail);
                AbstractList layers = activity.map.k();
                layers.add(po2);
                layers.add(po);
            }
            // Redraws once after all trails are added rather than once per trail.
            activity.map.b(true);
        }
    }

    private static class BubbleBuildTask extends AsyncTask<Void, Integer, Void> {
        private WeakReference<MapsforgeTrail3D> activityRef;
        private org.oscim.layers.marker.ItemizedLayer<org.oscim.layers.marker.MarkerItem> layer;

        public BubbleBuildTask(MapsforgeTrail3D referencedActivity) {
            activityRef = new WeakReference<>(referencedActivity);
        }

        private org.oscim.backend.canvas.Bitmap buildCircleBitmapItem() {

            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) return null;

            // Draws three concentric circles in a 34 dp square: black at full radius, yellow at
            // 1/1.5 of it, and red at 1/3. If the square is 102 px, the radii are 51, 34 and 17.
            int squareSize = DisplayUtils.dpToPixels(34f, activity);
            Bitmap bitmap = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setAlpha(255);
            paint.setAntiAlias(true);

            Canvas canvas = new Canvas(bitmap);

            paint.setColor(Color.BLACK);
            canvas.drawCircle(squareSize / 2, squareSize / 2, squareSize / 2, paint);

            paint.setColor(Color.YELLOW);
            canvas.drawCircle(squareSize / 2, squareSize / 2, (squareSize / 1.5f) / 2, paint);

            paint.setColor(Color.RED);
            // squareSize / 3 is integer division, so the red radius can round down by a fraction
            // of a pixel.
            canvas.drawCircle(squareSize / 2, squareSize / 2, (squareSize / 3) / 2, paint);

            return new org.oscim.android.canvas.AndroidBitmap(bitmap);
        }

        @Override
        public Void doInBackground(Void... zero) {

            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) return null;

            if (activity.coordsVisible) {

                org.oscim.backend.canvas.Bitmap trailItem = buildTrailSymbol();
                org.oscim.backend.canvas.Bitmap markItem2 = buildCircleBitmapItem();

                org.oscim.layers.marker.MarkerSymbol trailPl = new org.oscim.layers.marker.MarkerSymbol(trailItem, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.CENTER, false);
                layer = new org.oscim.layers.marker.ItemizedLayer<org.oscim.layers.marker.MarkerItem>(activity.map, trailPl);

                org.oscim.layers.marker.MarkerSymbol markItem2Placeholder = new org.oscim.layers.marker.MarkerSymbol(markItem2, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.CENTER, false);

                // Iterating a CopyOnWriteArrayList walks a snapshot, so changes made on another
                // thread during this loop do not throw.
                for (org.oscim.core.GeoPoint gp : activity.trailPoints) {
                    org.oscim.layers.marker.MarkerItem item = new org.oscim.layers.marker.MarkerItem(null, null, gp);
                    // Compared by identity, not equals: only the exact objects stored as
                    // lowestPoint and highestPoint get the ringed marker.
                    if (gp == activity.lowestPoint || gp == activity.highestPoint) {
                        item.a(markItem2Placeholder);
                    }
                    layer.a(item);
                    // The check comes after the add, so a cancelled run keeps the points added so
                    // far.
                    if (isCancelled()) break;
                }

                // Only a non-empty layer gets a tap listener. onPostExecute applies the same test
                // before adding it to the map.
                if (layer != null && layer.h() > 0) {
                    layer.a(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerItem>() {
                        @Override
                        public boolean a(int index, org.oscim.layers.marker.MarkerItem item) {

                            MapsforgeTrail3D activity = activityRef.get();
                            if (activity == null) return false;

                            org.oscim.core.GeoPoint gp = item.b();

                            ViewGroup layout = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.trail_bubble_mapsforge, null);
                            double[] legLengths = segmentLengths(index);
                            String firstLeg = formatDistance(legLengths[0]);
                            String secondLeg = formatDistance(legLengths[1]);
                            ((TextView) layout.findViewById(R.id.distance_from_start)).setText(firstLeg);
                            ((TextView) layout.findViewById(R.id.distance_from_end)).setText(secondLeg);

                            double lat = gp.g();
                            double lng = gp.h();
                            String latLng = activity.formatPosition(lat, lng, false);
                            ((TextView) layout.findViewById(R.id.trail_point)).setText(latLng);

                            // altitudes is read with the same index as trailPoints. The altitude
                            // row is shown but left without text when index falls beyond the
                            // altitude list.
                            if (activity.altitudes != null && activity.altitudes.size() > 0) {
                                TextView alt = (TextView) layout.findViewById(R.id.trail_point_altitude);
                                alt.setVisibility(View.VISIBLE);
                                if (index < activity.altitudes.size()) {
                                    int altitude = activity.altitudes.get(index);
                                    alt.setText(formatAltitude(altitude));
                                    TextView maxAlt = (TextView) layout.findViewById(R.id.max_altitude);
                                    if (item.b() == activity.lowestPoint) {
                                        maxAlt.setText(activity.getString(R.string.min_altitude));
                                        maxAlt.setVisibility(View.VISIBLE);
                                    } else if (item.b() == activity.highestPoint) {
                                        maxAlt.setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            org.oscim.backend.canvas.Bitmap bubbleItem = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(activity.viewToDrawable(activity, layout));
                            org.oscim.layers.marker.MarkerSymbol bubble = new org.oscim.layers.marker.MarkerSymbol(bubbleItem, 0.5f, 1f);

                            // Create graphics layer for our overlay
                            BubbleLayer bubbleLayer = new BubbleLayer(activity.map, bubble);
                            bubbleLayer.a(new org.oscim.layers.marker.MarkerItem("", latLng, gp));
                            bubbleLayer.a(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerItem>() {
                                @Override
                                public boolean a(int index, org.oscim.layers.marker.MarkerItem item) {

                                    MapsforgeTrail3D activity = activityRef.get();
                                    if (activity == null) return false;

                                    // Tapping the bubble takes its own layer off the map. The
                                    // contains check keeps a repeated tap from removing anything
                                    // twice.
                                    if (activity.map.k().contains(bubbleLayer)) {
                                        activity.map.k().remove(bubbleLayer);
                                    }
                                    return true;
                                }

                                @Override
                                public boolean b(int index, org.oscim.layers.marker.MarkerItem item) {
                                    return false;
                                }
                            });

                            // Called before the new bubble is added, so the bubble goes onto the
                            // layer list after it.
                            activity.removeTrailOverlays();

                            activity.map.k().add(bubbleLayer);
                            activity.map.b(true);

                            return true;
                        }

                        @Override
                        public boolean b(int index, org.oscim.layers.marker.MarkerItem item) {
                            return false;
                        }
                    });
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void zero) {

            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) return;

            // The layer built in the background is attached to the map here, on the main thread.
            if (layer != null && layer.h() > 0) {
                activity.map.k().add(layer);
            }
        }

        public String formatAltitude(Integer altitude) {

            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) return "";

            String label = activity.getString(R.string.altitude_label);
            String altitudeText;
            if (activity.unitSystem.equals("U.S.")) {
                altitudeText = Math.round(DisplayUtils.metersToFeet(altitude)) + " ft";
            } else {
                // altitude is an Integer, so rounding its tenths always gives ".0". For example,
                // 1234 becomes "1234.0 meters".
                double alt = Math.round(altitude * 10);
                alt = alt / 10;
                altitudeText = alt + " meters";
            }
            return label + " " + altitudeText;
        }

        public String formatDistance(double d) {

            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) return "";

            // Also sets the activity's distanceLabel as a side effect. Any unit system other than
            // "U.S." or "S.I." is treated as nautical miles. The converted value is shown
            // unrounded.
            if (activity.unitSystem.equals("U.S.")) {
                d = DisplayUtils.metersToMiles(d);
                activity.distanceLabel = "mi";
            } else if (activity.unitSystem.equals("S.I.")) {
                d = DisplayUtils.metersToKilometers(d);
                activity.distanceLabel = "km";
            } else {
                d = DisplayUtils.metersToNauticalMiles(d);
                activity.distanceLabel = "M";
            }
            String dist = d + " " + activity.distanceLabel;
            return dist;
        }

        /**
         * Returns whole meters along the trail from the first point to index, and from index to
         * the last point. Each running sum is cast to int after every step, so fractions are
         * dropped per leg. index must be no greater than size - 1, or the first loop reads past
         * the end.
         */
        private double[] segmentLengths(int index) {

            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) return new double[]{0, 0};

            int maxListIndex = activity.trailPoints.size() - 1;
            int dist = 0;
            for (int i = 0; i < index; i++) {
                double firstLat = (double) activity.trailPoints.get(i).g();
                double firstLng = (double) activity.trailPoints.get(i).h();
                double secondLat = (double) activity.trailPoints.get(i + 1).g();
                double secondLng = (double) activity.trailPoints.get(i + 1).h();
                dist = (int) (dist + GeoMath.distanceMeters(firstLat, firstLng, secondLat, secondLng));
            }
            int dist2 = 0;
            for (int i = index; i < maxListIndex; i++) {

                double firstLat = (double) activity.trailPoints.get(i).g();
                double firstLng = (double) activity.trailPoints.get(i).h();
                double secondLat = (double) activity.trailPoints.get(i + 1).g();
                double secondLng = (double) activity.trailPoints.get(i + 1).h();
                dist2 = (int) (dist2 + GeoMath.distanceMeters(firstLat, firstLng, secondLat, secondLng));
            }
            return new double[]{dist, dist2};
        }

        public org.oscim.backend.canvas.Bitmap buildTrailSymbol() {

            MapsforgeTrail3D activity = activityRef.get();
            if (activity == null) return null;

            int trailColor = -1;
            float thickness = 0;
            // The preference holds RRGGBB hex. Prefixing "ff" makes it fully opaque. It is parsed
            // as a long because 0xffRRGGBB exceeds int range, and the cast keeps the bits. For
            // example, "ff0000" becomes "ffff0000", which is 4294901760, and that casts to -65536
            // (opaque red).
            String col = "ff" + activity.prefs.getString("trail_color_pref", "ff0000");
            trailColor = (int) Long.parseLong(col, 16);
            // A non-numeric preference makes Integer.valueOf throw NumberFormatException. The
            // default "5" gives thickness 3.0, so the symbol is a 12 dp circle.
            String thicknessPref = activity.prefs.getString("trail_thickness_pref", "5");
            int thick = Integer.valueOf(thicknessPref);
            thickness = thick * .6f;

            Paint paint = new Paint();
            paint.setColor(trailColor);
            paint.setAlpha(255);
            paint.setAntiAlias(true);

            int squareSize = DisplayUtils.dpToPixels(thickness * 4f, activity);
            Bitmap bitmap = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawCircle(squareSize / 2f, squareSize / 2f, squareSize / 2, paint);

            return new org.oscim.android.canvas.AndroidBitmap(bitmap);
        }
    }
}
