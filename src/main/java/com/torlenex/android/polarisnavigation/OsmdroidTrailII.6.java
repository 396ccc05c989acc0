package com.torlenex.android.polarisnavigation;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.maps.tiles.LineOverlay;
import app.maps.tiles.Refreshable;
import app.maps.tiles.TileOverlayList;

import g.d.e.d_2;
import g.d.f.f_2;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import org.osmdroid.views.MapView;
import org.osmdroid.views.g.h;
import org.osmdroid.views.g.q;

public class OsmdroidTrailII extends AppCompatActivity implements d_2, MapViewListener, SensorEventListener, FontSizeDialog.FontSizeListener, TileOverlayList, Refreshable {
    private MapView mapView;

    private boolean autoCenterOn = false;
    private double latitude = 999;
    private double longitude = 999;
    private String unitSystem = "U.S.";
    private boolean fixAcquired = false;
    private SharedPreferences preferences;
    private ImageView compassImage;
    private boolean compassEnabled = false;
    private Drawable locationIcon;
    private Drawable recordIconOff;
    private Display display;
    private int displayMode;
    private ArrayList<f_2> linePoints;
    private LineOverlay measuringOverlay;
    private int measuringToolSet = 0;
    private TextView distanceReport;
    private String activeTable = "";
    private String tableName;
    private SQLiteDatabase database;
    private String trailTableInProgress = "NoTrail_code_3763";
    private boolean mayResumeRecording = false;
    private CopyOnWriteArrayList<f_2> trailPoints;
    private ArrayList<q> routeOverlays;
    private Dialog accuracyDialog = null;
    private String waypointName = "";
    private String trailName;
    private View[] blinkViews;
    private AlphaAnimation fadeInAnimation2;
    private int blinkCounter;
    private boolean isRecording = false;
    private ArrayList<q> primaryPoints;
    private double baseDistance = 0.0;
    private TrailMarkerOverlay bubbleOverlay;
    private f_2 currentPoint;
    private f_2 mapCenter;
    private g.d.a.b_2 mapController;
    private f_2 selectedPoint = null;
    private org.osmdroid.views.g.p distanceUnits;
    private double altitude2 = -1000;
    private Uri photoUri;
    private List<h> overlayList;
    private boolean hasAltitude = true;
    private NumberFormat distanceFormat;


    public void toggleTrailRecording() {
        if (database == null || database.isOpen() == false) {
            database = openOrCreateDatabase("waypointDb", 0, null);
        }


        // 999 marks "no fix yet". The whole toggle needs both a fix and a reference point;
        // otherwise only the waiting-for-satellite message is shown.
        if (latitude != 999 && selectedPoint != null) {
            if (isRecording == false) {
                //start recording
                if (Build.VERSION.SDK_INT >= 21) {
                    try {
                        PowerManager pwrm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        // On API 21 and later, power-save mode stops the start entirely, and the
                        // user is offered the system settings instead. Any exception here is
                        // ignored, and the recording start then continues.
                        if (pwrm.isPowerSaveMode()) {
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                            builder.setIcon(R.drawable.icon);
                            builder.setTitle(R.string.warning);
                            builder.setMessage(R.string.turn_off_power_saver);
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                    dialog.dismiss();
                                    startActivity(intent);
                                }
                            });
                            builder.show();
                            return;
                        }
                    } catch (Exception ex) {
                    }
                }

                // When a trail with at least two points exists, its last point becomes the
                // reference. A resumed recording must then start within 50 m of where the trail
                // ended.
                if (trailPoints != null && trailPoints.size() > 1) {
                    selectedPoint = trailPoints.get(trailPoints.size() - 1);

                }
                // After a stop, tableName was saved in trailTableInProgress. Restarting therefore
                // appends to the same table instead of a new one.
                if (mayResumeRecording == true) {
                    tableName = trailTableInProgress;
                }


                // The existing table's columns decide whether altitude is recorded. CREATE TABLE
                // IF NOT EXISTS below leaves an existing table's schema unchanged.
                hasAltitude = TrailListDialog.tableHasColumn(tableName, "Altitude", database, this);

                double distance = GeoMath.distanceMeters(latitude, longitude, selectedPoint.e(), selectedPoint.f());
                // Recording starts only within 50 m of the reference point. Otherwise the user
                // sees the trail-end-too-far message and nothing is written.
                if (distance < 50) {
                    SharedPreferences background = getSharedPreferences("BACKGROUND_RECORDING_IN_PROGRESS", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = background.edit();
                    edit.putBoolean("InProgress", true);
                    // commit writes synchronously, so the flag is stored before the service
                    // starts.
                    edit.commit();
                    isRecording = true;
                    if (hasAltitude) {
                        database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
                    } else {
                        database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL);");
                    }
                    database.execSQL("CREATE TABLE IF NOT EXISTS ActiveTable (TableName TEXT, Recording INTEGER);");


                    Cursor c = database.rawQuery("SELECT TableName FROM ActiveTable", null);
                    if (c.getCount() == 0) {
                        // This runs only on the first recording ever. Later starts rewrite the
                        // existing row in the else branch.
                        database.execSQL("INSERT INTO ActiveTable Values('" + tableName + "',1)");
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("TableName", tableName);
                        values.put("Recording", 1);
                        // The empty where clause updates every row. ActiveTable is kept to one
                        // row, which is inserted only when the table is empty.
                        database.update("ActiveTable", values, "", null);
                    }
                    c.close();
                    activeTable = tableName;

                    double firstLng = 999;
                    double firstLat = 999;

                    Cursor cursor = database.rawQuery("SELECT Name, Lat, Lng FROM " + activeTable, null);
                    if (cursor.moveToFirst()) {
                        cursor.getString(cursor.getColumnIndex("Name"));
                        cursor.moveToLast();

                        firstLat = cursor.getDouble(cursor.getColumnIndex("Lat"));
                        firstLng = cursor.getDouble(cursor.getColumnIndex("Lng"));

                    }
                    cursor.close();


                    Intent serviceIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("tableName", tableName);
                    bundle.putString("trailName", trailName);
                    // Both values come from the last row of the table (the cursor moves to the
                    // last row first), and each is divided by 1,000,000 before being sent. When
                    // the table has no rows, the 999 defaults go through that division too and
                    // arrive as 0.000999, not 999.
                    bundle.putDouble("firstLat", firstLat / 1000000);
                    bundle.putDouble("firstLng", firstLng / 1000000);
                    serviceIntent.putExtras(bundle);
                    serviceIntent.setClassName(getApplicationContext(), "com.torlenex.android.polarisnavigation.TrailRecordingService");
                    // From Android 8.0, startForegroundService is used to start this service;
                    // earlier versions use startService.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }

                    Toast trailWarning = Toast.makeText(this, getString(R.string.gps_recording_trail), Toast.LENGTH_LONG);
                    trailWarning.show();
                } else {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.trail_end_to_far);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();

                }


            } else {
                //disable recording
                isRecording = false;
                // Keep the table name so the next start can resume the same trail.
                trailTableInProgress = tableName;
                mayResumeRecording = true;
                Intent broadcastIntent = new Intent();
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);


                Intent trailServiceIntent = new Intent();
                trailServiceIntent.setClassName(this, "com.torlenex.android.polarisnavigation.TrailRecordingService");
                stopService(trailServiceIntent);

                SharedPreferences background = getSharedPreferences("BACKGROUND_RECORDING_IN_PROGRESS", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = background.edit();
                edit.putBoolean("InProgress", false);
                edit.commit();
                // This reopens the database if it was closed, since the ActiveTable update below
                // needs it open.
                if (database == null || database.isOpen() == false) {
                    database = openOrCreateDatabase("waypointDb", 0, null);
                }
                Cursor c = database.rawQuery("SELECT Recording FROM ActiveTable", null);
                // ActiveTable is expected to exist from an earlier start. When it has no row yet,
                // one is inserted with Recording set to 0.
                if (c.getCount() == 0) {
                    database.execSQL("INSERT INTO ActiveTable Values('" + tableName + "',0)");

                } else {

                    ContentValues values = new ContentValues();
                    values.put("TableName", tableName);
                    values.put("Recording", 0);
                    database.update("ActiveTable", values, "", null);
                }

                // This restores the static icon, because the blinking stops with recording.
                compassImage.setImageDrawable(recordIconOff);
                c.close();

            }
        } else {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.waiting_for_satellite);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
            return;
        }


    }

    public void updateUnits() {
        if (distanceUnits == null) return;
        // Any unit system that is neither "U.S." nor "S.I." falls back to nautical units.
        if (unitSystem.equals("U.S.")) {
            distanceUnits.a(org.osmdroid.views.g.p.b_2.imperial);
        } else if (unitSystem.equals("S.I.")) {
            distanceUnits.a(org.osmdroid.views.g.p.b_2.metric);
        } else {
            distanceUnits.a(org.osmdroid.views.g.p.b_2.nautical);
        }

        if (mapView != null) {
            // Redraw so the scale bar shows the new units immediately.
            mapView.invalidate();
        }
    }

    public void toggleRecordIcon() {
        if (isRecording == true) {
            // Even counter values show the location icon and odd values show the record-off icon,
            // which makes the icon blink. This method never changes the counter and does nothing
            // while not recording.
            if (blinkCounter % 2 == 0) {
                compassImage.setImageDrawable(locationIcon);

            } else {
                compassImage.setImageDrawable(recordIconOff);
            }
            ;
        }
    }


    public void showSaveWaypointDialog() {
        if (database == null || database.isOpen() == false) {
            database = openOrCreateDatabase("waypointDb", 0, null);
        }
        database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
        Cursor cursor = database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS ORDER BY WaypointName", null);
        int waypointRowCount = cursor.getCount();

        // Saving is blocked once six or more waypoints exist, so at most six can be stored: with 5
        // rows the save proceeds and makes 6, and with 6 rows the upgrade screen opens. This check
        // runs before the fix check, so it applies even without a fix.
        if (waypointRowCount > 5) {
            Intent intent = new Intent(this, Upgrade.class);
            intent.putExtra("limits", true);
            intent.putExtra("limit_type", 1);
            startActivity(intent);
            return;
            }

        // Either coordinate still at 999 means there is no fix yet.
        if (latitude == 999 || longitude == 999) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.icon);
            builder.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
            builder.setMessage(getApplicationContext().getResources().getString(R.string.waiting_for_satellite));
            builder.setCancelable(false);
            builder.setNeutralButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        final Dialog nameDialog = new Dialog(this, R.style.Theme_WhiteEditDialog);
        // This field holds the open name dialog and is cleared once the waypoint is saved.
        accuracyDialog = nameDialog;
        nameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        nameDialog.setContentView(R.layout.waypoint_name_dialog);
        String enterWaypoint = getApplicationContext().getResources().getString(R.string.enter_waypoint_name);


        TextView title = (TextView) nameDialog.findViewById(R.id.enter_name_label);
        title.setText(enterWaypoint);
        ViewGroup titleLayout = (ViewGroup) nameDialog.findViewById(R.id.accuracy_title);
        titleLayout.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        final EditText saveWpName = (EditText) nameDialog.findViewById(R.id.waypoint_name);
        saveWpName.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                // This forces the soft keyboard to show as soon as the name field gains focus.
                nameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        nameDialog.setOnShowListener((DialogInterface.OnShowListener) dialog -> {
                // Focus is requested when the dialog shows, which triggers the keyboard listener
                // above.
                saveWpName.requestFocus();
                saveWpName.setSelected(true);

        });

        Button okSaveWaypointButton = (Button) nameDialog.findViewById(R.id.save_waypoint_name_button);

        okSaveWaypointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                String name = saveWpName.getText().toString();
                // The name is spliced into the INSERT string literal below, so quotes and commas
                // are removed and parentheses become underscores. For example, "Bob's (camp)"
                // becomes "Bobs _camp_".
                name = name.replace("'", "").replace("\"", "").replace(",", "").replace('(', '_').replace(')', '_');


                // If nothing is left after stripping, nothing happens and the dialog stays open.
                if (name.length() > 0) {
                    waypointName = name;
                    boolean waypointExists = hasWaypoint(name);

                    // A name that already exists is not saved. The name dialog stays open with a
                    // message so the user can choose another name.
                    if (waypointExists == false) {
                        if (database.isOpen() == false) {
                            database = openOrCreateDatabase("waypointDb", 0, null);
                        }
                        database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
                        Date date = new Date();
                        long time = date.getTime();
                        // The current fix and altitude2 are stored with the time in milliseconds.
                        // altitude2 keeps its initial -1000 until it is set elsewhere.
                        database.execSQL("INSERT INTO WAYPOINTS Values('" + name + "'," + latitude + "," + longitude + "," + altitude2 + "," + time + ")");
                        accuracyDialog = null;
                        nameDialog.dismiss();

                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(OsmdroidTrailII.this);
                            builder.setTitle(R.string.photograph_waypoint);
                            builder.setMessage(R.string.photograph_waypoint);

                            String yes = OsmdroidTrailII.this.getResources().getString(R.string.yes);
                            String no = OsmdroidTrailII.this.getResources().getString(R.string.no);


                            builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Create intent with action android.media.action.IMAGE_CAPTURE
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // If no URI can be made for the photo, an error message is
                                    // shown and the camera is not started.
                                    photoUri = getPhotoUri(1, waypointName);
                                    if (photoUri == null) {
                                        String message = OsmdroidTrailII.this.getResources().getString(R.string.cannot_read_sd_card);
                                        builder.setMessage(message);
                                        String title = OsmdroidTrailII.this.getResources().getString(R.string.app_name);
                                        builder.setTitle(title);
                                        builder.setIcon(R.drawable.icon);
                                        AlertDialog alert = builder.create();
                                        String ok = getResources().getString(R.string.ok);
                                        alert.setButton(DialogInterface.BUTTON_POSITIVE, ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int arg1) {
                                                dialog.dismiss();


                                            }
                                        });


                                        alert.show();

                                        return;
                                    } else {
                                        // Every app that can handle the capture intent gets read
                                        // and write access to the output URI, because the camera
                                        // app that answers must be able to write the photo there.
                                        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                                        for (ResolveInfo resolveInfo : resInfoList) {
                                            String packageName = resolveInfo.activityInfo.packageName;
                                            grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        }

                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                                        // Start camera activity
                                        startActivityForResult(intent, 100);
                                    }
                                }
                            });

                            builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }

                    } else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(OsmdroidTrailII.this);
                        dialog.setIcon(R.drawable.icon);
                        dialog.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
                        dialog.setMessage(name + " " + getApplicationContext().getResources().getString(R.string.trail_exists));
                        dialog.setCancelable(false);
                        dialog.setNeutralButton(getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        });
                        AlertDialog alert = dialog.create();
                        alert.show();
                    }
                }
            }
        });

        nameDialog.show();

    }

    // Measuring tool: draws a line from the map center to the current fix and shows
    // distance and bearing from the reference point to the map center
    public void updateMeasurement() {
        if (overlayList != null) {
            if (mapView == null) {
                return;
            }
            if (latitude != 999 && longitude != 999) {
                mapCenter = (f_2) mapView.getMapCenter();
                // The line and the report are updated only while the measuring tool is on (value
                // 1).
                if (measuringToolSet == 1) {
                    linePoints.clear();
                    // The overlay is added again if it was dropped from the overlay list;
                    // otherwise only its points are replaced.
                    if (measuringOverlay != null && overlayList.contains(measuringOverlay)) {
                        linePoints.add(mapCenter);
                        linePoints.add(new f_2(latitude, longitude));
                        measuringOverlay.setPoints(linePoints);
                    } else {
                        measuringOverlay = new LineOverlay(this, mapView);
                        linePoints.add(mapCenter);
                        linePoints.add(new f_2(latitude, longitude));
                        measuringOverlay.setPoints(linePoints);
                        overlayList.add(measuringOverlay);
                    }
                    // Distance and bearing run from currentPoint, not from the latest latitude and
                    // longitude, so currentPoint must be set before this call. The bearing is
                    // rounded to whole degrees, so 359.6 shows as 360°.
                    double distance = GeoMath.distanceMeters(currentPoint.e(), currentPoint.f(), mapCenter.e(), mapCenter.f());
                    String bearing = (int) Math.round(GeoMath.bearingDegrees(currentPoint.e(), currentPoint.f(), mapCenter.e(), mapCenter.f())) + "\u00b0";
                    String distanceText;
                    // Any unit system other than "S.I." or "U.S." is reported in nautical miles.
                    if (unitSystem.equals("S.I.")) {
                        double km = UnitConverter.metersToKilometers(distance);
                        distanceText = distanceFormat.format(km) + " km";
                    } else if (unitSystem.equals("U.S.")) {
                        double miles = UnitConverter.metersToMiles(distance);
                        distanceText = distanceFormat.format(miles) + " mi";
                    } else {
                        double nauticalMiles = UnitConverter.metersToNauticalMiles(distance);
                        distanceText = distanceFormat.format(nauticalMiles) + " M";
                    }
                    String report = distanceText + "\n" + bearing;
                    distanceReport.setText(report);
                }
            }
        }
    }


    public int randomTrailColor() {

        Random rand = new Random();
        // nextInt(18) yields 0 to 17, one index per entry in the array below. Adding or removing a
        // color means changing this bound, or the lookup will miss entries or throw.
        int randomNumber = rand.nextInt(18);

        int[] routeColorList2 = new int[]{

                Color.RED,
                Color.BLUE,
                Color.YELLOW,
                Color.MAGENTA,
                Color.GREEN,
                Color.CYAN,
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
                -4707027,

        };

        return routeColorList2[randomNumber];
    }

    public int getScreenDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        int returnDensity;
        // Densities are truncated toward zero: 1.5 gives 1, 2.625 gives 2, and 1.0 or 0.75 give 0.
        // A return of 0 therefore covers every density up to 1.
        if (density > 1) {
            returnDensity = (int) density;
        } else {
            returnDensity = 0;
        }

        return returnDensity;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network, activeNetwork is null and the result is false.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected;

    }

    @Override
    public ArrayList<q> getPendingOverlays() {
        // This returns the live list, not a copy, and it may be null.
        return primaryPoints;
    }

    public void animateViews() {
        // This does nothing until both the animation and the views exist.
        if (fadeInAnimation2 == null) return;
        if (blinkViews == null) return;
        for (View view : blinkViews) {
            view.startAnimation(fadeInAnimation2);
        }
    }

    @Override
    public ArrayList<q> getOverlays() {
        // This returns the live list, not a copy, and it may be null.
        return routeOverlays;
    }



}
