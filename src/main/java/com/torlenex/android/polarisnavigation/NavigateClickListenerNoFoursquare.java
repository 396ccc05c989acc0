/*
 * Starts directions to one tapped place from the list handled by PlaceItemListenerNoFoursquare,
 * then closes its dialog.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Dialog;
import android.view.View;

class NavigateClickListenerNoFoursquare implements View.OnClickListener {
    final int position;
    final PlaceItemListenerNoFoursquare itemListener;
    final Dialog dialog;

    NavigateClickListenerNoFoursquare(PlaceItemListenerNoFoursquare itemListener, int position, Dialog dialog) {
        this.itemListener = itemListener;
        this.position = position;
        this.dialog = dialog;
    }



    @Override
    public void onClick(View v) {
        // Latitude and longitude are read from activity.venues at the stored position and passed
        // to openDirections on the listener's search task.
        itemListener.searchTask.openDirections(itemListener.activity.venues[position].latitude, itemListener.activity.venues[position].longitude);
        dialog.dismiss();
    }
}
