/*
 * Lets the user pick a map tile source, drag a rectangle over the map and download every tile
 * inside it, from zoom 0 up to a chosen maximum, into an offline map file. The chosen source sets
 * mapType, which in turn picks the per-tile size used for the estimate and the output folder and
 * file extension used for the download. onSelectionChanged turns the on-screen rectangle into a
 * tile count and size estimate, and downloadSelection uses that estimate to check storage. It then
 * asks for a name, records the map in a local database and starts TileDownloadingService with a
 * Bundle of parameters. ProgressReceiver reads the service's local broadcasts back into the
 * progress dialog and the shared download fields.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.maps.tiles.SatelliteImageryProvider;
import app.maps.tiles.ToporamaProvider;
import app.maps.tiles.ArcGisTopoProvider;
import app.maps.tiles.LabelsOverlayProvider;
import app.maps.tiles.LabelsOverlayTileSource;
import app.maps.tiles.NoaaEncTileSource;
import app.maps.tiles.NoaaEncSourceFactory;
import app.maps.tiles.UsgsTopoProvider;
import app.maps.tiles.WikimediaOsmProvider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

import maptiles.download.packager.TilePackager;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Activity behind the offline download screen; it is also the DrawRectangleView.SelectionListener,
 * so rectangle edits arrive at onSelectionChanged.
 */
public class TileDownloader extends AppCompatActivity implements
        DrawRectangleView.SelectionListener {


    private TextView tileStats;
    private SharedPreferences prefs;
    public MapView mapView;
    public DrawRectangleView rectangleView;
    /**
     * Public so the rectangle view can read it; true while touches should draw the selection,
     * false while they should pan the map.
     */
    public boolean selectionMode = true;
    /**
     * Tile overlay used only for the nautical chart source; each menu switch removes it and sets
     * it to null so a later switch never removes a stale overlay.
     */
    private TilesOverlay overlay = null;
    /**
     * Label tiles drawn over the satellite base; held so it can be taken off the map when another
     * source is chosen.
     */
    private TilesOverlay labelsOverlay;
    private View layersButton;
    /**
     * osmdroid's BoundingBox order is north, east, south, west, so this limits scrolling to
     * latitudes 33.797408 to 85.029282 and longitudes -179.9 to -14; only the Toporama source
     * applies it.
     */
    private final BoundingBox boundingBox = new BoundingBox(85.029282, -14, 33.797408, -179.9);
    /**
     * Source code shared by the estimate switch, the download switch and the receiver: 0 nautical
     * charts, 1 Toporama, 2 USGS imagery topo, 3 USGS topo, 4 the default "cycle" source, 5
     * satellite, 6 world atlas, 7 OpenTopoMap; the receiver sets 8 for the labels pass.
     */
    private int mapType;
    /**
     * The four edges are kept as decimal strings because they are passed to the service as Bundle
     * strings, not doubles.
     */
    private String north;
    private String south;
    private String east;
    private String west;
    private String mapName;
    /**
     * Full path of the output file (.gemf or .mbtiles); the cancel handler deletes whatever path
     * it holds when its delayed task runs.
     */
    private String gemfFileName;
    private String tileUrl;
    /**
     * Folder for tiles before they are packed into the output file; also removed on cancel.
     */
    private String tempTileStorage;
    private String tileNumberLabel;
    private String approxSizeLabel;
    private ProgressReceiver receiver;
    private TextView zoomLabel;
    /**
     * Null until the first confirmed download; the receiver checks for null before updating it.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Set by the receiver while the service packs tiles; the cancel button does nothing while it
     * is true.
     */
    private boolean assembling = false;
    /**
     * Highest zoom to download, kept in step with the seek bar; every estimate call passes it as
     * maxZoom with minZoom 0.
     */
    public int maxZoomLevel = 15;

    /**
     * Result of onSelectionChanged: number of tiles and an approximate size in megabytes (1 MB =
     * 1048576 bytes).
     */
    public static class TileEstimate {
        public long tileCount;
        public double megabytes;

        public TileEstimate() {
        }

        public TileEstimate(long tileCount, double megabytes) {
            this.tileCount = tileCount;
            this.megabytes = megabytes;
        }
    }

    /**
     * Zeroing all four edges makes both corners map to the same geographic point, so the estimate
     * takes its empty-selection branch and shows 0 tiles and 0 KB.
     */
    public void clearSelection(View view) {
        rectangleView.selectionRect.left = 0;
        rectangleView.selectionRect.right = 0;
        rectangleView.selectionRect.bottom = 0;
        rectangleView.selectionRect.top = 0;
        rectangleView.requestLayout();
        rectangleView.invalidate();
        onSelectionChanged(0, maxZoomLevel, rectangleView.selectionRect);
    }


    /**
     * Runs the download in order: no running service, mounted storage, non-empty selection, enough
     * space, then a name dialog and a confirm dialog; the service starts only after "yes". Only
     * the empty-selection and too-large paths set selectionMode back to true.
     */
    public void downloadSelection(View view) {
        // Returns without any message if a download service is already running, so only one
        // download runs at a time.
        if (PolarisMenuScreen.isServiceRunning(TileDownloadingService.class, this)) return;
        assembling = false;
        selectionMode = false;
        // Refuses to download unless external storage reports MEDIA_MOUNTED, since both the output
        // folders and the temp tile folders sit under getExternalFilesDir.
        if (!Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.drawable.icon);
            builder.setMessage(R.string.sd_card_required_for_download);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.show();
            return;
        }

        // Computes a fresh estimate from the current rectangle and zoom cap instead of reusing an
        // earlier one, and refreshes the stats text as a side effect.
        TileEstimate tileEstimate = onSelectionChanged(0, maxZoomLevel, rectangleView.selectionRect);
        double downloadSize = tileEstimate.megabytes;
        long tilesToDownload = tileEstimate.tileCount;
        // A zero count comes from the empty-selection branch (equal corners) or from a rectangle
        // that covers no tiles.
        if (tilesToDownload == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.drawable.icon);
            builder.setMessage(R.string.no_selection_made);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.show();
            selectionMode = true;
            return;
        }

        //check for available memory
        double availableMemory = StorageUtils.getAvailableBytes(getExternalFilesDir(null).getAbsolutePath());
        availableMemory /= 1048576; //to megabytes.
        // Needs free space of at least 2.1 times the estimate and an estimate of at most 400 MB.
        // For example, a 150 MB estimate with 250 MB free needs 315 MB and is refused; 50 MB with
        // 1000 MB free needs 105 MB and passes.
        if (downloadSize * 2.1 > availableMemory || downloadSize > 400) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.drawable.icon);
            NumberFormat nf = NumberFormat.getInstance();

            // Math.round(x * 100) / 100.0 rounds each figure to two decimals before the locale's
            // NumberFormat adds grouping, so 314.987 MB shows as 314.99 MB.
            String message = getString(R.string.selection_area_too_large) + "\n\n" +
                    getString(R.string.memory_required) + ":\n" + nf.format(Math.round(downloadSize * 2.1 * 100) / 100.0) + " MB\n\n" +
                    getString(R.string.memory_available) + ":\n" + nf.format(Math.round(availableMemory * 100) / 100.0) + " MB\n\n" +
                    getString(R.string.max_allowed) + ":\n400MB";

            builder.setMessage(message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.show();
            selectionMode = true;
            return;
        }

        Projection projection = mapView.getProjection();

        //find north, south east and west.
        IGeoPoint selectionAreaCorner1 = projection.fromPixels(rectangleView.selectionRect.left, rectangleView.selectionRect.top);
        IGeoPoint selectionAreaCorner2 = projection.fromPixels(rectangleView.selectionRect.right, rectangleView.selectionRect.bottom);
        // The rectangle's top-left pixel becomes the north-west corner and its bottom-right pixel
        // the south-east corner, so north and west come from corner 1 and south and east from
        // corner 2.
        north = String.valueOf(selectionAreaCorner1.getLatitude());
        south = String.valueOf(selectionAreaCorner2.getLatitude());
        east = String.valueOf(selectionAreaCorner2.getLongitude());
        west = String.valueOf(selectionAreaCorner1.getLongitude());

        //set up and show dialogue to get map name
        final Dialog dialog = new Dialog(this, R.style.Theme_WhiteEditDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.edit_waypoint);
        String titleStr = getApplicationContext().getResources().getString(R.string.enter_a_name);
        TextView tv = (TextView) dialog.findViewById(R.id.title);
        tv.setText(titleStr);
        final EditText text = (EditText) dialog.findViewById(R.id.edit_waypoint_textbox);

        // Once the name box has focus, the soft keyboard is forced visible; the show listener
        // below gives it that focus as soon as the dialog opens.
        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        //text view for waypoint name
        dialog.setOnShowListener(d -> {
            text.requestFocus();
            text.setSelected(true);
        });


        Button saveButton = (Button) dialog.findViewById(R.id.save_edited_waypoint);
        // Runs when the name is saved: cleans the name, sets the file and temp paths for the
        // current mapType, then asks for final confirmation.
        saveButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapName = text.getText().toString();
                // The replacements leave only ASCII letters, digits, "-" and "_" in the name.
                // Example: "Lake (North) 2.0" becomes "Lake__North__2_0". Quotes and commas are
                // dropped, while every other character becomes "_", so a name such as "日本" becomes
                // "__" and is still accepted.
                mapName = mapName.replace("'", "");
                mapName = mapName.replace("\"", "");
                mapName = mapName.replace(",", "");
                mapName = mapName.replace('(', '_');
                mapName = mapName.replace(')', '_');
                mapName = mapName.replace("/", "_");
                mapName = mapName.replace(".", "_");
                mapName = mapName.replace(" ", "_");
                mapName = mapName.replaceAll("[^a-zA-Z0-9.-]", "_");
                // An empty name is possible only when the input held nothing but quotes and
                // commas, or nothing at all; the else branch then asks for a name and leaves the
                // dialog open.
                if (mapName.length() > 0) {
                    //set download destination and other parameters based upon which map has been selected for download

                    switch (mapType) {
                        // Each case follows one pattern: a URL template with three %d slots, an
                        // output folder under osmdroid/tiles created if missing, a unique output
                        // file name and a per-source temp folder. Only the file extension and
                        // folder names differ between sources. A mapType with no case here leaves
                        // the previous download's values in the fields.
                        case 0: {
                            tileUrl = "DUMMY URL TO BE REPLACED IN DownloadManager.class";
                            String mapFolder = getExternalFilesDir(null).getAbsolutePath() + File.separator
                                    + "osmdroid" + File.separator + "tiles" + File.separator + "NOAA_ENC"
                                    + File.separator;

                            File dir = new File(mapFolder);
                            if (!dir.exists()) dir.mkdirs();
                            gemfFileName = mapFolder + mapName + ".mbtiles";
                            File gemfFile = new File(gemfFileName);
                            // Appends "$" until the name is unused, so if "Trip.mbtiles" exists
                            // the map is saved as "Trip$.mbtiles", then "Trip$$.mbtiles"; mapName
                            // keeps the suffix and is stored in the database with it.
                            while (gemfFile.exists()) {
                                mapName += "$";
                                gemfFileName = mapFolder + mapName + ".mbtiles";
                                gemfFile = new File(gemfFileName);
                            }
                            tempTileStorage = getExternalFilesDir(null).getAbsolutePath() + File.separator
                                    + "temptiles" + File.separator + "NOAA_ENC";
                            break;
                        }
                        case 1: {
                            tileUrl = "http://a.tile.opencyclemap.org/cycle/%d/%d/%d.png";
                            String mapFolder = getExternalFilesDir(null).getAbsolutePath() + File.separator
                                    + "osmdroid" + File.separator + "tiles" + File.separator + "ToporamaCanada"
                                    + File.separator;

                            File dir = new File(mapFolder);
                            if (!dir.exists()) dir.mkdirs();
                            gemfFileName = mapFolder + mapName + ".gemf";
                            File gemfFile = new File(gemfFileName);
                            while (gemfFile.exists()) {
                                mapName += "$";
                                gemfFileName = mapFolder + mapName + ".gemf";
                                gemfFile = new File(gemfFileName);
                            }
                            tempTileStorage = getExternalFilesDir(null).getAbsolutePath() + File.separator
                                    + "temptiles" + File.separator + "ToporamaCanada";
                            break;
                        }
                        case 2: {
                            //usgstopoimagery
                            tileUrl = "https://basemap.nationalmap.gov/arcgis/rest/services/USGSImageryTopo/MapServer/tile/%d/%d/%d";
                            String mapFolder = getExternalFilesDir(null).getAbsolutePath() + File.separator +
                                    "osmdroid" + File.separator + "tiles" + File.separator + "USGSTopoImagery"
                                    + File.separator;
                            File dir = new File(mapFolder);
                            if (!dir.exists()) dir.mkdirs();
                            gemfFileName = mapFolder + mapName + ".mbtiles";
                            File gemfFile = new File(gemfFileName);
                            while (gemfFile.exists()) {
                                mapName += "$";
                                gemfFileName = mapFolder + mapName + ".mbtiles";
                                gemfFile = new File(gemfFileName);
                            }
                            tempTileStorage = getExternalFilesDir(null).getAbsolutePath() + File.separator
                                    + "temptiles" + File.separator + "USGSTopoImagery";
                            break;
                        }
                        case 3: {
                            //usgstopo
                            tileUrl = "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/%d/%d/%d";
                            String mapFolder = getExternalFilesDir(null).getAbsolutePath() + File.separator +
                                    "osmdroid" + File.separator + "tiles" + File.separator + "USGSTopoMap"
                                    + File.separator;
                            File dir = new File(mapFolder);
                            if (!dir.exists()) dir.mkdirs();
                            gemfFileName = mapFolder + mapName + ".mbtiles";
                            File gemfFile = new File(gemfFileName);
                            while (gemfFile.exists()) {
                                mapName += "$";
                                gemfFileName = mapFolder + mapName + ".mbtiles";
                                gemfFile = new File(gemfFileName);
                            }
                            tempTileStorage = getExternalFilesDir(null).getAbsolutePath() + File.separator
                                    + "temptiles" + File.separator + "USGSTopoMap";
                            break;
                        }
                        case 4: {
                            //cycle map
                            tileUrl = "http://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/%d/%d/%d.png";
                            String mapFolder = getExternalFilesDir(null).getAbsolutePath() + File.separator +
                                    "osmdroid" + File.separator + "tiles" + File.separator + "CycleMap"
                                    + File.separator;
                            File dir = new File(mapFolder);
                            if (!dir.exists()) dir.mkdirs();
                            gemfFileName = mapFolder + mapName + ".mbtiles";
                            File gemfFile = new File(gemfFileName);
                            while (gemfFile.exists()) {
                                mapName += "$";
                                gemfFileName = mapFolder + mapName + ".mbtiles";
                                gemfFile = new File(gemfFileName);
                            }
                            tempTileStorage = getExternalFilesDir(null).getAbsolutePath() + File.separator
                                    + "temptiles" + File.separator + "CycleMap";
                            break;
                        }
                        case 5: {
                            //nasa satellite map
                            tileUrl = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/%d/%d/%d.jpg";
                            String mapFolder = getExternalFilesDir(null).getAbsolutePath() + File.separator +
                                    "osmdroid" + File.separator + "tiles" + File.separator + "NASA-SatelliteImagery"
                                    + File.separator;
                            File dir = new File(mapFolder);
                            if (!dir.exists()) dir.mkdirs();
                            gemfFileName = mapFolder + mapName + ".mbtiles";
                            File gemfFile = new File(gemfFileName);
                            while (gemfFile.exists()) {
                                mapName += "$";
                                gemfFileName = mapFolder + mapName + ".mbtiles";
                                gemfFile = new File(gemfFileName);
                            }
                            tempTileStorage = getExternalFilesDir(null).getAbsolutePath() + File.separator
                                    + "temptiles" + File.separator + "NASA-SatelliteImagery";
                            break;
                        }
                        case 6: {
                            tileUrl = "https://maps.wikimedia.org/osm-intl/%d/%d/%d.png";
                            String mapFolder = getExternalFilesDir(null).getAbsolutePath() + File.separator
                                    + "osmdroid" + File.separator + "tiles" + File.separator + "WorldAtlas"
                                    + File.separator;

                            File dir = new File(mapFolder);
                            if (!dir.exists()) dir.mkdirs();
                            gemfFileName = mapFolder + mapName + ".gemf";
                            File gemfFile = new File(gemfFileName);
                            while (gemfFile.exists()) {
                                mapName += "$";
                                gemfFileName = mapFolder + mapName + ".gemf";
                                gemfFile = new File(gemfFileName);
                            }
                            tempTileStorage = getExternalFilesDir(null).getAbsolutePath() + File.separator
                                    + "temptiles" + File.separator + "WorldAtlas";
                            break;
                        }
                        case 7: {
                            //open topo map
                            tileUrl = "https://c.tile.opentopomap.org/%d/%d/%d.png";
                            String mapFolder = getExternalFilesDir(null).getAbsolutePath() + File.separator +
                                    "osmdroid" + File.separator + "tiles" + File.separator + "OpenTopoMap"
                                    + File.separator;
                            File dir = new File(mapFolder);
                            if (!dir.exists()) dir.mkdirs();
                            gemfFileName = mapFolder + mapName + ".mbtiles";
                            File gemfFile = new File(gemfFileName);
                            while (gemfFile.exists()) {
                                mapName += "$";
                                gemfFileName = mapFolder + mapName + ".mbtiles";
                                gemfFile = new File(gemfFileName);
                            }
                            tempTileStorage = getExternalFilesDir(null).getAbsolutePath() + File.separator
                                    + "temptiles" + File.separator + "OpenTopoMap";
                            break;
                        }
                    }
                    // The name dialog closes before the confirmation appears; the confirmation
                    // cannot be dismissed by tapping outside, so the user must pick yes or no.
                    dialog.dismiss();
                    AlertDialog.Builder builderEnd = new AlertDialog.Builder(TileDownloader.this);
                    builderEnd.setCancelable(false);
                    NumberFormat nf = NumberFormat.getInstance();
                    builderEnd.setTitle(R.string.confirm_download_selection);
                    // One-decimal-place accuracy is not enough here, so the estimate is rounded to
                    // two decimals, e.g. 12.3456 MB shows as 12.35 MB.
                    String message = getString(R.string.selected_area_requires) + ":\n" + nf.format(Math.round(downloadSize * 100.0) / 100.0) + " MB.\n\n" +
                            getString(R.string.wifi_recommended_confirm_download);
                    builderEnd.setMessage(message);
                    builderEnd.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // These key names are what the service reads, so renaming one here
                            // means changing it there too. The values are copied from the fields
                            // at this moment, and mapName already includes any "$" suffix.
                            Bundle bundle = new Bundle();
                            bundle.putString("north", north);
                            bundle.putString("south", south);
                            bundle.putString("east", east);
                            bundle.putString("west", west);

                            bundle.putInt("mapType", mapType);

                            bundle.putString("gemfFileName", gemfFileName);
                            bundle.putString("tempTileStorageAddress", tempTileStorage);
                            bundle.putString("tileUrl", tileUrl);
                            bundle.putInt("maxZoomLevel", maxZoomLevel);
                            bundle.putString("mapName", mapName);
                            // A new dialog is made for every download, with progress from 0 to
                            // 100; ProgressReceiver updates it through the progressDialog field.
                            progressDialog = new ProgressDialog(TileDownloader.this, android.R.style.Theme_Holo_Dialog);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setCancelable(false);
                            progressDialog.setProgress(0);
                            progressDialog.setMax(100);
                            progressDialog.setTitle(getString(R.string.downloading));
                            // Both buttons are created with null listeners and then given View
                            // listeners after show(). getButton returns a button only once the
                            // dialog is shown, and a listener set on the view itself stops the
                            // dialog from closing on its own when pressed.
                            progressDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_download), (DialogInterface.OnClickListener) null);
                            progressDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.close), (DialogInterface.OnClickListener) null);

                            progressDialog.setMessage("0%");
                            progressDialog.show();

                            progressDialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

                            // Cancel path: stop the service, then delete the partial output after
                            // a delay. It is blocked while assembling, because the flag set by the
                            // receiver makes this handler return at once.
                            progressDialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (assembling) return;

                                    progressDialog.dismiss();
                                    // The local broadcast and stopService are both sent, so the
                                    // service can end its work and then be stopped.
                                    LocalBroadcastManager.getInstance(TileDownloader.this).sendBroadcast(new Intent("kill_raster_map_download"));
                                    Intent intent = new Intent();
                                    intent.setClassName(TileDownloader.this, "com.torlenex.android.polarisnavigation.TileDownloadingService");
                                    stopService(intent);
                                    // The Handler is created on the UI thread, so this runs there
                                    // 3000 ms later. It reads gemfFileName and tempTileStorage
                                    // when it runs, not when it is posted.
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            File gemfFile = new File(gemfFileName);
                                            if (gemfFile.exists()) gemfFile.delete();
                                            File tempTileFolder = new File(tempTileStorage);
                                            if (tempTileFolder.exists()) {
                                                TilePackager.runCleanup(tempTileStorage, true);
                                            }
                                            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                            // Removes the notification with this fixed id, which
                                            // must match the id the service uses for its
                                            // notification.
                                            notificationManager.cancel(609349);
                                        }
                                    }, 3000);
                                    Toast.makeText(TileDownloader.this, getString(R.string.download_cancelled), Toast.LENGTH_LONG).show();

                                }
                            });

                            // Closes only the dialog; no broadcast or stopService is sent, so a
                            // running download goes on in its service.
                            progressDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    progressDialog.dismiss();

                                }
                            });

                            //add the map name and other information to the database cache.
                            BoundingBox boundingBox2 = new BoundingBox(selectionAreaCorner1.getLatitude(),
                                    selectionAreaCorner2.getLongitude(), selectionAreaCorner2.getLatitude(),
                                    selectionAreaCorner1.getLongitude());
                            //get center
                            GeoPoint c = boundingBox2.getCenterWithDateLine();
                            // Milliseconds since the epoch, stored in the TimeStamp column.
                            long timeStamp = new Date().getTime();
                            // The centre comes from osmdroid's getCenterWithDateLine on a box
                            // built from the two selection corners in north, east, south, west
                            // order.
                            double centerLatitude = c.getLatitude();
                            double centerLongitude = c.getLongitude();

                            // The waypointDb database is opened in private mode and the RASTERMAPS
                            // table is created on first use. One row is added for each confirmed
                            // download, before the service has started.
                            SQLiteDatabase db = openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
                            db.execSQL("CREATE TABLE IF NOT EXISTS RASTERMAPS (MapName TEXT, MapCenterLatitude FLOAT, MapCenterLongitude FLOAT, MaximumZoom INTEGER, TimeStamp INTEGER)");

                            // The row is built by joining strings, with the name in single quotes;
                            // the name filter above has already removed every quote character.
                            db.execSQL("INSERT INTO RASTERMAPS " + "Values('" + mapName + "',"
                                    + centerLatitude + "," + centerLongitude + "," + maxZoomLevel + "," + timeStamp + ")");
                            db.close();

                            //Start the download service
                            Intent intent = new Intent();
                            intent.setClassName(getApplicationContext(), "com.torlenex.android.polarisnavigation.TileDownloadingService");
                            intent.putExtras(bundle);
                            // startForegroundService exists only from API 26, so older versions
                            // fall back to startService.
                            if (Build.VERSION.SDK_INT < 26) {
                                startService(intent);
                            } else {
                                startForegroundService(intent);
                            }
                        }
                    });
                    // Choosing no leaves the fields set by the save handler but starts nothing;
                    // selectionMode stays false until the user picks selection mode again.
                    builderEnd.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builderEnd.show();
                } else {
                    AlertDialog.Builder builderEnd = new AlertDialog.Builder(TileDownloader.this);
                    builderEnd.setTitle(R.string.app_name);
                    builderEnd.setIcon(R.drawable.icon);
                    builderEnd.setMessage(R.string.enter_map_name);
                    builderEnd.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builderEnd.show();
                }

            }

        });
        // Nothing happens until the user presses save in this dialog.
        dialog.show();
    }


    /**
     * Button handler: touches now draw the selection rectangle.
     */
    public void makeSelection(View view) {
        selectionMode = true;
    }

    /**
     * Button handler: touches now pan and zoom the map instead of drawing.
     */
    public void moveMap(View view) {
        selectionMode = false;
    }

    /**
     * Builds the map screen: views and receiver, a starting centre, then the saved tile source
     * with its mapType and seek bar limit, zoom 6, and the listeners that keep the estimate
     * current.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.osmdroid_map_download_selection);
        mapView = (MapView) findViewById(R.id.mapview);
        layersButton = findViewById(R.id.map_layers_button);
        // The layers button opens the source menu as a context menu, built in onCreateContextMenu
        // and handled in onContextItemSelected.
        registerForContextMenu(layersButton);
        // The built-in zoom buttons are hidden because zoomIn and zoomOut below handle zooming.
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);

        //set up the seek bar for max zoom
        final SeekBar seekBar = ((SeekBar) findViewById(R.id.seek_bar));

        zoomLabel = (TextView) findViewById(R.id.maps_current_zoom);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The receiver is only created here; it is registered in onResume and removed in onPause.
        receiver = new ProgressReceiver(this);

        rectangleView = (DrawRectangleView) findViewById(R.id.draw_rectangle_view);

        tileStats = (TextView) findViewById(R.id.tile_stats);

        tileNumberLabel = getString(R.string.tile_number);
        approxSizeLabel = getString(R.string.approx_download_size);
        // Starts with empty values, until the first estimate fills them in.
        tileStats.setText(tileNumberLabel + ":\n" + approxSizeLabel + ":");

        //set up location services.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Coarse accuracy and enabledOnly=false let getBestProvider name a provider even when it
        // is turned off, since only its last known fix is read.
        Criteria phoneLocationCriteria = new Criteria();
        phoneLocationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
        String gpsProvider = locationManager.getBestProvider(phoneLocationCriteria, false);
        Location gpsLocation = null;
        try {
            // Without a location permission the call throws SecurityException; that is ignored and
            // the fixed default centre below is used.
            gpsLocation = locationManager.getLastKnownLocation(gpsProvider);
        } catch (SecurityException ignored) {
        }

        //set up touch zoom for the map.
        mapView.setMultiTouchControls(true);

        //if gps available, go to gps location.  Otherwise, go to a default location.
        if (gpsLocation != null && gpsProvider != null) {
            mapView.getController().setCenter(new GeoPoint(gpsLocation.getLatitude(), gpsLocation.getLongitude()));
        } else {
            mapView.getController().setCenter(new GeoPoint(43.625544, -79.387391));
        }

        //set up map listeners.
        mapView.addMapListener(new MapListener() {

            // A zoom change alters the projection, so the same pixel rectangle covers a different
            // area; the estimate is redone. Returning false leaves the event for other listeners.
            @Override
            public boolean onZoom(ZoomEvent event) {
                onSelectionChanged(0, maxZoomLevel, rectangleView.selectionRect);
                double zoom_level = event.getZoomLevel();
                // Shows the zoom to one decimal: 7.46 times 10 is 74.6, rounding gives 75, and 75
                // / 10d gives 7.5.
                zoomLabel.setText(String.valueOf(Math.round(zoom_level * 10) / 10d));
                return false;
            }

            @Override
            public boolean onScroll(ScrollEvent event) {
                return false;
            }
        });

        //set up tile source.
        final TextView openStreetMapsCredit = (TextView) findViewById(R.id.open_street_maps_credit);

        //default
        mapView.setTileSource(new ArcGisTopoProvider(this, "CycleMap").createSource());
        // These defaults hold whenever map_pref is "cycle", missing or not one of the values
        // tested below.
        mapType = 4;
        seekBar.setMax(18);


        // The saved preference picks the starting source. Each branch sets mapType to match the
        // download switch, along with the seek bar maximum (the highest selectable zoom) and the
        // credit text.
        String mapPrefStr = prefs.getString("map_pref", "cycle");

        if (mapPrefStr.equals("worldatlas")) {
            mapView.setTileSource(new WikimediaOsmProvider(this).createSource());

            mapType = 6;
            seekBar.setMax(18);
        } else if (mapPrefStr.equals("usgstopo")) {
            mapView.setTileSource(new UsgsTopoProvider(this, false).createSource());
            mapType = 3;
            seekBar.setMax(16);
            openStreetMapsCredit.setText("© USGS: The National Map");
        } else if (mapPrefStr.equals("usgstopoimagery")) {
            mapView.setTileSource(new UsgsTopoProvider(this, true).createSource());
            mapType = 2;
            seekBar.setMax(16);
            openStreetMapsCredit.setText("© USGS: The National Map");
        } else if (mapPrefStr.equals("nasasatellite")) {
            mapView.setTileSource(new SatelliteImageryProvider(this).createSource());
            // The label tiles go at index 0 of the overlay list, so they are drawn first, right
            // above the satellite base and under any other overlay.
            LabelsOverlayTileSource source = new LabelsOverlayProvider(this).createSource();
            MapTileProviderBase provider = new MapTileProviderBasic(this, source);
            provider.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
            labelsOverlay = new TilesOverlay(provider, this);
            labelsOverlay.setLoadingBackgroundColor(0);
            mapView.getOverlays().add(0, labelsOverlay);
            mapType = 5;
            seekBar.setMax(18);
            openStreetMapsCredit.setText("© USA Government: NASA");
        } else if (mapPrefStr.equals("noaa_nautical_charts_enc")) {
            // For nautical charts the base source is left at the default set above, and the charts
            // are drawn as a TilesOverlay on top of it.
            mapView.setScrollableAreaLimitDouble(null);
            mapView.getController().scrollBy(1, 1);
            prefs.edit().putString("map_pref", "noaa_nautical_charts_enc").commit();
            mapType = 0;
            seekBar.setMax(15);
            openStreetMapsCredit.setText("© ESRI, NOAA, USGS");
            // Clearing every overlay before adding the chart overlay leaves it as the only one.
            mapView.getOverlays().clear();
            NoaaEncSourceFactory noaaFactory = new NoaaEncSourceFactory(this);
            NoaaEncTileSource source = noaaFactory.create();
            MapTileProviderBase provider = new MapTileProviderBasic(this, source);
            provider.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
            overlay = new TilesOverlay(provider, this);
            overlay.setLoadingBackgroundColor(0);
            mapView.getOverlays().add(overlay);
        } else if (mapPrefStr.equals("canada_toporama")) {
            mapView.setTileSource(new ToporamaProvider(this).createSource());

            mapType = 1;
            // Toporama always starts at this fixed point, ignoring the location fix, and scrolling
            // is held inside boundingBox.
            GeoPoint c = new GeoPoint(43.625544, -79.387391);
            mapView.getController().setCenter(c);
            mapView.setScrollableAreaLimitDouble(boundingBox);
            openStreetMapsCredit.setText("© Government of Canada");
            seekBar.setMax(17);
        }
        // Both the minimum and the starting zoom are 6, so the user can't zoom out past the level
        // the screen opens at.
        mapView.setMinZoomLevel(6d);
        mapView.getController().setZoom(6d);
        zoomLabel.setText(String.valueOf(6));

        final TextView maxZoomReport = ((TextView) findViewById(R.id.max_zoom_report));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg) {
            }

            @Override
            public void onProgressChanged(SeekBar arg, int progress,
                                          boolean arg2) {
                // Each seek bar move sets the zoom cap used by the next download and redoes the
                // estimate at once.
                maxZoomLevel = progress;
                maxZoomReport.setText(String.valueOf(maxZoomLevel));
                onSelectionChanged(0, maxZoomLevel, rectangleView.selectionRect);
            }
        });
    }

    /**
     * Switches the tile source from the layers menu. Each case sets the source, mapType, saved
     * preference, credit, overlays and seek bar limit, then redoes the estimate so size and count
     * match the new source.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final TextView openStreetMapsCredit = (TextView) findViewById(R.id.open_street_maps_credit);
        SeekBar seekBar = ((SeekBar) findViewById(R.id.seek_bar));


        TextView maxZoomReport = (TextView) findViewById(R.id.max_zoom_report);
        //update tile service
        switch (item.getItemId()) {
            case R.id.canada_toporama: {
                // The scroll limit is cleared first and set to boundingBox only after the new
                // source and overlays are in place.
                mapView.setScrollableAreaLimitDouble(null);
                ToporamaProvider toporamaSource = new ToporamaProvider(this);
                mapView.setTileSource(toporamaSource.createSource());

                mapType = 1;
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "canada_toporama").commit();
                openStreetMapsCredit.setText("© Canadian Government, Toporama");
                // Taking off both possible overlays and nulling the fields means the next switch
                // starts from a bare base layer.
                List<Overlay> mapOverlays = mapView.getOverlays();
                if (mapOverlays != null) {
                    if (overlay != null) mapOverlays.remove(overlay);
                    if (labelsOverlay != null) mapOverlays.remove(labelsOverlay);
                }
                overlay = null;
                labelsOverlay = null;

                mapView.setScrollableAreaLimitDouble(boundingBox);
                seekBar.setMax(17);
                // Only the label is capped to the new maximum; maxZoomLevel itself is not changed
                // here.
                if (maxZoomLevel > 17) maxZoomReport.setText(String.valueOf(17));
                onSelectionChanged(0, maxZoomLevel, rectangleView.selectionRect);
                break;
            }
            case R.id.cycle: {
                ArcGisTopoProvider provider = new ArcGisTopoProvider(this, "CycleMap");
                mapView.setTileSource(provider.createSource());
                mapType = 4;
                mapView.setScrollableAreaLimitDouble(null);
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "cycle").commit();
                openStreetMapsCredit.setText("© OpenStreetMap contributors");
                List<Overlay> mapOverlays = mapView.getOverlays();
                if (mapOverlays != null) {
                    if (overlay != null) mapOverlays.remove(overlay);
                    if (labelsOverlay != null) mapOverlays.remove(labelsOverlay);
                }
                overlay = null;
                labelsOverlay = null;
                seekBar.setMax(18);
                onSelectionChanged(0, maxZoomLevel, rectangleView.selectionRect);
                break;
            }
            case R.id.nasasatellite: {
                SatelliteImageryProvider satelliteImageryProvider = new SatelliteImageryProvider(this);
                mapView.setTileSource(satelliteImageryProvider.createSource());
                mapView.getController().scrollBy(1, 1);
                mapType = 5;
                mapView.setScrollableAreaLimitDouble(null);
                prefs.edit().putString("map_pref", "nasasatellite").commit();
                openStreetMapsCredit.setText("© US Government - NASA, ESRI");

                List<Overlay> mapOverlays = mapView.getOverlays();
                if (mapOverlays != null) {
                    if (overlay != null) mapOverlays.remove(overlay);
                    if (labelsOverlay != null) mapOverlays.remove(labelsOverlay);
                    // Label tiles get their own provider, which shares the map's tile-complete
                    // handler so the map redraws when a label tile arrives.
                    LabelsOverlayProvider labelsOverlaySource = new LabelsOverlayProvider(this);
                    MapTileProviderBase provider = new MapTileProviderBasic(this,
                            labelsOverlaySource.createSource());
                    provider.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
                    labelsOverlay = new TilesOverlay(provider, this);
                    labelsOverlay.setLoadingBackgroundColor(0);
                    mapOverlays.add(0, labelsOverlay);
                }
                overlay = null;
                seekBar.setMax(18);
                onSelectionChanged(0, maxZoomLevel, rectangleView.selectionRect);
                break;
            }
            // This case does not change the base tile source; the chart overlay is drawn over
            // whichever base source was showing.
            case R.id.noaa_nautical_charts_enc: {
                mapView.setScrollableAreaLimitDouble(null);
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "noaa_nautical_charts_enc").commit();
                openStreetMapsCredit.setText("© ESRI, NOAA, USGS");

                List<Overlay> mapOverlays = mapView.getOverlays();
                if (mapOverlays != null) {
                    if (overlay != null) mapOverlays.remove(overlay);
                    if (labelsOverlay != null) mapOverlays.remove(labelsOverlay);
                }
                labelsOverlay = null;
                NoaaEncSourceFactory noaaFactory = new NoaaEncSourceFactory(this);
                NoaaEncTileSource source = noaaFactory.create();

                MapTileProviderBase provider = new MapTileProviderBasic(this, source);
                provider.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());
                overlay = new TilesOverlay(provider, this);
                overlay.setLoadingBackgroundColor(0);
                // Added at the end of the overlay list, so the chart tiles are drawn above any
                // other overlay.
                mapOverlays.add(overlay);
                mapType = 0;
                seekBar.setMax(15);
                if (maxZoomLevel > 15) maxZoomReport.setText(String.valueOf(15));
                onSelectionChanged(0, maxZoomLevel, rectangleView.selectionRect);

                break;
            }
            case R.id.usgstopo: {
                mapView.setScrollableAreaLimitDouble(null);
                UsgsTopoProvider usgsProvider = new UsgsTopoProvider(this, false);
                mapView.setTileSource(usgsProvider.createSource());
                mapType = 3;
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "usgstopo").commit();
                openStreetMapsCredit.setText("© USGS: The National Map");
                List<Overlay> mapOverlays = mapView.getOverlays();
                if (mapOverlays != null) {
                    if (overlay != null) mapOverlays.remove(overlay);
                    if (labelsOverlay != null) mapOverlays.remove(labelsOverlay);
                }
                overlay = null;
                labelsOverlay = null;

                seekBar.setMax(16);
                if (maxZoomLevel > 16) maxZoomReport.setText(String.valueOf(16));
                onSelectionChanged(0, maxZoomLevel, rectangleView.selectionRect);
                break;
            }
            case R.id.usgstopoimagery: {
                mapView.setScrollableAreaLimitDouble(null);
                UsgsTopoProvider usgsImageryTopoProvider = new UsgsTopoProvider(this, true);
                mapView.setTileSource(usgsImageryTopoProvider.createSource());
                mapType = 2;
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "usgstopoimagery").commit();
                openStreetMapsCredit.setText("© USGS: The National Map");
                List<Overlay> mapOverlays = mapView.getOverlays();
                if (mapOverlays != null) {
                    if (overlay != null) mapOverlays.remove(overlay);
                    if (labelsOverlay != null) mapOverlays.remove(labelsOverlay);
                }
                overlay = null;
                labelsOverlay = null;

                seekBar.setMax(16);
                if (maxZoomLevel > 16) maxZoomReport.setText(String.valueOf(16));
                onSelectionChanged(0, maxZoomLevel, rectangleView.selectionRect);
                break;
            }
            case R.id.worldatlas: {
                WikimediaOsmProvider openStreetMapWikimediaSource = new WikimediaOsmProvider(this);
                mapView.setTileSource(openStreetMapWikimediaSource.createSource());

                mapType = 6;
                mapView.setScrollableAreaLimitDouble(null);
                mapView.getController().scrollBy(1, 1);
                prefs.edit().putString("map_pref", "worldatlas").commit();
                openStreetMapsCredit.setText("© Openstreetmap contributors, ESRI");

                List<Overlay> mapOverlays = mapView.getOverlays();
                if (mapOverlays != null) {
                    if (overlay != null) mapOverlays.remove(overlay);
                    if (labelsOverlay != null) mapOverlays.remove(labelsOverlay);
                }
                overlay = null;
                labelsOverlay = null;
                seekBar.setMax(18);
                onSelectionChanged(0, maxZoomLevel, rectangleView.selectionRect);
                break;
            }
        }
        // Every case falls through to the superclass call, whose result is returned whether or not
        // an item matched.
        return super.onContextItemSelected(item);
    }

    /**
     * Fills the layers button's context menu; item ids are matched in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.osm_download_map_tiles_menu, menu);
    }

    /**
     * Static and holding only a weak reference, so the receiver does not keep a finished activity
     * alive. Once the activity is collected, broadcasts are ignored.
     */
    private static class ProgressReceiver extends BroadcastReceiver {
        private WeakReference<TileDownloader> activityRef;

        public ProgressReceiver(TileDownloader activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            TileDownloader activity = activityRef.get();
            if (activity == null) return;
            // onResume registers this receiver for this action only, so the test passes for every
            // broadcast it receives.
            if (intent.getAction().equals("receivetiledownloadbroadcast")) {

                int progress = intent.getIntExtra("progress_percent", 0);
                boolean isComplete = intent.getBooleanExtra("downloadComplete", false);
                boolean assemblyComplete = intent.getBooleanExtra("assemblyComplete", false);

                if (activity.progressDialog != null) {

                    // Progress states from the extras: not complete means downloading, complete
                    // but not assembled means packing (cancel blocked), and assembled means
                    // finished for this pass.
                    if (isComplete == false) {
                        activity.progressDialog
                                .setMessage(activity.getString(R.string.downloading));
                        activity.assembling = false;


                    }
                    if (isComplete == true && assemblyComplete == false) {
                        activity.progressDialog
                                .setMessage(activity.getString(R.string.assembling_map));
                        activity.assembling = true;
                    }
                    activity.progressDialog.setProgress(progress);
                    // When assembly ends the bar is forced to 100 no matter what progress the
                    // intent held.
                    if (assemblyComplete) {
                        activity.progressDialog.setProgress(100);
                        try {
                            // After the satellite pass the dialog stays open. mapType changes to 8
                            // and the output and temp paths are moved to a LabelsOverlay folder
                            // with a unique name, so the cancel handler targets the labels files
                            // from then on.
                            if (activity.mapType == 5) {
                                activity.mapType = 8; // Labels overlay
                                activity.assembling = false;
                                activity.tempTileStorage = activity.getExternalFilesDir(null).getAbsolutePath() + File.separator
                                        + "temptiles" + File.separator + "LabelsOverlay";

                                String mapFolder = activity.getExternalFilesDir(null).getAbsolutePath() + File.separator +
                                        "osmdroid" + File.separator + "tiles" + File.separator + "LabelsOverlay"
                                        + File.separator;

                                File dir = new File(mapFolder);
                                if (!dir.exists()) dir.mkdirs();
                                activity.gemfFileName = mapFolder + activity.mapName + ".mbtiles";
                                File gemfFile = new File(activity.gemfFileName);
                                // Same "$" suffix rule as the download setup: the name is extended
                                // until no file with it exists in the LabelsOverlay folder.
                                while (gemfFile.exists()) {
                                    activity.mapName += "$";
                                    activity.gemfFileName = mapFolder + activity.mapName + ".mbtiles";
                                    gemfFile = new File(activity.gemfFileName);
                                }

                            } else {
                                // The second completion, with mapType 8, restores 5 so the
                                // estimate and menus match the satellite source again; any other
                                // source just closes the dialog.
                                if (activity.mapType == 8) activity.mapType = 5;
                                activity.progressDialog.dismiss();
                            }
                        } catch (Exception ige) {
                        }


                    }
                }


                // The cancel extra is checked even when no progress dialog exists, so a cancel
                // reported by the service always shows this notice.
                Bundle extras = intent.getExtras();

                if (extras != null
                        && extras.getBoolean("cancel") == true) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.download_cancelled));
                    builder.setTitle(activity.getString(R.string.app_name));
                    builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            }
        }

    }

    /**
     * Progress broadcasts sent while paused are not delivered here, and the dialog catches up with
     * the next one after onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).
                unregisterReceiver(receiver);
    }

    /**
     * Registered in every onResume and removed in every onPause, so the pair always balance.
     */
    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).
                registerReceiver(receiver, new IntentFilter("receivetiledownloadbroadcast"));

    }

    /**
     * Button handler; finds the layers button again if the field is still null, then opens the
     * context menu.
     */
    public void showLayersMenu(View view) {
        if (layersButton == null)
            layersButton = findViewById(R.id.map_layers_button);
        layersButton.showContextMenu();
    }

    /**
     * Button handlers that zoom by one level each; the zoom listener then updates the label and
     * the estimate.
     */
    public void zoomIn(View view) {
        mapView.getController().zoomIn();
    }

    public void zoomOut(View view) {
        mapView.getController().zoomOut();
    }

    /**
     * Estimates download size for the rectangle: corners come from the current projection,
     * TilePackager counts tiles from minZoom to maxZoom, and a per-source tile size converts the
     * count to megabytes. It updates tileStats as well as returning the result.
     */
    @Override
    public TileEstimate onSelectionChanged(int minZoom, int maxZoom, Rect selectionRect) {
        Projection projection = mapView.getProjection();
        IGeoPoint selectionAreaCorner1 = projection.fromPixels(selectionRect.left, selectionRect.top);
        IGeoPoint selectionAreaCorner2 = projection.fromPixels(selectionRect.right, selectionRect.bottom);
        long tilesToDownload;
        // Equal corners, as after clearSelection, mean no area; this returns early without calling
        // the tile counter.
        if (selectionAreaCorner1.equals(selectionAreaCorner2)) { //empty selection
            tileStats.setText(tileNumberLabel + ": " + 0 + "\n" + approxSizeLabel + ": " + 0 + " KB");
            return new TileEstimate(0, 0);
        }
        // Arguments are in north, south, east, west order, using the same corner mapping as
        // downloadSelection.
        tilesToDownload = TilePackager.runFileExpecterWithAbort(minZoom, maxZoom, selectionAreaCorner1.getLatitude(),
                selectionAreaCorner2.getLatitude(), selectionAreaCorner2.getLongitude(),
                selectionAreaCorner1.getLongitude());
        int averageTileSizeInBytes;
        double megaBytes = 0;
        // Count times average tile bytes over 1048576 gives MB. For example, 1000 tiles at 40000
        // bytes is 40000000 / 1048576 = 38.15 MB. A mapType with no case, such as 8, leaves 0 MB.
        switch (mapType) {
            case 0:
                averageTileSizeInBytes = 40000;
                megaBytes = tilesToDownload * averageTileSizeInBytes / 1048576.0;
                break;
            case 1:
                averageTileSizeInBytes = 25000;
                megaBytes = tilesToDownload * averageTileSizeInBytes / 1048576.0;
                break;
            case 2:
                averageTileSizeInBytes = 35000;
                megaBytes = tilesToDownload * averageTileSizeInBytes / 1048576.0;
                break;
            case 3:
                averageTileSizeInBytes = 20000;
                megaBytes = tilesToDownload * averageTileSizeInBytes / 1048576.0;
                break;
            case 4:
                averageTileSizeInBytes = 24000;
                megaBytes = tilesToDownload * averageTileSizeInBytes / 1048576.0;
                break;
            // Satellite adds 2000 bytes per tile for the label layer to 21000 for the imagery,
            // 23000 in all: 100 tiles give 2300000 / 1048576 = 2.19 MB.
            case 5:
                megaBytes = tilesToDownload * 2000 / 1048576.0 +
                        tilesToDownload * 21000 / 1048576.0;
                break;
            case 6:
                averageTileSizeInBytes = 18000;
                megaBytes = tilesToDownload * averageTileSizeInBytes / 1048576.0;
                break;
            case 7:
                averageTileSizeInBytes = 38000;
                megaBytes = tilesToDownload * averageTileSizeInBytes / 1048576.0;
                break;
        }
        String mb;
        // At 1 MB or more it shows one decimal (38.15 becomes 38.1 MB); below that it shows whole
        // KB, e.g. 20 tiles at 24000 bytes is 0.4578 MB, times 1024 is 468.75, shown as 469 KB.
        if (megaBytes >= 1.0) {
            mb = Math.round(megaBytes * 10) / 10d + " MB";
        } else {
            mb = Math.round(1024.0 * megaBytes) + " KB";
        }
        tileStats.setText(tileNumberLabel + ": " + tilesToDownload
                + "\n" + approxSizeLabel + ": " + mb);
        TileEstimate tileEstimate = new TileEstimate();
        tileEstimate.tileCount = tilesToDownload;
        tileEstimate.megabytes = megaBytes;
        return tileEstimate;
    }

}
