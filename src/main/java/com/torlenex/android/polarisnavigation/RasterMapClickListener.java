/*
 * Opens an options dialog for a tapped raster map whose three choices, in the order view, delete
 * and rename, are the indexes RasterMapActionListener switches on.
 */
package com.torlenex.android.polarisnavigation;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

class RasterMapClickListener implements AdapterView.OnItemClickListener {

    final MapManager manager;
    /**
     * The same list object as the adapter's, so the tapped position picks the entry shown.
     */
    final ArrayList entries;

    RasterMapClickListener(MapManager manager, ArrayList entries) {
        this.manager = manager;
        this.entries = entries;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(manager);
        aBuilder.setTitle(((MapManager.MapEntry) entries.get(position)).title);
        aBuilder.setIcon(R.drawable.icon);
        // Adding or reordering options here means changing the switch in RasterMapActionListener
        // too.
        String[] options = {manager.getString(R.string.view_map), manager.getString(R.string.delete_map), manager.getString(R.string.rename)};
        aBuilder.setItems(options, new RasterMapActionListener(this, position));
        aBuilder.show();
    }
}
