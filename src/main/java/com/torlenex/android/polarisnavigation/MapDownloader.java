/*
 * Builds a two-level list from the parsed catalogue: each key under "Country" becomes a group, and
 * the "State" of each entry beneath it becomes a child row. The raw category and state strings are
 * kept beside the adapter's rows, so a tap hands the service catalogue names even when the row
 * shows a translated name. The download itself runs in a separate service. This screen only starts
 * that service and turns the extras of its local progress broadcasts into a percentage on the bar
 * and the report line.
 */
package com.torlenex.android.polarisnavigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vector-map download screen. Lists the regions of the map catalogue (StateMapCatalog) under their
 * categories; a tapped region is downloaded and unzipped into Maps by
 * DownloadingAndUnzippingServiceII, whose progress broadcast is shown under the list.
 */
public class MapDownloader extends AppCompatActivity {

    /**
     * The raw strings share the adapter's indexes, so a tap at (groupPosition, childPosition)
     * finds its category and state. A category's entries are added only after its inner loop
     * finishes, which keeps all four lists aligned even if parsing stops partway.
     */
    private final ArrayList<String> categories = new ArrayList<>();
    private final ArrayList<ArrayList<String>> regions = new ArrayList<>();
    private ProgressBar progressBar;
    private TextView downloadReport;
    /**
     * Held in a field so that onPause unregisters the same instance that onResume registered.
     */
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showProgress(intent.getExtras());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_downloader);
        progressBar = findViewById(R.id.download_progress_bar);
        downloadReport = findViewById(R.id.download_report);

        // Rows show the region's translated name where RegionCatalog has one.
        TreeMap<String, Integer> names = new RegionCatalog().getAllRegions();
        ArrayList<HashMap<String, String>> groupRows = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> childRows = new ArrayList<>();
        try {
            // The catalogue is the fixed text embedded in StateMapCatalog, so it parses.
            JSONObject countries = new StateMapCatalog().parseCatalog().getJSONObject("Country");
            Iterator<String> keys = countries.keys();
            while (keys.hasNext()) {
                String category = keys.next();
                JSONArray states = countries.getJSONArray(category);
                ArrayList<String> categoryRegions = new ArrayList<>();
                ArrayList<HashMap<String, String>> rows = new ArrayList<>();
                for (int i = 0; i < states.length(); i++) {
                    String state = states.getJSONObject(i).getString("State");
                    categoryRegions.add(state);
                    // The lookup uses the raw state string; a state missing from RegionCatalog's
                    // map is shown as that string.
                    rows.add(row(names.containsKey(state) ? getString(names.get(state)) : state));
                }
                categories.add(category);
                regions.add(categoryRegions);
                groupRows.add(row(category));
                childRows.add(rows);
            }
        } catch (JSONException e) {
            // Categories completed before the failure stay listed, and the report line says the
            // map is not available.
            downloadReport.setText(R.string.map_not_available);
        }

        ExpandableListView list = findViewById(R.id.region_list);
        list.setAdapter(new SimpleExpandableListAdapter(this,
                groupRows, android.R.layout.simple_expandable_list_item_1, new String[]{"name"}, new int[]{android.R.id.text1},
                childRows, android.R.layout.simple_list_item_1, new String[]{"name"}, new int[]{android.R.id.text1}));
        list.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            startDownload(categories.get(groupPosition), regions.get(groupPosition).get(childPosition));
            return true;
        });
    }

    private static HashMap<String, String> row(String name) {
        HashMap<String, String> row = new HashMap<>();
        row.put("name", name);
        return row;
    }

    /**
     * One download at a time: the service holds a single region.
     */
    private void startDownload(String category, String region) {
        // While the service is still running, no second start is made and the user is told to
        // wait.
        if (PolarisMenuScreen.isServiceRunning(DownloadingAndUnzippingServiceII.class, this)) {
            downloadReport.setText(R.string.wait_for_download_to_finish);
            return;
        }
        Intent intent = new Intent(this, DownloadingAndUnzippingServiceII.class);
        intent.putExtra("tappedItem", region);
        intent.putExtra("tappedCategory", category);
        intent.putExtra("downloadDirectory", getExternalFilesDir(null).getAbsolutePath());
        // From API 26 the service is started as a foreground service, which must then call
        // startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // Resets a bar that an earlier download may have left at 100.
        progressBar.setProgress(0);
        downloadReport.setText(getString(R.string.downloading) + ": " + region);
    }

    /**
     * The service reports the download in bytes, then the unzipping in percent, or that the map is
     * not available.
     */
    private void showProgress(Bundle b) {
        if (b == null) {
            return;
        }
        // The checks run in a fixed order, so a bundle carrying several keys shows only the first
        // one that matches. A bundle with none of them, or with total_bytes of zero, leaves the
        // display unchanged.
        if (b.getBoolean("mapNotAvailable", false)) {
            progressBar.setProgress(0);
            downloadReport.setText(R.string.map_not_available);
        } else if (b.getBoolean("unzipComplete", false)) {
            progressBar.setProgress(100);
            downloadReport.setText(R.string.map_download_complete);
        } else if (b.containsKey("unzipProgress")) {
            progressBar.setProgress(b.getInt("unzipProgress"));
            downloadReport.setText(getString(R.string.unzipping) + " " + b.getInt("unzipProgress") + "%");
        } else if (b.getLong("total_bytes", 0) > 0) {
            // Multiplying in long before dividing keeps the whole percent: 3,000,000 of 12,000,000
            // bytes gives 300,000,000 / 12,000,000 = 25.
            int percent = (int) (b.getLong("bytes_downloaded", 0) * 100 / b.getLong("total_bytes"));
            progressBar.setProgress(percent);
            downloadReport.setText(getString(R.string.downloading) + " " + percent + "%");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Progress is received only while the screen is resumed. Broadcasts sent while it is
        // paused are missed, and the next one received brings the display up to date.
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver,
                new IntentFilter("com.torlenex.android.polarisnavigation.progressinfo"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        super.onPause();
    }
}
