package com.torlenex.android.polarisnavigation;

import android.app.AlertDialog;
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.e_2;
import com.google.android.gms.maps.f_2;
import com.google.android.gms.maps.g_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.h;
import com.google.android.gms.maps.model.i;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrailII extends AppCompatActivity implements e_2, LocationListener, SensorEventListener,
        GoogleMap.b_2, GoogleMap.g_2, GoogleMap.f_2, GoogleMap.h, FontSizeDialog.FontSizeListener, FontSizeDialog.FontSizeCallback, MapViewListener, f_2 {

	public SQLiteDatabase database;
	public CopyOnWriteArrayList<LatLng> trailPoints;
	public int elapsedSeconds;
	private int pointCount;
	public String tableName;     
    public String trailName, trailNameFromExtras;
    private SharedPreferences prefs;
	
	/**
	 * 999 is outside any valid latitude and marks "no fix yet"; the waypoint and recording actions
	 * show waiting_for_satellite while it holds.
	 */
	private double lastLat = 999;
	private double lastLng = 999;
	
	private TextView infoText;
	public ImageView recordIcon;
	
	private int compassSizePx;
	private int mapOrientation = 0;
	private int unitIndex = 0;
	public boolean autoCenter = true;
	public double altitude2 = -999;
	private String unitSystem = "U.S.";
	

	private int toolSet = 0;
	private long lastUpdateTime2 = 0;
	private LatLng centerLatLng;

	private MapView mapView;

	/** REGULAR GOOGLE MAPS API **/
	private GoogleMap googleMap;
	private g_2 projection;
	private h locationMarker, trailPolyline; 
	private ArrayList<LatLng> routePoints;
	private String waypointName = "";
	public String activeTable = "";
    public boolean isRecording = false;

    public Drawable recordOnDrawable;
    public Drawable dontRotateDrawable;
    
    public double lastDistance = 999.0;
    public LatLng lastPoint = null;
    public boolean mayResumeRecording = false;

	public String lastTrailName;
	public String noTrailCode = "NoTrail_code_3763";
	private double distanceMeters;
	private TextView distanceText;
	public double altitudeOffset = 0.0;
	public boolean enableTrailMarkers = true;
	public boolean hasAltitude = true;
	private boolean initialized = false;
	private boolean decimated = false;
    public Dialog accuracyDialog;
    public LatLng savedLatLng;
    public Sensor sensor;

    public void blinkRecordIcon() {
        if (isRecording) {
            // Even counts show recordOnDrawable and odd counts dontRotateDrawable, so the icon
            // alternates as elapsedSeconds advances. Nothing happens when not recording.
            if (elapsedSeconds % 2 == 0) {
                recordIcon.setImageDrawable(recordOnDrawable);
            } else {
                recordIcon.setImageDrawable(dontRotateDrawable);

            }
        }
    }



	private void updateDistanceText() {
		// This can be called before the views are bound; nothing is shown until then.
		if (infoText == null) {
			return;
		}
		String s;
		// "U.S." shows miles and "S.I." kilometres. Any other value falls through to nautical
		// miles.
		if (unitSystem.equals("U.S.")) {
			s = DisplayUtils.formatMiles(distanceMeters) + " mi";
		} else if (unitSystem.equals("S.I.")) {
			s = DisplayUtils.formatKilometers(distanceMeters) + " km";
		} else {
			s = DisplayUtils.formatNauticalMiles(distanceMeters) + " M";
		}
		infoText.setText(s);
	}

	public void showWaypointNameDialog() {
        if (database == null || !database.isOpen()) {
            // Waypoints and trail tables share the waypointDb file, which is opened lazily.
            database = this.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
        database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");

        Cursor c = database.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS ORDER BY WaypointName", null);

        // With six or more saved waypoints the Upgrade screen opens instead of the dialog. Five
        // existing waypoints still allow a sixth.
        if (c.getCount() > 5) {
            Intent i = new Intent(TrailII.this, Upgrade.class);
            i.putExtra("limits", true);
            i.putExtra("limit_type", 1);
            startActivity(i);
        } else if(lastLat == 999 || lastLng == 999) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TrailII.this);
            builder.setIcon(R.drawable.icon);
            String title = TrailII.this.getApplicationContext().getResources().getString(R.string.app_name);
            builder.setTitle(title);
            String msg = TrailII.this.getApplicationContext().getResources().getString(R.string.waiting_for_satellite);
            builder.setMessage(msg);
            builder.setCancelable(false);
            String ok = TrailII.this.getApplicationContext().getResources().getString(R.string.ok);
            builder.setNeutralButton(ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert2 = builder.create();
            alert2.show();

        } else {

            final Dialog nameDialog = new Dialog(this);
            // accuracyDialog holds the name dialog so it can be reached outside this method.
            accuracyDialog = nameDialog;
            nameDialog.requestWindowFeature(1);
            nameDialog.setContentView(R.layout.waypoint_name_dialog);

            ViewGroup root = nameDialog.findViewById(R.id.accuracy_title);
            root.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            Button saveButton = nameDialog.findViewById(R.id.save_waypoint_name_button);
            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    TextView text = nameDialog.findViewById(R.id.waypoint_name);
                    String temp = text.getText().toString();
                    //remove single quotes and/or double quotes or commas
                    temp = temp.replace("'", "");
                    temp = temp.replace("\"", "");
                    temp = temp.replace(",", "");
                    //no parentheses
                    temp = temp.replace('(', '_');
                    temp = temp.replace(')', '_');
                    // A name that is empty after stripping only shows a toast. The dialog stays
                    // open for another try.
                    if (temp.length() > 0) {
                        waypointName = temp;
                    } else {
                        Toast message = Toast.makeText(TrailII.this,
                                TrailII.this.getString(R.string.enter_waypoint_name),
                                Toast.LENGTH_LONG);
                        message.setGravity(Gravity.CENTER, 0, 0);
                        message.show();
                        return;
                    }

                    // A duplicate name shows trail_exists and leaves the dialog open; nothing is
                    // inserted.
                    if (hasWaypoint(waypointName) == false) {
                        // The database may have been closed while the dialog was open, so it is
                        // reopened before the insert.
                        if (!database.isOpen()) {
                            database = TrailII.this.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
                        }
                        database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
                        long time = new Date().getTime();
                        // The stored position is the last fix. altitude2 stays at -999 until an
                        // altitude is known.
                        database.execSQL("INSERT INTO WAYPOINTS Values('" + waypointName + "'," + lastLat
                                + "," + lastLng + "," + altitude2 + "," + time + ")");
                        nameDialog.dismiss();

                        Context context = getApplicationContext();
                        PackageManager packageManager = context.getPackageManager();
                        boolean camAvailable = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
                        if(camAvailable) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(TrailII.this);
                            builder.setTitle(R.string.photograph_waypoint);
                            builder.setMessage(R.string.photograph_waypoint);
                            String yes = TrailII.this.getResources().getString(R.string.yes);
                            String no = TrailII.this.getResources().getString(R.string.no);
                            builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // open camera activity
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    Uri photoURI = getPhotoUri(1);
                                    //No external storage for writing or reading
                                    if (photoURI == null) {
                                        String mssg = TrailII.this.getResources().getString(R.string.cannot_read_sd_card);
                                        builder.setMessage(mssg);
                                        String title = TrailII.this.getResources().getString(R.string.cannot_read_sd_card);
                                        builder.setTitle(title);
                                        builder.setIcon(R.drawable.icon);
                                        AlertDialog alert2 = builder.create();
                                        String ok = TrailII.this.getResources().getString(R.string.ok);
                                        alert2.setButton(DialogInterface.BUTTON_POSITIVE, ok,
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface di, int i) {
                                                        di.dismiss();
                                                    }
                                                });
                                        alert2.show();

                                    } else {

                                        // Every activity that can handle the capture intent is
                                        // granted access to the URI, because any one of them may
                                        // be chosen to write the photo.
                                        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                        for (ResolveInfo resolveInfo : resInfoList) {
                                            String packageName = resolveInfo.activityInfo.packageName;
                                            grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        }
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                                        // Request code 100 identifies this capture when the result
                                        // returns.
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
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }

                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(TrailII.this);
                        builder.setIcon(R.drawable.icon);
                        String title = TrailII.this.getApplicationContext().getResources().getString(R.string.app_name);
                        builder.setTitle(title);
                        String msg = waypointName + " " + TrailII.this.getApplicationContext().getResources().getString(R.string.trail_exists);
                        builder.setMessage(msg);
                        builder.setCancelable(false);
                        String ok = TrailII.this.getApplicationContext().getResources().getString(R.string.ok);
                        builder.setNeutralButton(ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alert2 = builder.create();
                        alert2.show();
                    }

                }
            });
            nameDialog.show();
            EditText text = nameDialog.findViewById(R.id.waypoint_name);
            text.requestFocus();
            text.setSelected(true);
        }
		// The cursor is closed after whichever branch ran, including the Upgrade redirect.
		c.close();		
	}

    public Bitmap createTrailDotBitmap() {
		// The preference holds six hex RGB digits. Prefixing "ff" makes the colour opaque. It is
		// parsed as a long because 0xff______ exceeds Integer.MAX_VALUE, and the cast keeps the
		// bits: "ff0000" becomes 0xffff0000, which is 4294901760, which becomes the int -65536.
		String color = prefs.getString("trail_color_pref", "ff0000");
		color = "ff" + color;
		int iColor = (int) Long.parseLong(color, 16);
		String trailSize = prefs.getString("trail_thickness_pref", "5");
		// The dot diameter is the trail thickness plus 7 dp. The default "5" gives 12 dp before
		// conversion to pixels.
		int size = Integer.valueOf(trailSize) + 7;

		Paint paint = new Paint();
		paint.setColor(iColor);
		paint.setAlpha(255);
		paint.setAntiAlias(true);

		size = DisplayUtils.dpToPx(size, this);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		float center = size / 2.0f;
		// The radius uses integer division, so an odd pixel size leaves the circle half a pixel
		// short of the edge.
		canvas.drawCircle(center, center, size / 2, paint);
		return bitmap;

	}

    public int randomTrailColor() {
		Random random = new Random();
		// nextInt(18) yields 0–17, matching the 18 entries below. Adding or removing a colour
		// requires changing this bound.
		int i = random.nextInt(18);
		int[] colorArray = {
				0xffff0000, //0
				0xff0000ff, //1
				0xffffff00, //2
				0xffff00ff, //3
				0xff00ff00, //4
				0xff00ffff, //5
				0xffffc600, //6
				0xff81c19b, //7
				0xfff6c19b, //8
				0xff47789b, //9
				0xff008200,//10
				0xff4763b6,//11
				0xff9e6343,//12
				0xffd787ff,//13
				0xffa9f8f3,//14
				0xff9c00ff,//15
				0xff84ffbb,//16
				0xffb82d2d,//17
		};
		return colorArray[i];
	}

    public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as not
		// connected.
		return ni != null && ni.isConnected();
	}

	public void updateSatelliteLine() {
		if (googleMap == null) {
			// map isn't initialized
			return;
		}
		projection = googleMap.b();

		// Lines and distance text are only updated in tool set 1. The info window is repositioned
		// in every case.
		if (toolSet == 1) {
			if (locationMarker != null) {
				locationMarker.b();
			}
			if (trailPolyline != null) {
				trailPolyline.b();
			}
			if (centerLatLng != null) {
				LatLng latLng = googleMap.a().a;
				routePoints.clear();
				routePoints.add(latLng);
				routePoints.add(centerLatLng);

				// Create the black outline of the line
				i polylineOptions = new i();
				polylineOptions.a((float) DisplayUtils.dpToPixels(8.0F, this));
				polylineOptions.a(Color.BLACK);
				polylineOptions.a(routePoints);
				trailPolyline = googleMap.a(polylineOptions);

				// Create the red center line
				i lineOptions = new i();
				lineOptions.a((float) DisplayUtils.dpToPixels(4.0F, this));
				lineOptions.a(Color.RED);
				lineOptions.a(routePoints);
				// The red line is kept in locationMarker and the black one in trailPolyline. Both
				// are handled at the top of the next update.
				locationMarker = googleMap.a(lineOptions);

				double distance = GeoMath.distanceMeters(centerLatLng.a, centerLatLng.b, latLng.a, latLng.b);
				Location satLocation = new Location("SatelliteCheck");
				satLocation.setLatitude(centerLatLng.a);
				satLocation.setLongitude(centerLatLng.b);
				Location centerCoordinates = new Location("center");
				centerCoordinates.setLatitude(latLng.a);
				centerCoordinates.setLongitude(latLng.b);

				// bearingTo returns -180 to 180 degrees, from centerLatLng toward latLng. Adding
				// 360 to negatives maps the result to 0–359. For example, -90 becomes 270.
				int bearing = Math.round(satLocation.bearingTo(centerCoordinates));
				if (bearing < 0) {
					bearing = bearing + 360;
				}
				String bearing2 = bearing + "°";
				String distanceString;
				// unitIndex 0 is km, 1 is miles, anything else nautical miles. This indexing is
				// separate from the unitSystem strings in updateDistanceText.
				if (unitIndex == 0) {
					distanceString = DisplayUtils.kilometersText(distance) + " km\n" + bearing2;
				} else if (unitIndex == 1) {
					distanceString = DisplayUtils.milesText(distance) + " mi\n" + bearing2;
				} else {
					distanceString = DisplayUtils.nauticalMilesText(distance) + " M\n" + bearing2;
				}
				distanceText.setText(distanceString);
			}
		}
		hideInfoWindow();
		positionInfoWindow();
	}

    public boolean hasMbtilesFiles() {
		// Without mounted external storage there are no tile files to look for.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}
		File storageDir = this.getExternalFilesDir("mbtiles");
		if (!storageDir.exists()
				|| storageDir.list() == null
				|| storageDir.list().length == 0) {
			return false;
		} else {
			String[] files = storageDir.list();
			for (String file : files) {
				// The suffix test ignores case and needs no dot, so "a.MBTILES" matches.
				if (file.toLowerCase().endsWith("mbtiles")) {

					return true;
				}
			}
			return false;
		}

		
	}
	
	public void toggleTrailRecording() {
        if (database == null || !database.isOpen()) {
            database = this.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
        }
		// Starting or stopping needs both a fix and a reference point for the 50 m check below.
		if (lastLat == 999 || lastPoint == null) {
			android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.waiting_for_satellite);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface di, int i) {
							di.dismiss();
						}
					});
			builder.show();

		} else {
			
			if (!isRecording) {
				
				//if battery saver is on, warn and allow user to turn off
				if (Build.VERSION.SDK_INT >= 21) {
					try {
						PowerManager powerManager = (PowerManager) this.
								getSystemService(Context.POWER_SERVICE);
						boolean isBatterySaver = powerManager.isPowerSaveMode();
						if (isBatterySaver) {
							android.app.AlertDialog.Builder builderBattery =
									new AlertDialog.Builder(TrailII.this);
							builderBattery.setIcon(R.drawable.icon);
							String title = getString(R.string.warning);
							builderBattery.setTitle(title);
							String msg = getString(R.string.turn_off_power_saver);
							builderBattery.setMessage(msg);
							builderBattery.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface di, int i) {
											di.dismiss();

										}
									});
							builderBattery.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface di, int i) {
											Intent intent = new Intent(Settings.ACTION_SETTINGS);
											di.dismiss();
											startActivity(intent);
										}
									});
							builderBattery.show();
							return;
						}
					} catch (Exception ignored) {

					}

				}

				// The newest trail point becomes the reference only when the list has more than
				// one point.
				if (trailPoints != null && trailPoints.size() > 1) {
					lastPoint = (trailPoints.get(trailPoints.size() - 1));
				}

				// After a stop, noTrailCode holds the stopped table's name. A restart therefore
				// appends to that same table instead of a new one.
				if (mayResumeRecording) {
					tableName = noTrailCode;
				}

				// Whether the trail table has an Altitude column decides which schema is created
				// below.
				hasAltitude = hasColumn(TrailII.this.tableName, "Altitude");
				double testDistance = GeoMath.distanceMeters(
						lastLat,
						lastLng,
						lastPoint.a,
						lastPoint.b);

				// Recording starts only if the current fix is within 50 m of lastPoint. Otherwise
				// trail_end_to_far is shown, so a resumed trail does not jump across a gap.
				if (testDistance < 50) {// Start recording trail

					isRecording = true;
					SharedPreferences recordingPrefs =
							getSharedPreferences("BACKGROUND_RECORDING_IN_PROGRESS", MODE_PRIVATE);
					SharedPreferences.Editor editor = recordingPrefs.edit();
					editor.putBoolean("InProgress", true);
					// commit writes synchronously, so the in-progress flag is stored before the
					// service is started.
					editor.commit();

					if (hasAltitude) {
						database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
					} else {
						database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL);");
					}
					database.execSQL("CREATE TABLE IF NOT EXISTS ActiveTable (TableName TEXT, Recording INTEGER);");
					Cursor cursor = database.rawQuery("SELECT TableName FROM ActiveTable", null);
					// ActiveTable keeps a single row. An empty where clause updates every row, so
					// the row is replaced rather than added to.
					if (cursor.getCount() == 0) {
						database.execSQL("INSERT INTO ActiveTable Values('"  + tableName + "',1)");
					} else {
						ContentValues updates = new ContentValues();
						updates.put("TableName", tableName);
						updates.put("Recording", 1);
						database.update("ActiveTable", updates, "", null);
					}
					cursor.close();
					activeTable = tableName;

					double firstLat = 999;
					double firstLng = 999;
					// moveToLast reads the newest row, despite the firstLat and firstLng names.
					Cursor cursor2 = database.rawQuery("SELECT Name, Lat, Lng FROM " + activeTable, null);
					if (cursor2.moveToFirst()) {
						cursor2.getString(cursor2.getColumnIndex("Name"));
						cursor2.moveToLast();
						firstLat = cursor2.getDouble(cursor2.getColumnIndex("Lat"));
						firstLng = cursor2.getDouble(cursor2.getColumnIndex("Lng"));
					}
					cursor2.close();
					
					Intent trailIntent = new Intent();
					Bundle b = new Bundle();
					b.putString("tableName", tableName);
					b.putString("trailName", trailName);
					// Stored coordinates are scaled by 1e6. For example, 40123456 is sent as
					// 40.123456.
					b.putDouble("firstLat", (firstLat / 1e6));
					b.putDouble("firstLng", (firstLng / 1e6));
					trailIntent.putExtras(b);
					trailIntent.setClassName(getApplicationContext(),
							"com.torlenex.android.polarisnavigation.TrailRecordingService");
					// From API 26 a service started from here must be started as a foreground
					// service.
					if (Build.VERSION.SDK_INT >= 26) {
						startForegroundService(trailIntent);
					} else {
						startService(trailIntent);
					}
					Toast toast = Toast.makeText(this,
							this.getString(R.string.gps_recording_trail), Toast.LENGTH_LONG);
					toast.show();
				} else {
					android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.trail_end_to_far);
					builder.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					builder.show();
				}
			} else { //Stop recording trail			
				// The stop keeps the table name in noTrailCode and sets mayResumeRecording, so the
				// next start resumes this trail.
				isRecording = false;
				noTrailCode = tableName;
				mayResumeRecording = true;
				Intent trailIntent = new Intent();
				trailIntent.setClassName(TrailII.this,
						"com.torlenex.android.polarisnavigation.TrailRecordingService");
				stopService(trailIntent);
				SharedPreferences recordingPrefs =
						getSharedPreferences("BACKGROUND_RECORDING_IN_PROGRESS", MODE_PRIVATE);
				SharedPreferences.Editor editor = recordingPrefs.edit();
				editor.putBoolean("InProgress", false);
				editor.commit();

                if (database == null || !database.isOpen()) {
                    database = this.openOrCreateDatabase("waypointDb", MODE_PRIVATE, null);
                }
				Cursor cursor = database.rawQuery("SELECT Recording FROM ActiveTable", null);
				// A row with Recording 0 marks that no recording is in progress for this table.
				if (cursor.getCount() == 0) {
					database.execSQL("INSERT INTO ActiveTable Values('"  + tableName + "',0)");
				} else {
					ContentValues updates = new ContentValues();
					updates.put("TableName", tableName);
					updates.put("Recording", 0);
					database.update("ActiveTable", updates, "", null);
				}
				// Blinking stops when isRecording is false, so the idle icon is set explicitly.
				recordIcon.setImageDrawable(dontRotateDrawable);
				cursor.close();
			}
		}
	}
}
