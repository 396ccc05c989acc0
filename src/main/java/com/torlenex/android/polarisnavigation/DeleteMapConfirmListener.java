/*
 * Deletes a raster map after the user confirms, removing its file, any companion labels file and
 * its RASTERMAPS row, then shows a toast and rebuilds the map lists through the activity it
 * reaches via the action listener.
 */
package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import java.io.File;

class DeleteMapConfirmListener implements DialogInterface.OnClickListener {

    /**
     * Supplies both the entry list and the row position chosen in the options dialog, so the entry
     * deleted is the one the user tapped.
     */
    final RasterMapActionListener actionListener;

    DeleteMapConfirmListener(RasterMapActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        String mapPathHolder = ((MapManager.MapEntry) actionListener.clickListener.entries
                .get(actionListener.position)).path;
        File mapFile = new File(mapPathHolder);
        // When the file is already gone nothing else runs: no row removal, no toast and no reload.
        if (mapFile.exists()) {
            mapFile.delete();
            // A NASA imagery map has a labels file at the same path with only that folder name
            // swapped, and that file is removed too.
            if (mapPathHolder.contains("NASA-SatelliteImagery")) {
                File reference = new File(mapPathHolder.replace("NASA-SatelliteImagery", "LabelsOverlay"));
                if (reference.exists()) {
                    reference.delete();
                }
            }
            SQLiteDatabase db99 = actionListener.clickListener.manager.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
            // Creating the table first keeps the delete from failing on a database that has no
            // RASTERMAPS table yet.
            db99.execSQL("CREATE TABLE IF NOT EXISTS RASTERMAPS " +
                    "(MapName TEXT, MapCenterLatitude FLOAT, MapCenterLongitude FLOAT, MaximumZoom INTEGER, TimeStamp INTEGER)");
            String stringForDelete = ((MapManager.MapEntry) actionListener.clickListener.entries
                    .get(actionListener.position)).title;
            // Rows are keyed by the title without its extension, e.g. "Trail.gemf" gives "Trail",
            // so the title must contain a dot.
            stringForDelete = stringForDelete.substring(0, stringForDelete.lastIndexOf("."));
            db99.delete("RASTERMAPS", "MapName = ?", new String[]{stringForDelete});
            db99.close();
            Toast.makeText(actionListener.clickListener.manager,
                    actionListener.clickListener.manager.getString(R.string.map_deleted),
                    Toast.LENGTH_LONG).show();
            actionListener.clickListener.manager.reloadMapLists();
        }

    }
}
