/*
 * Displays an offline vector map file (plus world and ocean base maps when both load) in a VTM map
 * view, with a red pin set by long press, saved waypoints and trails from a local SQLite database,
 * a blinking GPS position marker and a drafting line from the GPS fix to the screen centre.
 * onCreate builds the layer stack and wires the buttons. Background AsyncTasks and a one-second
 * Timer add layers to the shared map through weak references, so a destroyed activity is simply
 * skipped. Fields such as currentLatitude, savedLatitude, addedTrails and the waypointLayer are
 * shared between the UI callbacks, the GPS listener and these tasks. Instance state carries the
 * camera, the pin, the marker visibility and the drawn trails across recreation.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.oscim.scalebar.MapScaleBarLayer;
import org.oscim.theme.ThemeFile;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.oscim.android.MapView;
import org.oscim.renderer.GLViewport;

public class MapsforgeMap3D extends AppCompatActivity implements TrailDialogListener  {
    /**
     * Shared waypoint database handle; most methods reopen it with openOrCreateDatabase whenever
     * it is null or closed, so any of them can be called after onDestroy has closed it.
     */
    public SQLiteDatabase database;
    public MapView mapView;
    /**
     * Names of trails currently drawn on the map, used to avoid duplicates and saved in instance
     * state so onPostCreate can redraw them; null means none have been added.
     */
    private ArrayList<String> addedTrails;
    /**
     * Reused two-element list holding the GPS point and the map centre for the drafting line; it
     * is cleared and refilled on each qualifying touch move.
     */
    private ArrayList<org.oscim.core.GeoPoint> draftPoints;
    public ImageView compassNeedle;
    public org.oscim.map.Map map;
    /**
     * Open trails dialog, if any; it is reset to null by the dialog's dismiss listener and flagged
     * as dismissed before a new one replaces it.
     */
    private TrailsDialog trailsDialog;
    private TextView distanceView, coordinateView;
    /**
     * Position of the red pin; 999.0 in either coordinate means no pin has been placed, which
     * disables the coordinate report and saving a waypoint.
     */
    public double savedLatitude = 999.0, savedLongitude = 999.0;
    private TrailLoaderTask trailLoader;
    private WaypointLoaderTask waypointLoader;
    private Timer positionTimer;
    private PositionUpdateTask positionUpdater;
    private MapHandler handler;
    public SharedPreferences prefs;
    /**
     * Zoom restored from instance state and applied in onCreate only when a saved centre also
     * exists.
     */
    public double zoomLevel = 14.0;
    public org.oscim.core.GeoPoint savedCenter;
    public ThemeFile renderTheme = org.oscim.theme.VtmThemes.OSMARENDER;
    /**
     * One of "degminsec", "degmin", "degrees", "utm", "mgrs" or "osgr"; any other value makes
     * formatCoordinates return an empty string.
     */
    public String coordinateFormat = "degrees";
    public String mapPath = "";
    /**
     * Last GPS position; -999.0 means no fix yet, which blocks centring, the position marker and
     * the drafting line.
     */
    public double currentLatitude = -999.0;
    public double currentLongitude = -999.0;
    /**
     * Becomes true on the first location update, which is also when the GPS button is revealed if
     * that fix lies inside the map file.
     */
    public boolean hasGpsFix = false;
    /**
     * Raw screen coordinates of the last drafting update and the 1 dp movement threshold; a move
     * must exceed a quarter of touchSlop before the line is redrawn.
     */
    private float touchDownX, touchDownY, touchSlop;
    /**
     * Selects the S3DB building layer instead of the plain building layer in onCreate.
     */
    private boolean useAlternateLayer = false;
    /**
     * True while the reticule and distance readout are shown; dispatchTouchEvent only draws the
     * line from GPS to centre in this mode.
     */
    private boolean drafting = false;
    /**
     * "S.I." gives kilometres, "U.S." gives miles, any other value (the menu stores "Nautical")
     * gives nautical miles.
     */
    private String unitSystem = "U.S.";
    private MapFileTileSource mapFileSource, baseMapSource;
    /**
     * Combines the chosen map file with the world and ocean base maps so the vector tile layer
     * reads from one source.
     */
    private org.oscim.tiling.source.mapfile.MultiMapFileTileSource tileSourceGroup;
    private org.oscim.layers.tile.vector.VectorTileLayer tileLayer;
    /**
     * Red line from the GPS fix to the map centre; created in onCreate but only added to the layer
     * list on the first drafting move.
     */
    private org.oscim.layers.vector.PathLayer draftingPath;
    public GpsLocationListener locationListener;
    /**
     * Set when the map file cannot be opened; onPause, onDestroy, onPostCreate and onResume then
     * skip their map work because the activity is already finishing.
     */
    private boolean mapUnavailable = false;
    /**
     * Holds the single red pin item; TapLayer clears and refills it on each long press.
     */
    public org.oscim.layers.marker.ItemizedLayer pinLayer;
    /**
     * Waypoint progress panel currently attached to the root layout, so the back key can remove
     * it; null when none is shown.
     */
    private RelativeLayout loadingOverlay;
    /**
     * Built on a background thread by WaypointLoaderTask and then shown or hidden by
     * showHideMarkers and onPostExecute.
     */
    private org.oscim.layers.marker.ItemizedLayer waypointLayer;
    /**
     * Shows the loading scrim, applies the theme on a worker thread and then posts a message to
     * the handler, whose handleMessage hides the scrim on the thread that created it. Returns
     * early before the map and handler exist, which onCreate ensures by creating the handler
     * before calling this.
     */
    private void applyRenderTheme(final ThemeFile theme) {
        if (null == theme || null == map || null == handler) {
            // map has not been set up yet
            return;
        }
        findViewById(R.id.loading_scrim).setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                map.setTheme(theme);
                handler.obtainMessage(3).sendToTarget();
            }
        });
        thread.start();
    }

    /**
     * Hides the loading scrim for any message it receives; the message code is not inspected. The
     * weak reference keeps a pending message from holding the activity alive.
     */
    private static class MapHandler extends Handler {
        private WeakReference<MapsforgeMap3D> activityRef;

        public MapHandler(MapsforgeMap3D activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message message) {
            super.handleMessage(message);
            MapsforgeMap3D activity = activityRef.get();
            if (null == activity) {
                return;
            }
            // The lookup can fail if the layout is gone by the time the theme finishes, so the
            // failure is swallowed.
            try {
                activity.findViewById(R.id.loading_scrim).setVisibility(View.GONE);
            } catch (Exception e) {
                // Didn't turn scrim off.
            }
        }
    }

    /**
     * Renders an inflated view into a BitmapDrawable used as a map marker image. The view's
     * current measured sizes are passed to measure, the view is laid out at its measured size, and
     * the bitmap is created from the drawing cache while it is enabled, before the cache is
     * switched off again.
     */
    public BitmapDrawable viewToDrawable(Context context, View v) {
        int measuredWidth = View.MeasureSpec.getSize(v.getMeasuredWidth());
        int measuredHeight = View.MeasureSpec.getSize(v.getMeasuredHeight());
        v.measure(measuredWidth, measuredHeight);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.setDrawingCacheEnabled(true);
        Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), b);
        v.setDrawingCacheEnabled(false);
        return drawable;
    }

    /**
     * Returns false when no map file, map info or bounding box is available; otherwise tests the
     * point against the map file's bounding box, so a fix outside the downloaded area counts as
     * off the map.
     */
    public boolean isOnMap(double latitude, double longitude) {
        if (null == mapFileSource) {
            return false;
        }
        if(null == mapFileSource.getMapInfo()) {
            return false;
        }
        org.oscim.core.BoundingBox bb = mapFileSource.getMapInfo().boundingBox;
        if (null == bb) {
            return false;
        }
        return bb.contains(new org.oscim.core.GeoPoint(latitude, longitude));
    }

    /**
     * Loads every saved waypoint into a marker layer. The constructor runs on the caller's thread
     * and attaches a progress panel; doInBackground builds the layer and reports one step per row;
     * onProgressUpdate removes the panel when the count reaches the total; onPostExecute adds the
     * layer to the map if showOnComplete is set.
     */
    public static class WaypointLoaderTask extends AsyncTask<Void, Integer, org.oscim.layers.marker.ItemizedLayer> {
        private WeakReference<MapsforgeMap3D> activityRef;
        private RelativeLayout progressView;
        private ProgressBar progressBar;
        private TextView progressText;
        private int totalCount;
        private boolean showOnComplete = false;

        public WaypointLoaderTask(MapsforgeMap3D activity, boolean showOnComplete) {
            this.activityRef = new WeakReference<>(activity);
            this.showOnComplete = showOnComplete;
            setupProgressView();
        }

        /**
         * Inflates a 258 dp wide panel anchored 80 dp above the bottom centre and counts the
         * WAYPOINTS rows to size the progress bar. The panel is attached only when at least one
         * waypoint exists, because with zero rows no progress update would ever arrive to remove
         * it.
         */
        private void setupProgressView() {
            MapsforgeMap3D activity = activityRef.get();
            if (null == activity) {
                return;
            }
            progressView = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.add_waypoint_to_map_progress_dialog, null);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(258f, activity), ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.bottomMargin = DisplayUtils.dpToPx(80f, activity);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            progressView.setLayoutParams(lp);

            if (null == activity.database || !activity.database.isOpen()) {
                activity.database = activity.openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
            }

            // The table is created if missing so the count query works on a fresh install.
            activity.database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
            Cursor cursor = activity.database.rawQuery("SELECT WaypointName FROM WAYPOINTS", null);
            totalCount = cursor.getCount();
            cursor.close();

            TextView totalCountView = (TextView) progressView.findViewById(R.id.total_waypoints);
            totalCountView.setText(String.valueOf(totalCount));

            progressBar = (ProgressBar) progressView.findViewById(R.id.progress_bar);
            progressBar.setMax(totalCount);

            progressText = (TextView) progressView.findViewById(R.id.waypoint_progress_tv);

            if (totalCount > 0) {
                RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.root);
                try {
                    // Adding can fail if the panel already has a parent; the error is ignored and
                    // loadingOverlay is then left unchanged.
                    layout.addView(progressView);
                    activity.loadingOverlay = progressView;
                } catch (Exception e) {
                }
            }
        }

        /**
         * Runs on a worker thread and stores the new layer directly in activity.waypointLayer as
         * well as returning it. Returns null when the activity or its map is gone, which
         * onPostExecute treats as nothing to show.
         */
        @Override
        public org.oscim.layers.marker.ItemizedLayer doInBackground(Void... params) {
            final MapsforgeMap3D activity = activityRef.get();
            if (null == activity || null == activity.map) {
                return null;
            }

            if (null == activity.database || !activity.database.isOpen()) {
                activity.database = activity.openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
            }

            activity.database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");

            // Get the marker.
            org.oscim.backend.canvas.Bitmap circleMarker = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(activity.getResources().getDrawable(R.drawable.gps_marker_4mapforge));
            // The marker keeps a height of 1.4875 times its width: a 28 dp width of 56 px gives a
            // height of 83 px after the int cast.
            int w = DisplayUtils.dpToPx(28.0f, activity);
            int h = (int) (w * 1.4875);
            circleMarker.scaleTo(w, h);
            org.oscim.layers.marker.MarkerSymbol waypointSymbol = new org.oscim.layers.marker.MarkerSymbol(circleMarker, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            // The third constructor argument of the symbol marks it as a billboard, and the layer
            // uses this symbol for every item that has no marker of its own.
            activity.waypointLayer = new org.oscim.layers.marker.ItemizedLayer(activity.map, waypointSymbol);

            // Load the waypoints
            Cursor cursor = activity.database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS", null);
            int count = 0;
            // Each row becomes a marker whose title is the name and whose description is the
            // formatted coordinates. Cancellation is checked after the item is added, so a
            // cancelled load stops before publishing that item's progress.
            if (cursor.moveToFirst()) {
                do {
                    double latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                    double longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                    String waypointName = cursor.getString(cursor.getColumnIndex("WaypointName"));
                    org.oscim.core.GeoPoint geoPoint = new org.oscim.core.GeoPoint(latitude, longitude);
                    org.oscim.layers.marker.MarkerItem waypoint = new org.oscim.layers.marker.MarkerItem(waypointName, activity.formatCoordinates(latitude, longitude, false), geoPoint);
                    activity.waypointLayer.addItem(waypoint);
                    if (isCancelled()) {
                        break;
                    }
                    count++;
                    publishProgress(count);
                } while (cursor.moveToNext());
            }
            cursor.close();

            // And assign the tap callback, if any
            if (activity.waypointLayer.size() > 0) {
                activity.waypointLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
                    // A tap on a waypoint shows a bubble with its name and coordinates. The bubble
                    // is rendered from a layout into a bitmap, placed in its own WaypointItemLayer
                    // so it can be found and removed by type, and tapping the bubble removes that
                    // layer again. Returning true consumes the tap.
                    @Override
                    public boolean onItemSingleTapUp(int index, org.oscim.layers.marker.MarkerInterface itemMarker) {
                        org.oscim.layers.marker.MarkerItem item = (org.oscim.layers.marker.MarkerItem) itemMarker;
                        MapsforgeMap3D activity = activityRef.get();
                        if (null == activity) {
                            return false;
                        }
                        org.oscim.core.GeoPoint geoPoint = item.getPoint();
                        String name = item.getTitle();
                        String snippet = activity.formatCoordinates(geoPoint.getLatitude(), geoPoint.getLongitude(), false);

                        ViewGroup bubble = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.mapsforge_bubble, null);
                        TextView tv = (TextView) bubble.findViewById(R.id.mapsforge_bubble);
                        String text = name + "\n\n" + snippet;
                        tv.setText(text);
                        // The bubble layout is snapshotted here, so its text must be set before
                        // this call.
                        BitmapDrawable bubbleDrawable = activity.viewToDrawable(activity, bubble);
                        org.oscim.backend.canvas.Bitmap bubbleBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(bubbleDrawable);

                        // Set it up to pop up the position when tapped
                        org.oscim.layers.marker.MarkerSymbol waypointSymbol = new org.oscim.layers.marker.MarkerSymbol(bubbleBitmap, 0.5f, 1.35f);
                        final WaypointItemLayer bubbleItemLayer = new WaypointItemLayer(activity.map, waypointSymbol);
                        org.oscim.layers.marker.MarkerItem waypointItem = new org.oscim.layers.marker.MarkerItem(name, activity.formatCoordinates(geoPoint.getLatitude(), geoPoint.getLongitude(), false), geoPoint);
                        bubbleItemLayer.addItem(waypointItem);

                        // Now set up the listener to remove the bubble when tapped.
                        bubbleItemLayer.setOnItemGestureListener(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerInterface>() {
                            @Override
                            public boolean onItemSingleTapUp(int index, org.oscim.layers.marker.MarkerInterface itemMarker) {
                                org.oscim.layers.marker.MarkerItem item = (org.oscim.layers.marker.MarkerItem) itemMarker;
                                MapsforgeMap3D activity = activityRef.get();
                                if (null == activity) {
                                    return false;
                                }

                                // The bubble may already have been removed by another waypoint tap
                                // or by hiding markers, hence the check.
                                if (activity.map.layers().contains(bubbleItemLayer)) {
                                    activity.map.layers().remove(bubbleItemLayer);
                                }
                                return true;
                            }

                            @Override
                            public boolean onItemLongPress(int index, org.oscim.layers.marker.MarkerInterface itemMarker) {
                                org.oscim.layers.marker.MarkerItem item = (org.oscim.layers.marker.MarkerItem) itemMarker;
                                return false;
                            }
                        });
                        // Earlier bubble layers are removed before the new one is added.
                        removeWaypointLayers();
                        activity.map.layers().add(bubbleItemLayer);
                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(int index, org.oscim.layers.marker.MarkerInterface itemMarker) {
                        org.oscim.layers.marker.MarkerItem item = (org.oscim.layers.marker.MarkerItem) itemMarker;
                        return false;
                    }
                });
            }
            return activity.waypointLayer;
        }

        @Override
        public void onProgressUpdate(Integer... p) {
            MapsforgeMap3D activity = activityRef.get();
            if (null == activity) {
                return;
            }
            int count = p[0];
            progressText.setText(count + "/" + totalCount);
            progressBar.setProgress(count);
            if (count >= totalCount) {
                ViewGroup layout = (ViewGroup) activity.findViewById(R.id.root);
                layout.removeView(progressView);
                activity.loadingOverlay = null;
            }
        }

        @Override
        public void onPostExecute(org.oscim.layers.marker.ItemizedLayer waypointLayer) {
            // Skips when the activity, its map or a non-empty layer is missing, so a load with no
            // waypoints leaves the marker button tag unchanged.
            MapsforgeMap3D activity = activityRef.get();
            if (null == activity || null == activity.map || null == waypointLayer || waypointLayer.size() <= 0) {
                return;
            }
            if (null == activity.map || isCancelled()) {
                return;
            }
            // When showing, the button tag is set to "showing" so showHideMarkers and
            // onSaveInstanceState see the markers as visible.
            if (showOnComplete) {
                org.oscim.map.Map map = activity.map;
                if (!map.layers().contains(waypointLayer)) {
                    map.layers().add(waypointLayer);
                }
                View markerbutton = activity.findViewById(R.id.show_hide_markers_button);
                if (null != markerbutton) {
                    markerbutton.setTag("showing");
                }
            }

        }

        /**
         * Walks the layer list and removes every WaypointItemLayer, meaning the tap bubbles;
         * decrementing size keeps the loop bound in step with the shrinking list.
         */
        public void removeWaypointLayers() {
            MapsforgeMap3D activity = activityRef.get();
            if(null == activity) {
                return;
            }
            org.oscim.map.Map map = activity.map;
            if (null == map) {
                return;
            }

            org.oscim.map.Layers overlays = map.layers();
            if (null == overlays) {
                return;
            }

            int size = overlays.size();
            if (overlays.size() == 0) {
                return;
            }

            for (int i = 0; i < size; ++i) {
                org.oscim.layers.Layer layer = overlays.get(i);
                if(layer instanceof WaypointItemLayer) {
                    overlays.remove(layer);
                    --size;
                }
            }
        }
    }

    /**
     * Timer task that runs once per second off the UI thread. While a GPS position exists it adds
     * a one-item marker layer on the first tick and on later ticks swaps the marker image and
     * moves it to the current position.
     */
    private static class PositionUpdateTask extends TimerTask {
        private WeakReference<MapsforgeMap3D> activityRef;
        /**
         * The two images for the position marker; their markerType values 1 and 2 let run tell
         * which one is showing.
         */
        private TypedMarkerItem onMarker, offMarker;
        private org.oscim.layers.marker.ItemizedLayer hereLayer;
        /**
         * Starts true and becomes false once a tick finds a position; onPause sets it back to true
         * so the next location update schedules a fresh task.
         */
        private boolean stopped = true;

        public PositionUpdateTask(MapsforgeMap3D activity) {
            this.activityRef = new WeakReference<>(activity);

            org.oscim.backend.canvas.Bitmap onBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(activity.getResources().getDrawable(R.drawable.here_on_circle_4mapforge));
            onMarker = new TypedMarkerItem(onBitmap, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.CENTER, false, 1);

            org.oscim.backend.canvas.Bitmap offBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(activity.getResources().getDrawable(R.drawable.here_off_circle_4mapforge));
            offMarker = new TypedMarkerItem(offBitmap, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.CENTER, false, 2);
        }

        @Override
        public void run() {
            MapsforgeMap3D activity = activityRef.get();
            if (null == activity) {
                return;
            }
            org.oscim.map.Map map = activity.map;
            if (null == map) {
                return;
            }
            // Ticks before the first fix do nothing and leave stopped true.
            if (activity.currentLatitude != -999.0 && activity.currentLongitude != -999.0) {
                stopped = false;
                org.oscim.map.Layers overlays = map.layers();

                // Check the overlay list to add the marker if it is not already present.
                if (!overlays.contains(hereLayer)) {
                    // A new layer is created whenever the current one is not in the layer list,
                    // including the first tick when hereLayer is still null.
                    hereLayer = new org.oscim.layers.marker.ItemizedLayer(activity.map, onMarker);
                    org.oscim.layers.marker.MarkerItem hereItem = new org.oscim.layers.marker.MarkerItem("", "", new org.oscim.core.GeoPoint(activity.currentLatitude, activity.currentLongitude));
                    hereItem.setMarker(onMarker);
                    hereLayer.addItem(hereItem);
                    overlays.add(hereLayer);
                    activity.map.render();
                } else {
                    // Alternate the marker image on each tick and move it to the current position.
                    if (null == hereLayer) {
                        return;
                    }
                    List<org.oscim.layers.marker.MarkerItem> items = (List) hereLayer.getItemList();
                    if (null == items || items.size() == 0) {
                        return;
                    }
                    org.oscim.layers.marker.MarkerItem item = items.get(0);
                    if (null == item) {
                        return;
                    }
                    TypedMarkerItem symbol = (TypedMarkerItem) item.getMarker();
                    if (null == symbol) {
                        return;
                    }

                    // Alternating the marker on each one-second tick makes the position marker
                    // blink: type 1 (on) becomes off, anything else becomes on.
                    if (symbol.markerType == 1) {
                        item.setMarker(offMarker);
                    } else {
                        item.setMarker(onMarker);
                    }

                    org.oscim.core.GeoPoint geoPoint = new org.oscim.core.GeoPoint(activity.currentLatitude, activity.currentLongitude);
                    item.geoPoint = geoPoint;
                    // populate refreshes the layer after the item's point and marker were changed
                    // in place, and updateMap(false) then redraws.
                    hereLayer.populate();
                    activity.map.updateMap(false);
                }
            }
        }
    }

    /**
     * MarkerSymbol that also records which of the two position images it holds.
     */
    private static class TypedMarkerItem extends org.oscim.layers.marker.MarkerSymbol {
        public int markerType;

        public TypedMarkerItem(org.oscim.backend.canvas.Bitmap bitmap, org.oscim.layers.marker.MarkerSymbol.HotspotPlace billboard, boolean b, int type) {
            super(bitmap, billboard, b);
            markerType = type;
        }
    }

    /**
     * Invisible layer that listens for map gestures; a long press moves the red pin to the pressed
     * point, stores it in savedLatitude and savedLongitude and refreshes the coordinate report.
     * Other gestures return false so other layers still receive them.
     */
    public static class TapLayer extends org.oscim.layers.Layer
            implements org.oscim.event.GestureListener {
        private WeakReference<MapsforgeMap3D> activityRef;

        public TapLayer(MapsforgeMap3D activity, org.oscim.map.Map map) {
            super(map);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onGesture(org.oscim.event.Gesture event, org.oscim.event.MotionEvent motion) {
            MapsforgeMap3D activity = activityRef.get();
            if (null == activity) {
                return false;
            }

            org.oscim.map.Map map = activity.map;
            if (null == map) {
                return false;
            }

            if (event instanceof org.oscim.event.Gesture.LongPress) {
                float x = motion.getX();
                float y = motion.getY();
                // Screen pixels from the motion event are converted to a geographic point with the
                // current viewport.
                org.oscim.core.GeoPoint geoPoint = map.viewport().fromScreenPoint(x, y);

                org.oscim.map.Layers overlays = activity.map.layers();
                // The pin layer is removed and re-added, which places it above layers added since,
                // such as trails and waypoints.
                if (overlays.contains(activity.pinLayer)) {
                    activity.map.layers().remove(activity.pinLayer);
                }
                if (!overlays.contains(activity.pinLayer)) {
                    activity.pinLayer.removeAllItems();  // This makes sure you have only one marker.
                    org.oscim.layers.marker.MarkerItem pin = new org.oscim.layers.marker.MarkerItem(null, null, geoPoint);
                    activity.pinLayer.addItem(pin);
                    overlays.add(activity.pinLayer);
                    this.mMap.updateMap(true);
                    // These coordinates are what the save-waypoint button writes to the database
                    // and what onSaveInstanceState keeps.
                    activity.savedLatitude = geoPoint.getLatitude();
                    activity.savedLongitude = geoPoint.getLongitude();
                    activity.updateCoordinateReport();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Nothing is done with the shape in this activity.
     */
    @Override
    public void onMarkerAdded(com.google.android.gms.maps.model.Polyline shape) {

    }

    /**
     * Records a trail chosen in the trails dialog, creating the list on first use and skipping
     * names already present.
     */
    @Override
    public void onTrailSelected(String trailName) {
        if (null == addedTrails) {
            addedTrails = new ArrayList<>();
        }
        if (!hasTrail(trailName)) {
            addedTrails.add(trailName);
        }
    }

    /**
     * Dropping the list to null means hasTrail reports false for every name until a trail is added
     * again.
     */
    @Override
    public void onTrailsRemoved() {
        if (addedTrails == null) {
            return;
        }
        addedTrails.clear();
        addedTrails = null;
    }

    /**
     * Receives GPS updates requested in onResume. Each update stores the position; the first one
     * may reveal the GPS button; and the position timer is started if it has never run or was
     * stopped by onPause.
     */
    public static class GpsLocationListener implements LocationListener {
        public WeakReference<MapsforgeMap3D> activityRef;
        public GpsLocationListener(MapsforgeMap3D activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        public void onLocationChanged(Location location) {
            final MapsforgeMap3D activity = activityRef.get();
            if (null == activity || null == activity.map) {
                return;
            }
            activity.currentLatitude = location.getLatitude();
            activity.currentLongitude = location.getLongitude();
            if (!activity.hasGpsFix) {
                if (activity.isOnMap(activity.currentLatitude, activity.currentLongitude)) {
                    activity.findViewById(R.id.gps_button).setVisibility(View.VISIBLE);
                }
                activity.hasGpsFix = true;
            }
            // The task is scheduled with no delay and a 1000 ms period. A TimerTask can be
            // scheduled only once, so a fresh Timer and task are made for each restart; the
            // IllegalStateException from a cancelled timer or task is ignored.
            if (null == activity.positionTimer) {
                activity.positionTimer = new Timer();
                activity.positionUpdater = new PositionUpdateTask(activity);
                try {
                    activity.positionTimer.schedule(activity.positionUpdater, 0, 1000);
                } catch (IllegalStateException e) {
                }

            } else if (null != activity.positionUpdater && activity.positionUpdater.stopped) {
                activity.positionTimer = new Timer();
                activity.positionUpdater = new PositionUpdateTask(activity);
                try {
                    activity.positionTimer.schedule(activity.positionUpdater, 0, 1000);
                } catch (IllegalStateException e) {
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    }

    /**
     * Removes waypoint tap bubbles from the map, using the same walk as
     * WaypointLoaderTask.removeWaypointLayers but callable without a loader instance.
     */
    public void clearWaypointMarkers() {
        org.oscim.map.Map map = this.map;
        if (null == map) {
            return;
        }

        org.oscim.map.Layers overlays = map.layers();
        int size = overlays.size();
        if (overlays.size() == 0) {
            return;
        }

        for (int i = 0; i < size; ++i) {
            org.oscim.layers.Layer layer = overlays.get(i);
            if(layer instanceof WaypointItemLayer) {
                overlays.remove(layer);
                --size;
            }
        }
    }

    /**
     * Distinct type for bubble layers so they can be found and removed with instanceof.
     */
    public static class WaypointItemLayer extends org.oscim.layers.marker.ItemizedLayer {
        public WaypointItemLayer(org.oscim.map.Map map, org.oscim.layers.marker.MarkerSymbol symbol) {
            super(map, symbol);
        }
    }

    /**
     * Reads one trail table in the background and draws it as a coloured line over a black
     * outline, then records the trail name in addedTrails.
     */
    private static class TrailLoaderTask extends AsyncTask<Void, Void, ArrayList<org.oscim.core.GeoPoint>> {
        private String trailName;
        private WeakReference<MapsforgeMap3D> activityRef;

        public TrailLoaderTask(MapsforgeMap3D activity, String trailName) {
            this.activityRef = new WeakReference<>(activity);
            this.trailName = trailName;
        }

        @Override
        public ArrayList<org.oscim.core.GeoPoint> doInBackground(Void... params) {
            ArrayList<org.oscim.core.GeoPoint> geoPoints = new ArrayList<>();
            MapsforgeMap3D activity = activityRef.get();
            if (null == activity) {
                return geoPoints;
            }
            Context context = activity.getApplicationContext();
            // Uses its own connection from the application context and closes it at the end,
            // leaving the activity's shared database handle untouched.
            SQLiteDatabase database = context.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
            // The create statement matches the existing schema so that IF NOT EXISTS is a no-op
            // for existing trails and an empty table is made for missing ones, which then yields
            // an empty point list.
            boolean hasAltitude = TrailsDialog.hasColumn(trailName, "Altitude", database, context);
            if (hasAltitude) {
                database.execSQL("CREATE TABLE IF NOT EXISTS " + trailName + " (Name " + "TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
            } else {
                database.execSQL("CREATE TABLE IF NOT EXISTS " + trailName + " (Name " + "TEXT, Lat REAL, Lng REAL);");
            }

            Cursor cursor = database.rawQuery("SELECT Name, Lat, Lng FROM " + trailName, null);
            if (cursor.moveToFirst()) {
                do {
                    // Lat and Lng are read as integers and divided by one million: a stored
                    // 45123456 becomes 45.123456 degrees.
                    double latitude = (double) cursor.getInt(cursor.getColumnIndex("Lat"));
                    latitude /= 1000000.0;
                    double longitude = (double) cursor.getInt(cursor.getColumnIndex("Lng"));
                    longitude /= 1000000.0;
                    geoPoints.add(new org.oscim.core.GeoPoint(latitude, longitude));
                } while (cursor.moveToNext());
            }
            cursor.close();
            database.close();
            return geoPoints;
        }

        /**
         * Does nothing if the activity, map or task is gone or cancelled, so no layer is added
         * after onDestroy cancels the loader.
         */
        @Override
        public void onPostExecute(ArrayList<org.oscim.core.GeoPoint> geoPoints) {
            MapsforgeMap3D activity = activityRef.get();
            if (null == activity) {
                return;
            }

            org.oscim.map.Map map = activity.map;
            if (null == map) {
                return;
            }
            if (isCancelled()) {
                return;
            }

            // Each trail gets a random colour from randomColor and a 2 dp line width.
            int color = activity.randomColor();
            float W = DisplayUtils.dpToPx(2f, activity);

            org.oscim.layers.vector.PathLayer path = new org.oscim.layers.vector.PathLayer(map, color, W);
            // The black path is twice as wide and is added first, so it is drawn beneath the
            // coloured path and shows as an outline on both sides.
            org.oscim.layers.vector.PathLayer back = new org.oscim.layers.vector.PathLayer(map, 0xff000000, W * 2f);

            path.setPoints(geoPoints);
            back.setPoints(geoPoints);

            org.oscim.map.Layers overlays = map.layers();
            overlays.add(back);
            overlays.add(path);
            map.updateMap(true);

            if (trailName != null) {
                if (activity.addedTrails == null) {
                    activity.addedTrails = new ArrayList<>();
                }
                if (!activity.hasTrail(trailName)) {
                    activity.addedTrails.add(trailName);
                }
            }
        }
    }

    /**
     * Picks one of 18 fixed opaque ARGB colours with equal chance; a new Random is made on each
     * call.
     */
    public int randomColor() {
        Random rand = new Random();
        int index = rand.nextInt(18);
        int[] colors = new int[18];
        colors[0] = 0xffff0000;
        colors[1] = 0xff0000ff;
        colors[2] = 0xffffff00;
        colors[3] = 0xffff00ff;
        colors[4] = 0xff00ff00;
        colors[5] = 0xff00ffff;
        colors[6] = 0xffffc600;
        colors[7] = 0xff81c19b;
        colors[8] = 0xfff6c19b;
        colors[9] = 0xff47789b;
        colors[10] = 0xff008200;
        colors[11] = 0xff4763b6;
        colors[12] = 0xff9e6343;
        colors[13] = 0xffd787ff;
        colors[14] = 0xffa9f8f3;
        colors[15] = 0xff9c00ff;
        colors[16] = 0xff84ffbb;
        colors[17] = 0xffb82d2d;
        return colors[index];
    }

    /**
     * Returns true if at least one WAYPOINTS row has exactly this name; the table is created first
     * so a fresh database returns false rather than failing.
     */
    public boolean waypointExists(String wayPoint) {
        if (null == database || !database.isOpen()) {
            database = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
        }
        database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
        String query = "SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS WHERE WaypointName = '" + wayPoint + "'";
        Cursor cursor = database.rawQuery(query, null);
        boolean waypointExists = cursor.getCount() > 0;
        cursor.close();
        return waypointExists;
    }

    /**
     * Linear search of addedTrails by exact, case-sensitive match; null or empty lists give false.
     */
    public boolean hasTrail(String trailName) {
        if (null == addedTrails) {
            return false;
        }
        if (addedTrails.size() == 0) {
            return false;
        }
        for (String trailname : addedTrails) {
            if (trailName.equals(trailname)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the multi-line coordinate text for the current coordinateFormat. Latitude and
     * longitude labels come from resources. UTM, MGRS and OSGR each fall back to rounded decimal
     * degrees when conversion fails, and markerLabel prepends the "your current position" line.
     */
    public String formatCoordinates(double lat, double lon, boolean markerLabel) {
        String latLabel = getResources().getString(R.string.latitude_label);
        String lonLabel = getResources().getString(R.string.longitude_label);
        String coords = "";
        // Location.convert produces degrees:minutes:seconds or degrees:minutes text, the latitude
        // first and the longitude second.
        if (coordinateFormat.equals("degminsec")) {
            String latText = Location.convert(lat, Location.FORMAT_SECONDS);
            String lonText = Location.convert(lon, Location.FORMAT_SECONDS);
            coords = latLabel + " " + latText + "\n" + lonLabel + " " + lonText + "\n(WGS84)";
        } else if (coordinateFormat.equals("degmin")) {
            String latText = Location.convert(lat, Location.FORMAT_MINUTES);
            String lonText = Location.convert(lon, Location.FORMAT_MINUTES);
            coords = latLabel + " " + latText + "\n" + lonLabel + " " + lonText + "\n(WGS84)";
        } else if (coordinateFormat.equals("degrees")) {
            // Rounds to six decimal places: 45.1234567 times 1,000,000 rounds to 45123457, giving
            // 45.123457.
            lat = (double) Math.round(lat * 1000000);
            lat /= 1000000.0;
            lon = (double) Math.round(lon * 1000000);
            lon /= 1000000.0;
            coords = latLabel + " " + lat + "°\n" + lonLabel + " " + lon + "°\n(WGS84)";
        } else if (coordinateFormat.equals("utm")) {
            // Any exception from the UTM conversion, for example at latitudes the converter
            // rejects, falls back to decimal degrees.
            try {
                gov.nasa.worldwind.geom.Angle latBand = gov.nasa.worldwind.geom.Angle.fromDegrees(lat);
                gov.nasa.worldwind.geom.Angle longBand = gov.nasa.worldwind.geom.Angle.fromDegrees(lon);
                coords = gov.nasa.worldwind.geom.coords.UTMCoord.fromLatLon(latBand, longBand).toString();
                coords = "UTM\n" + coords + "\n(WGS84)";
            } catch (Exception e) {
                lat = (double) Math.round(lat * 1000000);
                lat /= 1000000.0;
                lon = (double) Math.round(lon * 1000000);
                lon /= 1000000.0;
                coords = latLabel + " " + lat + "°\n" + lonLabel + " " + lon + "°\n(WGS84)";
            }
        } else if (coordinateFormat.equals("mgrs")) {
            try {
                gov.nasa.worldwind.geom.Angle latZone = gov.nasa.worldwind.geom.Angle.fromDegrees(lat);
                gov.nasa.worldwind.geom.Angle longZone = gov.nasa.worldwind.geom.Angle.fromDegrees(lon);
                coords = gov.nasa.worldwind.geom.coords.MGRSCoord.fromLatLon(latZone, longZone).toString();
                // The MGRS string has its line breaks removed so it occupies a single line between
                // the header and datum lines.
                coords = coords.replace("\n", "");
                coords = "MGRS\n" + coords + "\n(WGS84)";
            } catch (Exception e) {
                lat = (double) Math.round(lat * 1000000);
                lat /= 1000000.0;
                lon = (double) Math.round(lon * 1000000);
                lon /= 1000000.0;
                coords = latLabel + " " + lat + "°\n" + lonLabel + " " + lon + "°\n(WGS84)";
            }
        } else if (coordinateFormat.equals("osgr")) {
            // The WGS84 point is converted to the grid's datum before projecting; points the grid
            // cannot represent throw IllegalArgumentException and fall back to decimal degrees.
            boolean gridInvalid = false;
            geo.OsGridReference grid = null;
            try {
                geo.LatLonPoint point = geo.LatLonPoint.fromWgs84(lat, lon);
                point.convertDatum();
                grid = point.toOsGridReference();
            } catch (IllegalArgumentException iae) {
                gridInvalid = true;
            }

            if (gridInvalid || grid == null) {
                lat = (double) Math.round(lat * 1000000);
                lat /= 1000000.0;
                lon = (double) Math.round(lon * 1000000);
                lon /= 1000000.0;
                coords = latLabel + " " + lat + "°\n" + lonLabel + " " + lon + "°\n(WGS84)";
            } else {
                // Northing is shown before easting, rounded to whole values, followed by the
                // ten-digit grid reference.
                int east = (int) (double) Math.round(grid.getEasting());
                int north = (int) (double) Math.round(grid.getNorthing());
                String ref = grid.format(geo.OsGridReference.Precision.TEN_DIGITS);
                coords = String.valueOf(north) + ", " + String.valueOf(east);
                coords = "OSGS\n" + coords + "\n" + ref;
            }
        }

        // The prefix adds one more line above the coordinates, so marker text for the user's own
        // position reads differently from the pin report.
        if (markerLabel) {
            String temp = getString(R.string.your_current_position);
            coords = temp + "\n" + coords;
        }
        return coords;
    }

    /**
     * Returns true when external storage is mounted and the app's mbtiles folder holds at least
     * one file whose lower-cased name ends in "mbtiles"; a missing or empty folder gives false.
     */
    public boolean hasMbtilesFile() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }

        String mbtilesDirectoryPath = getExternalFilesDir("mbtiles").getAbsolutePath();
        File mbtilesDirectory = new File(mbtilesDirectoryPath);

        if (!mbtilesDirectory.exists()) {
            return false;
        } else // The directory exists, but is it empty?
        if (mbtilesDirectory.list() == null
                || mbtilesDirectory.list().length == 0) {
            return false;
        } else {
            String[] filenames = mbtilesDirectory.list();

            for (String filename : filenames) {
                filename = filename.toLowerCase();
                if (filename.endsWith("mbtiles")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Animates over 650 ms to the GPS fix while keeping the current zoom, tilt and bearing,
     * because the existing map position is modified rather than replaced.
     */
    public void moveToCurrentPosition(View v) {
        if (currentLatitude == -999.0) {
            return;
        }
        if (null == map) {
            return;
        }
        // getMapPosition returns the current position, which is changed here only in its centre.
        org.oscim.core.MapPosition mapPosition = map.getMapPosition();
        org.oscim.core.GeoPoint center = new org.oscim.core.GeoPoint(currentLatitude, currentLongitude);
        mapPosition.setPosition(center);
        map.animator().animateTo(650L, mapPosition);
    }

    /**
     * Centre of the loaded map file's bounding box; it needs map info to be present, which
     * onCreate checks before the first call.
     */
    public org.oscim.core.GeoPoint getMapStartPoint() {
        return mapFileSource.getMapInfo().boundingBox.getCenterPoint();
    }

    public org.oscim.core.GeoPoint getMapCenter() {
        org.oscim.core.MapPosition position = map.getMapPosition();
        return position.getGeoPoint();
    }

    /**
     * Animates over 300 ms to the GPS fix, doing nothing before the first fix.
     */
    public void centerMap(View v) {
        if (map != null && currentLongitude != -999.0 && currentLatitude != -999.0) {
            org.oscim.core.GeoPoint center = new org.oscim.core.GeoPoint(currentLatitude, currentLongitude);
            map.animator().animateTo(300L, center);
        }
    }

    /**
     * Toggles between locking the current orientation and following the sensor, using the button's
     * tag as the state. Rotations 0 and 180 lock to portrait; 90 locks to landscape and 270 to
     * reverse landscape.
     */
    public void handleRotation(View v) {
        ImageView rotationButton = (ImageView) v;
        String tag = (String) rotationButton.getTag();

        // Rotation is collapsed to 0 for portrait-like and 90 for landscape-like states so one
        // branch handles each pair.
        int degrees = 90;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 0;
                break;
            case Surface.ROTATION_270:
                degrees = 90;
                break;
        }

        if (degrees == 0) {
            if (tag.equals("allow_rotation")) {
                rotationButton.setTag("dont_allow_rotation");
                rotationButton.setImageResource(R.drawable.dont_rotate_screen);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                rotationButton.setTag("allow_rotation");
                rotationButton.setImageResource(R.drawable.rotate_screen);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        } else if (degrees == 90) {
            if (tag.equals("allow_rotation")) {
                rotationButton.setTag("dont_allow_rotation");
                rotationButton.setImageResource(R.drawable.dont_rotate_screen);
                if (rotation == Surface.ROTATION_90) {
                    // Landscape mode right
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    // Assumes that it is landscape mode left
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            } else {
                rotationButton.setTag("allow_rotation");
                rotationButton.setImageResource(R.drawable.rotate_screen);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

            }
        }
    }

    /**
     * Every move event turns the compass needle to the map's bearing. While drafting with a GPS
     * fix, a move larger than a quarter of touchSlop redraws the line from the fix to the map
     * centre and updates the distance and bearing text. The event is then passed to super in every
     * case, so the map still pans.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if(map != null) {
                org.oscim.core.MapPosition position = map.getMapPosition();
                float bearing = position.getBearing();
                compassNeedle.setRotation(bearing);
            }
            if (!drafting) {
                return super.dispatchTouchEvent(ev);
            }
            if (map == null || currentLatitude == -999.0 ||
                    currentLongitude == -999.0 || null == draftingPath) {
                return super.dispatchTouchEvent(ev);
            }
            float motionY = ev.getRawY();
            float motionX = ev.getRawX();
            // With touchSlop at 3 px, a move of more than 0.75 px from the last update in either
            // axis triggers a redraw.
            if (Math.abs(touchDownX - motionX) > touchSlop / 4
                    || Math.abs(touchDownY - motionY) > touchSlop / 4) {
                // update the last position.
                touchDownX = motionX;
                touchDownY = motionY;

                // The map centre is where the reticule sits, so the line and readout measure from
                // the GPS fix to the reticule.
                org.oscim.core.GeoPoint mapCenter = getMapCenter();
                org.oscim.core.GeoPoint gpsLoc = new org.oscim.core.GeoPoint(currentLatitude, currentLongitude);
                if (drafting) {
                    draftPoints.clear();
                    draftPoints.add(gpsLoc);
                    draftPoints.add(mapCenter);
                    draftingPath.setPoints(draftPoints);
                    // The path is added to the map on the first qualifying move; toggleDrafting
                    // removes it again when drafting ends.
                    if (!map.layers().contains(draftingPath)) {
                        map.layers().add(draftingPath);

                    }
                }
                // Distance is in metres and the bearing from the fix to the centre is rounded to
                // whole degrees.
                double distance = GeoMath.distanceMeters(currentLatitude, currentLongitude,
                        mapCenter.getLatitude(), mapCenter.getLongitude());
                int bearing = (int) Math.round(GeoMath.bearingDegrees(currentLatitude, currentLongitude
                        , mapCenter.getLatitude(), mapCenter.getLongitude()));

                if (unitSystem.equals("S.I.")) {
                    // Kilometres with two decimals: 12345 m gives 1234.5, which rounds to 1235 and
                    // then shows 12.35 km.
                    double roundedDist = Math.round(distance * 100 / 1000);
                    double distanceMetric = roundedDist / 100;
                    distanceView.setText(distanceMetric + " km\n" + bearing + "\u00B0");
                } else if (unitSystem.equals("U.S.")) {
                    // Miles with two decimals: 12345 m times 0.000621371 is 7.6708, times 100
                    // rounds to 767, shown as 7.67 mi.
                    double roundedDist = Math.round((distance * 0.000621371) * 100);
                    double distanceMetric = roundedDist;
                    distanceMetric /= 100;
                    distanceView.setText(distanceMetric + " mi\n" + bearing + "\u00B0");
                } else {
                    // Nautical miles with two decimals: 12345 m times 0.000539957 is 6.6658, times
                    // 100 rounds to 667, shown as 6.67 M.
                    double roundedDist = Math.round((distance * 0.000539957) * 100);
                    double distanceMetric = roundedDist;
                    distanceMetric /= 100;
                    distanceView.setText(distanceMetric + " M\n" + bearing + "\u00B0");
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Re-renders the pin coordinates after the coordinate format changes.
     */
    public void refreshCoordinates() {
        updateCoordinateReport();
    }

    /**
     * Recomputes the distance and bearing text with the same rounding as dispatchTouchEvent; it is
     * used after the unit system changes while drafting, without waiting for a touch.
     */
    public void updateDistanceReport() {
        if (map == null || distanceView == null ||
                currentLatitude == -999.0 || currentLongitude == -999.0) {
            return;
        }
        org.oscim.core.GeoPoint mapCenter = getMapCenter();
        double distance = GeoMath.distanceMeters(currentLatitude, currentLongitude,
                mapCenter.getLatitude(), mapCenter.getLongitude());
        int bearing = (int) Math.round(GeoMath.bearingDegrees(currentLatitude, currentLongitude
                , mapCenter.getLatitude(), mapCenter.getLongitude()));

        if (unitSystem.equals("S.I.")) {
            double roundedDist = Math.round(distance * 100 / 1000);
            double distanceMetric = roundedDist / 100;
            distanceView.setText(distanceMetric + " km\n" + bearing + "\u00B0");
        } else if (unitSystem.equals("U.S.")) {
            double roundedDist = Math.round((distance * 0.000621371) * 100);
            double distanceMetric = roundedDist;
            distanceMetric /= 100;
            distanceView.setText(distanceMetric + " mi\n" + bearing + "\u00B0");
        } else {
            double roundedDist = Math.round((distance * 0.000539957) * 100);
            double distanceMetric = roundedDist;
            distanceMetric /= 100;
            distanceView.setText(distanceMetric + " M\n" + bearing + "\u00B0");
        }
    }

    /**
     * Shows the pin position in the current format; before any pin is placed the view keeps its
     * previous text.
     */
    public void updateCoordinateReport() {
        if (coordinateView == null || savedLatitude == 999.0
                || savedLongitude == 999.0) {
            return;
        }
        String coords = formatCoordinates(savedLatitude, savedLongitude, false);
        coordinateView.setText(coords);
    }

    /**
     * Opens a new trails dialog each time; any previous dialog is only flagged as dismissed, and
     * the dismiss listener clears the field.
     */
    public void showHideTrails(View view) {
        if(null == map) {
            return;
        }
        if (trailsDialog != null) {
            trailsDialog.dismissed = true;
        }
        trailsDialog = new TrailsDialog(this, map);
        trailsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                trailsDialog = null;
            }
        });
        trailsDialog.show();
    }

    /**
     * Uses the button tag as state. Showing loads waypoints once through WaypointLoaderTask, which
     * adds the layer when it finishes, and afterwards re-adds the cached layer. Hiding removes the
     * layer and any tap bubbles.
     */
    public void showHideMarkers(View view) {
        if(null == map) {
            return;
        }

        if (((String) view.getTag()).equals("hiding")) {
            if (waypointLayer == null) {
                waypointLoader = new WaypointLoaderTask(MapsforgeMap3D.this, true);
                waypointLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (!map.layers().contains(waypointLayer)) {
                map.layers().add(waypointLayer);
            }
            view.setTag("showing");
        } else {
            // The layer can still be null if hiding is pressed before the first load finished.
            if (waypointLayer != null) {
                map.layers().remove(waypointLayer);
            }
            clearWaypointMarkers();
            view.setTag("hiding");
        }
        map.updateMap(true);
    }

    /**
     * Entering drafting shows the reticule and readout, flattens the map to zero tilt and
     * north-up, and then disables rotation so the bearing stays fixed while drafting. Rotation is
     * briefly enabled first so the reset to zero is applied. Leaving drafting removes the line and
     * re-enables rotation.
     */
    public void toggleDrafting(View view) {
        if (((String) view.getTag()).equals("not_drafting")) {
            findViewById(R.id.reticule).setVisibility(View.VISIBLE);
            distanceView.setVisibility(View.VISIBLE);
            if (null != map) {
                map.getEventLayer().enableRotation(true);
                map.getMapPosition().setTilt(0f);
                map.viewport().setRotation(0f);
                map.updateMap(true);
                map.getEventLayer().enableRotation(false);
            }
            drafting = true;
            view.setTag("drafting");
        } else {
            drafting = false;
            if (map != null) {
                if (null != draftingPath) {
                    map.layers().remove(draftingPath);
                }
                map.getEventLayer().enableRotation(true);
            }
            findViewById(R.id.reticule).setVisibility(View.INVISIBLE);
            distanceView.setVisibility(View.INVISIBLE);
            view.setTag("not_drafting");
        }
    }

    /**
     * Adds one zoom level to the current position, keeping its centre, tilt and bearing.
     */
    public void zoomIn(View view) {
        if(null == map) {
            return;
        }
        double newZoom = map.getMapPosition().getZoom();
        org.oscim.core.MapPosition newPosition = map.getMapPosition();
        newPosition.setZoom(newZoom + 1);
        map.setMapPosition(newPosition);
    }

    public void zoomOut(View view) {
        if(null == map) {
            return;
        }

        double newZoom = map.getMapPosition().getZoom();
        // Zoom out stops when the zoom is exactly 0.
        if (newZoom == 0) {
            return;
        }

        org.oscim.core.MapPosition mapPosition = map.getMapPosition();
        mapPosition.setZoom(newZoom - 1.0);
        map.setMapPosition(mapPosition);
    }

    /**
     * Sets up the whole screen. The order matters: the handler and location listener exist before
     * anything that uses them, the window feature is requested before setContentView, and the map
     * sources load before layers that depend on tileLayer. If the map file cannot be opened or has
     * no map info, a corrupted-map screen is started and this activity finishes with
     * mapUnavailable set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // An IllegalStateException from the superclass during creation is ignored so setup
        // continues.
        try {
            super.onCreate(savedInstanceState);
        } catch (IllegalStateException e) {
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        handler = new MapHandler(this);
        locationListener = new GpsLocationListener(this);
        String lang = prefs.getString("language_pref", "system");
        LanguageSetter langSetter = new LanguageSetter(this);
        langSetter.setLanguage(lang);


        // The caller receives result code 2 when this activity finishes, unless it is changed
        // later.
        setResult(2);


        // Restore saved instance state, if it exists.
        if (savedInstanceState != null) {
            // Keys read here are the ones written in onSaveInstanceState; missing pin keys fall
            // back to 999.0, meaning no pin.
            zoomLevel = savedInstanceState.getDouble("zoom_level", 14.0);
            double latitude = savedInstanceState.getDouble("centerLat");
            double longitude = savedInstanceState.getDouble("centerLng");
            savedCenter = new org.oscim.core.GeoPoint(latitude, longitude);
            savedLatitude = savedInstanceState.getDouble("saveableLat", 999.0);
            savedLongitude = savedInstanceState.getDouble("saveableLng", 999.0);
        }


        // Window features must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Intent intent = getIntent();
        setContentView(R.layout.mapsforge_map_3d);
        // The map file name comes from the launching intent's "mapName" extra and is resolved
        // inside the app's external Maps folder.
        String mapName = intent.getExtras().getString("mapName");
        File mapDirectory = getExternalFilesDir("Maps");
        mapPath = mapDirectory.getAbsolutePath() + File.separator + mapName;
        File baseVectorFolder = getExternalFilesDir(null);
        // World and ocean base maps are expected in the Vector_Base folder of the app's external
        // files directory.
        String vectorPath = baseVectorFolder.getAbsolutePath() + File.separator + "Vector_Base";
        String worldPath = vectorPath + File.separator + "world.map";
        String oceansPath = vectorPath + File.separator + "world_oceans.map";

        mapView = (MapView) findViewById(R.id.mapview);
        map = mapView.map();
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_loading);
        int whiteColor = getResources().getColor(R.color.white);
        progressBar.getIndeterminateDrawable().setColorFilter(whiteColor, PorterDuff.Mode.SRC_IN);
        draftPoints = new ArrayList<>(2);
        coordinateView = (TextView) findViewById(R.id.coordinate_report);
        distanceView = (TextView) findViewById(R.id.distance_report);
        // Drafting redraw threshold: 1 dp in pixels, used as a quarter in dispatchTouchEvent.
        touchSlop = DisplayUtils.dpToPx(1f, this);

        // The database is opened and the table created up front so the pin button and loaders find
        // it.
        database = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");


        // Initialize the pin button
        mapView.setClickable(true);
        // The save button stores the red pin as a named waypoint. It first counts existing
        // waypoints and opens the Upgrade screen instead when there are more than five. Without a
        // pin it shows a message; otherwise it opens a name dialog.
        Button PinButton = (Button) findViewById(R.id.save_waypoint_from_map);
        PinButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (null == database || !database.isOpen()) {
                    database = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
                }
                database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
                String query = "SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS ORDER BY WaypointName";
                Cursor cursor = database.rawQuery(query, null);
                int count = cursor.getCount();
                cursor.close();
                // With six or more saved waypoints the Upgrade screen is opened with limit extras
                // and nothing is saved.
                if (count > 5) {
                    Intent intent = new Intent(MapsforgeMap3D.this, Upgrade.class);
                    intent.putExtra("limits", true);
                    intent.putExtra("limit_type", 1);
                    startActivity(intent);
                    return;
                }

                if (savedLatitude != 999 && savedLongitude != 999) {
                    final Context context = getApplicationContext();
                    if (database == null || !database.isOpen()) {
                        database = context.openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
                    }
                    database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
                    // The name dialog focuses its text field when shown and forces the soft
                    // keyboard visible once the field gains focus.
                    final Dialog dialog = new Dialog(MapsforgeMap3D.this, R.style.Theme_WhiteEditDialog);

                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.waypoint_name_dialog);

                    String enterName = getApplicationContext().getResources().getString(R.string.enter_waypoint_name);
                    // Sets the title of the dialog.
                    TextView tv = (TextView) dialog.findViewById(R.id.enter_name_label);
                    tv.setText(enterName);

                    // The following code allows the soft keyboard to be visible.
                    final EditText obtainWaypointName = (EditText) dialog.findViewById(R.id.waypoint_name);
                    obtainWaypointName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        }
                    });
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            obtainWaypointName.requestFocus();
                            obtainWaypointName.setSelected(true);

                        }
                    });

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });

                    // Saves the waypoint with obtained name in the database.
                    Button save = (Button) dialog.findViewById(R.id.save_waypoint_name_button);
                    save.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // Prevents certain symbols from being entered into the name field.
                            String waypointName = obtainWaypointName.getText().toString();
                            // For example, "Camp (north), 'A'" is saved as "Camp _north_ A". Names
                            // that are empty after this cleanup are ignored and the dialog stays
                            // open.
                            waypointName = waypointName.replace("'", "").replace("\"", "");
                            waypointName = waypointName.replace(",", "");
                            waypointName = waypointName.replace('(', '_');
                            waypointName = waypointName.replace(')', '_');
                            if (waypointName.length() > 0) {
                                // A duplicate name leaves the dialog open and shows an alert with
                                // the name and the "exists" message.
                                if (!waypointExists(waypointName)) {
                                    if (database == null || !database.isOpen()) {
                                        database = context.openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
                                    }

                                    database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
                                    long timestamp = new Date().getTime();

                                    // The altitude is stored as -1000 and the timestamp as the
                                    // current time in milliseconds.
                                    database.execSQL("INSERT INTO WAYPOINTS Values('" + waypointName + "'," + savedLatitude + "," + savedLongitude + "," + -1000 + ","
                                            + timestamp + ")");
                                    obtainWaypointName.setText("");
                                    dialog.dismiss();

                                    String msg = getResources().getString(R.string.waypoints_saved);
                                    Toast.makeText(MapsforgeMap3D.this, msg, Toast.LENGTH_SHORT).show();
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MapsforgeMap3D.this);
                                    builder.setIcon(R.drawable.icon);
                                    String message = getApplicationContext().getResources().getString(R.string.app_name);
                                    builder.setTitle(message);
                                    message = waypointName + " " + getApplicationContext().getResources().getString(R.string.trail_exists);
                                    builder.setMessage(message);
                                    builder.setCancelable(false);
                                    message = getApplicationContext().getResources().getString(R.string.ok);
                                    builder.setNeutralButton(message, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                }
                            }
                        }
                    });
                    dialog.show();
                } else {
                    // Shown when no pin has been placed yet.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MapsforgeMap3D.this);
                    final String message = getString(R.string.no_waypoint_created);
                    builder.setMessage(message);
                    builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        });

        // The map view and map are fetched again here; they refer to the same view as before.
        compassNeedle = (ImageView) findViewById(R.id.compass_needle);
        mapView = (MapView) findViewById(R.id.mapview);
        map = mapView.map();
        mapFileSource = new MapFileTileSource();
        baseMapSource = new MapFileTileSource();

        // Choose a render theme.  Default to hiking_style.
        int theme = prefs.getInt("mapsforge_theme_3d", 0);
        // On a fresh start a stored night theme (2) is reset to hiking (0) and persisted; after
        // recreation the night theme is kept.
        if (savedInstanceState == null && theme == 2) {
            prefs.edit().putInt("mapsforge_theme_3d", 0).commit();
            theme = 0;
        }
        // Index 0 is the bundled hiking style, 1 the default VTM theme and 2 the night theme;
        // other values keep the field's initial theme. onContextItemSelected stores the same
        // indices.
        switch (theme) {
            case 0:
                renderTheme = new org.oscim.android.theme.AssetsRenderTheme(getAssets(), "", "renderthemes/hiking_style.xml");
                break;
            case 1:
                renderTheme = org.oscim.theme.VtmThemes.DEFAULT;
                break;
            case 2:
                renderTheme = org.oscim.theme.VtmThemes.NEWTRON;
                break;
        }

        // Only the chosen map file decides success; the world and ocean files are added to the
        // group only when both load, so a missing one leaves the group with the main map only.
        final MapFileTileSource aquatic = new MapFileTileSource();
        boolean mapSetInMemory = mapFileSource.setMapFile(mapPath);

        if (mapSetInMemory) {
            final boolean baseWorldSetInMemory = baseMapSource.setMapFile(worldPath);
            final boolean oceansInMemory = aquatic.setMapFile(oceansPath);

            tileSourceGroup = new org.oscim.tiling.source.mapfile.MultiMapFileTileSource();
            tileSourceGroup.add(mapFileSource);

            if (baseWorldSetInMemory && oceansInMemory) {
                tileSourceGroup.add(baseMapSource);
                tileSourceGroup.add(aquatic);
            }

            // setBaseMap returns the vector tile layer that the building and label layers are
            // built on.
            tileLayer = map.setBaseMap(tileSourceGroup);

            // A file that opened but has no map info cannot be centred or bounds-checked, so the
            // activity finishes here.
            if (mapFileSource.getMapInfo() == null) {
                mapUnavailable = true;
                Intent mapUnavailableIntent = new Intent(this, ShowCorruptedMapMessageActivity.class);
                mapUnavailableIntent.putExtra("map_path", mapPath);
                startActivity(mapUnavailableIntent);
                finish();
                return;
            }

            // Labels use the device language when the map file has names in it.
            String language = Locale.getDefault().getLanguage();
            tileSourceGroup.setPreferredLanguage(language);


            // The theme is applied on a background thread, so the scrim stays visible until the
            // handler receives the completion message.
            applyRenderTheme(renderTheme);
            // Building layer choice: the S3DB layer is drawn coloured and opaque, otherwise the
            // plain building layer is used.
            if (useAlternateLayer) {
                org.oscim.layers.tile.buildings.S3DBLayer vectorLayer = new org.oscim.layers.tile.buildings.S3DBLayer(this.map, tileLayer, true);
                vectorLayer.setColored(true);
                vectorLayer.setTransparent(false);
                map.layers().add(vectorLayer);
            } else {
                org.oscim.layers.tile.buildings.BuildingLayer renderer = new org.oscim.layers.tile.buildings.BuildingLayer(this.map, tileLayer);
                map.layers().add(renderer);
            }

            // The label layer is added after the buildings so labels draw above them.
            org.oscim.layers.tile.vector.labeling.LabelLayer labelOverlay = new org.oscim.layers.tile.vector.labeling.LabelLayer(this.map, tileLayer);
            map.layers().add(labelOverlay);
            labelOverlay.update();

            MapScaleBarLayer northIndicator;
            // The scale bar shows both metric and imperial scales at the bottom left, shifted
            // right by five times the canvas scale.
            org.oscim.scalebar.DefaultMapScaleBar options = new org.oscim.scalebar.DefaultMapScaleBar(map);
            options.setScaleBarMode(org.oscim.scalebar.DefaultMapScaleBar.ScaleBarMode.BOTH);
            options.setDistanceUnitAdapter(org.oscim.scalebar.MetricUnitAdapter.INSTANCE);
            options.setSecondaryDistanceUnitAdapter(org.oscim.scalebar.ImperialUnitAdapter.INSTANCE);

            options.setScaleBarPosition(org.oscim.scalebar.MapScaleBar.ScaleBarPosition.BOTTOM_LEFT);
            northIndicator = new MapScaleBarLayer(map, options);
            org.oscim.renderer.BitmapRenderer ndView = northIndicator.getRenderer();
            ndView.setPosition(GLViewport.Position.BOTTOM_LEFT);
            float shift = org.oscim.backend.CanvasAdapter.getScale() * 5;
            ndView.setOffset(shift, 0f);
            map.layers().add(northIndicator);

            // Starting camera: the saved centre and zoom after recreation; otherwise the map
            // file's centre at zoom 8, or a fallback point at zoom 0 when that centre lies outside
            // the bounding box.
            org.oscim.core.MapPosition mapPosition = new org.oscim.core.MapPosition();
            mapPosition.setScale(32768.0);
            mapPosition.tilt = 0;
            org.oscim.core.GeoPoint currentMapCenter = null;
            if (null == savedCenter) {
                currentMapCenter = getMapStartPoint();
                double latitude = currentMapCenter.getLatitude();
                double longitude = currentMapCenter.getLongitude();
                if (isOnMap(latitude, longitude)) {
                    mapPosition.setPosition(currentMapCenter);
                    mapPosition.setZoom(8.0);
                } else {
                    mapPosition.setPosition(new org.oscim.core.GeoPoint(33, -20));
                    mapPosition.setZoom(0.0);
                }
            } else {
                mapPosition.setPosition(savedCenter);
                mapPosition.setZoom(zoomLevel);
            }
            map.setMapPosition(mapPosition);


            // The pin image is scaled to 85 dp square and anchored at its bottom centre so the tip
            // marks the point.
            org.oscim.backend.canvas.Bitmap pinBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(getResources().getDrawable(R.drawable.pin2_4mapforge));
            int pinSize = DisplayUtils.dpToPx(85f, this);
            pinBitmap.scaleTo(pinSize, pinSize);
            org.oscim.layers.marker.MarkerSymbol pinSymbol = new org.oscim.layers.marker.MarkerSymbol(pinBitmap, org.oscim.layers.marker.MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
            pinLayer = new org.oscim.layers.marker.ItemizedLayer(map, pinSymbol);
            // Without a saved pin the item sits at the map's centre while savedLatitude remains
            // 999.0, so the report and save button still treat it as unset until a long press.
            org.oscim.layers.marker.MarkerItem pin = new org.oscim.layers.marker.MarkerItem(null, null, getMapStartPoint());
            if (savedLatitude != 999.0 && savedLongitude != 999.0) {
                pin.geoPoint = new org.oscim.core.GeoPoint(savedLatitude, savedLongitude);
            }
            pinLayer.addItem(pin);
            map.layers().add(pinLayer);
            // TapLayer is added after the pin layer so long presses reach it.
            map.layers().add(new TapLayer(this, map));

            if (null != map) {
                draftingPath = new org.oscim.layers.vector.PathLayer(map, 0xffff0000, org.oscim.backend.CanvasAdapter.getScale() * 2.5f);
            }

            map.updateMap(true);

            final View v = findViewById(R.id.menu_dots);
            final PopupMenu popup = new PopupMenu(this, v);
            popup.inflate(R.menu.compass_popup_menu);
            // Coordinate items store the format in preferences and redraw the pin report. Unit
            // items store the unit system and redraw the distance only while drafting, ignoring
            // any failure there. onResume reads both preferences back.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.deg_min_sec:
                            prefs.edit().putString("coordinate_pref", "degminsec").commit();
                            coordinateFormat = "degminsec";
                            refreshCoordinates();
                            break;
                        case R.id.deg_min:
                            prefs.edit().putString("coordinate_pref", "degmin").commit();
                            coordinateFormat = "degmin";
                            refreshCoordinates();
                            break;
                        case R.id.degrees:
                            prefs.edit().putString("coordinate_pref", "degrees").commit();
                            coordinateFormat = "degrees";
                            refreshCoordinates();
                            break;

                        case R.id.utm:
                            prefs.edit().putString("coordinate_pref", "utm").commit();
                            coordinateFormat = "utm";
                            refreshCoordinates();
                            break;
                        case R.id.mgrs:
                            prefs.edit().putString("coordinate_pref", "mgrs").commit();
                            coordinateFormat = "mgrs";
                            refreshCoordinates();
                            break;
                        case R.id.osgr:
                            prefs.edit().putString("coordinate_pref", "osgr").commit();
                            coordinateFormat = "osgr";
                            refreshCoordinates();
                            break;
                        case R.id.us:
                            unitSystem = "U.S.";
                            prefs.edit().putString("unit_pref", "U.S.").commit();
                            try {
                                if (drafting) {
                                    updateDistanceReport();
                                }
                            } catch (Exception e) {
                            }
                            break;
                        case R.id.metric:
                            unitSystem = "S.I.";
                            prefs.edit().putString("unit_pref", "S.I.").commit();
                            try {
                                if (drafting) {
                                    updateDistanceReport();
                                }
                            } catch (Exception e) {
                            }
                            break;
                        case R.id.nautical:
                            unitSystem = "Nautical";
                            prefs.edit().putString("unit_pref", "Nautical").commit();
                            try {
                                if (drafting) {
                                    updateDistanceReport();
                                }
                            } catch (Exception e) {
                            }
                            break;
                    }

                    return true;
                }
            });

            // The three-dots view opens the popup on a plain click.
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    popup.show();
                }
            });


            // The layers button is registered for a context menu and opens it on a normal click
            // instead of only on long press.
            View mapsMenu = findViewById(R.id.map_layers_button);
            registerForContextMenu(mapsMenu);
            mapsMenu.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    v.showContextMenu();
                }
            });
        } else {
            // The map file could not be opened at all, handled like the missing map info case
            // above.
            mapUnavailable = true;
            Intent messageIntent = new Intent(this, ShowCorruptedMapMessageActivity.class);
            messageIntent.putExtra("map_path", mapPath);
            startActivity(messageIntent);
            finish();
        }
    }

    /**
     * Inflates the map type menu and adds an MBTiles entry, with the fixed id that
     * onContextItemSelected checks, only when a matching file exists; it is ordered at the current
     * menu size minus one.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mapsforge_menu_3d, menu);
        if (hasMbtilesFile()) {
            menu.add(0, 8540186, menu.size() - 1, getString(R.string.mbTiles));
        }
        View view = getLayoutInflater().inflate(R.layout.context_menu_title_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.title);
        tv.setText(R.string.select_map_type);
        menu.setHeaderView(view);
    }

    /**
     * Theme items apply the theme in place and store its index; the other map types store
     * "map_pref", start the matching activity and finish this one. Every path ends in the
     * superclass call.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Theme changes are skipped when no map exists, for example after a failed map load.
            case R.id.day_style_driving:
                if (map == null) {
                    return super.onContextItemSelected(item);
                }
                renderTheme = org.oscim.theme.VtmThemes.DEFAULT;
                applyRenderTheme(renderTheme);
                prefs.edit().putInt("mapsforge_theme_3d", 1).commit();
                break;
            case R.id.day_style_hiking:
                if (map == null) {
                    return super.onContextItemSelected(item);
                }
                renderTheme = new org.oscim.android.theme.AssetsRenderTheme(getAssets(), "", "renderthemes/hiking_style.xml");
                applyRenderTheme(renderTheme);
                prefs.edit().putInt("mapsforge_theme_3d", 0).commit();
                break;
            case R.id.night_style:
                if (map == null) {
                    return super.onContextItemSelected(item);
                }
                renderTheme = org.oscim.theme.VtmThemes.NEWTRON;
                applyRenderTheme(renderTheme);
                prefs.edit().putInt("mapsforge_theme_3d", 2).commit();
                break;
            case R.id.hikebike:
                prefs.edit().putString("map_pref", "hikebike").commit();
                intent = new Intent(MapsforgeMap3D.this, OsmdroidMapII.class);
                startActivity(intent);
                finish();
                break;
            case R.id.topo_map:
                prefs.edit().putString("map_pref", "cycle").commit();
                intent = new Intent(MapsforgeMap3D.this, OsmdroidMapII.class);
                startActivity(intent);
                finish();
                break;
            case R.id.canada_toporama:
                prefs.edit().putString("map_pref", "canada_toporama").commit();
                intent = new Intent(MapsforgeMap3D.this, OsmdroidMapII.class);
                startActivity(intent);
                finish();
                break;
            case R.id.worldatlas:
                prefs.edit().putString("map_pref", "worldatlas").commit();
                intent = new Intent(MapsforgeMap3D.this, OsmdroidMapII.class);
                startActivity(intent);
                finish();
                break;
            case R.id.google_maps:
                prefs.edit().putString("map_pref", "googlemap").commit();
                intent = new Intent(MapsforgeMap3D.this, MapII.class);
                startActivity(intent);
                finish();
                break;
            case R.id.usgstopo:
                prefs.edit().putString("map_pref", "usgstopo").commit();
                intent = new Intent(MapsforgeMap3D.this, OsmdroidMapII.class);
                startActivity(intent);
                finish();
                break;
            case R.id.nat_geo:
                prefs.edit().putString("map_pref", "nat_geo").commit();
                intent = new Intent(MapsforgeMap3D.this, OsmdroidMapII.class);
                startActivity(intent);
                finish();
                break;
            case R.id.nasasatellite:
                prefs.edit().putString("map_pref", "nasasatellite").commit();
                intent = new Intent(MapsforgeMap3D.this, OsmdroidMapII.class);
                startActivity(intent);
                finish();
                break;
            case R.id.osm_map:
                prefs.edit().putString("map_pref", "openstreetmap").commit();
                intent = new Intent(MapsforgeMap3D.this, OsmdroidMapII.class);
                startActivity(intent);
                finish();
                break;
            case R.id.usgstopoimagery:
                prefs.edit().putString("map_pref", "usgstopoimagery").commit();
                intent = new Intent(MapsforgeMap3D.this, OsmdroidMapII.class);
                startActivity(intent);
                finish();
                break;
            case R.id.noaa_nautical_charts:
                prefs.edit().putString("map_pref", "noaa_nautical_charts").commit();
                intent = new Intent(MapsforgeMap3D.this, OsmdroidMapII.class);
                startActivity(intent);
                finish();
                break;
            case R.id.noaa_nautical_charts_enc:
                prefs.edit().putString("map_pref", "noaa_nautical_charts_enc").commit();
                intent = new Intent(MapsforgeMap3D.this, OsmdroidMapII.class);
                startActivity(intent);
                finish();
                break;
            case R.id.operational_charts:
                prefs.edit().putString("map_pref", "operational_charts").commit();
                intent = new Intent(MapsforgeMap3D.this, OsmdroidMapII.class);
                startActivity(intent);
                finish();
                break;
            // Storage and files are checked again at selection time; with storage present but no
            // MBTiles file the item does nothing.
            case 8540186:
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    if (hasMbtilesFile()) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("map_pref", "mbtiles");
                        editor.commit();
                        intent = new Intent(this, OsmdroidMapII.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.sd_card_required_for_download);
                    builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }
                    });
                    builder.show();
                }
                break;
            // Opens the map chooser when downloaded maps exist; otherwise asks whether to start
            // the downloader, which also finishes this activity.
            case R.id.downloadedmaps:
                MapChooserDialog mapChooser =
                        new MapChooserDialog(MapsforgeMap3D.this, 6, null, null, null, false);
                if (mapChooser.loadMapFiles()) {
                    mapChooser.setUpList();
                    mapChooser.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MapsforgeMap3D.this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.there_are_no_maps);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent downloadIntent = new Intent(MapsforgeMap3D.this, MapDownloader.class);
                            startActivity(downloadIntent);
                            finish();
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Only written when a map exists; the keys match those read in onCreate and onPostCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        if (map != null) {
            savedInstanceState.putDouble("zoom_level", map.getMapPosition().getZoom());
            savedCenter = map.getMapPosition().getGeoPoint();
            savedInstanceState.putDouble("centerLat", savedCenter.getLatitude());
            savedInstanceState.putDouble("centerLng", savedCenter.getLongitude());
            savedInstanceState.putDouble("saveableLat", savedLatitude);
            savedInstanceState.putDouble("saveableLng", savedLongitude);
            // Marker visibility is read from the button tag, so onPostCreate reloads waypoints
            // only if they were showing.
            boolean showingMarkers = ((String) findViewById(R.id.show_hide_markers_button).getTag()).equals("showing");
            savedInstanceState.putBoolean("showMarkers", showingMarkers);
            if (addedTrails != null) {
                savedInstanceState.putStringArrayList("addedTrails", addedTrails);
            }
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Stops GPS updates, pauses the map view and cancels the position timer. Marking the updater
     * stopped lets the next location update after onResume schedule a fresh timer.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mapUnavailable) {
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        locationManager.removeUpdates(locationListener);
        if (null != mapView) {
            mapView.onPause();
        }
        if (null != positionTimer) {
            positionTimer.cancel();
            if (null != positionUpdater) {
                positionUpdater.stopped = true;
                positionUpdater.cancel();
            }
        }

    }

    /**
     * Cancels pending loaders so their onPostExecute does nothing, destroys the map view and
     * closes the shared database, unless the map never loaded.
     */
    @Override
    protected void onDestroy() {
        if (mapUnavailable) {
            super.onDestroy();
            return;
        }
        if (trailsDialog != null) {
            trailsDialog.dismissed = true;
        }
        if (waypointLoader != null) {
            waypointLoader.cancel(true);
        }
        if (trailLoader != null) {
            trailLoader.cancel(true);
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (database != null && database.isOpen()) {
            database.close();
        }
        super.onDestroy();
    }

    /**
     * Back removes the waypoint progress panel if one is shown and consumes the key; otherwise it
     * is handled normally.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                loadingOverlay != null) {
            ViewGroup layout = (ViewGroup) findViewById(R.id.root);
            layout.removeView(loadingOverlay);
            loadingOverlay = null;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Runs after onCreate. Hides the top container and menu dots in landscape, then restores
     * waypoint display and the drawn trails from saved state.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mapUnavailable) {
            return;
        }
        View linearContainer = findViewById(R.id.linear_container);
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        int rotation = display.getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            linearContainer.setVisibility(View.GONE);
            findViewById(R.id.menu_dots).setVisibility(View.GONE);
        }
        // Each saved trail gets its own loader task; trailLoader keeps only the last one, so
        // onDestroy cancels that one.
        if (savedInstanceState != null) {
            boolean showWaypoints = savedInstanceState.getBoolean("showMarkers", false);
            if (showWaypoints) {
                waypointLoader = new WaypointLoaderTask(this, true);
                waypointLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            
            addedTrails = savedInstanceState.getStringArrayList("addedTrails");
            if (addedTrails != null && addedTrails.size() > 0) {
                if (null == database || !database.isOpen()) {
                    database = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
                }

                for (String trailName : addedTrails) {
                    trailLoader = new TrailLoaderTask(this, trailName);
                    trailLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Reloads the coordinate and unit preferences and requests GPS updates every 2000 ms or 10 m;
     * without location permission the SecurityException is ignored and no updates arrive.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mapUnavailable) {
            return;
        }
        if (null != mapView) {
            mapView.onResume();
        }
        coordinateFormat = prefs.getString("coordinate_pref", "degrees");
        unitSystem = prefs.getString("unit_pref", "U.S.");
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10f, locationListener);
        } catch (SecurityException se) {
        }
    }

    /**
     * On screens larger than the LARGE size class, the size is set to LARGE just for the
     * superclass call and then restored.
     */
    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >
                Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

    /**
     * Shows an explanatory toast near the top for the north indicator or coordinate report, placed
     * just below the map container or 8 dp from the top respectively; other views get an empty
     * message.
     */
    public void showInfoToast(View v) {
        int yOffset = 8;
        int gravity = Gravity.NO_GRAVITY;
        String message = "";
        yOffset = findViewById(R.id.map_container).getTop() +
                DisplayUtils.dpToPx(4f, this);
        switch (v.getId()) {
            case R.id.north_indicator:
                message = getString(R.string.map_orientation).toUpperCase();
                gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                break;
            case R.id.coordinate_report:
                // No toast for the coordinate report until a pin has been placed.
                if (savedLongitude == 999.0 || savedLatitude == 999.0) {
                    return;
                }
                message = getString(R.string.red_pin_location).toUpperCase();
                gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                yOffset = DisplayUtils.dpToPx(8f, this);
                break;
        }
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(gravity, 0, yOffset);
        toast.show();

    }
}
