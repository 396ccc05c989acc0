/*
 * Carries out the choice made in a vector map's options dialog: index 0 opens the map in
 * MapsforgeViewAllWaypoints3D and index 1 asks for delete confirmation, matching the order of the
 * options in VectorMapClickListener. The confirm listener receives this object and reads the entry
 * and position from it.
 */
package com.torlenex.android.polarisnavigation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

class VectorMapActionListener implements DialogInterface.OnClickListener {

    final VectorMapClickListener clickListener;
    /**
     * Index of the tapped row in clickListener.entries.
     */
    final int position;

    VectorMapActionListener(VectorMapClickListener clickListener, int position) {
        this.clickListener = clickListener;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int option) {
        Intent mapViewerIntent;
        switch (option) {
            case 1:
                dialog.dismiss();
                // Deletion is refused with a dialog while DownloadingAndUnzippingServiceII runs.
                if (PolarisMenuScreen.isServiceRunning(DownloadingAndUnzippingServiceII.class, clickListener.manager)) {

                    AlertDialog.Builder aBuilder2 = new AlertDialog.Builder(clickListener.manager);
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
                AlertDialog.Builder aBuilder2 = new AlertDialog.Builder(clickListener.manager);
                aBuilder2.setIcon(R.drawable.icon);
                aBuilder2.setTitle(R.string.confirm_delete_title);
                aBuilder2.setMessage(R.string.confirm_delete_title);
                aBuilder2.setPositiveButton(R.string.delete_map, new DeleteVectorMapConfirmListener(this));
                aBuilder2.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
                aBuilder2.show();
                // Returning here keeps control from reaching case 0 below.
                return;
            case 0:
                dialog.dismiss();
                String filePathHolder1 = ((MapManager.MapEntry) clickListener.entries.get(position)).path;
                // The viewer gets only the file name with its leading separator, e.g.
                // ".../Maps/file.ext" gives "/file.ext".
                filePathHolder1 = filePathHolder1.substring(filePathHolder1.lastIndexOf(File.separator));
                mapViewerIntent = new Intent(clickListener.manager, MapsforgeViewAllWaypoints3D.class);
                Bundle extras = new Bundle();
                extras.putString("mapName", filePathHolder1);
                mapViewerIntent.putExtras(extras);
                clickListener.manager.startActivity(mapViewerIntent);
                break;
        }
    }
}
