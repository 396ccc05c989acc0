package com.torlenex.android.polarisnavigation;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import geo.coords.conversion.core.Angle;
import geo.coords.conversion.core.grid.UtmCoord;
import geo.coords.conversion.core.grid.MgrsCoord;

import osgb.GridPrecision;
import osgb.OsgbConverter;
import osgb.OsgbCoordinate;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Main class for drawing trails onto the map.
 */
public class MapTrailDrawer extends MapActivity {

	/** The MapView. */
	MapView mapView;

	/** Handler that posts the ad runnable. */
	Handler handler;

	/** The drawing board. */
	private TrailDrawingBoardViewII drawingBoard;

	/** Rectangles to hold the bounds of the various views */
	Rect titleBounds;
	Rect toolBounds;
	Rect mapBounds;

	/** Preference variable. */
	SharedPreferences prefs;

	/** Whether plotting pins is enabled. */
	private boolean plotEnabled;

	/** Whether free drawing is enabled. */
	private boolean drawingEnabled;

	/** Whether the map's projection has been captured. */
	private boolean projectionCaptured;

	/** A boolean variable to keep track of map events */
	boolean mapTouchable;

	/** The on screen touch location */
	int touchX, touchY;

	/**
	 * This is a fudge factor used to calibrate the pixel locations of screen
	 * touches to those of overlay items drawn on the screen.
	 */
	int pixelOffsetY;

	/** A list to keep track of various pixel locations on the screen */
	private List touchPoints;

	/** A Point to hold the current screen touch location for processing */
	private Point currentPoint;

	/** Interface to the map's projections */
	Projection projection;

	/** A handler to deal with long presses */
	private Handler longPressHandler;

	/** All points of the drawn trail */
	List trailPoints;

	/** A list to keep track of every drawn trail segment */
	List trailSegments;

	/** One flag per undo step, true when the step plotted a pin */
	List pinFlags;

	/** A TrailOverlay variable for drawing trails */
	TrailOverlay trailOverlay;

	/** A PinOverlay variable for plotting points */
	PinOverlay pinOverlay;

	/** A List to hold all the map overlays */
	List overlays;

	/** The waypoint overlay */
	private WaypointOverlay waypointOverlay;

	/** The long press task is Runnable for long press events */
	private LongPressTask longPressTask;

	/** A convenience reference for the MapTrailDrawer context */
	Context context;

	String pendingFilter;

	String pendingTrailName;

	/** The message view. */
	private TextView messageView;

	/** The waypoint database. */
	SQLiteDatabase db;

	/** A Paint object for drawing */
	Paint paint;

	/** The user's distance unit preference */
	String unitPref;

	/** A custom tweaking variable */
	int bottomLimit;

	// Variables for displaying ads

	com.google.android.gms.ads.AdView adView;
	Runnable adStartRunnable;
	View adImage;

	/** A flag to keep track of our first resume state. */
	private boolean firstResume;

	/** The scale bar overlay. */
	private ScaleBarOverlay scaleBar;

	/** A local flag to indicate ad load was successful. */
	boolean adLoaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		firstResume = true;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		drawingEnabled = false;
		plotEnabled = false;
		projectionCaptured = false;
		mapTouchable = true;
		pendingFilter = "";
		pendingTrailName = "";
		adLoaded = false;
		bottomLimit = 0;

		// Set the language based on the user's past preference

		String theLanguage = prefs.getString("language_pref", "system");
		new LanguageHelper(this).setLanguage(theLanguage);
		// Window features must be requested before setContentView, or the platform throws.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// Set the layout
		setContentView(R.layout.map_trail_drawer);

		// Hide the action bar IF we are API 11 or higher
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				ActionBar actionBar = getActionBar();
				if (actionBar != null) {
					actionBar.hide();
				}
			} catch (NoSuchMethodError e) {

			}
		}

		// Ad stuff

		adStartRunnable = new AdStartTask();
		handler = new Handler();
		context = this;
		unitPref = prefs.getString("unit_pref", "U.S.");

		// Setup maps and overlays and drawingboard

		mapView = (MapView) findViewById(R.id.mapView);
		mapView.setStreetView(true);
		mapView.setSatellite(false);
		drawingBoard = (TrailDrawingBoardViewII) findViewById(R.id.trail_drawing_board_view);
		messageView = (TextView) findViewById(R.id.map_message);

		// Open the waypoint database
		db = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE,
				null);

		// Initialize the waypoint layer

		reloadWaypoints(true, -1);

		// Initialize path trailPoints objects
		trailPoints = new ArrayList();
		trailSegments = new ArrayList();
		pinFlags = new ArrayList();
		touchPoints = new ArrayList();

		// getOverlays
		overlays = mapView.getOverlays();

		// initialize painter
		paint = new Paint();

		// Layout listeners
		final ViewGroup root = (ViewGroup) findViewById(R.id.root);
		final RelativeLayout title = (RelativeLayout) findViewById(R.id.title_holder);
		ViewTreeObserver vto = root.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new RootLayoutListener(this, title, root));
		final ViewGroup toolHolder = (ViewGroup) findViewById(R.id.tool_holder);
		vto = toolHolder.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ToolLayoutListener(this, toolHolder));

		adView = new com.google.android.gms.ads.AdView(this);
		adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		// Add the adView to it
		RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.ad_layout);
		adLayout.addView(adView);

		adImage = (View) findViewById(R.id.ad_image);
		adImage.setOnClickListener(new AdClickListener(this));

		adView.setAdListener(new AdLoadListener());

		// SCALE BARS

		scaleBar = new ScaleBarOverlay(this);
		int sb_width = (int) (DisplayUtils.dpToPx(14, this));
		scaleBar.setSize(sb_width);
		if (unitPref.equals("U.S.")) {
			scaleBar.useUsUnits();
		} else if (unitPref.equals("S.I.")) {
			scaleBar.useSiUnits();
		} else {
			scaleBar.useNauticalUnits();
		}

		int scaleBarPixelOffset = DisplayUtils.dpToPx(27.0F, this);
		scaleBar.setPosition(0, scaleBarPixelOffset);
		// Added after reloadWaypoints, since a reload with true clears all overlays.
		overlays.add(scaleBar);


		// Popup menus
		View menuDots = findViewById(R.id.menu_dots);
		PopupMenu popup = new PopupMenu(this, menuDots);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.compass_popup_menu, popup.getMenu());
		popup.setOnMenuItemClickListener(new MenuItemClickListener(this));
		menuDots.setOnClickListener(new MenuDotsClickListener(this, popup));

	}

	/** Handles plotting and free drawing touches on the map. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event always goes to super first, so child views receive every touch whatever mode
		// is active.
		super.dispatchTouchEvent(ev);

		touchX = (int) ev.getRawX();
		touchY = (int) ev.getRawY();


		if (ev.getAction() == MotionEvent.ACTION_UP
				&& !isInMapBounds(touchX, touchY) && !isInTitleBounds(touchX, touchY)
				&& !isInToolBounds(touchX, touchY) && !isTouchBelowLimit()) {
			// Lifting a finger in the drawing area always makes the map touchable again. A press
			// while plotting disables it below.
			mapTouchable = true;
		}

		// Touches count for plotting and drawing only when they fall outside mapBounds,
		// titleBounds and toolBounds, and not within the top bottomLimit pixels.
		if (!isInMapBounds(touchX, touchY) && !isInTitleBounds(touchX, touchY)
				&& !isInToolBounds(touchX, touchY) && !isTouchBelowLimit() && plotEnabled
				&& ev.getAction() == MotionEvent.ACTION_DOWN) {

			mapTouchable = false;

			if (longPressTask == null) {
				longPressTask = new LongPressTask(this);
			}

			// Removing before posting leaves at most one pending LongPressTask. longPressHandler
			// is created in plotPath, the only place where plotEnabled becomes true.
			longPressHandler.removeCallbacks(longPressTask);
			longPressHandler.post(longPressTask);
		}

		if (!isInMapBounds(touchX, touchY) && !isInTitleBounds(touchX, touchY)
				&& !isInToolBounds(touchX, touchY) && !isTouchBelowLimit() && plotEnabled && ev.getAction() == MotionEvent.ACTION_UP) {

			messageView.setText(formatTrailDistance());

		}

		// Drawing a path
		if (!isInMapBounds(touchX, touchY) && !isInTitleBounds(touchX, touchY) && !isTouchBelowLimit()
				&& !isInToolBounds(touchX, touchY)) {
			if (drawingEnabled) {

				/*********************************FREE DRAWING FUNCTIONALITY*****************************/
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					// A new stroke starts with an empty point list; points from earlier strokes
					// are already in trailPoints.
					touchPoints.clear();
				}

				if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {

					// The projection is captured once per drawing session and reused for every
					// stroke until dragMap, undo or erase resets the flag. All points are
					// therefore converted against the map position they were drawn over.
					if (!projectionCaptured) {
						projection = mapView.getProjection();
						projectionCaptured = true;
					}

					currentPoint = new Point(touchX, touchY);
					touchPoints.add(currentPoint);

				} else if (ev.getAction() == MotionEvent.ACTION_UP) {
					// Each finished stroke pushes a false flag. This keeps pinFlags in step with
					// the undo history, so undo can tell a stroke from a pin.
					pinFlags.add(false);
					drawingBoard.setVisibility(View.GONE);

					// add touchPoints scribbled on screen to trailPoints
					List ptSegmentList = new ArrayList();
					for (Object aTouchPoint: touchPoints) {
						Point pt = (Point) aTouchPoint;
						// adjust point by the vertical pixel offset
						GeoPoint newPoint = projection.fromPixels((int) pt.x, (int) pt.y - pixelOffsetY);
						trailPoints.add(newPoint);
						ptSegmentList.add(newPoint);
					}
					trailSegments.add(ptSegmentList);
					// The thickness preference is stored as a string, and a non-numeric value
					// throws NumberFormatException here. The value handed on is the preference
					// plus 4, so the default "5" gives 9.
					int border_weight = Integer.valueOf(prefs.getString("trail_thickness_pref", "5"));
					// Every stroke adds its own TrailOverlay to the map's overlay list.
					trailOverlay = new TrailOverlay(0x38000090, 
							DisplayUtils.dpToPx(border_weight + 4, context), this);
					overlays.add(trailOverlay);
					mapView.invalidate();
					drawingBoard.setVisibility(View.VISIBLE);
					messageView.setText(formatTrailDistance());

				}
			}

		}
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Check to see if we need to resume an ad
		if (adView != null)
			adView.resume();
		
		// on the first resume, cycle through pause and resume once
		if (firstResume) {
			// On the first resume only, run one pause/resume cycle. firstResume is cleared before
			// the nested call, so the recursion stops after one level. The nested onPause closes
			// the database, and the nested onResume reopens it below.
			onPause();
			firstResume = false;
			onResume();
		}
		
		// open database if necessary
  	  	if (db == null || !db.isOpen()) {
  	  		db = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
  	  	}

	}


	@Override
	public void onPause() {
		super.onPause();

		// Don't let the ad keep running when we are paused
		if (adView != null)
			adView.pause();

		// close the database if necessary to prevent leaks
    	if (db != null && db.isOpen()) {
    		db.close();
    	}

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Make sure all ad threads are stopped
		if (adView != null)
			adView.destroy();
		
		// So let's dispose of our map stuff
		if (mapView != null && mapView.getOverlays() != null)
			mapView.getOverlays().clear();
		
		if (pinOverlay != null) {
			pinOverlay.clearPins();
			if (pinOverlay.pins != null)
				pinOverlay.pins.clear();
		}
		
		if (waypointOverlay != null)
			waypointOverlay.clearItems();
		
		if (touchPoints != null)
			touchPoints.clear();
		
		if (trailSegments != null) {
			for (Object trailSegment: trailSegments) {
				if (trailSegment != null)
					((List) trailSegment).clear();
			} 
			trailSegments.clear();
		}
		
		if (drawingBoard != null) {
			if (drawingBoard.points != null) {
				drawingBoard.points.clear();
			}
		}
		
    	if (pinFlags != null)
    		pinFlags.clear();
		

	}

	@Override
	public boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Saves the drawn trail, or shows a message when the trail limit is reached
	 * or nothing has been drawn.
	 */
	public void saveTrail(View v) {
		Vibrator mVibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mVibe.vibrate(50);

		// Saving needs at least two trail points; otherwise the zero-trails message is shown.
		if (trailPoints.size() > 1) {

			// Create database if it doesn't exist
			if (db == null || !db.isOpen()) {
				db = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
			}
			db.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT);");
			Cursor c = db.rawQuery("SELECT * FROM AllTables", null);

			// The limit dialog appears once AllTables already holds three or more rows. The cursor
			// is closed in both branches before any dialog is shown.
			if (c.getCount() > 2) {
				c.close();
				Resources res = getApplicationContext().getResources();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setIcon(R.drawable.icon);
				builder.setTitle(res.getString(R.string.app_name));
				builder.setMessage(res.getString(R.string.two_trail_limit));
				builder.setCancelable(false);
				builder.setPositiveButton(res.getString(R.string.ok), new SaveOkListener(this));

				builder.setNegativeButton(res.getString(R.string.cancel),
						new SaveCancelListener(this));
				AlertDialog alert = builder.create();
				alert.show();

			} else {

				c.close();
				final Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
				dialog.setContentView(R.layout.trail_name_dialog);
				dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
				Resources res = getApplicationContext().getResources();
				dialog.setTitle(res.getString(R.string.enter_trail_name));
				CheckBox backgroundProcessCheckbox = (CheckBox) dialog.findViewById(R.id.background_recording_check_box);
				backgroundProcessCheckbox.setVisibility(View.GONE);

				Button button = (Button) dialog.findViewById(R.id.save_trail_name_button);
				button.setOnClickListener(new SaveNameClickListener(this, dialog));

				dialog.show();
			}

		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setMessage(R.string.there_are_zero_trails);
			dialog.setPositiveButton(R.string.ok, new ZeroTrailsOkListener(this));
			dialog.show();
		}

	}

	/**
	 * Method to determine if an x and y coordinate falls within the bounds of the
	 * map view
	 */
	private boolean isInMapBounds(int x, int y) {
		// Here the right edge is inclusive and the bottom edge exclusive. Rect.contains, used by
		// the other bounds checks, excludes both.
		if (x >= mapBounds.left && x <= mapBounds.right) {
			if (y >= mapBounds.top && y < mapBounds.bottom) {
				return true;
			}
		}

		return false;
	}

	/** Turn drawing on and plotting off. */
	public void drawPath(View v) {
		Vibrator mVibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mVibe.vibrate(50);
		drawingEnabled = true;
		plotEnabled = false;
		drawingBoard.setVisibility(View.VISIBLE);
		drawingBoard.setClickable(true);

	}

	/** Turn plotting on and drawing off. */
	public void plotPath(View v) {
		Vibrator mVibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mVibe.vibrate(50);
		this.plotEnabled = true;
		drawingEnabled = false;
		drawingBoard.setVisibility(View.GONE);
		drawingBoard.setClickable(false);

		if (longPressHandler == null) {
			longPressHandler = new Handler();
		}

		Drawable marker = this.getResources().getDrawable(R.drawable.pin2);
		// Removing before adding keeps pinOverlay in the list exactly once, at the end. An
		// existing overlay is reused, so earlier pins survive a switch back to plotting.
		if (pinOverlay != null && overlays.contains(pinOverlay)) {
			overlays.remove(pinOverlay);
		}
		if (pinOverlay == null) {
			pinOverlay = new PinOverlay(marker);
		}
		overlays.add(pinOverlay);

		drawingBoard.points.clear();
		drawingBoard.path.reset();

	}

	/** Erase all drawn trails and pins and reload the waypoints. */
	public void erase(View v) {
		Vibrator mVibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mVibe.vibrate(50);
		drawingEnabled = false;
		plotEnabled = false;
		drawingBoard.setVisibility(View.GONE);
		drawingBoard.setClickable(false);

		if (pinOverlay != null) {
			overlays.remove(pinOverlay);
		}
		// This also removes every TrailOverlay, the waypoint overlay and the scale bar.
		overlays.clear();
		overlays.add(scaleBar);

		drawingBoard.points.clear();
		drawingBoard.path.reset();
		drawingBoard.invalidate();

		for (Object trailSegment : trailSegments) {
			((List) trailSegment).clear();
		}
		trailSegments.clear();

		trailPoints.clear();
		mapView.invalidate();
		projectionCaptured = false;
		messageView.setText("");
		pinOverlay = null;
		pinFlags.clear();

		// Reload all waypoints
		reloadWaypoints(true, -1);

		// reload the scalebar

		overlays.add(scaleBar);

	}

	/**
	 * Have to erase the drawing, plotting and drawing board points when user
	 * wants to drag the map.
	 */
	public void dragMap(View v) {

		Vibrator mVibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mVibe.vibrate(50);
		drawingEnabled = false;
		plotEnabled = false;
		drawingBoard.setVisibility(View.GONE);
		drawingBoard.setClickable(false);
		drawingBoard.points.clear();
		drawingBoard.path.reset();
		drawingBoard.invalidate();
		projectionCaptured = false;

	}

	/** Undo. */
	public void undo(View v) {

		Vibrator mVibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mVibe.vibrate(50);
		drawingEnabled = false;
		plotEnabled = false;
		drawingBoard.setVisibility(View.GONE);
		drawingBoard.setClickable(false);
		drawingBoard.points.clear();
		drawingBoard.path.reset();
		drawingBoard.invalidate();
		projectionCaptured = false;

		if (trailSegments.size() > 0) {
			// The last segment's points are the newest ones, at the end of trailPoints.
			int count = ((List) trailSegments.get(trailSegments.size() - 1)).size();
			for (int i = 0; i < count && trailPoints.size() > 0; i++) {
				trailPoints.remove(trailPoints.size() - 1);
			}
		}
		drawingBoard.points.clear();
		drawingBoard.path.reset();
		drawingBoard.invalidate();

		if (trailSegments.size() > 0) {
			trailSegments.remove(trailSegments.size() - 1);
		}

		// The last pin is removed only when the newest undo step was a pin. If that leaves the
		// overlay empty, it is replaced by a fresh PinOverlay at the end of the overlay list.
		if (pinOverlay != null && pinOverlay.size() > 0
				&& (Boolean) pinFlags.get(pinFlags.size() - 1)) {

			pinOverlay.removePin(pinOverlay.size() - 1);
			if (pinOverlay.size() == 0) {
				pinOverlay.clearPins();
				overlays.remove(pinOverlay);
				Drawable marker = this.getResources().getDrawable(R.drawable.pin2);
				pinOverlay = new PinOverlay(marker);
				overlays.add(pinOverlay);
			}

		}

		// The newest flag is popped whether the step was a stroke or a pin.
		if (pinFlags.size() > 0) {
			pinFlags.remove(pinFlags.size() - 1);
		}

		messageView.setText(formatTrailDistance());

		mapView.invalidate();

	}

	/** Returns a Boolean indication if x and y points exist in the title view */
	private boolean isInTitleBounds(int x, int y) {

		// Rect.contains excludes the right and bottom edges and returns false for an empty
		// rectangle.
		return titleBounds.contains(x, y);

	}

	/**
	 * Calculate and format a String representing the trail distance and return the
	 * value. Distance calculations accumulate all points within the trail
	 */
	private String formatTrailDistance() {
		String answer = "";
		// With fewer than two points there is no distance, and an empty string is returned.
		if (trailPoints.size() > 1) {
			GeoPoint gp1 = null;
			boolean isFirstIter = true;
			double distance = 0;

			// sum the distances between consecutive points
			Iterator it = trailPoints.iterator();
			while (it.hasNext()) {

				if (isFirstIter) {
					gp1 = (GeoPoint) it.next();
				}

				double lat1 = (double) gp1.getLatitudeE6() / 1e6;
				double lon1 = (double) gp1.getLongitudeE6() / 1e6;

				if (it.hasNext()) {
					gp1 = (GeoPoint) it.next();
					double lat2 = (double) gp1.getLatitudeE6() / 1e6;
					double lon2 = (double) gp1.getLongitudeE6() / 1e6;
					distance += GeoMath.distanceMeters(lat1, lon1, lat2, lon2);
				}
				isFirstIter = false;
			}

			// The default instance allows three fraction digits. Raising the minimum to 4 also
			// raises the maximum, so values print with exactly four. Separators follow the default
			// locale.
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMinimumFractionDigits(4);
			// The sum is treated as metres, and rounding keeps four decimals: 1234.56 m gives
			// 1.2346 km, 1852 m gives 1.0000 M, and 1609.344 m gives 1.0000 mi. Any unit
			// preference other than "S.I." or "U.S." falls through to nautical miles.
			if (unitPref.equals("S.I.")) {
				double distance_km = (distance / 1000);
				distance_km = Math.round(distance_km * 10000);
				distance_km = distance_km / 10000;
				answer = nf.format(distance_km) + " km";
			} else if (unitPref.equals("U.S.")) {
				double distance_mi = distance * 0.000621371;
				distance_mi = Math.round(distance_mi * 10000);
				distance_mi = distance_mi / 10000;
				answer = nf.format(distance_mi) + " mi";
			} else {
				double distance_mm = distance * 0.000539957;
				distance_mm = Math.round(distance_mm * 10000);
				distance_mm = distance_mm / 10000;
				answer = nf.format(distance_mm) + " M";
			}
		}
		return answer;
	}


	// both trailExists() and tableExists() open the database if it is closed

	/**
	 * Trail exists in the database.
	 * 
	 * @param trail_name
	 *            the trail_name
	 * @return true, if successful
	 */
	public final boolean trailExists(String trail_name) {

		boolean exists = false;

		// Open or create the database if necessary
		if (db == null || !db.isOpen()) {
			db = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
		}

		db.execSQL("CREATE TABLE IF NOT EXISTS AllTables (Name TEXT, TableName TEXT);");
		// String.valueOf turns a null name into the text "null", which is then looked up
		// literally. The query is parameterised, so quotes in a name need no escaping.
		Cursor c = db.rawQuery("SELECT Name FROM AllTables where Name = ?",
				new String[] { String.valueOf(trail_name) });
		if (c.getCount() > 0) {
			c.close();
			exists = true;
		} else
			c.close();
		return exists;
	}

	/**
	 * Table exists in the datbase.
	 * 
	 * @param tableName
	 *            the table name
	 * @return true, if successful
	 */
	public final boolean tableExists(String tableName) {
		boolean exists = false;

		// Open or create the database if necessary
		if (db == null || !db.isOpen()) {
			db = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
		}

		// Unlike trailExists, this does not create AllTables. It asks sqlite_master whether a
		// table of that name exists.
		Cursor c = db.rawQuery(
				"SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
				new String[] { String.valueOf(tableName) });
		if (c.getCount() > 0) {
			exists = true;
			c.close();
		} else
			c.close();
		return exists;
	}

	/**
	 * Start the ad runnable unless an ad has already loaded.
	 */

	@Override
	protected void onStart() {
		super.onStart();
		// The ad runnable is posted only until an ad has loaded; onStop removes any pending post.
		if (!adLoaded)
			handler.post(adStartRunnable);
	}

	@Override
	protected void onStop() {
		super.onStop();
		handler.removeCallbacks(adStartRunnable);
	}

	// Extra-large screens are reported as large while the options menu opens,
	// then the original screen layout is restored.

	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			// The Configuration is changed in place, so the original layout must be restored after
			// super.openOptionsMenu returns. Size values are ordered, so anything above LARGE is
			// extra-large.
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	/**
	 * This method handles the toggle button for changing the map from "Map" view to
	 * "Satellite" view.
	 */
	public void onToggleClicked(View view) {
		// Is the toggle on?
		boolean on = ((ToggleButton) view).isChecked();

		if (on) {
			mapView.setSatellite(true);
			mapView.setStreetView(false);
		} else {
			mapView.setSatellite(false);
			mapView.setStreetView(true);
		}
	}

	/** Returns a Boolean indication if x and y points exist in the tool view */
	private boolean isInToolBounds(int x, int y) {

		return toolBounds.contains(x, y);
	}

	/**
	 * Retrieve waypoint information from the database and post the points
	 * 
	 * @param reload
	 *            This option clears the entire overlay before recreating it.
	 */
	private void reloadWaypoints(boolean reload, int index) {

		// Initialize the waypoint layer
		if (mapView != null) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			Bitmap bm_unscaled = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.gps_marker);
			// The marker is scaled by the screen density and divided by 2.5, so a 100 px wide
			// bitmap at density 2.0 becomes 80 px.
			int scaledWidth = (int) ((double) (bm_unscaled.getWidth() * metrics.density) / 2.5D);
			int scaledHeight = (int) ((double) (bm_unscaled.getHeight() * metrics.density) / 2.5D);
			Bitmap bm_scaled = Bitmap.createScaledBitmap(bm_unscaled, scaledWidth, scaledHeight,
					false);
			Drawable marker = new BitmapDrawable(this.getResources(), bm_scaled);
			waypointOverlay = new WaypointOverlay(marker, mapView);
			waypointOverlay.setMarkerHeight(marker.getIntrinsicHeight());
			// getOverlays
			overlays = mapView.getOverlays();
			if (overlays != null) {
				// A reload removes every overlay from the map, not only waypoints. Callers re-add
				// the scale bar afterwards.
				if (reload)
					overlays.removeAll(overlays);

				// Create database if it doesn't exist
				if (db == null || !db.isOpen()) {
					db = openOrCreateDatabase("waypointDb", SQLiteDatabase.OPEN_READWRITE, null);
				}

				db.execSQL(
						"CREATE TABLE IF NOT EXISTS "
								+ "WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT, ALTITUDE FLOAT, TIMESTAMP INTEGER)");

				// Select all the points and create overlays
				Cursor c = db.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS",
						null);
				double lat;
				double lon;
				String name;
				String coordinateString;
				int counter = 0;
				if (c.moveToFirst()) {
					c.moveToFirst();
					do {
						lat = c.getDouble(c.getColumnIndex("Latitude"));
						lon = c.getDouble(c.getColumnIndex("Longitude"));
						name = c.getString(c.getColumnIndex("WaypointName"));
						// Coordinates are stored as rounded microdegrees: 51.5000004 becomes
						// 51500000.
						GeoPoint gp = new GeoPoint((int) Math.round((lat * 1e6)),
								(int) Math.round((lon * 1e6)));
						coordinateString = formatCoordinates(lat, lon);

						OverlayItem item = new OverlayItem(gp, name, coordinateString);
						waypointOverlay.addItem(item);
						// index is the row position of the item to focus; -1 focuses nothing.
						if (index == counter && index != -1) {
							waypointOverlay.setFocus(item);
							waypointOverlay.focusIndex = index;
						}

						counter++;
					} while (c.moveToNext());
				}
				c.close();
				// The waypoint overlay is only added when the table has rows.
				if (waypointOverlay.size() > 0) {
					overlays.add(waypointOverlay);
				}
			}

		}
	}

	/**
	 * Format coordinates as a string.
	 * 
	 * @param lat
	 *            the latitude
	 * @param lng
	 *            the longitude
	 * @return the string
	 */

	private String formatCoordinates(double lat, double lng) {

		// An unknown coordinate preference returns this empty string.
		String coord_string = "";
		String latitude = getResources().getString(R.string.latitude_label);
		String longitude = getResources().getString(R.string.longitude_label);

		String coords_use_pref = prefs.getString("coordinate_pref", "degrees");

		if (coords_use_pref.equals("degminsec")) { // degrees minutes seconds

			String lat_degminsec = Location.convert(lat, Location.FORMAT_SECONDS);
			String lng_degminsec = Location.convert(lng, Location.FORMAT_SECONDS);
			coord_string = latitude + " " + lat_degminsec + "\n" + longitude + " " + lng_degminsec
					+ "\n(WGS84)";

		} else if (coords_use_pref.equals("degmin")) { // decimal minutes

			String lat_degmin = Location.convert(lat, Location.FORMAT_MINUTES);
			String lng_degmin = Location.convert(lng, Location.FORMAT_MINUTES);
			coord_string = latitude + " " + lat_degmin + "\n" + longitude + " " + lng_degmin
					+ "\n(WGS84)";

		} else if (coords_use_pref.equals("degrees")) { // decimal degrees

			// Rounds to six decimal places: 51.12345678 becomes 51.123457.
			lat = (double) Math.round(lat * 1000000) / 1000000;
			lng = (double) Math.round(lng * 1000000) / 1000000;
			coord_string = latitude + " " + lat + "\u00B0\n" + longitude + " " + lng + "\u00B0"
					+ "\n(WGS84)";

		} else if (coords_use_pref.equals("utm")) {

			try {
				Angle mgrs_lat = Angle.fromDegrees(lat);
				Angle mgrs_long = Angle.fromDegrees(lng);

				String utm_string = UtmCoord.fromLatLon(MgrsCoord.fromLatLon(mgrs_lat, mgrs_long).zone,
						mgrs_lat, mgrs_long, false).toString();
				coord_string = "UTM\n" + utm_string;

			} catch (Exception e) {
				lat = (double) Math.round(lat * 1000000) / 1000000;
				lng = (double) Math.round(lng * 1000000) / 1000000;
				coord_string = latitude + " " + lat + "\u00B0\n" + longitude + " " + lng
						+ "\u00B0\n(WGS84)";
			}

		} else if (coords_use_pref.equals("mgrs")) {
			try {
				Angle mgrs_lat = Angle.fromDegrees(lat);
				Angle mgrs_long = Angle.fromDegrees(lng);
				String mgrs_string = MgrsCoord.fromLatLon(mgrs_lat, mgrs_long).toString();
				mgrs_string = mgrs_string.replace("\n", "");
				coord_string = "MGRS\n" + mgrs_string;

			} catch (Exception e) {
				lat = (double) Math.round(lat * 1000000) / 1000000;
				lng = (double) Math.round(lng * 1000000) / 1000000;
				coord_string = latitude + " " + lat + "\u00B0\n" + longitude + " " + lng
						+ "\u00B0\n(WGS84)";
			}

		} else if (coords_use_pref.equals("osgr")) { // OS Grid system

			boolean isErrorless = true;
			OsgbCoordinate osgbCoords = null;
			OsgbConverter converter;
			try {
				converter = new OsgbConverter(lat, lng);
				converter.calculate();
				osgbCoords = converter.getCoordinate();
			} catch (IllegalArgumentException e) {
				isErrorless = false;
			}
			// A failed OSGB conversion, whether by IllegalArgumentException or a null coordinate,
			// falls back to decimal degrees. Other exception types are not caught here.
			if (isErrorless && osgbCoords != null) {
				int easting = (int) (double) Math.round(osgbCoords.getEasting());
				int northing = (int) (double) Math.round(osgbCoords.getNorthing());

				String osgb_string = osgbCoords.toGridReference(GridPrecision.TEN_DIGITS);

				// Northing is written before easting, both rounded to whole units, followed by the
				// ten-digit grid reference.
				osgb_string = String.valueOf(northing) + ", " + String.valueOf(easting) + "\n"
						+ osgb_string;
				coord_string = "OSGS\n" + osgb_string;

			} else {
				lat = (double) Math.round(lat * 1000000) / 1000000;
				lng = (double) Math.round(lng * 1000000) / 1000000;
				coord_string = latitude + " " + lat + "\u00B0\n" + longitude + " " + lng
						+ "\u00B0\n(WGS84)";
			}
		}

		return coord_string;
	}

	/**
	 * Update message.
	 */
	public final void updateMessage() {
		if (messageView != null) {
			messageView.setText(formatTrailDistance());

		}
	}

	/**
	 * Rebuild the waypoint overlay, keeping the focused item.
	 */
	public final void removeWaypointOverlay() {
		if (mapView != null) {
			List overlays = mapView.getOverlays();
			// Only the first WaypointOverlay in the list is rebuilt. Its focus index is read
			// before resetFocus, so the reload can restore focus on the same row.
			WaypointOverlay wpo = null;
			int index = 0;
			if (overlays != null && overlays.size() != 0) {
				Iterator it = overlays.iterator();
				while (it.hasNext()) {
					Overlay o = (Overlay) it.next();
					if (o instanceof WaypointOverlay) {
						wpo = (WaypointOverlay) o;
						index = wpo.focusIndex;
						wpo.resetFocus();
						break;
					}
				}

				if (wpo != null) {
					wpo.clearItems();
					overlays.remove(wpo);
					mapView.invalidate();
					// Passing false keeps trails, pins and the scale bar in place; only the
					// waypoint layer is recreated.
					this.reloadWaypoints(false, index);
				}

			}

		}
	}

	/**
	 * Refresh the scale bar's units based on the user's preference.
	 */
	public final void refreshScaleBar() {
		if (scaleBar != null) {
			if (unitPref.equals("U.S.")) {
				scaleBar.useUsUnits();
			} else if (unitPref.equals("S.I.")) {
				scaleBar.useSiUnits();
			} else {
				scaleBar.useNauticalUnits();
			}
		}
	}

	/**
	 * Whether the touch lies within the top bottomLimit pixels of the screen.
	 */
	private boolean isTouchBelowLimit() {
		// A bottomLimit of 0 turns this check off.
		return bottomLimit != 0 && touchY <= bottomLimit;
	}


	/** Requests an ad; posted from onStart until one has loaded. */
	class AdStartTask implements Runnable {
		@Override
		public void run() {
			adView.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
		}
	}

	/** Shows the banner once an ad loads, or the app's own image when none does. */
	class AdLoadListener extends com.google.android.gms.ads.AdListener {
		@Override
		public void onAdLoaded() {
			adLoaded = true;
			adImage.setVisibility(View.GONE);
			adView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			adView.setVisibility(View.GONE);
			adImage.setVisibility(View.VISIBLE);
		}
	}

	/** The app's own ad image leads to the paid app in the store. */
	static class AdClickListener implements View.OnClickListener {
		private final Activity activity;

		AdClickListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.gpswaypointsnavigator")));
		}
	}

	/**
	 * Once laid out: the title's and the ad strip's bounds on the screen, where touches do not draw,
	 * the status bar above the root (touches there are ignored), and the map's top, which turns
	 * screen touches into map pixels.
	 */
	static class RootLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private final MapTrailDrawer drawer;
		private final View title;
		private final View root;

		RootLayoutListener(MapTrailDrawer drawer, View title, View root) {
			this.drawer = drawer;
			this.title = title;
			this.root = root;
		}

		@Override
		public void onGlobalLayout() {
			drawer.titleBounds = screenBounds(title);
			drawer.mapBounds = screenBounds(drawer.findViewById(R.id.ad_layout));
			drawer.bottomLimit = screenBounds(root).top;
			drawer.pixelOffsetY = screenBounds(drawer.mapView).top;
		}
	}

	/** Once laid out: the tool bar's bounds on the screen, where touches do not draw. */
	static class ToolLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private final MapTrailDrawer drawer;
		private final View toolHolder;

		ToolLayoutListener(MapTrailDrawer drawer, View toolHolder) {
			this.drawer = drawer;
			this.toolHolder = toolHolder;
		}

		@Override
		public void onGlobalLayout() {
			drawer.toolBounds = screenBounds(toolHolder);
		}
	}

	static Rect screenBounds(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
	}

	/** The popup's coordinate format and unit choices, saved as the other screens save them. */
	static class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
		private final MapTrailDrawer drawer;

		MenuItemClickListener(MapTrailDrawer drawer) {
			this.drawer = drawer;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			String[] coordinates = {"mgrs", "utm", "osgr", "degrees", "degmin", "degminsec"};
			int[] coordinateItems = {R.id.mgrs, R.id.utm, R.id.osgr, R.id.degrees, R.id.deg_min, R.id.deg_min_sec};
			String[] units = {"U.S.", "S.I.", "Nautical"};
			int[] unitItems = {R.id.us, R.id.metric, R.id.nautical};
			for (int i = 0; i < coordinateItems.length; i++) {
				if (item.getItemId() == coordinateItems[i]) {
					drawer.prefs.edit().putString("coordinate_pref", coordinates[i]).commit();
					drawer.removeWaypointOverlay();
				}
			}
			for (int i = 0; i < unitItems.length; i++) {
				if (item.getItemId() == unitItems[i]) {
					drawer.prefs.edit().putString("unit_pref", units[i]).commit();
					drawer.unitPref = units[i];
					drawer.updateMessage();
					drawer.refreshScaleBar();
					drawer.mapView.invalidate();
				}
			}
			return true;
		}
	}

	static class MenuDotsClickListener implements View.OnClickListener {
		private final MapTrailDrawer drawer;
		private final PopupMenu popup;

		MenuDotsClickListener(MapTrailDrawer drawer, PopupMenu popup) {
			this.drawer = drawer;
			this.popup = popup;
		}

		@Override
		public void onClick(View v) {
			((Vibrator) drawer.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(40);
			popup.show();
		}
	}

	/** Plots a pin where the map was pressed: a one-point segment of the trail. */
	static class LongPressTask implements Runnable {
		private final MapTrailDrawer drawer;

		LongPressTask(MapTrailDrawer drawer) {
			this.drawer = drawer;
		}

		@Override
		public void run() {
			GeoPoint point = drawer.mapView.getProjection().fromPixels(drawer.touchX, drawer.touchY - drawer.pixelOffsetY);
			drawer.trailPoints.add(point);
			List segment = new ArrayList();
			segment.add(point);
			drawer.trailSegments.add(segment);
			drawer.pinFlags.add(true);
			drawer.pinOverlay.addPin(new OverlayItem(point, "", ""));
			if (drawer.trailOverlay == null || !drawer.overlays.contains(drawer.trailOverlay)) {
				int border_weight = Integer.valueOf(drawer.prefs.getString("trail_thickness_pref", "5"));
				drawer.trailOverlay = new TrailOverlay(0x38000090,
						DisplayUtils.dpToPx(border_weight + 4, drawer), drawer);
				drawer.overlays.add(drawer.trailOverlay);
			}
			drawer.mapView.invalidate();
		}
	}

	/** The pins plotted on the map. */
	static class PinOverlay extends ItemizedOverlay<OverlayItem> {
		List<OverlayItem> pins = new ArrayList<OverlayItem>();

		PinOverlay(Drawable marker) {
			super(boundCenterBottom(marker));
			populate();
		}

		void addPin(OverlayItem pin) {
			pins.add(pin);
			populate();
		}

		void removePin(int i) {
			pins.remove(i);
			populate();
		}

		void clearPins() {
			pins.clear();
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return pins.get(i);
		}

		@Override
		public int size() {
			return pins.size();
		}
	}

	/** The drawn and plotted trail: a line through its points in order. */
	static class TrailOverlay extends Overlay {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final MapTrailDrawer drawer;

		TrailOverlay(int color, int width, MapTrailDrawer drawer) {
			this.drawer = drawer;
			paint.setColor(color);
			paint.setStrokeWidth(width);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			if (shadow || drawer.trailPoints.size() < 2) {
				return;
			}
			Path path = new Path();
			for (Object point : drawer.trailPoints) {
				Point p = mapView.getProjection().toPixels((GeoPoint) point, null);
				if (path.isEmpty()) {
					path.moveTo(p.x, p.y);
				} else {
					path.lineTo(p.x, p.y);
				}
			}
			canvas.drawPath(path, paint);
		}
	}

	/** The trail limit: OK leads to Upgrade, which names the limit. */
	static class SaveOkListener implements DialogInterface.OnClickListener {
		private final MapTrailDrawer drawer;

		SaveOkListener(MapTrailDrawer drawer) {
			this.drawer = drawer;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			drawer.startActivity(new Intent(drawer, Upgrade.class).putExtra("limits", true).putExtra("limit_type", 2));
		}
	}

	static class SaveCancelListener implements DialogInterface.OnClickListener {
		SaveCancelListener(MapTrailDrawer drawer) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	static class ZeroTrailsOkListener extends SaveCancelListener {
		ZeroTrailsOkListener(MapTrailDrawer drawer) {
			super(drawer);
		}
	}

	/**
	 * Saves the trail under the typed name: an AllTables row and the trail's table (Name, Lat and Lng
	 * in microdegrees, as the trail screens read them). An empty or already used name is refused.
	 */
	static class SaveNameClickListener implements View.OnClickListener {
		private final MapTrailDrawer drawer;
		private final Dialog dialog;

		SaveNameClickListener(MapTrailDrawer drawer, Dialog dialog) {
			this.drawer = drawer;
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			String name = ((EditText) dialog.findViewById(R.id.trail_name)).getText().toString().trim();
			if (name.length() == 0 || drawer.trailExists(name)) {
				Toast.makeText(drawer, name.length() == 0 ? R.string.enter_trail_name : R.string.trail_name_taken, Toast.LENGTH_LONG).show();
				return;
			}
			String tableName = "Trail_" + name.replaceAll("[^A-Za-z0-9]", "_");
			while (drawer.tableExists(tableName)) {
				tableName += "_";
			}
			drawer.db.execSQL("CREATE TABLE " + tableName + " (Name TEXT, Lat REAL, Lng REAL);");
			for (Object point : drawer.trailPoints) {
				GeoPoint p = (GeoPoint) point;
				drawer.db.execSQL("INSERT INTO " + tableName + " VALUES(?, ?, ?)",
						new Object[] {name, p.getLatitudeE6(), p.getLongitudeE6()});
			}
			drawer.db.execSQL("INSERT INTO AllTables VALUES(?, ?)", new Object[] {name, tableName});
			dialog.dismiss();
			Toast.makeText(drawer, R.string.trail_saved, Toast.LENGTH_LONG).show();
		}
	}
}
