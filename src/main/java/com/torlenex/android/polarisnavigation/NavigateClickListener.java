/*
 * Starts directions to one tapped venue, then closes the dialog that offered the choice.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Dialog;
import android.view.View;

class NavigateClickListener implements View.OnClickListener {
    final int position;
    final PlaceItemListener itemListener;
    final Dialog dialog;

    NavigateClickListener(PlaceItemListener itemListener, int position, Dialog dialog) {
        this.itemListener = itemListener;
        this.position = position;
        this.dialog = dialog;
    }



    @Override
    public void onClick(View v) {
        // Coordinates come from activity.venues at the captured position and go to the search
        // task's openDirections.
        itemListener.searchTask.openDirections(itemListener.activity.venues[position].latitude, itemListener.activity.venues[position].longitude);
        dialog.dismiss();
    }
}
