package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

// Activity that shows the satellite signal strengths on a GraphSurfaceView.
public class SatelliteGraph extends Activity {
	private Context appContext;

	// Display dimensions
	private int graphInset;
	private int gridSpacing;
	private int cornerRadius;
	private int keyLabelOffset;
	private int stepSize;
	private int panelInset;
	private int graphBottomInset;
	private int dateTextSize;
	private int footerTop;
	private int footerBottom;
	private int footerInnerTop;
	private int footerInnerBottom;
	private int keyTextSize;
	private int prnTextSize;
	private int prnBaselineOffset;
	private int satelliteIdTextSize;
	private int snrLabelOffset;
	private int signalBarBottom;
	private int strokeWidth;
	private int lineStroke;
	private int slideDistance;
	private int shadowOffset;
	private int barScale;
	private int topPanelBottom;
	private int dateBaseline;
	private int localPanelTop;
	private int localPanelBottom;
	private int localTimeBaseline;
	private int utcTimeBaseline;
	private int signalPanelTop;
	private int signalGraphTop;
	private int legendBottom;
	private int legendTop;
	private int signalLabelBaseline;
	private int legendTextBaseline;
	private int bottomInset;
	// Positions for the color key rectangles
	private int scaleBar0Left;
	private int scaleBar15Left;
	private int scaleBar20Left;
	private int scaleBar25Left;

	// Panel strings
	private String utcLabel;
	private String localLabel;
	private String keyLabel;
	private String satelliteIdLabel;
	private String snrLabel;
	private String waitingText;

	// GPS-related objects
	public ArrayList<GpsSatellite> satellites;
	public GpsSatellite currentSatellite;
	public Iterator<GpsSatellite> satelliteIterator;
	private int satelliteCount = 0;
	private GpsStatus gpsStatus = null;
	private LocationListener locationListener;
	private LocationManager locationManager;
	private SatelliteStatusListener gpsStatusListener;

	// Graph sections and areas
	private RectF utcPanel;
	private RectF localPanel;
	private RectF signalPanel;
	private RectF graphArea;
	public int gpsUpdateTick = 0; // Counts the satellite status events; the
									// list is refreshed on every third one.
	private float slideX = 0;
	private float slideY = 0;
	private Bitmap upArrowBitmap, downArrowBitmap, leftArrowBitmap,
			rightArrowBitmap, slideBitmap;

	// Surface view object in which the graph is rendered
	private GraphSurfaceView graphView;

	// Lifecycle method creating and configuring various items.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String languagePref = PreferenceManager.getDefaultSharedPreferences(this).getString("language_pref", "system");
		LanguageConfigurator configurator = new LanguageConfigurator(this);
		configurator.apply(languagePref);
		appContext = getApplicationContext();
		graphView = new GraphSurfaceView(this);
		int viewWidth = graphView.getWidth();
		int viewHeight = graphView.getHeight();

		// Instantiate the strings with language localization
		utcLabel = getResources().getString(R.string.utc_gmt);
		localLabel = getResources().getString(R.string.local_time);
		keyLabel = getResources().getString(R.string.key);
		satelliteIdLabel = getResources().getString(R.string.satellite_id);
		snrLabel = getResources().getString(R.string.signal_to_noise_ratio);
		waitingText = getResources().getString(
				R.string.waiting_for_satellite);
		setContentView(graphView);

		// keep screen from dimming.
		graphView.setKeepScreenOn(true);

		// Instantiate the dimension ints
		graphInset = DensityUtil.dpToPx(10.5f, appContext);
		gridSpacing = DensityUtil.dpToPx(53.3f, appContext);
		cornerRadius = DensityUtil.dpToPx(13.3f, appContext);
		keyLabelOffset = DensityUtil.dpToPx(186.7f, appContext);
		scaleBar0Left = DensityUtil.dpToPx(160, appContext);
		scaleBar15Left = DensityUtil.dpToPx(133.3f, appContext);
		scaleBar20Left = DensityUtil.dpToPx(106.7f, appContext);
		scaleBar25Left = DensityUtil.dpToPx(80, appContext);
		stepSize = DensityUtil.dpToPx(26.7f, appContext);
		bottomInset = DensityUtil.dpToPx(3.3f, appContext);
		dateTextSize = DensityUtil.dpToPx(18.7f, appContext);
		footerInnerTop = DensityUtil.dpToPx(33.3f, appContext);
		footerBottom = DensityUtil.dpToPx(20f, appContext);
		footerTop = DensityUtil.dpToPx(52f, appContext);
		footerInnerBottom = DensityUtil.dpToPx(10f, appContext);
		keyTextSize = DensityUtil.dpToPx(14.7f, appContext);
		prnTextSize = DensityUtil.dpToPx(23.3f, appContext);
		prnBaselineOffset = DensityUtil.dpToPx(36.7f, appContext);
		satelliteIdTextSize = DensityUtil.dpToPx(17.3f, appContext);
		snrLabelOffset = DensityUtil.dpToPx(54f, appContext);
		signalBarBottom = DensityUtil.dpToPx(55.3f, appContext);
		strokeWidth = DensityUtil.dpToPx(2f, appContext);
		lineStroke = DensityUtil.dpToPx(2.7f, appContext);
		panelInset = DensityUtil.dpToPx(6.7f, appContext);
		graphBottomInset = DensityUtil.dpToPx(7.3f, appContext);
		slideDistance = DensityUtil.dpToPx(114.7f, appContext);
		shadowOffset = DensityUtil.dpToPx(1.3f, appContext);
		barScale = DensityUtil.dpToPx(5.3f, appContext);
		topPanelBottom = DensityUtil.dpToPx(60f, appContext);
		dateBaseline = DensityUtil.dpToPx(50.7f, appContext);
		localPanelTop = DensityUtil.dpToPx(66.7f, appContext);
		localPanelBottom = DensityUtil.dpToPx(120f, appContext);
		localTimeBaseline = DensityUtil.dpToPx(86.7f, appContext);
		utcTimeBaseline = DensityUtil.dpToPx(110f, appContext);
		signalPanelTop = DensityUtil.dpToPx(126.7f, appContext);
		signalGraphTop = DensityUtil.dpToPx(130.7f, appContext);
		legendBottom = DensityUtil.dpToPx(183.3f, appContext);
		legendTop = DensityUtil.dpToPx(166.7f, appContext);
		signalLabelBaseline = DensityUtil.dpToPx(152f, appContext);
		legendTextBaseline = DensityUtil.dpToPx(196.7f, appContext);

		// Create the bitmaps of the arrow that slides around the edge of the view
		upArrowBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.v_up_bar);
		downArrowBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.v_down_bar);
		leftArrowBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.v_left_bar);
		rightArrowBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.v_right_bar);

		// Created here and again in onResume only if null, so the same listener objects are
		// registered and removed across pause and resume cycles.
		locationListener = new NullLocationListener();
		gpsStatusListener = new SatelliteStatusListener(this);
	} // End onCreate.

	// Lifecycle method. Default.
	@Override
	public void onDestroy() {
		super.onDestroy();
	} // End onDestroy.

	// Lifecycle method: Shuts down threads and listeners.
	@Override
	public void onPause() {
		super.onPause();
		// locationManager is first assigned in onResume, which always runs before onPause, so it
		// is set here.
		locationManager.removeUpdates(locationListener);
		locationManager.removeGpsStatusListener(gpsStatusListener);
		// Blocks until the render thread leaves its loop, so nothing is drawn once the activity is
		// paused.
		graphView.stop();
	} // End onPause.

	// Lifecycle method: Starts up threads and listeners again. Instantiates the
	// LocationManager.
	@Override
	public void onResume() {
		super.onResume();
		// start() makes a new render thread on each resume, and stop() in onPause joins and drops
		// it.
		graphView.start();

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A fresh, empty list on each resume, so no bars show until the status listener's next
		// refresh.
		satellites = new ArrayList<GpsSatellite>();
		if (locationListener == null) {
			locationListener = new NullLocationListener();
		}

		if (gpsStatusListener == null) {
			gpsStatusListener = new SatelliteStatusListener(this);
		}

		// A failure here, such as a missing location permission, is swallowed. The screen then
		// stays on the waiting text and the moving arrow.
		try {
			// A 500 ms minimum interval and a 0 m minimum distance, so updates are driven by time
			// only.
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 500, 0, locationListener);

			locationManager.addGpsStatusListener(gpsStatusListener);
		} catch (Exception e) {
		}
	} // End onResume.

	// Lifecycle method: Stops the location updates.
	@Override
	protected void onStop() {
		super.onStop();
		locationManager.removeUpdates(locationListener);
	} // End onStop.

	/*
	 * This class adds GpsStatus.Listener methods to watch the satellites.
	 */
	public static class SatelliteStatusListener implements GpsStatus.Listener {
		/**
		 * Weak because the LocationManager holds this listener. An event arriving after the
		 * activity is gone returns early below.
		 */
		private WeakReference<SatelliteGraph> graphRef;

		private SatelliteStatusListener(SatelliteGraph graph) {
			graphRef = new WeakReference<SatelliteGraph>(graph);
		}

		// Refreshes the satellite list on every third satellite status event.
		@Override
		public void onGpsStatusChanged(int event) {
			SatelliteGraph graph = graphRef.get();
			if (graph == null) {
				return;
			}

			switch (event) {

			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				try {
					// Ticks 0, 3, 6 and so on refresh the list, while ticks 1, 2, 4, 5 and the
					// rest only count.
					if (graph.gpsUpdateTick % 3 == 0) {
						// Passing the previous GpsStatus lets getGpsStatus fill that object in
						// instead of allocating a new one per refresh.
						if (graph.gpsStatus == null) {
							graph.gpsStatus = graph.locationManager
									.getGpsStatus(null);
						} else {
							graph.gpsStatus = graph.locationManager
									.getGpsStatus(graph.gpsStatus);
						}

						// The list is cleared and refilled under the activity's lock, which the
						// render thread also holds while it reads the list in the bar loop.
						synchronized (graph) {
						graph.satelliteIterator = graph.gpsStatus
								.getSatellites().iterator();

						// This slows down the process of populating the
						// array-list that this statement clears by a factor
						// of three.
						graph.satellites.clear();

						while (graph.satelliteIterator.hasNext()) {
							graph.currentSatellite = graph.satelliteIterator
									.next();
							graph.satellites.add(graph.currentSatellite);
							graph.satelliteCount++;
						}
						graph.satelliteCount = 0;
						}
					}
					// This is inside the try, so a SecurityException from getGpsStatus leaves the
					// tick unchanged and the next status event retries the refresh.
					graph.gpsUpdateTick++;
				} catch (SecurityException e) {
				}
			}
		}
	} // End SatelliteStatusListener inner class.

	/*
	 * Empty LocationListener. Registering it keeps the GPS delivering updates
	 * every 500 milliseconds while the graph is shown.
	 */
	public static class NullLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
		} // Do nothing.

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	} // End NullLocationListener inner class.

	/*
	 * This class is where the graph is actually created. It is drawn on a
	 * background thread.
	 */
	public static class GraphSurfaceView extends SurfaceView implements Runnable {

		/**
		 * Weak, so the render thread does not keep a finished activity alive; run() returns at
		 * once if it is gone.
		 */
		private WeakReference<SatelliteGraph> activityRef;

		// Creates a surface view on which the graph will be drawn.
		private GraphSurfaceView(SatelliteGraph context) {
			super(context);

			activityRef = new WeakReference<SatelliteGraph>(context);

			SurfaceHolder surfaceHolder = getHolder();
			surfaceHolder.addCallback(new SurfaceHolder.Callback() {

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					surfaceReady = true;
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					surfaceReady = false;
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format,
						int width, int height) {
				}
			});
		} // Close constructor

		private Thread renderThread = null;
		/**
		 * Field initializers run right after super(context), so this is the same holder the
		 * constructor registers its callback on.
		 */
		private SurfaceHolder surfaceHolder = getHolder();
		private volatile boolean running = false;
		private volatile boolean surfaceReady = false;

		// Call this method to start a new thread for the graph to run on.
		public void start() {
			// Each call makes a new thread, so every start() must be paired with stop() to keep a
			// single thread drawing.
			running = true;
			renderThread = new Thread(this);
			renderThread.start();
		}

		// The graph will be rendered here.
		@Override
		public void run() {
			SatelliteGraph graph = activityRef.get();
			if (graph == null) {
				return;
			}

			// There is no sleep, so the arrow moves stepSize pixels per frame and its speed
			// follows how fast lockCanvas hands out frames.
			while (running) {

				if (surfaceReady && surfaceHolder.getSurface().isValid()) {
					// Create a canvas in which to draw the graph.
					Canvas canvas = surfaceHolder.lockCanvas();

					// lockCanvas returns null when the surface cannot be locked, and the loop
					// simply tries again.
					if (canvas == null) {
						continue;
					}

					// Cleared to opaque black each frame because the surface keeps the previous
					// frame's pixels.
					canvas.drawARGB(255, 0, 0, 0);
					// Create a paint for the waiting text and for labeling the
					// time panels.
					Paint painter = new Paint();
					painter.setColor(Color.YELLOW);
					painter.setTextSize(graph.stepSize);

					// Create the TextPaint used to render the StaticLayout.
					TextPaint tPainter = new TextPaint();
					// Set the TextPaint to give the same properties as painter.
					tPainter.set(painter);
					StaticLayout sLayout = new StaticLayout(graph.waitingText,
							tPainter, getWidth(), Layout.Alignment.ALIGN_CENTER,
							1.0F, 0.0F, false);
					// Moves the text down by half the view width, then back, so everything after
					// it draws in untranslated coordinates.
					canvas.translate(0, getWidth() / 2);
					sLayout.draw(canvas);
					canvas.translate(0, -getWidth() / 2);

					// Draw sliding icon along the outer edge of the canvas.
					// If it is at the top left corner, move it to the right.
					if (graph.slideX == 0 && graph.slideY <= 0) {
						graph.slideBitmap = graph.rightArrowBitmap;
						graph.slideY = 0;
					} else
					// if it has slid to the top right corner
					if (graph.slideX >= getWidth() - graph.strokeWidth
							&& graph.slideY <= 0) {
						graph.slideBitmap = graph.downArrowBitmap;
						// The down, left and up legs each start off-screen (above the top, past
						// the right edge, below the bottom) and slide in.
						graph.slideY = graph.slideY - graph.slideDistance;
						graph.slideX = getWidth() - graph.lineStroke;
					} else
					// if the arrow has slid to the bottom right corner
					if (graph.slideX == getWidth() - graph.lineStroke
							&& graph.slideY >= getHeight()) {
						graph.slideBitmap = graph.leftArrowBitmap;
						graph.slideX = getWidth();
						graph.slideY = getHeight() - graph.lineStroke;
					} else
					// if the arrow has slid to the bottom left corner
					if (graph.slideX <= 0
							&& graph.slideY == getHeight() - graph.lineStroke) {
						graph.slideBitmap = graph.upArrowBitmap;
						graph.slideY = getHeight() + graph.slideDistance;
						graph.slideX = 0;
					}
					// if the slideBitmap is the rightArrowBitmap (is traveling
					// to the right)
					if (graph.slideBitmap.equals(graph.rightArrowBitmap)) {
						graph.slideX = graph.slideX + graph.stepSize;
					} else
					// If the slideBitmap is the downArrowBitmap (is traveling
					// down)
					if (graph.slideBitmap.equals(graph.downArrowBitmap)) {
						graph.slideY = graph.slideY + graph.stepSize;
					} else
					// If the slideBitmap is the leftArrowBitmap (is traveling
					// to the left)
					if (graph.slideBitmap.equals(graph.leftArrowBitmap)) {
						graph.slideX = graph.slideX - graph.stepSize;
					} else {
						graph.slideY = graph.slideY - graph.stepSize;
					}
					canvas.drawBitmap(graph.slideBitmap, graph.slideX,
							graph.slideY, null);
					// Draw the top panel.
					Location loc = null;
					try {
						loc = graph.locationManager
								.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					} catch (SecurityException e) {
					}
					// Until a GPS fix exists, only the waiting text and the arrow are drawn. The
					// panels and bars need a location.
					if (loc != null) {
						Long datel = loc.getTime();
						Date mDate = new Date(datel);
						DateFormat myDate = DateFormat.getDateTimeInstance(
								DateFormat.MEDIUM, DateFormat.MEDIUM,
								Locale.getDefault());
						// getTimeZone returns GMT for an ID that is not a known zone, so the fix
						// time is printed in GMT under the UTC label.
						TimeZone tz = TimeZone.getTimeZone("BULYA_BABY");
						myDate.setTimeZone(tz);

						painter.setTextAlign(Paint.Align.CENTER);
						painter.setTextSize(graph.dateTextSize);
						graph.utcPanel = new RectF(graph.panelInset,
								graph.panelInset, getWidth() - graph.panelInset,
								graph.topPanelBottom);
						Paint panelPainter = new Paint();
						panelPainter.setColor(0xFF00009C);
						panelPainter.setStrokeWidth(graph.strokeWidth);
						canvas.drawRoundRect(graph.utcPanel, graph.cornerRadius,
								graph.cornerRadius, panelPainter);
						canvas.drawText(graph.utcLabel, getWidth() / 2,
								graph.stepSize, painter);
						canvas.drawText(myDate.format(mDate), getWidth() / 2,
								graph.dateBaseline, painter);
						// Draw local time panel.
						long dv = new Date().getTime();
						// The local panel shows the device clock, not the fix time. The shared
						// formatter switches zone here, so the GMT text must be formatted before
						// this line.
						myDate.setTimeZone(TimeZone.getDefault());
						graph.localPanel = new RectF(graph.panelInset,
								graph.localPanelTop,
								getWidth() - graph.panelInset,
								graph.localPanelBottom);
						canvas.drawRoundRect(graph.localPanel,
								graph.cornerRadius, graph.cornerRadius,
								panelPainter);
						canvas.drawText(graph.localLabel, getWidth() / 2,
								graph.localTimeBaseline, painter);
						canvas.drawText(myDate.format(dv), getWidth() / 2,
								graph.utcTimeBaseline, painter);
						// Draw the signal panel.
						panelPainter.setColor(0xFFEE9A00);
						graph.signalPanel = new RectF(graph.panelInset,
								graph.signalPanelTop,
								getWidth() - graph.panelInset, getHeight()
										- graph.bottomInset);
						canvas.drawRoundRect(graph.signalPanel,
								graph.cornerRadius, graph.cornerRadius,
								panelPainter);

						// Draw signal-to-noise area.
						panelPainter.setStrokeWidth(0);
						panelPainter.setColor(0xFFFFE988);

						graph.graphArea = new RectF(graph.graphInset,
								graph.signalGraphTop, getWidth()
										- graph.graphInset, getHeight()
										- graph.graphBottomInset);
						canvas.drawRoundRect(graph.graphArea, graph.cornerRadius,
								graph.cornerRadius, panelPainter);
						painter.setColor(Color.BLACK);
						// Alpha stays on the Paint until changed, so it is set back to 255 before
						// the key labels.
						painter.setAlpha(50);
						// Draw the horizontal grid lines.
						int gridLine = getHeight();
						while (gridLine > graph.signalGraphTop) {
							canvas.drawLine(graph.cornerRadius, gridLine,
									getWidth() - graph.cornerRadius, gridLine,
									painter);
							gridLine = gridLine - graph.gridSpacing;
						}

						// Instantiate Paint for signal bar scale and legend
						// rectangles.
						Paint panelGuide = new Paint();
						panelGuide.setColor(0xFFEBAB00);
						painter.setAlpha(255);

						painter.setTextSize(graph.keyTextSize);
						painter.setTypeface(Typeface.DEFAULT_BOLD);
						canvas.drawText(graph.keyLabel, getWidth()
								- graph.keyLabelOffset, graph.legendBottom, painter);
						painter.setTextAlign(Paint.Align.LEFT);

						// Draw the color key and label it.
						Rect scalePanel = new Rect();
						// The key boxes are stepSize-wide slots from width - scaleBar0Left to
						// width - stepSize. Their colors must match the SNR bands used for the
						// bars below.
						scalePanel.set(getWidth() - graph.scaleBar0Left,
								graph.legendTop, getWidth() - graph.scaleBar15Left,
								graph.legendBottom);

						// Draw the zero signal bar scale bar and text label.
						canvas.drawRect(scalePanel, panelGuide);
						canvas.drawText("0", getWidth() - graph.scaleBar0Left,
								graph.legendTextBaseline, painter);

						// Draw the 15 signal bar scale bar and text label.
						panelGuide.setColor(0xFFCB1D1D);
						scalePanel.set(getWidth() - graph.scaleBar15Left,
								graph.legendTop, getWidth() - graph.scaleBar20Left,
								graph.legendBottom);
						canvas.drawRect(scalePanel, panelGuide);
						canvas.drawText("15", getWidth() - graph.scaleBar15Left,
								graph.legendTextBaseline, painter);

						// Draw the 20 signal bar scale bar and text label.
						panelGuide.setColor(0xFF800A66);
						scalePanel.set(getWidth() - graph.scaleBar20Left,
								graph.legendTop, getWidth() - graph.scaleBar25Left,
								graph.legendBottom);
						canvas.drawRect(scalePanel, panelGuide);
						canvas.drawText("20", getWidth() - graph.scaleBar20Left,
								graph.legendTextBaseline, painter);

						// Draw the 25 signal bar scale bar and text label.
						panelGuide.setColor(0xFF105B8A);
						scalePanel.set(getWidth() - graph.scaleBar25Left,
								graph.legendTop, getWidth() - graph.gridSpacing,
								graph.legendBottom);
						canvas.drawRect(scalePanel, panelGuide);
						canvas.drawText("25", getWidth() - graph.scaleBar25Left,
								graph.legendTextBaseline, painter);

						// Draw the 30 signal bar scale bar and text label.
						panelGuide.setColor(0xFF000000);
						scalePanel.set(getWidth() - graph.gridSpacing,
								graph.legendTop, getWidth() - graph.stepSize,
								graph.legendBottom);
						canvas.drawRect(scalePanel, panelGuide);
						canvas.drawText("30", getWidth() - graph.gridSpacing,
								graph.legendTextBaseline, painter);

						// Create the Satellite ID strip at the bottom of the
						// canvas.
						painter.setTextAlign(Paint.Align.CENTER);
						painter.setTextSize(graph.dateTextSize);
						painter.setStrokeWidth(graph.lineStroke);
						canvas.drawLine(graph.cornerRadius, getHeight()
								- graph.gridSpacing, getWidth() - graph.cornerRadius,
								getHeight() - graph.gridSpacing, painter);
						painter.setColor(0xFF00009C);
						painter.setTypeface(Typeface.DEFAULT_BOLD);
						painter.setShadowLayer(graph.bottomInset, graph.shadowOffset,
								graph.shadowOffset, Color.GRAY);
						canvas.drawText(graph.snrLabel, getWidth() / 2,
								graph.signalLabelBaseline, painter);
						painter.setColor(Color.YELLOW);
						// Clears the shadow so later text on this Paint is drawn without it.
						painter.setShadowLayer(0, 0, 0, 0);

						RectF textBar = new RectF();
						textBar.set(graph.cornerRadius, getHeight()
								- graph.footerTop, getWidth() - graph.cornerRadius,
								getHeight() - graph.footerBottom);
						panelPainter.setColor(0xFF004A00);
						canvas.drawRect(textBar, panelPainter);

						textBar.set(graph.cornerRadius, getHeight()
								- graph.footerInnerTop, getWidth()
								- graph.cornerRadius, getHeight()
								- graph.footerInnerBottom);
						canvas.drawRoundRect(textBar, graph.cornerRadius,
								graph.cornerRadius, panelPainter);

						painter.setTextSize(graph.satelliteIdTextSize);
						canvas.drawText(graph.satelliteIdLabel, getWidth() / 2,
								getHeight() - graph.keyTextSize, painter);

						Paint bmapPainter = new Paint();
						bmapPainter.setAlpha(220);
						Bitmap satImage = BitmapFactory.decodeResource(getResources(),
								R.drawable.satellite1);
						canvas.drawBitmap(satImage, graph.satelliteIdTextSize,
								graph.legendTop, bmapPainter);

						// Draw the satellite PRN numbers and SNR values above
						// each satellite position bar and draw the bars.
						RectF satBar = new RectF();
						float PRN_X = graph.prnTextSize;
						float PRN_Y = getHeight() - graph.prnBaselineOffset;
						Paint textPainter = new Paint();
						textPainter.setColor(Color.RED);
						textPainter.setTextSize(graph.prnTextSize);
						textPainter.setTypeface(Typeface.DEFAULT_BOLD);
						textPainter.setShadowLayer(graph.shadowOffset, graph.shadowOffset,
								graph.shadowOffset, Color.BLACK);
						float barHeight = 0f;
						Paint satellitePainter = new Paint();
						// This is integer arithmetic, so the result is truncated, e.g. (800 - 37 -
						// 183 - 53) / 5 = 105. Taller bars are clamped to it while their label
						// keeps the real value.
						float maxSnr = ((getHeight() - graph.prnBaselineOffset
								- graph.legendBottom - graph.gridSpacing))
								/ graph.barScale; // The largest bar value that
													// fits on the display.
						float snr;
						int prn;
						// Number of stepSize-wide columns after the first, e.g. round((480 - 27) /
						// 27.0) = 17. Satellites beyond that are not drawn.
						int maxSatellites = (int) Math
								.round((double) (getWidth() - graph.stepSize)
										/ graph.stepSize);

						synchronized (graph) {
						for (int i = 0; i < graph.satellites.size()
								&& i != maxSatellites; i++) {
							int iS = 0;
							try {
								graph.currentSatellite = graph.satellites.get(i);
								if (graph.currentSatellite != null) {
									prn = graph.currentSatellite.getPrn();
									snr = (Math.round(graph.currentSatellite
											.getSnr()));
									iS = (int) snr;
									if (snr >= maxSnr) {
										barHeight = maxSnr;
									} else {
										barHeight = snr;
									}
									// Draw the PRN number below the bar.
									canvas.drawText("" + prn, PRN_X, PRN_Y,
											painter);
									// Draw the SNR value above the bar.
									painter.setColor(Color.BLACK);
									canvas.drawText("" + iS, PRN_X, getHeight()
											- graph.snrLabelOffset - (barHeight
											* graph.barScale) - graph.strokeWidth,
											painter);
									// Back to yellow because the next satellite's PRN label uses
									// the same Paint.
									painter.setColor(Color.YELLOW);
								} else {
									// A null entry is skipped without advancing PRN_X, so it
									// leaves no empty column.
									continue;
								}
								// Color signal bar based on strength.
								if (iS >= 0 && iS < 15) {
									satellitePainter.setColor(0xFFEBAB00);
								} else if (iS >= 15 && iS < 20) {
									satellitePainter.setColor(0xFFCB1D1D);

								} else if (iS >= 20 && iS < 25) {
									satellitePainter.setColor(0xFF800A66);

								} else if (iS >= 25 && iS < 30) {
									satellitePainter.setColor(0xFF105B8A);

								} else if (iS >= 30) {
									satellitePainter.setColor(0xFF000000);
								}

								// The bar is 2 x footerInnerBottom wide, centred on PRN_X, and
								// rises barScale px per SNR unit.
								satBar.set(PRN_X - graph.footerInnerBottom, getHeight()
										- graph.footerTop - (barHeight
										* graph.barScale), PRN_X + graph.footerInnerBottom,
										getHeight() - graph.signalBarBottom);
								canvas.drawRect(satBar, satellitePainter);
								// Move to the next bar position.
								PRN_X = PRN_X + graph.stepSize;
								// Drawn inside the loop, so the count only appears once at least
								// one satellite is drawn.
								canvas.drawText(
										String.valueOf(graph.satellites.size()),
										satImage.getWidth(),
										satImage.getHeight()
												+ graph.scaleBar0Left, textPainter);
							} catch (Exception e) {
								// Logs a failure while reading or drawing one satellite.
								Log.i("ArrayList Error", "index out of bounds");
							}
						}
						}
					}
					if (canvas != null) {
						surfaceHolder.unlockCanvasAndPost(canvas);
					}
				}
			}
		} // Close run.

		// Called to end thread when user is done with graph.
		public void stop() {
			running = false;
			try {
				// Called from onPause on the UI thread, and blocks until run() sees running ==
				// false and returns.
				renderThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			renderThread = null;
		} // Close stop.
	} // Close Graph Surface View class.
}
