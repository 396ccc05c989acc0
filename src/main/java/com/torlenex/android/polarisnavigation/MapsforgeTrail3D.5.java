package com.torlenex.android.polarisnavigation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Map screen that times a recording, saves waypoints, toggles marker and trail overlays and
 * reports distances. Units follow unitSystem: "S.I." gives km, "U.S." gives miles, and any other
 * value gives nautical miles ("M").
 */
public class MapsforgeTrail3D extends AppCompatActivity implements SensorEventListener, MapViewListener, FontSizeDialog.OnArrowVisibilityListener {

    public Context context;
    public org.oscim.map.Map map;
    private TextView distanceReport, distanceText;
    private Sensor sensor;
    public int seconds;
    public ImageView recordingIndicator;
    public Drawable blinkOnDrawable;
    public Drawable blinkOffDrawable;
    private org.oscim.layers.tile.vector.VectorTileLayer mapLayer;
    private LinearCompassView compassView2;
    private int mapState;
    public Runnable updateRunnable;
    private SQLiteDatabase database;

    public CopyOnWriteArrayList<org.oscim.core.GeoPoint> trailPoints;
    public org.oscim.core.GeoPoint destinationPoint;


    /**
     * 999 can never be a real latitude or longitude, so it marks "no fix yet". The distance and
     * waypoint code refuses to run while latitude2 or longitude2 still holds it.
     */
    public double latitude = 999, longitude = 999;
    private boolean active = false;
    public double latitude2 = 999, longitude2 = 999;
    public int updateCount = 0;
    public long lastUpdateTime = 0L;
    public float heading = 0.0F;
    public float lastHeading = -99999.0F;
    public boolean initialized = false;
    private String unitSystem = "U.S.";
    public boolean recording = false;
    public String trailName = "NoTrail_code_3763";
    /**
     * -1000 marks "no altitude yet". Saving a waypoint also waits for this to change.
     */
    public double altitude = -1000;
    public boolean mapReady = false;
    public Dialog waypointDialog = null;
    public int photoCount = 0;

    // Alternates the recording indicator image every other second while recording
    public void updateIndicatorImage() {
        if (recording) {
            if (seconds % 2 == 0) {
                recordingIndicator.setImageDrawable(blinkOnDrawable);
            } else {
                recordingIndicator.setImageDrawable(blinkOffDrawable);
            }
        }
    }

    /**
     * Holds the activity only weakly so a running timer does not keep a finished activity in
     * memory. Each tick advances a seconds/minutes/hours clock. For example, a tick at 59 s and 59
     * min gives 0 s and 0 min and adds one hour. Hours are never wrapped.
     */
    public static class ElapsedTimer extends CountDownTimer {
        public WeakReference<MapsforgeTrail3D> activityRef;

        public ElapsedTimer(long millisInFuture, long countDownInterval, MapsforgeTrail3D activity) {
            super(millisInFuture, countDownInterval);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            MapsforgeTrail3D activity = activityRef.get();
            // The activity has been collected, so the tick is dropped.
            if (activity == null) {
                return;
            }

            if (activity.seconds < 59) {
                activity.seconds++;
            } else {
                activity.seconds = 0;
                activity.minutes++;
            }
            if (activity.minutes == 60) {
                activity.minutes = 0;
                activity.hours++;
            }
            // The indicator changes on every tick because it follows whether seconds is even or
            // odd.
            activity.updateIndicatorImage();
        }

        @Override
        public void onFinish() {
            // Not used
        }
    }


    public void showHideMarkers(View v) {
        if (map == null) {
            return;
        }
        String buttonState = (String) v.getTag();
        // The view's tag holds the toggle state. Any tag other than "hiding" is handled as
        // "showing", and the tag is flipped afterwards.
        if (buttonState.equals("hiding")) {
            // The first show builds the overlay in the background. Later shows reuse the cached
            // overlay, and the contains check keeps it from being added twice.
            if (markerOverlay == null) {
                markerTask = new AddWaypointsTask(this, true);
                markerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                if (!map.k().contains(markerOverlay)) {
                    map.k().add(markerOverlay);
                }
            }

            v.setTag("showing");
        } else {
            if (markerOverlay != null) {
                map.k().remove(markerOverlay);
            }
            // Hiding markers also removes the trail overlays.
            removeTrailOverlays();
            v.setTag("hiding");
        }
        map.b(true);
    }

    private AddTrailDialog backgroundLoader;

    public void showHideTrails(View v) {
        if (map == null) {
            return;
        }

        // Any loader still open is flagged cancelled before a new one replaces it.
        if (backgroundLoader != null) {
            backgroundLoader.cancelled=true;
        }
        backgroundLoader=new AddTrailDialog(this, map);

        backgroundLoader.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cleared on dismiss, so the field only refers to a dialog that is still open.
                backgroundLoader = null;
            }
        });

        backgroundLoader.show();

    }

    public void showInfoToast(View view) {
        final int id = view.getId();
        int xOffset = DensityUtil.dpToPx(32.0F, this);
        // Puts the toast just below the top edge of the map container.
        int yOffset = findViewById(R.id.map_container).getTop() + DensityUtil.dpToPx(4.0F, this);
        int gravity = 0;
        String message = "";

        // An id not listed here shows an empty message with gravity 0.
        switch (id) {
            case R.id.north_indicator:
                xOffset = 0;
                gravity = Gravity.TOP | Gravity.CENTER;
                message = getString(R.string.map_orientation).toUpperCase();
                break;

            case R.id.linear_compass_bevel:
                if (!compassView2.drawingEnabled) {
                    return;
                }
                gravity = Gravity.TOP | Gravity.LEFT;
                message = getString(R.string.direction_of_travel).toUpperCase();
                break;

            case R.id.my_cooridnates:
                if (!active) {
                    return;
                }
                xOffset = 0;
                // Unlike the other cases, this offset is measured from the window top and not from
                // the map container.
                yOffset = DensityUtil.dpToPx(15.0F, this);
                gravity = Gravity.TOP | Gravity.CENTER;
                message = getString(R.string.your_current_position).toUpperCase();
                break;
        }

        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(gravity, xOffset, yOffset);

        toast.show();

    }

    public void zoomIn(View v) {
        if (map == null) {
            return;
        }
        double currentZoom = map.g().f();
        org.oscim.core.MapPosition mapViewPosition = map.g();
        mapViewPosition.b(currentZoom + 1);
        map.b(mapViewPosition);
    }

    public void zoomOut(View v) {
        if (map == null) {
            return;
        }
        double currentZoom = map.g().f();
        // Zooming out stops at level 0. Zoom in has no upper bound here.
        if (currentZoom == 0) {
            return;
        }
        org.oscim.core.MapPosition mapViewPosition = map.g();
        mapViewPosition.b(currentZoom - 1);
        map.b(mapViewPosition);
    }


    private TrailLoadTask pathLoadTask;

    private void reloadTrails() {
        if (pathLoadTask != null) {
            // The earlier load is cancelled so two loads never run side by side.
            pathLoadTask.cancel(true);
        }
        pathLoadTask = new TrailLoadTask(MapsforgeTrail3D.this);
        pathLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private AddWaypointsTask markerTask;
    private org.oscim.layers.marker.ItemizedLayer<org.oscim.layers.marker.MarkerItem> markerOverlay;


    public void showSaveWaypointDialog() {
        // The handle may have been closed, so it is reopened on demand. The table is created if
        // missing, so the first query cannot fail on a fresh install.
        if (database == null || !database.isOpen()) {
            database = openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
        }
        database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
        Cursor cursor = database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS ORDER BY WaypointName", null);
        // Once the table holds more than 5 rows, the upgrade screen opens in place of the save
        // dialog.
        if (cursor.getCount() > 5) {
            // Waypoint limit reached: offer the upgrade
            Intent upgradeIntent = new Intent(this, Upgrade.class);
            upgradeIntent.putExtra("limits", true);
            upgradeIntent.putExtra("limit_type", 1);
            startActivity(upgradeIntent);
        } else if (latitude2 != 999 && longitude2 != 999 && altitude != -1000) {
            final Dialog dialog = new Dialog(this);
            waypointDialog = dialog;
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.waypoint_name_dialog);
            ((ViewGroup) dialog.findViewById(R.id.accuracy_title)).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            ((Button) dialog.findViewById(R.id.save_waypoint_name_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The name is spliced into the INSERT's quoted literal, so quotes are removed.
                    // Commas are also removed, and parentheses become underscores. A name made
                    // only of quotes and commas becomes empty and triggers the "enter a name"
                    // toast.
                    final String waypointName = ((EditText) dialog.findViewById(R.id.waypoint_name)).getText().toString()
                            .replace("'", "").replace("\"", "").replace(",", "").replace('(', '_').replace(')', '_');
                    if (waypointName.length() > 0) {
                        // A duplicate name saves nothing and shows the "exists" dialog.
                        if (!waypointExists(waypointName)) {
                            // The dialog can outlive the handle opened above, so it is checked
                            // again before writing.
                            if (database == null || !database.isOpen()) {
                                database = openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
                            }
                            database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
                            // Milliseconds since the epoch.
                            long time = new Date().getTime();
                            database.execSQL("INSERT INTO WAYPOINTS Values('" + waypointName + "'," + latitude2 + ","
                                    + longitude2 + "," + altitude + "," + time + ")");
                            dialog.dismiss();
                            // The photo prompt is offered only on devices that report at least one
                            // camera.
                            if (Camera.getNumberOfCameras() > 0) {
                                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                                builder.setTitle(R.string.photograph_waypoint);
                                builder.setMessage(R.string.photograph_waypoint);
                                String yes = getResources().getString(R.string.yes);
                                String no = getResources().getString(R.string.no);
                                builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                        Uri photoUri = buildFileUri(1, waypointName);
                                        // A null URI means no file could be made for the photo.
                                        // The same builder is then reused to show the storage
                                        // error.
                                        if (photoUri == null) {
                                            builder.setMessage(getResources().getString(R.string.cannot_read_sd_card));
                                            builder.setTitle(getResources().getString(R.string.cannot_read_sd_card));
                                            builder.setIcon(R.drawable.icon);
                                            android.app.AlertDialog errorDialog = builder.create();
                                            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface errorDi, int button) {
                                                            errorDi.dismiss();
                                                        }
                                                    });
                                            errorDialog.show();
                                        } else {
                                            // Every activity that can handle the capture intent
                                            // gets read/write access to the output URI, because
                                            // the user may pick any of them.
                                            for (ResolveInfo info : getPackageManager().queryIntentActivities(cameraIntent,
                                                    PackageManager.MATCH_DEFAULT_ONLY)) {
                                                String packageName = info.activityInfo.packageName;
                                                grantUriPermission(packageName, photoUri,
                                                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                            }
                                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                                            // The photo result comes back under request code 100.
                                            startActivityForResult(cameraIntent, 100);
                                        }
                                    }
                                });
                                builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        di.dismiss();
                                    }
                                });
                                builder.create().show();
                            }
                        } else {
                            android.app.AlertDialog.Builder existsBuilder = new android.app.AlertDialog.Builder(MapsforgeTrail3D.this);
                            existsBuilder.setIcon(R.drawable.icon);
                            existsBuilder.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
                            existsBuilder.setMessage(waypointName + " " + getApplicationContext().getResources().getString(R.string.trail_exists));
                            existsBuilder.setCancelable(false);
                            existsBuilder.setNeutralButton(getApplicationContext().getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface di, int which) {
                                            di.dismiss();
                                        }
                                    });
                            existsBuilder.create().show();
                        }
                    } else {
                        Toast toast = Toast.makeText(MapsforgeTrail3D.this, getString(R.string.enter_waypoint_name), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });
            dialog.show();
            EditText nameField = (EditText) dialog.findViewById(R.id.waypoint_name);
            nameField.requestFocus();
            nameField.setSelected(true);
        } else {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setIcon(R.drawable.icon);
            builder.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
            builder.setMessage(getApplicationContext().getResources().getString(R.string.waiting_for_sat_try_again));
            builder.setCancelable(false);
            builder.setNeutralButton(getApplicationContext().getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            di.dismiss();
                        }
                    });
            builder.create().show();
        }
        // The cursor is only used for its row count and is closed on every path.
        cursor.close();
    }

    public org.oscim.core.GeoPoint getCurrentPosition() {
        return map.g().b();
    }

    /**
     * Picks one of 18 colours uniformly. max must equal the array length, or the index can go out
     * of range.
     */
    public int randomColor() {
        int max = 18;
        Random myRandom1 = new Random();
        int random1 = myRandom1.nextInt(max);
        int[] colors = {-65536,
                -16776961,
                -256,
                -65281,
                -16711936,
                -16711681,
                -14848,
                -8273509,
                -605797,
                -12093285,
                -16743936,
                -12098634,
                -6397117,
                -2652161,
                -5637901,
                -6553345,
                -8060997,
                -4707027
        };
        return colors[random1];
    }

    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // With no active network this is reported as not connected.
        return (activeNetwork == null) ? false : activeNetwork.isConnected();
    }

    /**
     * True only when external storage is mounted and the app's "mbtiles" directory holds a name
     * ending in "mbtiles" in any case. There is no dot in the check, so "xmbtiles" also matches.
     */
    public boolean hasMbtilesFile() {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }
        File directory = getExternalFilesDir("mbtiles");
        if (!directory.exists() || directory.list() == null) {
            return false;
        }
        else if( directory.list().length == 0) {
            return false;
        }
        String[] fileNames = directory.list();
        for(String fileName : fileNames){
            if(fileName.toLowerCase().endsWith("mbtiles")){
                return true;
            }
        }

        return false;
    }


    public void updateDistanceText(){
        if(map == null || distanceReport == null || latitude2 == 999 || longitude2 == 999){
            return;
        }

        org.oscim.core.GeoPoint currentLocation = getCurrentPosition();
        // Distance and bearing run from the last fix (latitude2, longitude2) to
        // getCurrentPosition(). The bearing is rounded to whole degrees.
        double distance = GeoMath.distanceMeters(latitude2, longitude2, currentLocation.g(), currentLocation.h());
        int bearing = (int) Math.round(GeoMath.bearingDegrees(latitude2, longitude2, currentLocation.g(), currentLocation.h()));

        if(unitSystem.equals("S.I.")){
            // Rounded to two decimals. For example, 12345 m gives round(1234.5) = 1235, shown as
            // 12.35 km.
            distanceReport.setText(Math.round(distance * 100 / 1000) / 100.0 + " km\n" + bearing + "\u00B0");

        } else if(unitSystem.equals("U.S.")){
            // 0.000621371 miles per metre. For example, 10000 m gives round(621.371) = 621, shown
            // as 6.21 mi.
            distanceReport.setText(Math.round(distance * 0.000621371 * 100) / 100.0 + " mi\n" + bearing + "\u00B0");
        } else {
            //U.S. Nautical
            distanceReport.setText(Math.round(distance * 0.000539957 * 100) / 100.0 + " M\n" + bearing + "\u00B0");
        }
    }


    public void updateTrailLengthText(){
        // With a zero count the text is left as it was.
        if(photoCount == 0){
            return;
        }

        String distanceString = "";
        NumberFormat numberFormat = NumberFormat.getInstance();
        // Rounded to four decimals and shown with at least three, using the device locale's
        // separators. For example, 1500 gives 1.5, shown as "1.500 km" in S.I.
        numberFormat.setMinimumFractionDigits(3);

        if(unitSystem.equals("S.I.")){
            distanceString = numberFormat.format(Math.round(photoCount / 1000.0 * 10000) / 10000.0) + " km";
        } else if(unitSystem.equals("U.S.")){
            distanceString = numberFormat.format(Math.round(photoCount * 0.000621371 * 10000) / 10000.0) + " mi";
        } else {
            //U.S. Nautical
            distanceString = numberFormat.format(Math.round(photoCount * 0.000539957 * 10000) / 10000.0) + " M";
        }


        distanceText.setText(distanceString);
    }

}
