/*
 * Shows a dialog for a tapped venue with navigate and Foursquare buttons. Each button gets its own
 * click listener sharing this listener, the position and the dialog.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

class PlaceItemListener implements AdapterView.OnItemClickListener {
    final MyPlacesMapII.FoursquareSearchTask searchTask;
    final MyPlacesMapII activity;

    PlaceItemListener(MyPlacesMapII.FoursquareSearchTask foursquareSearchTask, MyPlacesMapII mapActivity)  {
        this.searchTask = foursquareSearchTask;
        this.activity = mapActivity;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Show a dialog
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.phone_or_navigate_dialog);
        TextView name = dialog.findViewById(R.id.title);
        // The adapter position indexes activity.venues directly, so list rows must be in that
        // array's order.
        name.setText(activity.venues[position].name);
        ImageButton navigate = dialog.findViewById(R.id.navi);

        // -999 in either coordinate marks a venue with no location. The button is hidden, so the
        // listener attached below cannot fire.
        if (activity.venues[position].longitude == -999 || activity.venues[position].latitude == -999)  {
            navigate.setEnabled(false);
            navigate.setVisibility(View.GONE);
        }


        navigate.setOnClickListener(new NavigateClickListener(this, position, dialog));
        ImageButton fourSquare = dialog.findViewById(R.id.foursquare);

        // An empty id leaves no Foursquare page to open, so that button is hidden the same way.
        if (activity.venues[position].id.equals(""))  {
            fourSquare.setEnabled(false);
            fourSquare.setVisibility(View.GONE);
        }
        fourSquare.setOnClickListener(new FoursquareClickListener(this, position, dialog));
        dialog.show();
    }
}
