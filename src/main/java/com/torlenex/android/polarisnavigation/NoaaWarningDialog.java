/*
 * Shows a modal warning dialog with a scrollable message and two choice buttons, in two variants
 * that share one layout and the same sizing steps. The first variant needs an Activity that is
 * also a Refreshable: its ENC button asks that activity to refresh, and either button then closes
 * the dialog. The second variant stores the chosen chart type under the "map_pref" preference and
 * then opens either the tile downloader or the map file chooser. Both variants make the dialog
 * non-cancelable, so only the buttons close it, and stretch it to 98% of the screen width after it
 * is shown.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.maps.tiles.Refreshable;

import org.osmdroid.views.MapView;

public abstract class NoaaWarningDialog {


    /**
     * The cast below requires activity to implement Refreshable; any other Activity fails with a
     * ClassCastException before the dialog is built. message is a string resource id, not text.
     */
    public static void showRasterWarningWithCallback(final Activity activity, final MapView map,
                                                     final int message) {

        final Refreshable refreshable = (Refreshable) activity;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        final int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        final Dialog dialog = new Dialog(activity);
        // Back presses and taps outside are ignored, so the user has to pick one of the two
        // buttons.
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.noaa_raster_warning_dialog);

        TextView tv = (TextView) dialog.findViewById(R.id.message);
        // ScrollingMovementMethod lets a message longer than the view scroll inside the TextView.
        tv.setMovementMethod(new ScrollingMovementMethod());
        tv.setText(message);

        Button enc = (Button)dialog.findViewById(R.id.enc_button);
        enc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh runs before dismiss, while the dialog is still on screen; the RNC
                // button only dismisses.
                refreshable.refresh();
                dialog.dismiss();

            }
        });

        Button rnc = (Button)dialog.findViewById(R.id.rnc_button);
        rnc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });
        dialog.show();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        // The width is 98% of the screen width in pixels, truncated: on a 1080 px wide display,
        // 1080 * 0.98 = 1058.4 becomes 1058.
        int dialogWidth = (int) (width * 0.98);
        lp.width = dialogWidth;

        // set the window parameters
        window.setAttributes(lp);
    }


    /**
     * Same dialog as showRasterWarningWithCallback, but each button saves a chart choice and opens
     * the matching screen instead of refreshing an activity.
     */
    public static void showRasterWarning(final Context context, final int message) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        final int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        final Dialog dialog = new Dialog(context);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.noaa_raster_warning_dialog);

        TextView tv = (TextView) dialog.findViewById(R.id.message);
        tv.setMovementMethod(new ScrollingMovementMethod());
        tv.setText(message);

        Button enc = (Button)dialog.findViewById(R.id.enc_button);
        enc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**Save the chosen map pref*/
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                        .edit().putString("map_pref", "noaa_nautical_charts_enc").commit();
                // commit() writes the preference synchronously, so "map_pref" already holds the
                // ENC value when the tile downloader opens.
                MapTileHelper.openTileDownloader(context);
                dialog.dismiss();

            }
        });

        Button rnc = (Button)dialog.findViewById(R.id.rnc_button);
        rnc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**Save the chosen map pref*/
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                        .edit().putString("map_pref", "noaa_nautical_charts").commit();
                // The RNC choice stores "noaa_nautical_charts" and then sends the user to pick a
                // map file.
                MapTileHelper.openMapFileChooser(context);
                dialog.dismiss();

            }
        });
        dialog.show();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        int dialogWidth = (int) (width * 0.98);
        lp.width = dialogWidth;

        // set the window parameters
        window.setAttributes(lp);
    }

}
