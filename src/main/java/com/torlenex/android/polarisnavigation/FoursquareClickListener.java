/*
 * Opens the Foursquare page of one tapped venue through an ACTION_VIEW intent, then closes the
 * dialog the button sits in.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

class FoursquareClickListener implements View.OnClickListener {
    final int position;
    final PlaceItemListener itemListener;
    final Dialog dialog;

    FoursquareClickListener(PlaceItemListener listener, int position, Dialog dialog) {
        this.itemListener = listener;
        this.position = position;
        this.dialog = dialog;
    }



    @Override
    public void onClick(View v) {
        // Open the venue's Foursquare page
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://foursquare.com/v/" + itemListener.activity.venues[position].id + "?ref=YOUR_FOURSQUARE_CLIENT_ID"));
        itemListener.activity.startActivity(i);
        dialog.dismiss();
    }
}
