package com.torlenex.android.polarisnavigation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.OnNmeaMessageListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapsforgeTrail3D extends AppCompatActivity implements SensorEventListener, MapViewListener, FontSizeDialog.FontSizeListener {
    public String noTrailCode = "NoTrail_code_3763";
    private boolean active = false;
    public org.oscim.map.Map map;
    private org.oscim.layers.tile.vector.VectorTileLayer tileLayer;
	// Preferences
	public SharedPreferences prefs;
	public String coordinateFormat = "degrees";
	public int counter = 0;
	public long lastUpdateTime = 0L;
	/**
	 * 999 is outside every valid latitude and longitude.
	 */
	public double userLatitude = 999.0;
	public double userLongitude = 999.0;

	// Sensors and location
	public Sensor magnetometer;
	public float[] accelValues;
    private Sensor sensor;
	public SensorManager sensorManager;

	// Distance and altitude
    private String unitSystem = "U.S.";
    public double baseDistance = 0.0;
    public double totalDistance = 0.0;
    public int trailLengthMeters = 0;
    /**
     * The value stays a placeholder until a GGA sentence gives a parsable altitude and
     * altitudeKnown becomes true.
     */
    public double lastAltitude = -1000.0;
    public boolean altitudeKnown = false;

	// Elapsed time
	public int hours;
	public int minutes;
	public int seconds;

	// Waypoint points database
    public boolean hasAltitude = true;
	private SQLiteDatabase database;
	public String label;
	private TextView distanceText;

	// Map overlays
	private org.oscim.layers.marker.ItemizedLayer<org.oscim.layers.marker.MarkerItem> markerOverlay;

	private BubbleBuildTask overlayTask;

	private RelativeLayout mapOverlayLayout;

	// Trail
	public CopyOnWriteArrayList<org.oscim.core.GeoPoint> trailPoints;
	/**
	 * These lists are filled by LoadTrailTask on a worker thread and read on the UI thread.
	 * Copy-on-write lets those reads run without locking.
	 */
	public CopyOnWriteArrayList<Integer> altitudes;
	private TrailPathLayer trailLayer;
	public String encodedTrail;
	private int encodedPointCount;
	public String tableName;
	public org.oscim.core.GeoPoint currentPoint;
	public org.oscim.core.GeoPoint destinationPoint;
	private org.oscim.core.GeoPoint highestPoint;
	private org.oscim.core.GeoPoint lowestPoint;
	public MenuItem recordMenuItem;
	private ArrayList<String> addedTrails;

	public AlphaAnimation fadeAnimation;

	@TargetApi(Build.VERSION_CODES.N)
	private static class NmeaMessageListener implements OnNmeaMessageListener {
		/**
		 * The weak reference keeps the listener from holding the activity alive. Once the activity
		 * is collected, messages are ignored.
		 */
		public WeakReference<MapsforgeTrail3D> activityRef;

		public NmeaMessageListener(MapsforgeTrail3D activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onNmeaMessage(String message, long timestamp) {
			MapsforgeTrail3D activity = activityRef.get();
			if (activity == null) {
				return;
			}

			// Both GPS-only ($GP) and multi-constellation ($GN) GGA sentences are accepted.
			if (message.contains("$GPGGA") || message.contains("$GNGGA")) {
				String[] parts = message.split(",");
				// Fewer than ten comma fields means there is no index 9 to read.
				if (parts.length < 10) {
					return;
				}
				// Field 9 of a GGA sentence is the altitude
				String altitude = parts[9];
				double result = 0;
				// An empty or malformed altitude field, as sent before a fix, throws here. The
				// previous lastAltitude and altitudeKnown values are then kept.
				try {
					result = Double.parseDouble(altitude);
					activity.lastAltitude = result;
					activity.altitudeKnown = true;
				} catch (NumberFormatException ignore) {
				}
			}
		}
	}

	private static class LegacyNmeaListener implements GpsStatus.NmeaListener {
		public WeakReference<MapsforgeTrail3D> activityRef;

		public LegacyNmeaListener(MapsforgeTrail3D activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onNmeaReceived(long timestamp, String message) {
			MapsforgeTrail3D activity = activityRef.get();
			if (activity == null) {
				return;
			}

			if (message.contains("$GPGGA") || message.contains("$GNGGA")) {
				String[] parts = message.split(",");
				if (parts.length < 10) {
					return;
				}
				// Field 9 of a GGA sentence is the altitude
				String altitude = parts[9];
				double result = 0;
				try {
					result = Double.parseDouble(altitude);
					activity.lastAltitude = result;
					activity.altitudeKnown = true;
				} catch (NumberFormatException ignore) {
				}
			}
		}
	}

	/**
	 * Loads the trail points from the database, finds the highest and lowest points
	 * and sums up the trail distance.
	 */
	private static class LoadTrailTask extends AsyncTask<Void, Integer, Void> {
		private WeakReference<MapsforgeTrail3D> activityRef;

		public LoadTrailTask(MapsforgeTrail3D activity) {
			this.activityRef = new WeakReference<>(activity);
		}

        @Override
        public Void doInBackground(Void... params) {
			MapsforgeTrail3D activity = activityRef.get();
			if (activity == null) {
				return null;
			}

            //Build trail and determine highest and lowest points
			if (activity.database == null || !activity.database.isOpen()) {
			    activity.database =  activity.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
            }
			// CREATE IF NOT EXISTS makes a missing table read as an empty trail instead of failing
			// the SELECT. The column set must match hasAltitude, because the query below selects
			// Altitude only in that case.
			if (activity.hasAltitude) {
				activity.database.execSQL("CREATE TABLE IF NOT EXISTS " + activity.tableName
						+ " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
			} else {
				activity.database.execSQL("CREATE TABLE IF NOT EXISTS " + activity.tableName
						+ " (Name TEXT, Lat REAL, Lng REAL);");
			}
			Cursor cursor ;
			int size;
			if (!activity.hasAltitude) {
				cursor = activity.database.rawQuery(
						"SELECT Name, Lat, Lng FROM " + activity.tableName, null);
				size = cursor.getCount();
            } else {
				cursor = activity.database.rawQuery(
						"SELECT Name, Lat, Lng, Altitude FROM " + activity.tableName, null);
				size = cursor.getCount();
            }

            // Any altitude of -10000 or more replaces the start value on the first row. Because
            // the tests use >= and <=, a tie moves the highest or lowest point to the later row.
            int currentHighest = -10000;
            int currentLowest = Integer.MAX_VALUE;

            if (size > 0) {
                cursor.moveToFirst();
                // Trail tables store Lat and Lng as integer microdegrees, so 45123456 read here
                // becomes 45.123456 after the division.
                double latD = cursor.getInt(cursor.getColumnIndex("Lat"));
                latD = latD/1e6;
                double lngD = cursor.getInt(cursor.getColumnIndex("Lng"));
                lngD = lngD/1e6;
                org.oscim.core.GeoPoint firstPoint = new org.oscim.core.GeoPoint(latD, lngD);
                activity.trailPoints.add(firstPoint);


                if (activity.hasAltitude) {
                    Integer altitude = cursor.getInt(cursor.getColumnIndex("Altitude"));
                    activity.altitudes.add(altitude);

                    if (altitude >= currentHighest) {
                        activity.highestPoint = firstPoint;
                        currentHighest = altitude;
                    }
                    if (altitude <= currentLowest) {
                        activity.lowestPoint = firstPoint;
                        currentLowest = altitude;
                    }
                }

                while (cursor.moveToNext()) {
                    org.oscim.core.GeoPoint geopoint;
                    latD = cursor.getInt(cursor.getColumnIndex("Lat"));
                    latD = latD / 1e6;
                    lngD = cursor.getInt(cursor.getColumnIndex("Lng"));
                    lngD = lngD / 1e6;
                    geopoint = new org.oscim.core.GeoPoint(latD, lngD);

                    // Each step adds the distance from the previous point to this one. The chained
                    // assignment leaves baseDistance and totalDistance holding the same running
                    // sum.
                    activity.baseDistance = activity.totalDistance += GeoMath.distanceMeters(geopoint.g(), geopoint.h(), firstPoint.g(), firstPoint.h());

                    activity.trailPoints.add(geopoint);

                    if (activity.hasAltitude) {
                        Integer altitude = cursor.getInt(cursor.getColumnIndex("Altitude"));
                        activity.altitudes.add(altitude);

                        if (altitude >= currentHighest) {
                            activity.highestPoint = geopoint;
                            currentHighest = altitude;
                        }
                        if (altitude <= currentLowest) {
                            activity.lowestPoint = geopoint;
                            currentLowest = altitude;
                        }
                    }
                    // firstPoint is reused as the previous point, so the next row measures its
                    // distance from this one.
                    firstPoint = geopoint;
					// Cancellation is checked once per row, and the cursor is closed before the
					// early return.
					if (isCancelled()) {
                        cursor.close();
						return null;
					}
                }
            }
            cursor.close();
			// Encode a simplified trail for use in a URL
            CopyOnWriteArrayList<org.oscim.core.GeoPoint> simplePointArray = activity.thinMarkers(activity.trailPoints);
            activity.encodedPointCount = simplePointArray.size();

            activity.encodedTrail = PolylineEncoder.encodePoints(simplePointArray, 10);

            try {
                // This percent-escapes characters in the polyline string that cannot appear raw in
                // a URL. If it throws, encodedTrail keeps the unescaped form.
                activity.encodedTrail = URLEncoder.encode(activity.encodedTrail, "UTF-8");
            } catch (Exception ignored) {
            }

            //Handle destination point
            if (activity.trailPoints.size() > 0) {
                activity.destinationPoint = activity.trailPoints.get(activity.trailPoints.size() - 1);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
			MapsforgeTrail3D activity = activityRef.get();
			if (activity == null) {
				return;
			}

			// Add trail to map
			if (activity.trailPoints != null) {
				// A path needs at least two points, so a one-point trail draws nothing.
				if (activity.trailPoints.size() > 1) {
					if(activity.map != null) {
						String colorPrefString = activity.prefs.getString("trail_color_pref", "ff0000");
						String colorString = "ff" + colorPrefString;

						// The preference holds six hex digits RRGGBB and "ff" adds full alpha.
						// "ffRRGGBB" is larger than Integer.MAX_VALUE, so it is parsed as a long
						// and then narrowed to an ARGB int. For example, "ff0000" becomes
						// 0xFFFF0000, which is 4294901760 as a long and -65536 as an int.
						int color = (int) Long.parseLong(colorString, 16);

						int thickness = Integer.valueOf(activity.prefs.getString("trail_thickness_pref", "5"));
						thickness = DensityUtil.dpToPx(thickness, activity);
						// The thickness preference is in dp. Converted to px and scaled by 0.6, 5
						// dp at density 2 gives 10 px and a 6.0 px line.
						activity.trailLayer = new TrailPathLayer(activity.map, color, (float) thickness * 0.6f);
						activity.trailLayer.b(activity.trailPoints);
						activity.map.k().add(activity.trailLayer);
						activity.map.b(true);

						// Mark departure and destination points with flags
						if (activity.currentPoint != null && activity.destinationPoint != null) {
							org.oscim.backend.canvas.Bitmap markerBitmapStart = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(
									activity.getResources().getDrawable(R.drawable.green_flag_4mapforge));

							org.oscim.layers.marker.MarkerSymbol symbolStart = new org.oscim.layers.marker.MarkerSymbol(markerBitmapStart,
									org.oscim.layers.marker.MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER, true);

							org.oscim.layers.marker.ItemizedLayer<org.oscim.layers.marker.MarkerItem> flagLayer = new org.oscim.layers.marker.ItemizedLayer<>(activity.map, symbolStart);

							org.oscim.layers.marker.MarkerItem mp = new org.oscim.layers.marker.MarkerItem(activity.getString(R.string.start),
									null, activity.currentPoint);

							// "Checkered flag" symbol for destination marker
							org.oscim.backend.canvas.Bitmap markerBitmapFinish = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(
									activity.getResources().getDrawable(R.drawable.checkered_flag_4mapforge));

							org.oscim.layers.marker.MarkerSymbol symbolFinish = new org.oscim.layers.marker.MarkerSymbol(markerBitmapFinish,
									org.oscim.layers.marker.MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER, true);

							// The start marker uses the layer's default symbol. The finish marker
							// overrides it with the checkered flag.
							org.oscim.layers.marker.MarkerItem mp2 = new org.oscim.layers.marker.MarkerItem(activity.getString(R.string.finish), null,
									activity.destinationPoint);
							mp2.a(symbolFinish);

							flagLayer.a(mp);
							flagLayer.a(mp2);
							activity.map.k().add(flagLayer);
						}

						activity.overlayTask = new BubbleBuildTask(activity);
						activity.overlayTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}
			activity.map.b(true);

            if (activity.database == null || !activity.database.isOpen()) {
                activity.database =  activity.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
            }


            NumberFormat nm = NumberFormat.getInstance();
			nm.setMinimumFractionDigits(3);
			double distanceDispNumber;
			String distance;
            if (activity.unitSystem.equals("S.I.")) {
                // This rounds to four decimals: 12345.67 m gives 123456.7, which rounds to 123457
                // and displays as 12.3457 km.
                distanceDispNumber = Math.round(activity.totalDistance / 1000.0 * 10000.0);
                distance = nm.format(distanceDispNumber / 10000.0) + " km";
            } else if (activity.unitSystem.equals("U.S.")) {
                // 0.000621371 is statute miles per meter, so 1609.344 m shows as 1.0000 mi.
                distanceDispNumber = Math
                        .round(activity.totalDistance * 0.000621371 * 10000.0);
                distance = nm.format(distanceDispNumber / 10000.0) + " mi";
            } else {
                // Any unit setting other than "S.I." or "U.S." falls back to nautical miles, at
                // 0.000539957 per meter.
                distanceDispNumber = Math
                        .round(activity.totalDistance * 0.000539957 * 10000.0);
                distance = nm.format(distanceDispNumber / 10000.0) + " M";
            }

			// The cast truncates toward zero, so 1234.9 m is stored as 1234.
			activity.trailLengthMeters = (int) activity.totalDistance;
			activity.distanceText.setText(distance);

        }
    }

	public static class ElapsedTimer extends CountDownTimer {
		public WeakReference<MapsforgeTrail3D> activityRef;

		public ElapsedTimer(long millisInFuture, long countDownInterval, MapsforgeTrail3D activity) {
			super(millisInFuture, countDownInterval);
			this.activityRef = new WeakReference<>(activity);
		}

		/**
		 * Each tick counts as one elapsed second, so the interval passed to the constructor sets
		 * how fast the clock runs.
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			MapsforgeTrail3D activity = activityRef.get();
			if (activity == null) {
				return;
			}
			int s = activity.seconds;
			// Seconds run from 0 to 59, and the rollover carries into minutes.
			if (s < 59) {
				s++;
				activity.seconds = s;
			} else {
				activity.seconds = 0;
				activity.minutes++;
			}
			// Minutes roll over at 60. Hours have no upper bound.
			if (activity.minutes == 60) {
				activity.minutes = 0;
				activity.hours++;
			}
			activity.updateIndicatorImage();
		}

		@Override
		public void onFinish() {
		}
	}

	public static class TrailPathLayer extends org.oscim.layers.vector.PathLayer {

		public TrailPathLayer(org.oscim.map.Map map, int color, float width) {
            super(map, color, width);
		}

	}

	/**
	 * Draws another saved trail on the map, with a dark outline beneath it.
	 */
	private static class OverlayTrailTask extends AsyncTask<Void, Void, ArrayList<org.oscim.core.GeoPoint>> {
		private WeakReference<MapsforgeTrail3D> activityRef;
		private String tableName;

		public OverlayTrailTask(MapsforgeTrail3D activity, String tableName) {
			this.activityRef = new WeakReference<>(activity);
			this.tableName = tableName;
		}

		@Override
		public ArrayList<org.oscim.core.GeoPoint> doInBackground(Void... params) {
			ArrayList<org.oscim.core.GeoPoint> points = new ArrayList<>();
			// The database is opened through the application context, so the task does not need
			// the activity after this point.
			Activity activity = (MapsforgeTrail3D) activityRef.get();
			if (activity == null) {
				return points;
			}
			Context appContext = activity.getApplicationContext();
			SQLiteDatabase database = appContext.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
			// The schema for a missing table follows whether the table already has an Altitude
			// column. Only Lat and Lng are read, as integer microdegrees.
			if (TableColumnChecker.hasColumn(tableName, "Altitude", database, appContext)) {
				database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
			} else {
				database.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (Name TEXT, Lat REAL, Lng REAL);");
			}
			Cursor cursor = database.rawQuery("SELECT Name, Lat, Lng FROM " + tableName, null);
			if (cursor.moveToFirst()) {
				do {
					double latD = cursor.getInt(cursor.getColumnIndex("Lat"));
					double lngD = cursor.getInt(cursor.getColumnIndex("Lng"));
					points.add(new org.oscim.core.GeoPoint(latD / 1e6, lngD / 1e6));
				} while (cursor.moveToNext());
			}
			cursor.close();
			return points;
		}

		@Override
		public void onPostExecute(ArrayList<org.oscim.core.GeoPoint> points) {
			MapsforgeTrail3D activity = activityRef.get();
			if (activity == null) {
				return;
			}
			org.oscim.map.Map map = activity.map;
			if (map == null) {
				return;
			}
			// A cancelled task draws nothing, even though its points were already loaded.
			if (isCancelled()) {
				return;
			}
			int color = activity.getOverlayTrailColor();
			float width = DensityUtil.dpToPx(2.0f, activity);
			org.oscim.layers.vector.PathLayer trailLine = new org.oscim.layers.vector.PathLayer(map, color, width);
			// Opaque black outline, twice as wide as the trail line
			org.oscim.layers.vector.PathLayer outline = new org.oscim.layers.vector.PathLayer(map, -16777216, width * 2.0f);
			trailLine.b(points);
			outline.b(points);
			AbstractList layers = map.k();
			// The outline is added before the trail line so that it sits beneath it.
			layers.add(outline);
			layers.add(trailLine);
			map.b(true);
			if (tableName != null) {
				if (activity.addedTrails == null) {
					activity.addedTrails = new ArrayList<>();
				}
				// isTrailAdded keeps each table name in addedTrails only once.
				if (!activity.isTrailAdded(tableName)) {
					activity.addedTrails.add(tableName);
				}
			}
		}
	}

	public static class BubbleLayer extends org.oscim.layers.marker.ItemizedLayer<org.oscim.layers.marker.MarkerItem> {

		public BubbleLayer(org.oscim.map.Map map, org.oscim.layers.marker.MarkerSymbol markerSymbol) {
			super(map, markerSymbol);
		}


    }

	public static class AddWaypointsTask extends AsyncTask<Void, Integer, org.oscim.layers.marker.ItemizedLayer<org.oscim.layers.marker.MarkerItem>> {
		private RelativeLayout progressView;
		private ProgressBar progressBar;
		private TextView progressText;
		private int totalWaypoints;
		private boolean showOnFinish = false;
		private WeakReference<MapsforgeTrail3D> activityRef;

		/**
		 * The constructor inflates and attaches views through showProgressDialog, so it must run
		 * on the UI thread.
		 */
		public AddWaypointsTask(MapsforgeTrail3D activity, boolean showTask) {
			this.activityRef = new WeakReference<>(activity);
			this.showOnFinish = showTask;

			showProgressDialog();
		}

		private void showProgressDialog() {
			MapsforgeTrail3D activity = activityRef.get();
			if (activity == null) {
				return;
			}

			progressView = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.add_waypoint_to_map_progress_dialog, null);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					DensityUtil.dpToPx(258, activity),
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlp.bottomMargin = DensityUtil.dpToPx(80, activity);
			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			progressView.setLayoutParams(rlp);

			if (activity.database == null || !activity.database.isOpen()) {
				activity.database = activity.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
			}
			activity.database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");
			Cursor cursor = activity.database
					.rawQuery("SELECT WaypointName FROM WAYPOINTS", null);
			totalWaypoints = cursor.getCount();
			cursor.close();


			((TextView) progressView.findViewById(R.id.total_waypoints)).setText(String.valueOf(totalWaypoints));

			progressBar = (ProgressBar) progressView.findViewById(R.id.progress_bar);
			progressBar.setMax(totalWaypoints);

			progressText = (TextView) progressView.findViewById(R.id.waypoint_progress_tv);

			// Don't show dialog if there are no waypoints
			if (totalWaypoints > 0) {
				RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.root);
				try {
					layout.addView(progressView);
					activity.mapOverlayLayout = progressView;
				} catch (Exception e) {
				}
			}
        }

        @Override
        public org.oscim.layers.marker.ItemizedLayer<org.oscim.layers.marker.MarkerItem> doInBackground(Void... voids) {
			MapsforgeTrail3D activity = activityRef.get();
			if (activity == null || activity.map == null) {
				return null;
			}

			if (activity.database == null || !activity.database.isOpen()) {
			    activity.database =  activity.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
            }

            activity.database.execSQL("CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");

            org.oscim.backend.canvas.Bitmap markerBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(
                    activity.getResources().getDrawable(R.drawable.gps_marker_4mapforge));
            int size = DensityUtil.dpToPx(28, activity);
            // 28 dp at density 2 gives a 56 px width and a height of 56 × 1.4875 = 83.3, truncated
            // to 83 px.
            markerBitmap.a(size, (int) (size * 1.4875));// Magic number 1.4875 is ratio of image height to image width

            org.oscim.layers.marker.MarkerSymbol symbol = new org.oscim.layers.marker.MarkerSymbol(markerBitmap,
                    org.oscim.layers.marker.MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
            activity.markerOverlay = new org.oscim.layers.marker.ItemizedLayer<>(activity.map, symbol);

            Cursor cursor = activity.database
                    .rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS", null);

            if (cursor.moveToFirst()) {
                int count = 1;
                do {
                    // The WAYPOINTS table stores decimal degrees as floats, so unlike trail tables
                    // these values are used without any 1e6 scaling.
                    double latD = cursor.getDouble(cursor.getColumnIndex("Latitude"));
                    double lngD = cursor.getDouble(cursor.getColumnIndex("Longitude"));
                    String label = cursor.getString(cursor.getColumnIndex("WaypointName"));

                    org.oscim.core.GeoPoint mPoint = new org.oscim.core.GeoPoint(latD, lngD);
                    org.oscim.layers.marker.MarkerItem mp = new org.oscim.layers.marker.MarkerItem(label, activity.formatPosition(latD, lngD, false), mPoint);
                    activity.markerOverlay.a(mp);

                    // On cancel, the current row has already been added but its progress is not
                    // published. The final count then never reaches totalWaypoints.
                    if (isCancelled()) {
                        break;
                    }
        			// The count is 1-based. When it equals totalWaypoints, onProgressUpdate
        			// removes the dialog.
        			publishProgress(count);
                    count++;

                } while (cursor.moveToNext());
            }
            cursor.close();

			// The tap listener is attached only when the overlay holds at least one marker.
			if (activity.markerOverlay.h() > 0) {
                // onItemClick on marker
                activity.markerOverlay.a(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerItem>() {
                    @Override
                    public boolean a(int index, org.oscim.layers.marker.MarkerItem item) {
						MapsforgeTrail3D activity = activityRef.get();
						if (activity == null) {
							return false;
						}

						org.oscim.core.GeoPoint geopoint = item.b();
                        String name = item.c();
						String locationString = activity.formatPosition(geopoint.g(),
								geopoint.h(), false);

                        ViewGroup viewContainer = (ViewGroup) activity.getLayoutInflater()
                                .inflate(R.layout.mapsforge_bubble, null);
                        ((TextView) viewContainer.findViewById(R.id.mapsforge_bubble))
                                .setText(name + "\n\n" + locationString);

                        org.oscim.backend.canvas.Bitmap markerBitmap = org.oscim.android.canvas.AndroidGraphics.drawableToBitmap(activity.viewToDrawable(activity, viewContainer));
                        org.oscim.layers.marker.MarkerSymbol symbol = new org.oscim.layers.marker.MarkerSymbol(markerBitmap, 0.5f, 1.35f);
                        BubbleLayer bubbleLayer = new BubbleLayer(activity.map, symbol);
						bubbleLayer.a(new org.oscim.layers.marker.MarkerItem(name, activity.formatPosition(geopoint.g(),
								geopoint.h(), false), geopoint));

						// Tapping the bubble removes it
						bubbleLayer.a(new org.oscim.layers.marker.ItemizedLayer.OnItemGestureListener<org.oscim.layers.marker.MarkerItem>() {
							@Override
							public boolean a(int index, org.oscim.layers.marker.MarkerItem item) {
								MapsforgeTrail3D activity = activityRef.get();
								if (activity == null) {
									return false;
								}

								// The contains check makes a second tap on an already removed
								// bubble a no-op. Returning true consumes the tap.
								if (activity.map.k().contains(bubbleLayer)) {
									activity.map.k().remove(bubbleLayer);
								}
								return true;
							}

							@Override
							public boolean b(int index, org.oscim.layers.marker.MarkerItem item) {
								return false;
							}
						});

						// Remove existing bubble layers
						removeWaypointLayers();
						activity.map.k().add(bubbleLayer);
						activity.map.b(true);
						return true;
					}

                    @Override
                    public boolean b(int index, org.oscim.layers.marker.MarkerItem item) {
                        return false;
                    }
                });
            }
            return activity.markerOverlay;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
			MapsforgeTrail3D activity = activityRef.get();
			if (activity == null) {
				return;
			}

			progressText.setText(progress[0] + "/" + totalWaypoints);
            progressBar.setProgress(progress[0]);
            if (progress[0] >= totalWaypoints) {
            	// Remove progress dialog
				ViewGroup container = (ViewGroup) activity.findViewById(R.id.root);
				container.removeView(progressView);
				activity.mapOverlayLayout = null;
            }
        }

        @Override
        public void onPostExecute(org.oscim.layers.marker.ItemizedLayer<org.oscim.layers.marker.MarkerItem> layer) {
			MapsforgeTrail3D activity = activityRef.get();
			if (activity == null || activity.map == null) {
				return;
			}

			if (layer != null) {
				if (layer.h() > 0) {
					// The map and cancellation are checked again because either may have changed
					// while the markers were being built.
					if(activity.map == null || isCancelled()){
						return;
					}

					if (showOnFinish) {
						AbstractList layers = activity.map.k();
						// The contains check keeps the overlay from being added twice. The
						// "showing" tag records its state for the show/hide button.
						if(!layers.contains(layer)) layers.add(layer);
						View button = activity.findViewById(R.id.show_hide_markers_button);
						if (button != null) button.setTag("showing");
					}
				}
			}
        }

        /**
         * This removes bubble layers from the map's layer list and leaves every other layer in
         * place.
         */
        public void removeWaypointLayers() {
			MapsforgeTrail3D activity = activityRef.get();
			if (activity == null || activity.map == null) {
				return;
			}

            org.oscim.map.Layers layers = activity.map.k();
			int size = layers.size();
            if (layers.size() == 0) return;
            for (int i = 0; i < size; i++) {
                org.oscim.layers.Layer theLayer = layers.get(i);
                if (theLayer instanceof BubbleLayer) {
                    layers.remove(theLayer);
                    size--;
                }
            }
        }
	}

}
