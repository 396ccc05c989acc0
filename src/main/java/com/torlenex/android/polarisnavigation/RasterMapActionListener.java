/*
 * Carries out the view, delete or rename choice made in a raster map's options dialog. The option
 * index follows the array built in RasterMapClickListener: 0 opens the map viewer, 1 asks for
 * delete confirmation through DeleteMapConfirmListener, and 2 opens a rename dialog handled by
 * RenameMapListener. Both follow-up listeners receive this object and read the entry list and
 * position from it. Viewing reads the saved center and zoom for the map from the RASTERMAPS table
 * in waypointDb.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

class RasterMapActionListener implements DialogInterface.OnClickListener {

    /**
     * Gives access to the activity and to the entry list shown by the adapter.
     */
    final RasterMapClickListener clickListener;
    /**
     * Index into clickListener.entries of the tapped row; it is valid only while that list is
     * unchanged.
     */
    final int position;

    RasterMapActionListener(RasterMapClickListener clickListener, int position) {
        this.clickListener = clickListener;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int option) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(clickListener.manager.getApplicationContext());
        // Holds the path of a NOAA map that is still downloading, or "no_file".
        String noaaCurrentlyDownloading = prefs.getString("noaa_currently_downloading", "no_file");
        // Every option is refused for a map still being written, with a wait dialog instead.
        if (noaaCurrentlyDownloading.equals(((MapManager.MapEntry) clickListener.entries.get(position)).path)) {
            dialog.dismiss();
            androidx.appcompat.app.AlertDialog.Builder aBuilder = new androidx.appcompat.app.AlertDialog.Builder(clickListener.manager);
            aBuilder.setTitle(R.string.app_name);
            aBuilder.setIcon(R.drawable.icon);
            aBuilder.setMessage(R.string.wait_for_download_to_finish);
            aBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });
            aBuilder.show();
            return;
        }
        Intent mapViewerIntent;
        switch (option) {
            case 0:
                dialog.dismiss();
                Bundle extras = new Bundle();
                String pathString = ((MapManager.MapEntry) clickListener.entries.get(position)).path;
                // The map type is chosen from the folder name in the path and stored in map_pref
                // for the viewer; the first match wins.
                if (pathString.contains("CycleMap")) {
                    prefs.edit()
                            .putString("map_pref", "cycle")
                            .commit();
                } else if (pathString.contains("ToporamaCanada")) {
                    prefs.edit()
                            .putString("map_pref", "canada_toporama")
                            .commit();
                } else if (pathString.contains("NASA-SatelliteImagery")) {
                    prefs.edit()
                            .putString("map_pref", "nasasatellite")
                            .commit();
                } else if (pathString.contains("WorldAtlas")) {
                    prefs.edit()
                            .putString("map_pref", "worldatlas")
                            .commit();
                } else if (pathString.contains("NOAA_Charts")) {
                    prefs.edit()
                            .putString("map_pref", "noaa_nautical_charts")
                            .commit();
                } else if (pathString.contains("USGSTopoMap")) {
                    prefs.edit()
                            .putString("map_pref", "usgstopo")
                            .commit();
                } else if (pathString.contains("USGSTopoImagery")) {
                    prefs.edit()
                            .putString("map_pref", "usgstopoimagery")
                            .commit();
                } else if (pathString.contains("NOAA_ENC")) {
                    prefs.edit()
                            .putString("map_pref", "noaa_nautical_charts_enc")
                            .commit();
                } else {
                    // Any other path is treated as an MBTiles file, and the viewer is told to open
                    // it from this file system path.
                    prefs.edit()
                            .putString("map_pref", "mbtiles")
                            .commit();
                    extras.putBoolean("use_file_system_mbtiles", true);
                    extras.putString("file_system_mb_path", pathString);
                }
                // Sentinels meaning no saved values; if any is left unchanged, the viewer opens a
                // world view instead.
                double mapCenterLat = -999;
                double mapCenterLon = -999;
                int maximumZoom = -1;
                pathString = ((MapManager.MapEntry) clickListener.entries.get(position)).title;
                // The key is the title without its extension, the same key delete and rename use;
                // the title must contain a dot.
                pathString = pathString.substring(0, pathString.lastIndexOf("."));
                SQLiteDatabase db1 = clickListener.manager.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
                // Ensures the table exists so the query works on a fresh database.
                db1.execSQL("CREATE TABLE IF NOT EXISTS RASTERMAPS " +
                        "(MapName TEXT, MapCenterLatitude FLOAT, MapCenterLongitude FLOAT, MaximumZoom INTEGER, TimeStamp INTEGER)");
                Cursor cursor1 = db1.rawQuery("SELECT * FROM RASTERMAPS WHERE MapName = ?", new String[]{pathString});
                // Only the first matching row is used.
                if (cursor1.moveToFirst()) {
                    maximumZoom = cursor1.getInt(cursor1.getColumnIndex("MaximumZoom"));
                    mapCenterLat = cursor1.getDouble(cursor1.getColumnIndex("MapCenterLatitude"));
                    mapCenterLon = cursor1.getDouble(cursor1.getColumnIndex("MapCenterLongitude"));
                }

                cursor1.close();
                db1.close();
                if (mapCenterLat != -999 && mapCenterLon != -999 && maximumZoom != -1) {
                    // Opens two levels out from the saved maximum zoom, e.g. a saved 16 gives 14.
                    extras.putInt("centerZoom", maximumZoom - 2);
                    extras.putDouble("mapCenterLat", mapCenterLat);
                    extras.putDouble("mapCenterLon", mapCenterLon);
                } else {
                    extras.putBoolean("showWorld", true);
                }

                mapViewerIntent = new Intent(clickListener.manager, OsmdroidViewAllWaypointsII.class);
                mapViewerIntent.putExtras(extras);
                clickListener.manager.startActivity(mapViewerIntent);
                break;
            case 1:
                dialog.dismiss();
                // Deletion is refused with a dialog while TileDownloadingService runs.
                if (PolarisMenuScreen.isServiceRunning(TileDownloadingService.class, clickListener.manager)) {

                    android.app.AlertDialog.Builder aBuilder2 = new android.app.AlertDialog.Builder(clickListener.manager);
                    aBuilder2.setTitle(R.string.app_name);
                    aBuilder2.setMessage(R.string.unable_to_delete_while_downloading);
                    aBuilder2.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
                    aBuilder2.show();

                    return;
                }
                android.app.AlertDialog.Builder aBuilder2 = new android.app.AlertDialog.Builder(clickListener.manager);
                aBuilder2.setIcon(R.drawable.icon);
                aBuilder2.setTitle(R.string.confirm_delete_title);
                aBuilder2.setMessage(R.string.confirm_delete_title);
                // The confirm listener gets this object, so it deletes the entry at the same
                // position.
                aBuilder2.setPositiveButton(R.string.delete_map, new DeleteMapConfirmListener(this));
                aBuilder2.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
                aBuilder2.show();
                break;
            case 2:// Renames the map.
                // Renaming is also refused while tiles download, with a toast instead of a dialog.
                if (PolarisMenuScreen.isServiceRunning(TileDownloadingService.class, clickListener.manager)) {
                    Activity activity = clickListener.manager;
                    Toast.makeText(activity, activity.getString(R.string.waiting), Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                String originalPath = ((MapManager.MapEntry) clickListener.entries.get(position)).path;
                int index = originalPath.lastIndexOf(".");
                // The file name between the last separator and the last dot, e.g.
                // ".../CycleMap/Trail.gemf" gives "Trail".
                String originalName = originalPath.substring(originalPath.lastIndexOf(File.separator) + 1, index);
                Toast.makeText(clickListener.manager, originalName, Toast.LENGTH_LONG).show();
                Dialog renameDialog = new Dialog(clickListener.manager);
                // The window feature must be requested before setContentView, and the icon set
                // after it.
                renameDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                renameDialog.setContentView(R.layout.edit_waypoint);
                renameDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon); // Set icon of dialog.
                renameDialog.setTitle(clickListener.manager.getApplicationContext()
                        .getResources()
                        .getString(R.string.enter_new_name));
                // The waypoint edit layout is reused, with its text box prefilled with the current
                // name.
                TextView p = (TextView) renameDialog.findViewById(R.id.edit_waypoint_textbox);
                p.setText(originalName);
                Button saveButton =  (Button) renameDialog.findViewById(R.id.save_edited_waypoint);
                // The save button, not the dialog, drives the rename; RenameMapListener closes the
                // dialog itself on success.
                saveButton.setOnClickListener(new RenameMapListener(this, p, originalPath, originalName, renameDialog));
                renameDialog.show();
                break;
        }
    }
}
