/*
 * Shows the user's raster maps (GEMF and MBTiles files) and vector maps in two lists, and routes
 * taps on them to listeners that view, delete or rename entries. reloadMapLists rescans storage
 * and rebuilds both adapters; it runs on each resume, on refresh broadcasts, after deletions and
 * renames, and when the import progress broadcast signals the end. On API 30 and up an MBTiles
 * file picked with the document picker is handed to ImportMbTilesFileService, whose local
 * broadcasts drive the progress bar and scrim through ProgressReceiver. The buttons for viewing
 * all waypoints store the chosen map type in the map_pref preference before launching a viewer.
 */
package com.torlenex.android.polarisnavigation;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class MapManager extends AppCompatActivity {

    /**
     * Request code that marks a document picker result as an MBTiles import in onActivityResult;
     * any other request code only reloads the lists.
     */
    private static final int MBTILES_FILE_SELECT_CODE = 843;
    /**
     * Registered from onCreate to onDestroy, and only on API 30 and up; it stays null otherwise.
     */
    private ProgressReceiver progressReceiver;
    /**
     * Created in onCreate but registered only while the activity is resumed.
     */
    private RefreshReceiver refreshReceiver;

    /**
     * Applies import progress broadcasts to the on-screen bar and text. It is static and holds
     * only weak references, so a queued broadcast cannot keep a destroyed activity or its views in
     * memory; if any reference has been cleared, the broadcast is ignored.
     */
    private static class ProgressReceiver extends BroadcastReceiver {
        private WeakReference<ProgressBar> progressBarRef;
        private WeakReference<MapManager> activityRef;
        private WeakReference<TextView> reportViewRef;

        /**
         * Must be constructed after setContentView, because the views are looked up once here and
         * reused for every broadcast.
         */
        public ProgressReceiver(MapManager activity) {
            activityRef = new WeakReference<>(activity);
            reportViewRef = new WeakReference<>((TextView)activity.findViewById(R.id.progress_report));
            progressBarRef = new WeakReference<>((ProgressBar)activity.findViewById(R.id.mbtiles_progress_bar));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MapManager activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ProgressBar progressBar = progressBarRef.get();
            if (progressBar == null) {
                return;
            }
            TextView reportView = reportViewRef.get();
            if (reportView == null) {
                return;
            }

            // The action must match the IntentFilter registered in onCreate.
            if (intent != null && intent.getAction().equals("polrs_mbtiles_update_prog")) {
                // Text and bar update together: both the report string and a bar value other than
                // -1 must be present, otherwise neither changes.
                String progress = intent.getStringExtra("progress_report");
                int progress2 = intent.getIntExtra("progress_bar", -1);
                if (progress != null && progress2 != -1) {
                    reportView.setText(progress);
                    progressBar.setProgress(progress2);
                }
                // A scrim value of -1 ends the import display: the overlay is hidden and the lists
                // are rescanned so the new file appears. A missing extra defaults to 0 and does
                // nothing.
                int hideScrim = intent.getIntExtra("scrim", 0);
                if (hideScrim == -1) {
                    activity.findViewById(R.id.mbtiles_copy_scrim).setVisibility(View.GONE);
                    activity.reloadMapLists();
                }

                // The extra carries a string resource id, shown as the message of a one-button
                // dialog; -1 or a missing extra shows no dialog.
                int successMessageResId = intent.getIntExtra("success_message", -1);
                if (successMessageResId != -1) {
                    try {
                        // Exceptions thrown while building or showing the dialog are caught and
                        // dropped, so onReceive still returns normally.
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                        builder.setTitle(R.string.app_name);
                        builder.setMessage(successMessageResId);
                        builder.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Close dialog.
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    } catch (Exception e){}
                }

            }
        }
    }

    /**
     * Rescans both lists when a "torlenex_file_copied" broadcast arrives. It holds a weak
     * reference for the same reason as ProgressReceiver.
     */
    private static class RefreshReceiver extends BroadcastReceiver {
        private WeakReference<MapManager> activityRef;

        public RefreshReceiver(MapManager activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MapManager activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // LocalBroadcastManager delivers on the main thread, so the views can be touched from
            // here.
            activity.reloadMapLists();

        }
    }

    /**
     * One list row: the display title, the absolute file path used by the view, delete and rename
     * actions, and the size in megabytes rounded to two decimals.
     */
    static class MapEntry {
        public String title;
        public String path;
        public double sizeMb;

        private MapEntry(String title, String path, double sizeMb) {
            this.title = title;
            this.path = path;
            this.sizeMb = sizeMb;
        }
    }

    /**
     * Backs both ListViews; isVectorList decides whether the size line shows only megabytes or
     * megabytes plus a map source label found from the path.
     */
    private static class MapListAdapter extends ArrayAdapter<MapEntry> {

        MapManager activity;
        ArrayList<MapEntry> entries;
        boolean isVectorList;
        String usgsTopoLabel;
        String usgsTopoImageryLabel;
        String canadaTopoLabel;
        String noaaChartsLabel;
        String worldAtlasLabel;
        String nasaSatelliteLabel;
        String cycleMapLabel;
        String noaaEncLabel;

        /**
         * Shared by all rows and overwritten on each getView call, so every branch below must set
         * it, including the empty fallback.
         */
        String currentLabel = "";

        MapListAdapter(MapManager activity, ArrayList<MapEntry> entries, boolean isVectorList) {
            // The resource ids give ArrayAdapter a default row, but getView below inflates and
            // fills rows itself.
            super(activity, R.layout.map_manager_row_source, R.id.rowlayout, entries);
            this.activity = activity;
            this.entries = entries;
            this.isVectorList = isVectorList;
            // Labels are read once here rather than on every row.
            usgsTopoLabel = activity.getString(R.string.usgs_topo);
            usgsTopoImageryLabel = activity.getString(R.string.usgs_topoimagery);
            canadaTopoLabel = activity.getString(R.string.canada_toporama);
            noaaChartsLabel = activity.getString(R.string.noaa_nautical_charts);
            worldAtlasLabel = activity.getString(R.string.mapquest_osm);
            nasaSatelliteLabel = activity.getString(R.string.mapquest_aerial);
            cycleMapLabel = activity.getString(R.string.cycle_map);
            noaaEncLabel = activity.getString(R.string.noaa_nautical_charts_enc);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            RowViews rowViews;

            // A recycled row already carries its RowViews tag, so inflation and findViewById
            // happen only for new rows.
            if (v == null) {
                rowViews = new RowViews();
                LayoutInflater vi = LayoutInflater.from(activity);
                v = vi.inflate(R.layout.map_manager_row_source, null);
                TextView name = v.findViewById(R.id.rowlayout);
                TextView file_size = v.findViewById(R.id.file_size);
                rowViews.nameView = name;
                rowViews.sizeView = file_size;
                v.setTag(rowViews);
            } else {
                rowViews = (RowViews) convertView.getTag();
            }

            rowViews.nameView.setText(entries.get(position).title);

            // Vector rows show only the size, e.g. "12.5 MB".
            if (isVectorList) {
                rowViews.sizeView.setText(entries.get(position).sizeMb + " MB");
            } else {
                // The first matching folder name wins; e.g. a path under a CycleMap folder gives
                // the cycle map label and a line such as "3.07 MB  |  " followed by that label.
                String pathString = entries.get(position).path;
                if (pathString.contains("CycleMap")) {
                    currentLabel = cycleMapLabel;
                } else if (pathString.contains("ToporamaCanada")) {
                    currentLabel = canadaTopoLabel;
                } else if (pathString.contains("NASA-SatelliteImagery")) {
                    currentLabel = nasaSatelliteLabel;
                } else if (pathString.contains("WorldAtlas")) {
                    currentLabel = worldAtlasLabel;
                } else if (pathString.contains("NOAA_Charts")) {
                    currentLabel = noaaChartsLabel;
                } else if (pathString.contains("NOAA_ENC")) {
                    currentLabel = noaaEncLabel;
                } else if (pathString.contains("USGSTopoMap")) {
                    currentLabel = usgsTopoLabel;
                } else if (pathString.contains("USGSTopoImagery")) {
                    currentLabel = usgsTopoImageryLabel;
                } else {
                    // MBTiles files and unknown folders get no label, leaving only the separator
                    // after the size.
                    currentLabel = "";
                }
                rowViews.sizeView.setText(entries.get(position).sizeMb + " MB  |  " + currentLabel);
            }
            return v;
        }
    }

    private static class RowViews {
        public TextView nameView;
        public TextView sizeView;
    }

    /**
     * Rebuilds both lists from storage. Each click listener receives the same list object as its
     * adapter, so a tapped position indexes the entry shown on screen. Raster entries list GEMF
     * files first, then MBTiles files.
     */
    final void reloadMapLists() {
        // Displays list of raster maps
        ListView listView1 = findViewById(R.id.list_raster_maps);
        ArrayList<MapEntry> entries = new ArrayList<>();
        entries.addAll(listGemfMaps());
        entries.addAll(listMbTilesMaps());
        listView1.setOnItemClickListener(new RasterMapClickListener(this, entries));
        MapListAdapter adapter1 = new MapListAdapter(this, entries, false);
        listView1.setAdapter(adapter1);

        // Displays list of vector maps
        ArrayList<MapEntry> entries2 = listDownloadedMaps();
        // Vector maps come from the Maps folder in the app's external storage.
        ListView listView2 = findViewById(R.id.list_vector_maps);
        listView2.setOnItemClickListener(new VectorMapClickListener(this, entries2));
        MapListAdapter adapter2 = new MapListAdapter(this, entries2, true);
        listView2.setAdapter(adapter2);
    }

    /**
     * Called by RenameMapListener when the new name field is empty.
     */
    final void showNameRequiredDialog() {
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
        aBuilder.setTitle(R.string.app_name);
        aBuilder.setMessage(R.string.enter_a_name);
        aBuilder.setNeutralButton(R.string.ok, (dialog1, which1) -> dialog1.dismiss());
        aBuilder.show();
    }

    /**
     * Asks the import service, through a local broadcast, to stop, and hides the scrim at once
     * without waiting for the service to answer.
     */
    public void cancelMbtilesTransfer(View v) {
        Intent startCancel = new Intent("polrs_cancl_mbtransf");
        LocalBroadcastManager.getInstance(this).sendBroadcast(startCancel);
        findViewById(R.id.mbtiles_copy_scrim).setVisibility(View.GONE);
    }

    /**
     * Click handler that opens the map type chooser.
     */
    public void downloadMap(View v) {
        MapTileHelper.showMapTypeDialog(this);
    }

    /**
     * Returns one entry per file ending in "gemf" found exactly one folder below osmdroid/tiles in
     * the app's external storage; deeper folders and files directly in tiles are not scanned.
     */
    public ArrayList<MapEntry> listGemfMaps() {
        String mapDirPath = "osmdroid/tiles";
        ArrayList<MapEntry> pathList = new ArrayList<>();
        File mapDir = getExternalFilesDir(mapDirPath);
        // A missing tiles folder or an empty one gives an empty list.
        if (!mapDir.exists()) {
            return pathList;
        }
        File[] mapDirs = mapDir.listFiles();
        if (mapDirs == null || mapDirs.length == 0 ) {
            return pathList;
        }
        for (File subDir : mapDirs) {
            File[]mapFiles = subDir.listFiles();
            if (mapFiles == null || mapFiles.length == 0) {
                continue;
            }
            for (File file : mapFiles) {
                // Only the ending of the name is checked, without a dot.
                if (file.getName().endsWith("gemf")) {
                    // Paths that belong to the other navigator package are left out; the check is
                    // case-insensitive.
                    if (!file.getAbsolutePath().toLowerCase().contains("com.torlenex.android.gpswaypointsnavigator")) {
                        // Size in MB to two places: 1,500,000 bytes gives 150,000,000 / 1,048,576
                        // ≈ 143.05, rounded to 143, divided by 100.0 to 1.43.
                        pathList.add(new MapEntry(file.getName(), file.getAbsolutePath(), (int) Math.round(file.length() * 100L / 1048576.0) / 100.0));
                    }
                }
            }
        }
        return pathList;
    }

    /**
     * Lists vector maps in the app's Maps folder whose file names appear in DownloadedMapCatalog's
     * lookup table; files with unknown names are ignored, and storage that is not mounted gives an
     * empty list.
     */
    public ArrayList<MapEntry> listDownloadedMaps() {
        ArrayList<MapEntry> pathList = new ArrayList<>();
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File mapDir = getExternalFilesDir("Maps");
            String target = mapDir.getAbsolutePath();
            String[] fileNames = mapDir.list();
            if (fileNames != null && fileNames.length > 0) {
                int fileCount = 0;
                ArrayList<Integer> inputKeyInts = new ArrayList<>();
                // Maps a string resource id to the file name that map is saved under.
                HashMap<Integer, String> file_lookup_table = DownloadedMapCatalog.getFileLookupTable();
                // Region names keyed to the same resource ids, used here only to build the name of
                // a zip archive for the map.
                TreeMap<String, Integer> maps = new RegionCatalog().getAllRegions();

                // Reverse lookup from each file name to its resource id; fileCount ends equal to
                // the number of ids collected.
                for (int i = 0; i < fileNames.length; i++) {
                    Integer key = findResourceIdByFileName(file_lookup_table, fileNames[i]);
                    if (key != null) {
                        fileCount++;
                        inputKeyInts.add(key);
                    }
                }

                if (fileCount > 0) {
                    for (Integer temp : inputKeyInts) {
                        // Gives "unclassified" for a null id and null when no region has this id.
                        String mapName = findMapNameByResourceId(maps, temp);
                        mapName += ".zip";

                        // If a zip archive named after the region is still present in the folder,
                        // the map is left out of the list.
                        File testForZipFile = new File(target + File.separator + mapName);
                        if (!testForZipFile.exists()) {
                            // The row title comes from the resource id, not from the file or
                            // region name.
                            mapName = getString(temp);
                            File tempFile = new File(target + File.separator + file_lookup_table.get(temp));
                            // Size stays 0 when the catalog file is absent, so the row shows 0.0
                            // MB.
                            long tempLong = 0;
                            if (tempFile.exists()) {
                                tempLong = tempFile.length();
                            }
                            pathList.add(new MapEntry(mapName, target + File.separator + file_lookup_table.get(temp), (int) Math.round(tempLong * 100L / 1048576.0) / 100.0));
                        }
                    }
                }
            }
        }
        return pathList;
    }

    /**
     * Opens the chooser of downloaded maps when loadMapFiles reports any; otherwise it explains
     * why none can be shown and, when storage is mounted, offers to open MapDownloader.
     */
    public void showDownloadPrompt() {
        MapChooserDialog chooser = new MapChooserDialog(this, 3, null, null, null);
        // Must return true before setUpList and show are called.
        boolean filesExist = chooser.loadMapFiles();
        if (filesExist) {
            chooser.setUpList();
            chooser.show();
        } else {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                androidx.appcompat.app.AlertDialog.Builder aBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
                aBuilder.setTitle(R.string.app_name);
                aBuilder.setMessage(R.string.there_are_no_maps);
                aBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(MapManager.this, MapDownloader.class);
                        MapManager.this.startActivity(intent);
                    }
                });
                aBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
                aBuilder.show();
            } else {
                // Storage is not mounted: only an informational dialog, with no route to the
                // downloader.
                androidx.appcompat.app.AlertDialog.Builder aBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
                aBuilder.setTitle(R.string.app_name);
                aBuilder.setMessage(R.string.sd_card_required_for_download);
                aBuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
                aBuilder.show();
            }
        }
    }

    /**
     * Handles the document picker result for MBTiles import; every other request code only reloads
     * the lists.
     */
    @Override
    public void onActivityResult(int requestCodeInt, int resultCodeInt, Intent dataIntent) {
        super.onActivityResult(requestCodeInt, resultCodeInt, dataIntent);
        if (requestCodeInt != MBTILES_FILE_SELECT_CODE) {
            reloadMapLists();
        }
        // With no data intent nothing happens for the import request.
        if (requestCodeInt == MBTILES_FILE_SELECT_CODE && dataIntent != null) {
            Uri selectedFileUri = dataIntent.getData();
            if (selectedFileUri == null) {
                return;
            }
            // The checks below look at the text of the URI's path, not at the file's contents.
            String urlPath = selectedFileUri.getPath();

            // Case-insensitive extension check; anything else gets a dialog and the import stops.
            if (!urlPath.toLowerCase().endsWith(".mbtiles")) {
                androidx.appcompat.app.AlertDialog.Builder aBuilder = new androidx.appcompat.app.AlertDialog.Builder(MapManager.this);
                aBuilder.setTitle(R.string.app_name);
                aBuilder.setIcon(R.drawable.icon);
                aBuilder.setMessage(R.string.not_mbtiles_file);
                aBuilder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
                aBuilder.show();
                return;
            }

            // Makes sure the app's mbtiles folder exists
            getExternalFilesDir("mbtiles").getAbsolutePath();
            // A file picked from the app's own mbtiles folder has already been imported, so only a
            // dialog is shown.
            if (selectedFileUri.getPath().contains("com.torlenex.android.polarisnavigation/files/mbtiles")) {
                androidx.appcompat.app.AlertDialog.Builder aBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
                aBuilder.setTitle(R.string.app_name);
                aBuilder.setMessage(R.string.mbtiles_file_already_added);
                aBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                aBuilder.show();
                return;
            }

            DocumentFile file = DocumentFile.fromSingleUri(this, selectedFileUri);
            String message;
            double liveSize;
            // Here the rounded value is kept in hundredths and divided when formatted: 1,500,000
            // bytes gives 143, shown as "1.43".
            liveSize = Math.round(file.length() * 100L / 1048576.0);
            message = String.valueOf(liveSize / 100.0);

            ProgressBar mbtilesProgress = findViewById(R.id.mbtiles_progress_bar);
            TextView progressReport = findViewById(R.id.progress_report);
            progressReport.setText("");
            progressReport.setVisibility(View.VISIBLE);
            mbtilesProgress.setProgress(0);
            // Initial text such as "0/1.43 MB"; later text comes from ProgressReceiver.
            progressReport.setText("0/" + message + " MB");
            // The scrim stays visible until a broadcast with scrim -1 arrives or the user cancels.
            findViewById(R.id.mbtiles_copy_scrim).setVisibility(View.VISIBLE);

            // The service is addressed by explicit component and receives the picked URI under
            // "mbtiles_uri".
            Intent serviceIntent = new Intent();
            serviceIntent.putExtra("mbtiles_uri", selectedFileUri);
            serviceIntent.setComponent(new ComponentName("com.torlenex.android.polarisnavigation", "com.torlenex.android.polarisnavigation.ImportMbTilesFileService"));
            // From API 26 the service is started with startForegroundService, which requires it to
            // enter the foreground soon after starting.
            if (Build.VERSION.SDK_INT >= 26){
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }
    }
    /**
     * Sets up the layout. Import UI and ProgressReceiver exist only on API 30 and up. Below that
     * progressReceiver stays null, and onCreate and onDestroy skip it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_manager_layout);

        // Import button, notification channel and progress receiver are set up only on API 30 and
        // up.
        if (Build.VERSION.SDK_INT >= 30) {
            findViewById(R.id.select_mbtiles).setVisibility(View.VISIBLE);
            ImportMbTilesFileService.createNotificationChannel4(this);
            progressReceiver = new ProgressReceiver(this);
            LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, new IntentFilter("polrs_mbtiles_update_prog"));
        }
        // Registration waits for onResume.
        refreshReceiver = new RefreshReceiver(this);
    }

    @Override
    public void onDestroy() {
        // Null below API 30, where it was never registered.
        if (progressReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        }
        super.onDestroy();
    }

    /**
     * The refresh receiver lives only between onResume and onPause, and the progress receiver
     * from onCreate to onDestroy. Changes made while paused are picked up by the reload in
     * onResume.
     */
    @Override
    public void onPause() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before the reload, so a file copy that finishes from now on triggers another
        // rescan.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("torlenex_file_copied"));

        reloadMapLists();
    }

    /**
     * Opens the system document picker for any file type; the .mbtiles check happens after
     * selection, in onActivityResult.
     */
    public void selectMbTilesMap(View v) {
        String state = Environment.getExternalStorageState();
        // A dialog is shown instead of the picker when external storage is not mounted.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            AlertDialog.Builder aBuilder1 = new AlertDialog.Builder(this);
            aBuilder1.setMessage(R.string.cannot_read_sd_card);
            aBuilder1.setPositiveButton(R.string.dismiss, (dialog, which) -> dialog.dismiss());
            aBuilder1.show();
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, MBTILES_FILE_SELECT_CODE);
        }
    }

    /**
     * Click handler for the waypoint viewer buttons, chosen by view id. Each case stores its map
     * type in map_pref with commit, which writes synchronously, so the viewer started next reads
     * the new value. Only view_google opens ViewAllWaypointsII, view_downloaded opens the
     * downloaded map prompt, and unknown ids do nothing.
     */
    public void viewAllWaypoints(View v) {
        Intent viewAllWaypoints;
        switch (v.getId()) {
            case R.id.view_downloaded:
                showDownloadPrompt();
                break;
            case R.id.view_google:
                viewAllWaypoints = new Intent(this, ViewAllWaypointsII.class);
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("map_pref", "googlemap")
                        .commit();
                startActivity(viewAllWaypoints);
                break;
            case R.id.view_hike_bike:
                viewAllWaypoints = new Intent(this, OsmdroidViewAllWaypointsII.class);
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("map_pref", "hikebike")
                        .commit();
                startActivity(viewAllWaypoints);
                break;
            case R.id.view_topo:
                viewAllWaypoints = new Intent(this, OsmdroidViewAllWaypointsII.class);
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("map_pref", "cycle")
                        .commit();
                startActivity(viewAllWaypoints);
                break;
            case R.id.view_natgeo:
                viewAllWaypoints = new Intent(this, OsmdroidViewAllWaypointsII.class);
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("map_pref", "nat_geo")
                        .commit();
                startActivity(viewAllWaypoints);
                break;
            case R.id.view_osm:
                viewAllWaypoints = new Intent(this, OsmdroidViewAllWaypointsII.class);
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("map_pref", "openstreetmap")
                        .commit();
                startActivity(viewAllWaypoints);
                break;
            case R.id.view_usgs:
                viewAllWaypoints = new Intent(this, OsmdroidViewAllWaypointsII.class);
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("map_pref", "usgstopo")
                        .commit();
                startActivity(viewAllWaypoints);
                break;
            case R.id.view_noaa:
                viewAllWaypoints = new Intent(this, OsmdroidViewAllWaypointsII.class);
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("map_pref", "noaa_nautical_charts_enc")
                        .commit();
                startActivity(viewAllWaypoints);
                break;
            case R.id.view_usgs_satellite:
                viewAllWaypoints = new Intent(this, OsmdroidViewAllWaypointsII.class);
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("map_pref", "usgstopoimagery")
                        .commit();
                startActivity(viewAllWaypoints);
                break;
            case R.id.view_canada:
                viewAllWaypoints = new Intent(this, OsmdroidViewAllWaypointsII.class);
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("map_pref", "canada_toporama")
                        .commit();
                startActivity(viewAllWaypoints);
                break;
            case R.id.view_world_atlas:
                viewAllWaypoints = new Intent(this, OsmdroidViewAllWaypointsII.class);
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("map_pref", "worldatlas")
                        .commit();
                startActivity(viewAllWaypoints);
                break;
            case R.id.view_nasa_satellite:
                viewAllWaypoints = new Intent(this, OsmdroidViewAllWaypointsII.class);
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("map_pref", "nasasatellite")
                        .commit();
                startActivity(viewAllWaypoints);
                break;
            case R.id.view_mbtiles:
                viewAllWaypoints = new Intent(this, OsmdroidViewAllWaypointsII.class);
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putString("map_pref", "mbtiles")
                        .commit();
                startActivity(viewAllWaypoints);
                break;
            default:
                break;
        }
    }
    /**
     * Recursively walks dir and adds every .mbtiles file to the given list, which it also returns,
     * so callers may pass an empty list and use the result. Paths of the other navigator package
     * and of osmdroid/tiles/labelsoverlay are skipped, compared in lower case. A null dir returns
     * the list unchanged.
     */
    private ArrayList<File> collectMbTilesFiles(File dir, ArrayList<File> listOfFilesToBeDeleted) {
        if (dir == null) {
            return listOfFilesToBeDeleted;
        }
        String tempAbsPath = dir.getAbsolutePath().toLowerCase();
        // Covers the case where the starting File is itself an .mbtiles file.
        if (tempAbsPath.endsWith(".mbtiles") && dir.isFile()) {
            if (!tempAbsPath.contains("com.torlenex.android.gpswaypointsnavigator") && !tempAbsPath.contains("osmdroid/tiles/labelsoverlay")) {
                listOfFilesToBeDeleted.add(dir);
            }
        }
        if (dir.isDirectory()) {
            File[] fileList = dir.listFiles();
            if (fileList != null && fileList.length > 0) {
                for (File child : fileList) {
                    if (child != null) {
                        tempAbsPath = child.getAbsolutePath().toLowerCase();

                        if (tempAbsPath.endsWith(".mbtiles") && child.isFile()) {
                            if (!tempAbsPath.contains("com.torlenex.android.gpswaypointsnavigator") && !tempAbsPath.contains("osmdroid/tiles/labelsoverlay")) {
                                listOfFilesToBeDeleted.add(child);
                            }
                        }

                        // Child directories recurse; their files are checked in the loop of that
                        // call, and a directory never passes isFile, so no file is added twice.
                        if (child.isDirectory()) {
                            collectMbTilesFiles(child, listOfFilesToBeDeleted);
                        }
                    }
                }
            }
        }
        return listOfFilesToBeDeleted;
    }

    /**
     * Exact string match, linear in the list size; a null or empty list gives false.
     */
    public boolean containsPath(ArrayList<String> list, String pathName) {
        if (list == null || list.size() == 0) {
            return false;
        }
        for (String tempString : list) {
            if (pathName.equals(tempString)) {
                return true;
            }
        }
        return false; // if conditions are not met
    }

    /**
     * Collects MBTiles entries from two places: below API 30 the whole external storage tree, and
     * on every API level the app's external files folder.
     */
    private ArrayList<MapEntry> listMbTilesMaps() {
        ArrayList<MapEntry> mbTileFileArray = new ArrayList<>();
        ArrayList<File> externalSdCardFiles = null;
        // From API 30 only the app folder is scanned, so files elsewhere appear only after import.
        if (Build.VERSION.SDK_INT < 30) {
            externalSdCardFiles = new ArrayList<>();
            File externalSdDir = Environment.getExternalStorageDirectory();
            externalSdCardFiles = collectMbTilesFiles(externalSdDir, externalSdCardFiles);
        }

        ArrayList<File> thisAppSpecificDirectoryFiles = new ArrayList<>();
        File thisAppSpecificDirectory = getExternalFilesDir(null);
        thisAppSpecificDirectoryFiles = collectMbTilesFiles(thisAppSpecificDirectory, thisAppSpecificDirectoryFiles);

        // Paths already found by the storage-wide scan; an app folder file with the same path is
        // not listed again.
        ArrayList<String> pathStringsOfexternalSdCardFiles = new ArrayList<>();
        if (externalSdCardFiles != null && externalSdCardFiles.size() > 0) {
            String tempAbsPath;
            for (File file : externalSdCardFiles) {
                tempAbsPath = file.getAbsolutePath();
                mbTileFileArray.add(new MapEntry(file.getName(), tempAbsPath, (int) Math.round(file.length() * 100L / 1048576.0) / 100.0));
                pathStringsOfexternalSdCardFiles.add(tempAbsPath);
            }
        }

        for (File file : thisAppSpecificDirectoryFiles) {
            String tempAbsPath = file.getAbsolutePath();
            if (!containsPath(pathStringsOfexternalSdCardFiles, tempAbsPath)) {
                mbTileFileArray.add(new MapEntry(file.getName(), tempAbsPath, (int) Math.round(file.length() * 100L / 1048576.0) / 100.0));
            }
        }
        return mbTileFileArray;
    }

    /**
     * Returns the key of the first entry whose value equals valueToFind, or null. HashMap order is
     * unspecified, so with duplicate values the key returned is not fixed. valueToFind must not be
     * null.
     */
    public Integer findResourceIdByFileName(HashMap<Integer, String> map, String valueToFind) {
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            if (valueToFind.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Reverse lookup in a region map: a null id gives "unclassified", an id with no region gives
     * null, otherwise the first matching name in sorted key order.
     */
    public String findMapNameByResourceId(TreeMap<String, Integer> maps, Integer valueToFind) {
        if (valueToFind == null) {
            return "unclassified";
        }
        for (Map.Entry<String, Integer> entry : maps.entrySet()) {
            if (valueToFind.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
}
