/*
 * Opens a two-choice dialog, view then delete, for a tapped vector map; those indexes are what
 * VectorMapActionListener switches on, and the entry list is the same object the adapter shows.
 */
package com.torlenex.android.polarisnavigation;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

class VectorMapClickListener implements AdapterView.OnItemClickListener {

    final MapManager manager;
    final ArrayList entries;

    VectorMapClickListener(MapManager manager, ArrayList entries) {
        this.manager = manager;
        this.entries = entries;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(manager);
        aBuilder.setTitle(((MapManager.MapEntry) entries.get(position)).title);
        aBuilder.setIcon(R.drawable.icon);
        // Adding or reordering options here means changing the switch in VectorMapActionListener
        // too.
        String[] options = {manager.getString(R.string.view_map), manager.getString(R.string.delete_map)};
        aBuilder.setItems(options, new VectorMapActionListener(this, position));
        aBuilder.show();
    }
}
