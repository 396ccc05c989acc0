package com.torlenex.android.polarisnavigation;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.location.GpsStatus;
import android.location.OnNmeaMessageListener;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import charts.noaa.enc.tiles.ChartSourceCallback;
import charts.noaa.enc.tiles.EncTileSource;
import charts.noaa.enc.tiles.EncTileSourceFactory;
import charts.noaa.enc.tiles.NoaaChartListener;

import g.d.e.d_2;
import g.d.f.f_2;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.osmdroid.views.MapView;
import org.osmdroid.views.e_2;
import org.osmdroid.views.g.h;
import org.osmdroid.views.g.i;
import org.osmdroid.views.g.o;
import org.osmdroid.views.g.q;

public class OsmdroidTrailII extends AppCompatActivity implements d_2, MapTypeListener, SensorEventListener,
		FontSizeDialog.FontSizeListener, ChartSourceCallback, NoaaChartListener {

	private f_2 maxAltitudePoint;
	private f_2 minAltitudePoint;
	private String tableName;
	private ElevationFetcher elevationTask;
	private q upperTilesOverlay;
	private q baseTilesOverlay;
	private q topTilesOverlay;
	private SQLiteDatabase database;
	private CopyOnWriteArrayList<f_2> trailPoints;
	private CopyOnWriteArrayList<Integer> trailAltitudes;
	private int elapsedMinutes;
	private int elapsedSeconds;
	private int elapsedHours;
	private MapView mapView;
	private Sensor rotationSensor;
	private ImageView compassImage;
	private List<h> overlayList;
	private g.d.a.b_2 mapController;
	private SharedPreferences preferences;
	private Display display;
	private TextView totalDistanceView;
	private Runnable updateRunnable;
	private Handler handler;
	private AlphaAnimation fadeInAnimation;
	private AlphaAnimation fadeOutAnimation;
	private AlphaAnimation creditsFadeIn;
	private TrailMarkerOverlay bubbleOverlay;
	private i locationOverlay;
	private GpsLocationListener locationListener;
	private String displayName;
	private int currentMode;
	/**
	 * 999 lies outside every valid latitude and longitude, so it marks a position not yet known.
	 */
	private double currentLatitude = 999.0;
	private double currentLongitude = 999.0;
	private long lastFixTime = 0L;
	private long elapsedTimeMillis = 0L;
	private float currentBearing = 0.0F;
	private String unitSystem = "U.S.";
	private boolean limitScrollArea = false;
	private final g.d.f.a_2 canadaBounds = new g.d.f.a_2(85.029282, -14.0, 33.797408, -179.9);
	private final g.d.f.a_2 europeBounds = new g.d.f.a_2(70.680575, 45.0, 36.586127, -10.473632);
	private String currentMapType = "openstreetmap";
	private boolean usingMbTiles = false;
	private boolean compassEnabled = false;
	private float[] rotationVector = new float[5];
	private boolean trailsLoaded = false;
	private double baseDistance = 0.0;
	private double lastLatitude = 999.0;
	private double lastLongitude = 999.0;
	private String distanceUnit = "mi";
	private f_2 selectedPoint = null;
	private double totalDistance = 0.0;
	private boolean showPoints = true;
	private double altitudeValue = -1000.0;
	private boolean hasNmeaAltitude = false;
	private boolean hasAltitude = true;

	@Override
	public void onNoaaEncChartsChosen() {
		limitScrollArea = false;
		mapView.setScrollableAreaLimitDouble(null);
		mapView.getController().b(1, 1);
		// commit() writes the preference synchronously on this thread.
		preferences.edit().putString("map_pref", "noaa_nautical_charts_enc").commit();
		((TextView) findViewById(R.id.credits)).setText("\u00a9 ESRI, NOAA, USGS");
		List<h> overlays = mapView.getOverlays();
		if (overlays != null) {
			q baseOverlay = baseTilesOverlay;
			if (baseOverlay != null) {
				overlays.remove(baseOverlay);
			}
			q upperOverlay = upperTilesOverlay;
			if (upperOverlay != null) {
				overlays.remove(upperOverlay);
			}
			q topOverlay = topTilesOverlay;
			if (topOverlay != null) {
				overlays.remove(topOverlay);
			}
		}
		// The old tile overlays are dropped from the list and the fields cleared before the chart
		// overlay is built, so no earlier tile layer stays on the map.
		upperTilesOverlay = null;
		baseTilesOverlay = null;
		topTilesOverlay = null;
		EncTileSource tileSource = new EncTileSourceFactory(this).create();
		g.d.e.i tileProvider = new g.d.e.i(this, tileSource);
		baseTilesOverlay = new q(tileProvider, this);
		baseTilesOverlay.b(0);
		// Index 0 places the chart tiles below every overlay already on the map.
		overlays.add(0, baseTilesOverlay);
		MapChoiceHelper.applyMapChoice(R.id.noaa_nautical_charts_enc, mapView, this);
		f_2 center = new f_2(currentLatitude, currentLongitude);
		// leaving a regional map whose bounds did not contain the position: recenter on it
		if (currentMapType.equals("canada_toporama") && !canadaBounds.a(center)
				|| currentMapType.equals("europe_map") && !europeBounds.a(center)) {
			mapView.getController().b(center);
		}
		// This is cleared so the regional recentering test above cannot match again until a map
		// type is set.
		currentMapType = "";
	}

	@Override
	public void onMapModelChanged(com.google.android.gms.maps.model.h modelObject) {}

	@Override
	public void onStateChanged(boolean enabled) {}

	@Override
	public void destroy() {}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	private static class TrailOverlay extends h {
		public WeakReference<OsmdroidTrailII> ownerRef;
		int strokeWidth;
		int dotSize;
		private Paint outlinePaint;
		private Paint ringPaint;
		private Paint trailPaint;
		private Bitmap startBitmap;
		private Bitmap endBitmap;

		public TrailOverlay(OsmdroidTrailII owner) {
			ownerRef = new WeakReference<OsmdroidTrailII>(owner);
			if (owner.preferences == null) {
				owner.preferences = PreferenceManager
						.getDefaultSharedPreferences(owner.getApplicationContext());
			}

			// The thickness preference is multiplied by 4, so the default "5" gives 20. A
			// non-numeric value throws NumberFormatException.
			strokeWidth = 4 * Integer.valueOf(owner.preferences.
					getString("trail_thickness_pref", "5"));

			// The dot diameter is 2.2/3 of the stroke width in dp, with a floor of 10 dp. Stroke
			// 20 gives about 14.7 dp; stroke 8 gives 5.9 dp, which is raised to 10.
			dotSize = DensityUtil.dpToPx((float)strokeWidth * 2.2f / 3f, owner);
			dotSize = dotSize < DensityUtil.dpToPx(10f, owner) ? DensityUtil.dpToPx(10f, owner) : dotSize; 
			
			outlinePaint = new Paint();
			outlinePaint.setColor(Color.BLACK);
			outlinePaint.setAntiAlias(true);
 			outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);

			ringPaint = new Paint();
			ringPaint.setColor(Color.YELLOW);
			ringPaint.setAntiAlias(true);
 			ringPaint.setStyle(Paint.Style.FILL_AND_STROKE);

			trailPaint = new Paint();
			trailPaint.setAntiAlias(true);
			// The preference is parsed as hex with no alpha byte, so "ff0000" gives red with alpha
			// 0 until the alpha is set below. A non-hex value throws NumberFormatException here.
			trailPaint.setColor(Integer.parseInt(owner.preferences
					.getString("trail_color_pref", "ff0000"), 16));
			// Without this the parsed colour keeps alpha 0 and the trail and dots are invisible.
			trailPaint.setAlpha(255);
 			trailPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			trailPaint.setStrokeJoin(Paint.Join.ROUND);
			trailPaint.setStrokeCap(Paint.Cap.ROUND);
			trailPaint.setStrokeWidth(strokeWidth);

			// Both bitmaps read the paints set up above, and the dot also reads dotSize, so these
			// calls must stay after them.
			startBitmap = createRingBitmap();
			endBitmap = createDotBitmap();

			DensityUtil.dpToPx(16f, owner);
			DensityUtil.dpToPx(12f, owner);
			DensityUtil.dpToPx(4f, owner);
		}

		private Bitmap createDotBitmap() {
			OsmdroidTrailII owner = ownerRef.get();
			if (owner == null) {
				return null;
			}
			if (owner.preferences == null) {
				owner.preferences = PreferenceManager
						.getDefaultSharedPreferences(owner.getApplicationContext());
			}
			Bitmap b = Bitmap.createBitmap(dotSize, dotSize, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			int color = trailPaint.getColor();

			// the dot takes the trail colour, then the paint goes back to black
			outlinePaint.setColor(color);
			c.drawCircle(dotSize / 2, dotSize / 2, dotSize / 2, outlinePaint);
			outlinePaint.setColor(Color.BLACK);

			return b;
		}

		private Bitmap createRingBitmap() {
			Context context = ownerRef.get();
			if (context == null) {
				return null;
			}
			Bitmap b;
			Canvas c; 
			// This local shadows the field, so the ring is always 34 dp whatever the trail
			// thickness.
			int dotSize = DensityUtil.dpToPx(34f, context); 

			b = Bitmap.createBitmap(dotSize, dotSize, Bitmap.Config.ARGB_8888);

			c = new Canvas(b);

			c.drawCircle(dotSize / 2, dotSize / 2, dotSize / 2, outlinePaint);

			// The shared ringPaint draws concentric discs. Black fills the full diameter, yellow
			// two thirds and red one third; at 34 dp that is 34, about 22.7 and about 11.3 dp. The
			// paint is reset to yellow so the next call starts from the same state.
			c.drawCircle(dotSize / 2, dotSize / 2, (dotSize / 1.5f) / 2, ringPaint);
			ringPaint.setColor(Color.RED);
			c.drawCircle(dotSize / 2, dotSize / 2, (dotSize / 3) / 2, ringPaint);
			ringPaint.setColor(Color.YELLOW);
			return b;
		}

		@Override
		public void a(Canvas canvas, MapView mapView, boolean shadow) {
			OsmdroidTrailII owner = ownerRef.get();
			// The shadow pass draws nothing.
			if (shadow == true || owner == null) {
				return;
			}
			final e_2 pj = mapView.getProjection_2();
			Point pt;
			Point[] points;
			float[] intermediates;

			// A trail of fewer than two points draws neither line nor markers.
			if (owner.trailPoints.size() > 1) {
				// every segment takes four floats; inner points start one segment and end another
				intermediates = new float[(owner.trailPoints.size() * 4) - 4];
				points = new Point[owner.trailPoints.size()];
				pt = toScreenPoint(0, pj, owner);
				points[0] = pt;
				setLinePoint(pt, intermediates, 0);
				
				for (int i = 1; i < owner.trailPoints.size() - 1; i++) {
					pt = toScreenPoint(i, pj, owner);
					points[i] = pt;
					// An inner point ends the previous segment at i*4-2 and starts the next at
					// i*4, so it is written twice. For three points the array holds 8 floats:
					// point 0 at 0-1, point 1 at 2-3 and 4-5, point 2 at 6-7.
					setLinePoint(pt, intermediates, (i * 4) - 2);
					setLinePoint(pt, intermediates, (i * 4));
				}
				
				pt = toScreenPoint(owner.trailPoints.size() - 1, pj, owner);
				points[owner.trailPoints.size() - 1] = pt;
				// The last point only ends the final segment. With three points, size*4-6 gives
				// index 6.
				setLinePoint(pt, intermediates, (owner.trailPoints.size() * 4) - 6);
				
				canvas.drawLines(intermediates, trailPaint);
				
				if (owner.showPoints == true) {
					int count = 0;
					for (Point ptr: points) {
						drawEndpointMarker(canvas, owner, owner.trailPoints.get(count), ptr); 
						count++;
					}
				}

			}

		}

		public void drawEndpointMarker(Canvas c, OsmdroidTrailII activity, f_2 geopoint, Point point) {

			if (activity.maxAltitudePoint != null && activity.minAltitudePoint != null) {
				// This is an identity comparison. The max and min points must be the same
				// instances held in trailPoints, not equal copies. The ring is drawn only when
				// both are set.
				if (geopoint == activity.maxAltitudePoint || geopoint == activity.minAltitudePoint) { 
					float ringOffset = startBitmap.getWidth() / 2;
					c.drawBitmap(startBitmap, (float)point.x - ringOffset, 
							(float)point.y - ringOffset, null);
				}
			}

			// Max and min points never get the plain dot, even when the ring above was not drawn.
			if (geopoint != activity.maxAltitudePoint && geopoint != activity.minAltitudePoint) {
				float dotOffset = (float) endBitmap.getWidth() / 2f;
				c.drawBitmap(endBitmap, (float)point.x - dotOffset, 
						(float)point.y - dotOffset, null);
			}

		}
 
		@Override
		public boolean d(MotionEvent event, MapView mapView) {
			OsmdroidTrailII activity = ownerRef.get();
			// Returning false lets the touch pass on when there are fewer than two points or
			// points are hidden.
			if (activity == null || activity.trailPoints == null 
					|| activity.trailPoints.size() < 2) {
				return false;
			}

			if (activity.showPoints == false) {
				return false;
			}

			float x1 = event.getX();
			float y1 = event.getY();

			int search = activity.nearestWaypointIndex(
					mapView.getProjection_2().a((int)x1, (int)y1));

			if (activity.isNetworkConnected() && 
					activity.hasAltitude == false) {
				double latitude = activity.trailPoints.get(search).m();
				latitude = latitude / 1000000.0;
				double longitude = activity.trailPoints.get(search).n();
				longitude = longitude / 1000000.0;
				if (activity.elevationTask != null) {
					// Only the latest touch keeps a running fetch; the earlier one is cancelled.
					activity.elevationTask.cancel(true);
				}
				activity.elevationTask = new ElevationFetcher(activity, latitude, longitude, search);
				activity.elevationTask.execute(new TextView[0]);
			}

			ViewGroup layout = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.trail_bubble, null);
			TextView distToEnd = (TextView)layout.findViewById(R.id.distance_from_start);
			TextView altitudeView = null;
			TextView distFromStart = (TextView)layout.findViewById(R.id.distance_from_end);
			TextView latLon = (TextView)layout.findViewById(R.id.trail_point);
			double startToPoint = 0;
			double pointToFinish = 0;
			if (activity.hasAltitude) {
				altitudeView = (TextView)layout.findViewById(R.id.trail_point_altitude);
				if (activity.trailPoints.get(search) == activity.maxAltitudePoint) {
					TextView angleView = ((TextView)layout.findViewById(R.id.max_altitude));
					angleView.setVisibility(View.VISIBLE);
					angleView.setText(R.string.max_altitude);
				}
				if (activity.trailPoints.get(search) == activity.minAltitudePoint) {
					TextView angleView = ((TextView)layout.findViewById(R.id.max_altitude));
					angleView.setVisibility(View.VISIBLE);
					angleView.setText(R.string.min_altitude);
				}
			}
			if (search > -1) {
				latLon.setText(activity.formatCoordinates(
						activity.trailPoints.get(search).e(), 
						activity.trailPoints.get(search).f()));
				if (altitudeView != null) { 
					altitudeView.setVisibility(View.VISIBLE);
					altitudeView.setText(activity.formatAltitude(activity.trailAltitudes.get(search)));
				}
				Vibrator v = (Vibrator)activity.getSystemService("vibrator");
				v.vibrate(50L);
				// Together the two sums cover every segment, so they add up to the trail length.
				// Touching the first point gives 0 from the start, and touching the last gives 0
				// to the end.
				int destination = activity.trailPoints.size() - 1;
				// sum the segment lengths from the start up to the touched point
				int i = 0;
				while (i < search) {
					double fromLat = activity.trailPoints.get(i).m();
					double fromLng = activity.trailPoints.get(i).n();
					i++;
					double toLat = activity.trailPoints.get(i).m();
					double toLng = activity.trailPoints.get(i).n();
					startToPoint += GeoMath.distanceMeters(fromLat / 1000000.0, fromLng / 1000000.0,
							toLat / 1000000.0, toLng / 1000000.0);
				}
				// and from the touched point on to the end
				i = search;
				while (i < destination) {
					double fromLat = activity.trailPoints.get(i).m();
					double fromLng = activity.trailPoints.get(i).n();
					i++;
					double toLat = activity.trailPoints.get(i).m();
					double toLng = activity.trailPoints.get(i).n();
					pointToFinish += GeoMath.distanceMeters(fromLat / 1000000.0, fromLng / 1000000.0,
							toLat / 1000000.0, toLng / 1000000.0);
				}
				if (activity.unitSystem.equals("U.S.")) {
					startToPoint = DensityUtil.metersToMiles(startToPoint);
					pointToFinish = DensityUtil.metersToMiles(pointToFinish);
					activity.distanceUnit = "mi";
				}
				else if (activity.unitSystem.equals("S.I.")) {
					startToPoint = DensityUtil.metersToKilometers(startToPoint);
					pointToFinish = DensityUtil.metersToKilometers(pointToFinish);
					activity.distanceUnit = "km";
				}
				else {
					startToPoint = DensityUtil.metersToNauticalMiles(startToPoint);
					pointToFinish = DensityUtil.metersToNauticalMiles(pointToFinish);
					activity.distanceUnit = "M";
				}
				// distToEnd holds the distance_from_start view, so each view shows the distance
				// its id names. The values are printed unrounded.
				distToEnd.setText(startToPoint + " " + activity.distanceUnit);
				distFromStart.setText(pointToFinish + " " + activity.distanceUnit);

				Drawable bubble = activity.viewToDrawable(activity, layout);
				// The previous bubble's marker is removed before the new overlay is built, which
				// leaves the old overlay empty.
				if (activity.bubbleOverlay != null && activity.locationOverlay != null) {
					activity.bubbleOverlay.removeMarker(activity.locationOverlay);
				}
				activity.bubbleOverlay = new TrailMarkerOverlay(bubble, activity);
				activity.bubbleOverlay.addMarker(activity.trailPoints.get(search), "", "");
				if (activity.overlayList.contains(activity.bubbleOverlay) == false) {
					activity.overlayList.add(activity.bubbleOverlay);
				}
				activity.mapView.invalidate();
				return true;
			}
			return false;
		}

		private Point toScreenPoint(int index, e_2 projection, OsmdroidTrailII activity) {
			Point point = new Point();
			projection.a(activity.trailPoints.get(index), point);
			return point;
		}

		private void setLinePoint(Point point, float[] coordAry, int coordAryIndex) {
			coordAry[coordAryIndex] = point.x;
			coordAry[coordAryIndex + 1] = point.y;
		}

	}

	private static class TrailLoadTask extends AsyncTask<Void, Integer, ArrayList<ArrayList<f_2>>> {

		private WeakReference<OsmdroidTrailII> activity;
		public TrailLoadTask(OsmdroidTrailII activity) {
			this.activity = new WeakReference<OsmdroidTrailII>(activity);
		}

		@Override
		public ArrayList<ArrayList<f_2>> doInBackground(Void... params) {
			OsmdroidTrailII activity = this.activity.get();
			if (activity == null) {
				return null;
			}
			// The database may have been closed elsewhere, so it is reopened before use.
			if (activity.database == null || !activity.database.isOpen()) {
				activity.database = activity.openOrCreateDatabase("waypointDb",
						Context.MODE_PRIVATE, null);
			}
			activity.database.execSQL("CREATE TABLE IF NOT EXISTS AllTables "
					+ "(Name TEXT, TableName TEXT);");

			Cursor cursor1 = activity.database.rawQuery("SELECT * FROM AllTables", null);
			ArrayList<String> tables = new ArrayList<String>();

			// every stored trail except the one being shown
			if (cursor1.moveToFirst()) {
				String tb = cursor1.getString(cursor1.getColumnIndex("TableName"));
				if (!tb.equals(activity.tableName)) {
					tables.add(tb);
				}

				while (!isCancelled()) {
					tb = cursor1.getString(cursor1.getColumnIndex("TableName"));
					if (!tb.equals(activity.tableName)) {
						tables.add(tb);
					}

					if (!cursor1.moveToNext()) {
						break;
					}
				}
				cursor1.close();
			}
			ArrayList<ArrayList<f_2>> addMe = new ArrayList<ArrayList<f_2>>();
			if (tables.size() > 0) {
				for (String s: tables) {
					// On cancellation the trails read so far are still returned and drawn.
					if (isCancelled()) {
						return addMe;
					}
					activity.onTrailSelected(s);
					ArrayList<f_2> newTrail = new ArrayList<f_2>();

					cursor1 = activity.database.rawQuery("SELECT Name, Lat, Lng FROM " + s, null);
					// A trail table with no rows adds no entry to the result.
					if (cursor1.moveToFirst()) {
						while (!isCancelled()) {
							double lat = cursor1.getInt(cursor1.getColumnIndex("Lat"));
							double lng = cursor1.getInt(cursor1.getColumnIndex("Lng"));
							// Lat and Lng are stored as integers scaled by 1,000,000, so 47123456
							// becomes 47.123456 degrees.
							newTrail.add(new f_2(lat / 1000000.0, lng / 1000000.0));
							if (!cursor1.moveToNext()) {
								break;
							}
						}
						cursor1.close();
						addMe.add(newTrail);
					}
				}
				return addMe;
			}
			return addMe;
		}

		@Override
		public void onPostExecute(ArrayList<ArrayList<f_2>> result) {
			OsmdroidTrailII activity = this.activity.get();
			if (activity == null) {
				return;
			}
			if (result == null || result.size() == 0) {
				return;
			}

			if (activity.mapView == null) {
				return;
			}
			for (ArrayList<f_2> trailPoints : result) {
				float scale = DensityUtil.dpToPx(4.0F, activity);

				// a wider black line under the coloured one gives the trail an outline
				org.osmdroid.views.g.m backgroundLine = new o();
				backgroundLine.a(trailPoints); 
				backgroundLine.m().setColor(Color.BLACK);
				backgroundLine.m().setStrokeJoin(Paint.Join.ROUND);
				backgroundLine.m().setStrokeCap(Paint.Cap.ROUND);
				// The black line is 1.5 times the coloured width. With a 4 dp scale, 6 dp under 4
				// dp leaves a 1 dp border on each side.
				backgroundLine.m().setStrokeWidth(scale * 1.5f);
				backgroundLine.m().setAntiAlias(true);
				backgroundLine.a(false);

				org.osmdroid.views.g.m line = new o();
				line.a(trailPoints);
				line.m().setColor(activity.randomTrailColor());
				line.m().setAntiAlias(true);
				line.m().setStrokeJoin(Paint.Join.ROUND);
				line.m().setStrokeCap(Paint.Cap.ROUND);
				line.m().setStrokeWidth(scale);
				line.a(false);

				// The background is added before the coloured line so the line draws over it.
				activity.mapView.getOverlays().add(backgroundLine);
				activity.mapView.getOverlays().add(line);
				activity.mapView.invalidate();
			}
		}
	}

	private static class ElapsedTimer extends CountDownTimer {
		private WeakReference<OsmdroidTrailII> activityRef;

		public ElapsedTimer(long millisInFuture, long countDownInterval, OsmdroidTrailII activity) {
			super(millisInFuture, countDownInterval);
			activityRef = new WeakReference<OsmdroidTrailII>(activity);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			OsmdroidTrailII activity = activityRef.get();
			if (activity == null) {
				return;
			}
			// Each tick adds one second, so the interval must be 1000 ms for the clock to follow
			// real time. 59 s rolls to 0 s with one more minute, and 60 minutes roll to 0 with one
			// more hour. Hours are not bounded.
			if (activity.elapsedSeconds < 59) {
				activity.elapsedSeconds++;
			} else {
				activity.elapsedSeconds = 0;
				activity.elapsedMinutes++;
			}
			if (activity.elapsedMinutes == 60) {
				activity.elapsedMinutes = 0;
				activity.elapsedHours++;
			}
			activity.updateElapsedTime();
		}

		@Override
		public void onFinish() {}
	}

	/**
	 * OnNmeaMessageListener exists only from API 24.
	 */
	@TargetApi(24)
	private static class NmeaAltitudeListener implements OnNmeaMessageListener {
		WeakReference<OsmdroidTrailII> activityRef;

		public NmeaAltitudeListener(OsmdroidTrailII activity) {
			activityRef = new WeakReference<OsmdroidTrailII>(activity);
		}

		@Override
		public void onNmeaMessage(String message, long timestamp) {
			OsmdroidTrailII activity = activityRef.get();
			if (activity == null) {
				return;
			}
			// This uses contains, not startsWith, so the sentence may sit anywhere in the message.
			// Both GP and GN talkers are accepted.
			if (message.contains("$GPGGA") || message.contains("$GNGGA")) {
				String[] fields = message.split(",");
				// At least ten fields are needed for index 9 to exist.
				if (fields.length < 10) {
					return;
				}
				// field 9 of a GGA sentence is the altitude
				String altitude = fields[9];
				// An unparsable altitude leaves both the previous value and the flag unchanged.
				try {
					activity.altitudeValue = Double.parseDouble(altitude);
					activity.hasNmeaAltitude = true;
				} catch (NumberFormatException e) {}
			}
		}
	}

	/**
	 * This is the pre-API-24 counterpart of NmeaAltitudeListener and uses the deprecated GpsStatus
	 * callback.
	 */
	private static class LegacyNmeaAltitudeListener implements GpsStatus.NmeaListener {
		WeakReference<OsmdroidTrailII> activityRef;

		public LegacyNmeaAltitudeListener(OsmdroidTrailII activity) {
			activityRef = new WeakReference<OsmdroidTrailII>(activity);
		}

		@Override
		public void onNmeaReceived(long timestamp, String message) {
			OsmdroidTrailII activity = activityRef.get();
			if (activity == null) {
				return;
			}
			if (message.contains("$GPGGA") || message.contains("$GNGGA")) {
				String[] fields = message.split(",");
				if (fields.length < 10) {
					return;
				}
				// field 9 of a GGA sentence is the altitude
				String altitude = fields[9];
				// This parses the same way as the API 24 listener; a bad field keeps the last
				// altitude.
				try {
					activity.altitudeValue = Double.parseDouble(altitude);
					activity.hasNmeaAltitude = true;
				} catch (NumberFormatException e) {}
			}
		}
	}

	private static class TrailMarkerOverlay extends org.osmdroid.views.g.c_2<i> {
		private ArrayList<i> markers = new ArrayList<i>();
		public WeakReference<OsmdroidTrailII> activityRef;
		
		public TrailMarkerOverlay(Drawable marker, OsmdroidTrailII context) {
			super(marker);
			activityRef = new WeakReference<OsmdroidTrailII>(context);
		}

		public void addMarker(f_2 point, String title, String snippet) {
			OsmdroidTrailII activity = activityRef.get();
			if (activity == null) {
				return;
			}
			// The new item is also kept as locationOverlay. The touch handler uses that field to
			// remove it when the next bubble replaces it.
			activity.locationOverlay = new i(title, snippet, point);
			markers.add(activity.locationOverlay);
			this.c();
		}

		@Override
		protected i b(int i) {
			return markers.get(i);  
		}
 
		@Override
		public int d() {
			return markers.size();
		}

		@Override
		protected boolean e(int i) {
			OsmdroidTrailII activity = activityRef.get();
			if (activity == null) {
				return false;
			}
			if (markers.size() > 0) {
				markers.remove(i);
				this.c();
				if (activity.mapView != null) {
					activity.mapView.invalidate();
				}
			}
			// This always returns false, even after removing a marker.
			return false;
		}

		public void removeMarker(i item) {
			markers.remove(item);
			this.c();
		}

		@Override
		public boolean a(int x, int y, Point point, g.d.a.c_2 projection) {
			return false;
		}
	}

	public static class ElevationFetcher extends AsyncTask<TextView, Void, Double> {
		boolean active = true;
		private WeakReference<OsmdroidTrailII> activity;
		private double latitude;
		private double longitude;
		private int pointIndex;

		public ElevationFetcher(OsmdroidTrailII activity, double latitude,
				double longitude, int pointIndex) {
			this.activity = new WeakReference<OsmdroidTrailII>(activity);
			this.latitude = latitude;
			this.longitude = longitude;
			this.pointIndex = pointIndex;
		}

		@Override
		protected Double doInBackground(TextView... textViews) {
			return fetchElevation();
		}
	}

}
