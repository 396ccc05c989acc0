package com.torlenex.android.polarisnavigation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.f_2;
import java.lang.ref.WeakReference;

/**
 * Shows a trail on a Google map. The context menu either changes the Google map type in place or
 * saves a map preference and hands the trail over to OsmdroidTrailII.
 */
public class TrailII extends AppCompatActivity implements OnMapReadyCallback, LocationListener, SensorEventListener,
GoogleMap.b_2, GoogleMap.g_2, GoogleMap.f_2, GoogleMap.h,
FontSizeDialog.OnArrowVisibilityListener,
FontSizeDialog.OnLayoutRefreshListener,
MapViewListener, f_2 {

    public String trailName;
    public String tableName;
    private SharedPreferences preferences;

    // main views
    private MapView mapView;
    private TextView infoText;
    private GoogleMap googleMap; // Google map
    private View infoOverlay;
    public String declinationMode;
    private int pointCount;
    private int mapOrientation = 0;
    private boolean autoCenterOn = false;
    private long lastUpdateTime2 = 0L;

    // Starts the activity's fade animation on each of the given views and clears the animating flag.
    private static class ViewAnimationRunnable implements Runnable {
        private WeakReference<TrailII> activityRef;
        private WeakReference<View[]> viewsRef;

        public ViewAnimationRunnable(TrailII activity, View[] views) {
            viewsRef = new WeakReference<>(views);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            TrailII activity = activityRef.get();
            View[] views = viewsRef.get();
            if (activity != null && views != null) {
                for (View view : views) {
                    if (view != null) {
                        view.startAnimation(activity.fadeAnimation2);
                    }
                }
                // Cleared only after every non-null view has been given the fade, and only when
                // both references are still alive.
                activity.animating = false;
            }
        }
    }

    /**
     * Nothing is handled until the Google map exists, including choices that leave this screen,
     * and the item is still reported as consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        //Map each MenuItem in Context Menu to the responsible command. This is where non-google maps
        //are invoked.

        if (googleMap == null) return true;

        // This local variable shadows the preferences field; every choice is saved to the default
        // shared preferences.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


        Intent intent;
        Bundle extras;

        // Branches that return true have fully handled the item; branches that break fall through
        // to the superclass, whose return value is then passed back.
        switch (item.getItemId()) {

            case R.id.google_map:
                googleMap.setMapType(1);
                // The stored value is the same map-type constant given to setMapType (1 normal, 2
                // satellite, 3 terrain, 4 hybrid), so it can be read back and applied directly.
                preferences.edit().putInt("google_map_type", 1).commit();
                return true;

            case R.id.google_map_satellite:
                // Changing the Google map type keeps this activity open; only the saved preference
                // and the visible map change.
                googleMap.setMapType(2);
                preferences.edit().putInt("google_map_type", 2).commit();
                return true;
            case R.id.google_map_hybrid:
                googleMap.setMapType(4);
                preferences.edit().putInt("google_map_type", 4).commit();
                return true;
            case R.id.google_map_terrain:
                googleMap.setMapType(3);
                preferences.edit().putInt("google_map_type", 3).commit();
                return true;

            // Every switch to OsmdroidTrailII passes the same four extras: trailName, tableName,
            // zoom_level and autoCenterOn.
            case R.id.hikebike:

                preferences.edit().putString("map_pref", "hikebike").commit();
                // commit writes synchronously, so map_pref is already stored when the new activity
                // starts; finish then removes this screen so Back does not return to the Google
                // map.
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                // Zoom is a float and is truncated, not rounded, so 14.7 becomes 14.
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            case R.id.noaa_nautical_charts:
                // Nautical chart choices set two preferences with two separate commits, so a
                // failure between them can leave the marine flag set while map_pref keeps its old
                // value.
                preferences.edit().putBoolean("marine_navigation_pref", true).commit();
                preferences.edit().putString("map_pref", "noaa_nautical_charts").commit();
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            case R.id.noaa_nautical_charts_enc:
                preferences.edit().putBoolean("marine_navigation_pref", true).commit();
                preferences.edit().putString("map_pref", "noaa_nautical_charts_enc").commit();
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            case R.id.mb_tiles:

                // MBTiles files are only looked for while external storage reports MEDIA_MOUNTED;
                // in any other state the user is told a card is required.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                    // When no MBTiles files are found, nothing is shown and the activity stays
                    // open; the item still falls through to the superclass.
                    if (hasMbtilesFiles()) {

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("map_pref", "mbtiles");
                        editor.commit();

                        intent = new Intent(this, OsmdroidTrailII.class);
                        extras = new Bundle();
                        extras.putString("trailName", trailName);
                        extras.putString("tableName", tableName);
                        extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                        extras.putBoolean("autoCenterOn", autoCenterOn);
                        intent.putExtras(extras);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // This branch builds the framework AlertDialog, while the downloaded-maps
                    // branch builds the AppCompat one.
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.sd_card_required_for_download);
                    builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            return;
                        }
                    });
                    builder.show();
                }
                break;

            case R.id.downloadedmaps:

                // A storage state other than MEDIA_MOUNTED shows the storage-required message, and
                // no chooser is built.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    MapChooserDialog mapChooser = new MapChooserDialog(this, 4, null, trailName, tableName);
                    boolean mapsAvailable;
                    // loadMapFiles must run before setUpList, because its result decides whether
                    // the chooser is shown at all.
                    mapsAvailable = mapChooser.loadMapFiles();

                    if (mapsAvailable) {
                        mapChooser.setUpList();
                        mapChooser.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.app_name);
                        builder.setMessage(R.string.there_are_no_maps);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Accepting opens the map downloader and closes this activity, so
                                // the trail view is not resumed afterwards.
                                Intent intent = new Intent(TrailII.this, MapDownloader.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                        // Cancelling only closes the dialog and leaves the current map as it was.
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                return;
                            }
                        });
                        builder.show();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.sd_card_required_for_download);
                    builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            return;
                        }
                    });
                    builder.show();
                }
                break;

            case R.id.usgstopo:

                preferences.edit().putString("map_pref", "usgstopo").commit();
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            case R.id.operational_charts:

                preferences.edit().putString("map_pref", "operational_charts").commit();
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            case R.id.usgstopoimagery:

                preferences.edit().putString("map_pref", "usgstopoimagery").commit();
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            case R.id.openstreetmap:

                preferences.edit().putString("map_pref", "openstreetmap").commit();
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            case R.id.cycle:

                preferences.edit().putString("map_pref", "cycle").commit();
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            case R.id.worldatlas:

                preferences.edit().putString("map_pref", "worldatlas").commit();
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            case R.id.nasasatellite:
                preferences.edit().putString("map_pref", "nasasatellite").commit();
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            case R.id.canada_toporama:
                preferences.edit().putString("map_pref", "canada_toporama").commit();
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            case R.id.nat_geo:
                preferences.edit().putString("map_pref", "nat_geo").commit();
                intent = new Intent(this, OsmdroidTrailII.class);
                extras = new Bundle();
                extras.putString("trailName", trailName);
                extras.putString("tableName", tableName);
                extras.putInt("zoom_level", googleMap != null ? (int) googleMap.getCameraPosition().zoom : 13);
                extras.putBoolean("autoCenterOn", autoCenterOn);
                intent.putExtras(extras);
                startActivity(intent);
                finish();
                return true;

            // Items not listed here go to the superclass.
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }
}
