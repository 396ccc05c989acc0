/*
 * Renames a raster map file to a cleaned-up form of the name typed in the rename dialog, renames a
 * NASA imagery map's labels file with it, and moves the map's RASTERMAPS row to the new name
 * before closing the dialog and reloading the lists.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import java.io.File;

class RenameMapListener implements View.OnClickListener {

    final RasterMapActionListener actionListener;
    final TextView nameField;
    final String originalPath;
    final String originalName;
    final Dialog renameDialog;

    RenameMapListener(RasterMapActionListener actionListener, TextView nameField, String originalPath,
                      String originalName, Dialog renameDialog) {
        this.actionListener = actionListener;
        this.nameField = nameField;
        this.originalPath = originalPath;
        this.originalName = originalName;
        this.renameDialog = renameDialog;
    }

    @Override
    public void onClick(View v) {
        String chunk = nameField.getText().toString();
        // An empty name shows a dialog and leaves the rename dialog open.
        if (chunk == null || chunk.length() == 0 || chunk.equals("")) {
            actionListener.clickListener.manager.showNameRequiredDialog();
            return;
        }
        // Quotes and commas are dropped and other characters are turned into underscores, so only
        // letters, digits, $, - and _ remain; e.g. "My (map).v2" becomes "My__map__v2".
        chunk = chunk.replace("'", "");
        chunk = chunk.replace("\"", "");
        chunk = chunk.replace(",", "");
        chunk = chunk.replace('(', '_');
        chunk = chunk.replace(')', '_');
        chunk = chunk.replace("/", "_");
        chunk = chunk.replace(".", "_");
        chunk = chunk.replace(" ", "_");
        chunk = chunk.replaceAll("[^a-zA-Z0-9$.-]", "_");

        String newPath = replaceName(originalPath, originalName, chunk);
        File oldFile = new File(originalPath);
        File newFile = new File(newPath);

        // A name already taken gets "$" appended until no file exists at the path, e.g. Trail,
        // Trail$, Trail$$.
        while (newFile.exists()) {
            chunk += "$";
            newPath = replaceName(originalPath, originalName, chunk);
            newFile = new File(newPath);
        }

        if (oldFile.exists()) {
            // If the main rename fails, nothing else changes and the dialog stays open.
            if (!oldFile.renameTo(newFile)) {
                return;
            }
            // The labels file sits in a LabelsOverlay folder in place of the imagery folder, under
            // the same name, so the same new name is applied there.
            if (originalPath.contains("NASA-SatelliteImagery")) {
                String tempString = originalPath.replace("NASA-SatelliteImagery",
                        "LabelsOverlay");
                File file7 = new File(tempString);
                if (file7.exists()) {
                    tempString = replaceName(tempString, originalName, chunk);
                    file7.renameTo(new File(tempString));
                }
            }

            SQLiteDatabase db9 = actionListener.clickListener.manager.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
            db9.execSQL("CREATE TABLE IF NOT EXISTS RASTERMAPS " +
                    "(MapName TEXT, MapCenterLatitude FLOAT, MapCenterLongitude FLOAT, MaximumZoom INTEGER, TimeStamp INTEGER)");
            ContentValues values = new ContentValues();
            values.put("MapName", chunk);
            // Rows are keyed by the name without extension, so the row follows the file; the new
            // key may include the appended $ characters.
            db9.update("RASTERMAPS", values,
                    "MapName =?", new String[]{originalName});
            db9.close();
            // Dismissed only when the old file existed and was renamed. Otherwise the dialog stays open.
            renameDialog.dismiss();
            actionListener.clickListener.manager.reloadMapLists();
        }

    }

    /**
     * Swaps the file name prefix: keeps everything up to the last separator, inserts replacement,
     * then whatever follows the first target.length() characters of the file name. E.g.
     * ("/t/Old.gemf", "Old", "New") gives "/t/New.gemf".
     */
    private static String replaceName(String source, String target, String replacement) {
        int index = source.lastIndexOf(File.separator) + 1;
        return source.substring(0, index) + replacement + source.substring(index + target.length());
    }
}
