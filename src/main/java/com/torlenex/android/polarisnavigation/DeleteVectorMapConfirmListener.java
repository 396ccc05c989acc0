/*
 * Deletes a vector map file after the user confirms, then shows a toast and rebuilds the lists;
 * unlike raster deletion, no database row or companion file is touched.
 */
package com.torlenex.android.polarisnavigation;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;

class DeleteVectorMapConfirmListener implements DialogInterface.OnClickListener {

    final VectorMapActionListener actionListener;

    DeleteVectorMapConfirmListener(VectorMapActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        String mapPathHolder = ((MapManager.MapEntry) actionListener.clickListener.entries.get(actionListener.position)).path;
        File mapFile = new File(mapPathHolder);
        // If the file no longer exists, the dialog just closes with no toast and no reload.
        if (mapFile.exists()) {
            mapFile.delete();
            Toast.makeText(actionListener.clickListener.manager,
                    actionListener.clickListener.manager.getString(R.string.map_deleted),
                    Toast.LENGTH_LONG).show();
            actionListener.clickListener.manager.reloadMapLists();
        }
    }
}
