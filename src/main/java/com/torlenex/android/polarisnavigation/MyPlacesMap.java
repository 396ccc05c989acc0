/*
 * Shows a satellite map of places near a position and follows the device with GPS. onCreate reads
 * the position, query, category and radius from the launching intent and starts a background venue
 * search; its results become map markers and rows in a sliding panel, and tapping a row opens
 * directions in the external maps app. While the screen is resumed, each GPS location update
 * redraws a flashing position marker rotated to the bearing, may recenter the map, and turns an
 * on-screen bearing arrow that fades out after 3 s. Touches fade in the auto-center and rotation
 * controls, and a Handler-posted task fades them out 2.75 s after the last touch. Nested static
 * classes hold the callbacks and reach back into the activity's package-private fields, and
 * onDestroy removes any still-pending posted tasks.
 */
package com.torlenex.android.polarisnavigation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle order matters: onCreate builds views, overlays and animations and starts the search;
 * onStart posts the one-time ad request; onResume registers for GPS updates at the interval from
 * preferences; onPause unregisters; onDestroy cancels the search and the pending Handler tasks.
 */
public class MyPlacesMap extends MapActivity {

	/** Where the places are searched. */
	static String venueSearchHost = "https://api.foursquare.com";

	/**
	 * Holds one OverlayItem per venue; it joins the map's overlay list only once the search
	 * returns.
	 */
	WaypointOverlay markerOverlay;
	private SharedPreferences preferences;
	/**
	 * Elapsed-realtime of the two latest ACTION_DOWN events; their gap decides whether a tap shows
	 * the controls.
	 */
	private long previousTapTime = 0;
	private long lastTapTime = 0;
	/**
	 * The latest two ACTION_MOVE coordinates, compared so that jitter of 4 pixels or less is
	 * ignored.
	 */
	private float touchX = 0;
	private float touchY = 0;
	private float previousTouchX = -99999;
	private float previousTouchY = -99999;
	/**
	 * True while the radio buttons and rotation toggle are faded in; HideControlsTask clears it,
	 * so the next qualifying touch fades them in again.
	 */
	boolean controlsVisible = false;
	private Handler controlsHandler = new Handler();
	private HideControlsTask hideControlsTask;
	private VenueSearchTask routeTask;
	/**
	 * Bearings in degrees from Location.getBearing; PlacesLocationListener copies currentBearing
	 * into startBearing and previousBearing before storing the new one.
	 */
	float startBearing = 0;
	float currentBearing = 0;
	boolean arrowActive = false;
	com.google.android.gms.ads.AdView adView;
	AlphaAnimation quickFadeOut;
	private AlphaAnimation quickFadeIn;
	private AlphaAnimation slowFadeOut;
	private AlphaAnimation slowFadeIn;
	private RotateAnimation bearingAnimation;
	private boolean isFirstResume = true;
	/**
	 * 999 lies outside any valid latitude or longitude and marks that no position is known;
	 * AutoCenterCheckedListener checks for it before animating.
	 */
	double latitude = 999, longitude = 999;
	private PlacesLocationListener locationListener;
	private LocationManager locationManager;
	private List mapOverlays;
    MapView mapView;
    /**
     * Minimum time between GPS updates in milliseconds, parsed from a string preference on each
     * resume.
     */
    private int gpsIntervalMs = 0;
    MapController mapController;
    ImageView locationMarkerView;
    boolean autoCenterOn = false;
    /**
     * "U.S." and "S.I." are matched; any other value is treated as nautical by both formatDistance
     * and the scale bar.
     */
    String unitPref = "U.S.";
    View adImageView;
    private String query = "";
    String enteredQuery = "";
    /**
     * Set by OnStartRunnable, so onStart requests an ad only once per activity instance.
     */
    boolean hasStarted = false;
    Runnable onStartTask;
    final Handler startHandler = new Handler();
    AnimationSet arrowAnimations;
    private String categoryId = "";
    private Handler hideArrowHandler = new Handler();
    private Handler hideArrowFadeHandler = new Handler();
    private HideBearingArrowTask hideArrowTask;
    private BearingArrowFadeTask hideArrowFadeTask;
    /**
     * bearingDelta is the new bearing minus the old one; a magnitude above 180 means the heading
     * crossed north.
     */
    float previousBearing = 0;
    float bearingDelta = 0;


	    /**
	     * Converts metres to the unit in unitPref and keeps four decimals by scaling by 10000,
	     * rounding and dividing back. For example, 1500 m in "U.S." gives 1500 × 0.000621371 =
	     * 0.9320565, which rounds to 0.9321 mi. The default-locale NumberFormat then shows at most
	     * three fraction digits, so this prints "0.932 mi" in an English locale.
	     */
	    static String formatDistance(MyPlacesMap map, double distance) {
	    	String formatedDistance;
	    	NumberFormat format = NumberFormat.getInstance();
	    	
	    	if(map.unitPref.equals("S.I.")) {  			
	    		double kilometers = (double)Math.round(distance / 1000 * 10000) / 10000;
	    		formatedDistance = format.format(kilometers) + " km";
	    		
	    	} else if(map.unitPref.equals("U.S.")) {
	    		double miles = (double)Math.round(distance * 0.000621371 * 10000) / 10000; 			
	    		formatedDistance = format.format(miles) + " mi";
	    		
	    	} else { 			
	    		double nauticalMiles = (double)Math.round(distance * 0.000539957 * 10000) / 10000; 			
	    		formatedDistance = format.format(nauticalMiles) + " M";
	    	}
	    	
	    	
	    	return formatedDistance;
	    }


	/**
	 * MapActivity requires this; returning false reports that no route is drawn on this map.
	 */
	protected boolean isRouteDisplayed() {
        return false;
    }

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created before any view exists; onStart posts it once this method has returned.
		onStartTask = new OnStartRunnable(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String language = preferences.getString("language_pref", "system");
		LanguageHelper helper = new LanguageHelper(this);
		// The stored language choice is applied before the layout is inflated further down.
		helper.applyLanguage(language);
		
		// These defaults apply only when the activity is launched without extras.
		int radius = 25000;
		int zoomLevel = 13;
		
		/* Retrieve args */
		Bundle args = getIntent().getExtras();
		// With extras present, each missing key falls back to the Bundle default: 0 for the radius
		// and coordinates, and null for the strings.
		if(args != null) {
			zoomLevel = args.getInt("zoom_level", 13);
			autoCenterOn  = args.getBoolean("autoCenterOn", false);
			query = args.getString("query");
			latitude = args.getDouble("latitude");
			longitude = args.getDouble("longitude");
			enteredQuery = args.getString("enteredQuery");
			categoryId = args.getString("categoryId");
			// The extra is in kilometres; for example, 5 becomes 5000 m in the search URL.
			radius = args.getInt("radius") * 1000;
		}
		
		// Saved state is read after the intent, so after a recreation the user's zoom and
		// auto-center choice take precedence over the launch values.
		if(savedInstanceState != null) { 
			zoomLevel = savedInstanceState.getInt("zoom_level", 13);
			autoCenterOn = savedInstanceState.getInt("checkedRadioButton") == R.id.auto_center_on;
		}
		 
	
	
		setResult(2);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must be called before setContentView, or the framework throws.
		setContentView(R.layout.venue_map);
		
		TextView menuButton = (TextView) findViewById(R.id.menu_button);
		menuButton.setVisibility(View.INVISIBLE);
				
		String grid = preferences.getString("coordinate_pref", "degrees");
		unitPref = preferences.getString("unit_pref", "U.S.");
		
		
		// The button is checked before the listener is attached, so this initial check does not
		// trigger AutoCenterCheckedListener.
		final RadioGroup group = (RadioGroup) findViewById(R.id.trail_radio_group);
		if(autoCenterOn) {
			group.check(R.id.auto_center_on);
		}
		group.setOnCheckedChangeListener(new AutoCenterCheckedListener(this)); 
		
		
		// The quick 600 ms fades show and hide the controls. The slow 3000 ms fades drive the
		// bearing arrow and match the 3000 ms hide and fade tasks posted later. setFillAfter keeps
		// the final alpha once each animation ends.
		quickFadeOut = new AlphaAnimation(1f, 0f);
		quickFadeOut.setFillAfter(true);
		quickFadeOut.setDuration(600);

		quickFadeIn =  new AlphaAnimation(0f, 1f);
		quickFadeIn.setFillAfter(true);
		quickFadeIn.setDuration(600);
		
		slowFadeOut = new AlphaAnimation(1.0f, 0.0f);
		slowFadeOut.setDuration(3000);
		slowFadeOut.setFillAfter(true);
		
		slowFadeIn = new AlphaAnimation(0.0f, 1.0f);
		slowFadeIn.setDuration(3000);
		slowFadeIn.setFillAfter(true);
		
		arrowAnimations = new AnimationSet(false);

	
		mapView = (MapView) findViewById(R.id.mapView);		
		mapView.setSatellite(true);
		mapView.setTraffic(false);
		

		 // The MapView's own zoom controls are placed in the layout's zoom container, and the
		 // separate zoom-in and zoom-out images are hidden.
		 final LinearLayout zoom = (LinearLayout) findViewById(R.id.zoom);
		    final View zoomControls = mapView.getZoomControls();
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
		    zoom.addView(zoomControls, params);
		    mapView.displayZoomControls(true); 
		    
		final ImageView zoomInView = (ImageView) findViewById(R.id.zoomIn);
		zoomInView.setVisibility(View.INVISIBLE);
		
		final ImageView zoomOutView = (ImageView) findViewById(R.id.zoomOut);
		zoomOutView.setVisibility(View.INVISIBLE);
		
		mapController = mapView.getController();
		mapController.setZoom(zoomLevel); // Set zoom level
		// GeoPoint takes integer microdegrees, so 45.5 becomes 45500000; this cast truncates
		// rather than rounds.
		GeoPoint gp = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
		mapController.setCenter(gp); // set center
		
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		Bitmap pin = BitmapFactory.decodeResource(getResources(), R.drawable.gps_marker);
		
		// The marker is scaled by screen density divided by 2.5; for example, a 100 px bitmap on a
		// density-2.0 screen becomes 80 px.
		int width = (int) (pin.getWidth() * dm.density / 2.5);
		int height = (int) (pin.getHeight() * dm.density / 2.5);

		// Scales the marker image based on screen density
		pin = Bitmap.createScaledBitmap(pin, width, height, false);
		Drawable marker = new BitmapDrawable(getResources(), pin);
		
		markerOverlay = new WaypointOverlay(marker, mapView);	
		mapOverlays = mapView.getOverlays();
		// Empties the overlay list so the scale bar becomes its first entry; the venue overlay is
		// added only when results arrive.
		mapOverlays.removeAll(mapOverlays);

		markerOverlay.setMarkerHeight(marker.getIntrinsicHeight());
		
		/* Initialize the location listener */    
	    	
	    locationListener = new PlacesLocationListener(this);
    
	    // The listener is registered in onResume, not here.
	    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

	    /* Add the Scale overlay */
        ScaleBarOverlay scaleBarOverlay = new ScaleBarOverlay(this);
        // Size and offset are given in dp and converted, so the scale bar looks the same across
        // screen densities.
        scaleBarOverlay.setSize(DisplayUtils.dpToPx(14, this));

        if(unitPref.equals("U.S.")) {
        	scaleBarOverlay.useUsUnits();	
        } else if(unitPref.equals("S.I.")) {
        	scaleBarOverlay.useSiUnits();
        } else {
        	scaleBarOverlay.useNauticalUnits();
        }
        
        scaleBarOverlay.setPosition(0, DisplayUtils.dpToPx(-28, this));
        mapOverlays.add(scaleBarOverlay);
	    
	    
	    adView = new com.google.android.gms.ads.AdView(this);
	   	adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
	   	adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	   	// The banner sits in ad_layout; BannerAdListener switches between the banner and the app's
	   	// own ad image, depending on whether an ad loads.
	   	RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.ad_layout);
	   	adLayout.addView(adView);     
	   	adImageView = (View) findViewById(R.id.ad_image);
	   	adImageView.setOnClickListener(new AdImageClickListener(this));
	   	adView.setAdListener(new BannerAdListener(this));
	   	
	   	
	   	ViewGroup progressBar = (ViewGroup) findViewById(R.id.progressHolder);
	   	// The progress indicator stays until VenueSearchTask.onPostExecute hides it, whether or
	   	// not the search succeeded.
	   	progressBar.setVisibility(View.VISIBLE);
	 
	    // The search is centred on the launch position from the intent, not on a GPS update, and
	    // asks for at most 50 venues within radius metres.
	    String routeUrl = venueSearchHost + "/v2/venues/search?ll=" + latitude + "," + longitude
	    		 + "&query=" + query
	    		 + "&radius=" + radius
	    		 + "&categoryId=" + categoryId
	    		 + "&limit=50"
	    		 + "&client_id=YOUR_FOURSQUARE_CLIENT_ID"
	    		 + "&client_secret=YOUR_FOURSQUARE_CLIENT_SECRET"
	    		 + "&v=20150330"
	    		 + "&m=swarm";

	    
	
	    // Kept so onDestroy can cancel it; the task holds the activity only through a weak
	    // reference.
	    routeTask = (VenueSearchTask) new VenueSearchTask(this, (byte) 0).execute(routeUrl);
	    
	    
	}

	@Override
	public void onResume() {
		super.onResume();

		// Returning to the screen sends a synthetic ACTION_DOWN (action 0) through
		// handleTouchEvent, which fades the controls in if the last tap was more than 2750 ms ago.
		if(!isFirstResume) {
			handleTouchEvent(MotionEvent.obtain(0, 0, 0, 0, 0, 0));
			if (adView != null) {
	  		      adView.resume();
	  		    }
		}
		
		
		if(isFirstResume) {
			
			onPause();
			
			isFirstResume = false;
			onResume();
		}
	   
	    /* Retrieve the GPS sampling frequency
		    and show the bearing arrow */
	    	
	    	gpsIntervalMs = Integer.parseInt(preferences.getString("gps_sampling_frequency_pref", "1000"));
	    	// On each resume the arrow container is made visible, and the arrow is shown at the
	    	// current bearing and then faded out over 3 s.
	    	ViewGroup bearing_arrow_container = (ViewGroup) findViewById(R.id.bearing_arrow_container);
	    	bearing_arrow_container.setVisibility(View.VISIBLE);
	    	showBearingArrow();
	    	
	    
	    // Both exceptions are swallowed, so without location permission or a "gps" provider the
	    // map simply receives no updates.
	    try {
	    	locationManager.requestLocationUpdates("gps", gpsIntervalMs, 0.0f, locationListener);
	    	
	    } catch(SecurityException e) {
	    	
	    } catch (Exception e) {
	    }

	}
	
	@Override
	public void onPause() {
		super.onPause();
	
		
	        // Unregistering here stops GPS use while the screen is in the background; onResume
	        // registers again.
	        if (locationManager != null && locationListener != null) {
	            locationManager.removeUpdates(locationListener);
	        }
	        
	        
	       arrowActive = false;
	       
	       if (adView != null) {
	  		      adView.pause();
	  		    }
	    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clears the overlays and releases markerOverlay, then removes every pending Handler
		// runnable so none runs against a destroyed activity.
		if(mapView != null && mapView.getOverlays() != null) {
		mapView.getOverlays().clear();
		}
		
		if(routeTask != null) routeTask.cancel(true);
		if(markerOverlay != null) markerOverlay.release();
		
		if (controlsHandler != null && hideControlsTask != null) {
            controlsHandler.removeCallbacks(hideControlsTask);
        }
		
		if (hideArrowHandler != null && hideArrowTask != null) {
            hideArrowHandler.removeCallbacks(hideArrowTask);
        }
		
		if (hideArrowFadeHandler != null && hideArrowFadeTask != null) {
            hideArrowFadeHandler.removeCallbacks(hideArrowFadeTask);
        }
			
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		
		// The views receive the event first; handleTouchEvent uses it only to show the controls
		// and reschedule their hiding, and false is returned even when a view handled it.
		super.dispatchTouchEvent(event);
		
		handleTouchEvent(event);
		
		
		return false;
	}

	  /**
	   * Controls appear on a touch-down more than 2750 ms after the previous one, or on a move of
	   * more than 4 px. Each such event, and each touch-up while they show, reschedules
	   * HideControlsTask for 2750 ms later, so they fade out 2.75 s after the last interaction.
	   */
	  private void handleTouchEvent(MotionEvent event) {
		 
          int action = event.getActionMasked();
          ViewGroup radioButtonsContainer = (ViewGroup) findViewById(R.id.radio_buttons_holder);
          ImageView rotationToggle = (ImageView) findViewById(R.id.rotation_control);

          switch (action) {
              case MotionEvent.ACTION_DOWN: {

                  previousTapTime = lastTapTime;
                  lastTapTime = SystemClock.elapsedRealtime();

					 // Downs less than 2750 ms apart, such as a double tap, neither show the
					 // controls nor restart the timer; the ACTION_UP that follows still restarts
					 // it if the controls are visible.
					 if ((lastTapTime - previousTapTime) > 275 * 10) {
                      if (controlsHandler != null && hideControlsTask != null) {
                          controlsHandler.removeCallbacks(hideControlsTask);
                      }

                      if (!controlsVisible) {
                          radioButtonsContainer.setVisibility(View.VISIBLE);
                          radioButtonsContainer.startAnimation(quickFadeIn);
                          rotationToggle.startAnimation(quickFadeIn);
                          controlsVisible = true;
                      }

                      // The views are held through WeakReferences, so a pending task does not keep
                      // them alive.
                      hideControlsTask =
                              new HideControlsTask(this, new WeakReference[]{
									  new WeakReference<View>(radioButtonsContainer),
									  new WeakReference<View>(rotationToggle)});
                      controlsHandler.postDelayed(hideControlsTask, 275 * 10);
                  }

                  break;
              }

              case MotionEvent.ACTION_UP:

                  if (controlsVisible) {
                      if (controlsHandler != null && hideControlsTask != null) {
                          controlsHandler.removeCallbacks(hideControlsTask);
                      }
                      hideControlsTask =
                              new HideControlsTask(this, new WeakReference[]{new WeakReference<View>(radioButtonsContainer), new WeakReference<View>(rotationToggle)});
                      controlsHandler.postDelayed(hideControlsTask, 275 * 10);
                  }

                  break;


              case MotionEvent.ACTION_MOVE:    

                  previousTouchX = touchX;
                  touchX = event.getX();

                  previousTouchY = touchY;
                  touchY = event.getY();

                  // Each axis is checked, using a non-short-circuit OR; a move of 5 px in either
                  // direction counts.
                  if (previousTouchX != -99999 && previousTouchY != -99999) {
					  if (Math.abs(previousTouchX - touchX) > 4 | Math
							  .abs(previousTouchY - touchY) > 4) {

                          if (controlsHandler != null && hideControlsTask != null) {
                              controlsHandler.removeCallbacks(hideControlsTask);
                          }
						  if (!controlsVisible) {

                              radioButtonsContainer.startAnimation(quickFadeIn);
                              rotationToggle.startAnimation(quickFadeIn);
                              controlsVisible = true;

                          }
						  hideControlsTask =
								  new HideControlsTask(this, new WeakReference[]{new WeakReference<View>(radioButtonsContainer), new WeakReference<View>(rotationToggle)});
                          controlsHandler.postDelayed(hideControlsTask, 275 * 10);
                      }
                  }
                  break;

              default:
                  break;
          }

	  }



	 
	   /**
	    * Returns at once while the arrow is hidden, so location updates arriving after
	    * HideBearingArrowTask has run leave it alone. bearingDelta is the value
	    * PlacesLocationListener has just computed.
	    */
	   public final void rotateBearingArrow(float bearingDelta, float startBearing, float currentBearing) {
 		   final ImageView bearingArrow = (ImageView) findViewById(R.id.bearing_arrow);
 		   if(bearingArrow.getVisibility() != View.VISIBLE) return;
 		   
	   
		   /* Determine quadrent of previous bearing to accomplish
		    * clockwise rotation in the case of a 360 degree wrap.
		    * Otherwise, the little arrow will unwind from 360
		    * to 0 degrees */
	  	if(bearingDelta > 180) {
	  			
	  		 // Example: from 10 to 350 the delta is 340. 360 % 340 = 20, minus 10 gives 10, and
	  		 // negated gives -10. The arrow therefore turns 20 degrees counterclockwise, from 10
	  		 // to -10, which is the same heading as 350.
	  		 bearingAnimation = new RotateAnimation(startBearing * 1, (360 % (currentBearing - startBearing) - startBearing) * -1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	  		 bearingAnimation.setFillAfter(true);
	  		 bearingAnimation.setDuration(800);
	  		 bearingArrow.startAnimation(bearingAnimation);
	  	 } else if(bearingDelta < -180) {
		  	// Example: from 350 to 10 the delta is -340. The start becomes (360 - 350) × -1 = -10
		  	// and the end is 10, a 20 degree clockwise turn.
		  	bearingAnimation = new RotateAnimation((360 - startBearing) * -1, 1 * currentBearing, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		  	bearingAnimation.setFillAfter(true);
			bearingAnimation.setDuration(800);
			bearingArrow.startAnimation(bearingAnimation);
		  } else {
			  
			 
			  // Within 180 degrees, the plain start-to-end rotation already takes the short way
			  // round.
			  bearingAnimation = new RotateAnimation(startBearing * 1, currentBearing * 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			  bearingAnimation.setFillAfter(true);
			  bearingAnimation.setDuration(800);
			  bearingArrow.startAnimation(bearingAnimation);

		  }
	   }
	   
	   
	   
	   /**
	    * Builds a new flashing ImageView at gp and rotates it from previousBearing to
	    * currentBearing over 800 ms, using the same wrap handling as rotateBearingArrow. The
	    * caller removes the view kept in locationMarkerView first, so only one position marker
	    * stays on the map.
	    */
	   public final void addLocationMarker(MapView mapView, int currentZoom, GeoPoint gp, float currentBearing, float previousBearing) {
	    	
			ImageView marker = new ImageView(mapView.getContext());
			marker.setImageResource(R.drawable.flashing_location);
			
			// runs once the marker view has been attached
			marker.post(new MarkerFlashRunnable(marker));
			
			
		
			locationMarkerView = marker;
			mapView.addView(marker);
			// MapView.LayoutParams with a GeoPoint keep the view centred on that map position as
			// the map pans.
			marker.setLayoutParams(new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gp, Gravity.CENTER));
			RotateAnimation arrowAnimationArray;
			float bearingDelta = currentBearing - previousBearing;	
		
			if(bearingDelta > 180) {   
	    	
					 arrowAnimationArray = new RotateAnimation(previousBearing * 1, (360 % (currentBearing - previousBearing) - previousBearing) * -1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					 arrowAnimationArray.setFillAfter(true);
					 arrowAnimationArray.setDuration(800);
					 marker.startAnimation(arrowAnimationArray);
	  
		        }  else if(bearingDelta < -180) { // turned across north, clockwise
		
	    			arrowAnimationArray = new RotateAnimation((360 - previousBearing) * -1, 1 * currentBearing, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	    			arrowAnimationArray.setFillAfter(true);
	    			arrowAnimationArray.setDuration(800);
	    			marker.startAnimation(arrowAnimationArray);
	                
	    		} else { // no wrap of 360 degrees
	    			
	    			arrowAnimationArray = new RotateAnimation(1 * previousBearing, 1 * currentBearing, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	    			arrowAnimationArray.setFillAfter(true);
	    			arrowAnimationArray.setDuration(800);	
	    			marker.startAnimation(arrowAnimationArray);
	    		}
		
	    }
	   
	   public final void showBearingArrow() {
	    	
	    	final ImageView bearingArrow = (ImageView) findViewById(R.id.bearing_arrow);
	    	bearingArrow.setVisibility(View.VISIBLE);
	    	// A rotation from currentBearing to itself only fixes the angle. Combined in an
	    	// AnimationSet with slowFadeOut, the arrow holds its heading while fading over 3000
	    	// ms; AnimationSet(false) lets each child keep its own interpolator.
	    	RotateAnimation arrowAnimation = new RotateAnimation(currentBearing, currentBearing, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
			);
			arrowAnimation.setFillAfter(true);
			arrowAnimation.setFillEnabled(true);
			arrowAnimation.setFillBefore(true);
	    	
			arrowAnimations = new AnimationSet(false);
			arrowAnimations.setFillAfter(true);
			arrowAnimations.addAnimation(arrowAnimation);
			arrowAnimations.addAnimation(slowFadeOut);
			bearingArrow.startAnimation(arrowAnimations);
			
			// The pending hide task is replaced, so repeated calls keep the arrow until 3 s after
			// the latest call.
			if (hideArrowHandler != null && hideArrowTask != null) {
	            hideArrowHandler.removeCallbacks(hideArrowTask);
	        }
	        hideArrowTask =
	                new HideBearingArrowTask(this, bearingArrow);
	        hideArrowHandler.postDelayed(hideArrowTask, 3000);
	    	
	
	    }
	   
	   /**
	    * Like showBearingArrow but fading in. After 3000 ms, BearingArrowFadeTask calls
	    * showBearingArrow, which fades the arrow out and hides it 3000 ms later, about 6 s in all.
	    */
	   public final void showBearingArrowAndFade() {
	    	
	    	final ImageView bearingArrow = (ImageView) findViewById(R.id.bearing_arrow);
	    	bearingArrow.setVisibility(View.VISIBLE);
	    	RotateAnimation arrowAnimation = new RotateAnimation(currentBearing, currentBearing, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
			);
			arrowAnimation.setFillAfter(true);
			arrowAnimation.setFillEnabled(true);
			arrowAnimation.setFillBefore(true);
	    	
			arrowAnimations = new AnimationSet(false);
			arrowAnimations.setFillAfter(true);
			arrowAnimations.addAnimation(arrowAnimation);
			arrowAnimations.addAnimation(slowFadeIn);
			bearingArrow.startAnimation(arrowAnimations);
			
			if (hideArrowFadeHandler != null && hideArrowFadeTask != null) {
	            hideArrowFadeHandler.removeCallbacks(hideArrowFadeTask);
	        }
		
			hideArrowFadeTask = new BearingArrowFadeTask(this);
			
	      
			hideArrowFadeHandler.postDelayed(hideArrowFadeTask, 3000);
	    	
		  
	    }
	   
	
	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
	    // On screens with a size class above LARGE, screenLayout is set to LARGE while the menu
	    // opens and then restored. During the call this replaces all screenLayout bits, not only
	    // the size.
	    if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
	      int originalScreenLayout = config.screenLayout;
	      config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
	      super.openOptionsMenu();
	      config.screenLayout = originalScreenLayout;
	    } else {
	      super.openOptionsMenu();
	    }
	}
		
	
	
	 /**
	  * Toggles a rotation lock recorded in the view's tag: "allow_rotation" becomes
	  * "dont_allow_rotation" and locks the current orientation, while the other tag switches back
	  * to sensor-driven rotation.
	  */
	 public void handleRotation(View v) {
    	final ImageView rotateControl  = (ImageView) v;
   		String tag = (String) rotateControl.getTag();
   		int rotation = getWindowManager().getDefaultDisplay().getRotation();
    	int modifier = 0;
    	
    	// Rotations 0 and 180 both lock to SCREEN_ORIENTATION_PORTRAIT; rotation 90 locks to
    	// landscape and 270 to reverse landscape.
    	if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
        	modifier = 0;
        } else {
        	modifier = 90;
        }
    	

    	
    	    switch(modifier) {
    	    case 0:
    	    	if(tag.equals("allow_rotation")) {
    	    		rotateControl.setTag("dont_allow_rotation");
    	    		rotateControl.setImageResource(R.drawable.dont_rotate_screen);
    	    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	    	} else {
    	    		rotateControl.setTag("allow_rotation");
    	    		rotateControl.setImageResource(R.drawable.rotate_screen);
    	    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	    	}
    	    	
    	    	break;
    	         
    	    default: 
    	    	if(tag.equals("allow_rotation")) {
    	    		rotateControl.setTag("dont_allow_rotation");
    	    		rotateControl.setImageResource(R.drawable.dont_rotate_screen);
    	    		
    	    		if(rotation == Surface.ROTATION_90) {
    	    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	    		} else {
    	    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    	    		}
    	    		
    	    	} else {
    	    		rotateControl.setTag("allow_rotation");
    	    		rotateControl.setImageResource(R.drawable.rotate_screen);
    	    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	    	}
    	    	
    	    	break;
    	    }
    }
	
	   @Override
	    protected void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	        // These keys match what onCreate reads back: "zoom_level" and "checkedRadioButton".
	        if(mapView != null) {
	            outState.putInt("zoom_level", mapView.getZoomLevel());
    		RadioGroup group = (RadioGroup) findViewById(R.id.trail_radio_group);
    		outState.putInt("checkedRadioButton", group.getCheckedRadioButtonId());
	        }
	    }
	

	   
   
	   @Override
	    protected void onStart() {
	        super.onStart();
	       // Posting defers the ad request until after onStart returns; once OnStartRunnable has
	       // run, later starts skip it.
	       if(!hasStarted) startHandler.post(onStartTask);
	    }

	    @Override
	    protected void onStop() {
	        super.onStop();
	        // A request still queued when the activity stops is dropped, and hasStarted stays
	        // false, so the next onStart posts it again.
	        startHandler.removeCallbacks(onStartTask);
	    }
	    
	    /**
	     * Switches the panel between expanded and collapsed; any other panel state is left
	     * unchanged.
	     */
	    public void closeSlidingPanel(View view) { 	
	    	final SlidingUpPanelLayout panel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
	    	
	    	if(panel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
	    		panel.setTouchEnabled(true);
	    		panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
	    	} else if(panel.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
	    		panel.setTouchEnabled(true);
	    		panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
	    	}
    	
	    }
	    
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    	SlidingUpPanelLayout panel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
	    	
	        // Back collapses an expanded panel and consumes the key; otherwise the key goes to
	        // normal handling.
	        if (panel != null &&
	        		(keyCode == KeyEvent.KEYCODE_BACK) &&
	        		panel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
	            panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
	            return true;
	        } else {
	        	return super.onKeyDown(keyCode, event);
	        }
	    }
	 
	    
	    
	    /**
	     * The start point is the activity's latitude and longitude, which hold the last location
	     * update or else the launch position; the destination comes from the tapped row. If the
	     * package check passes but startActivity throws, the same install prompt appears as when
	     * the app is missing.
	     */
	    protected final void openDirections(double destinationLatitude, double destinationLongitude) {
        	String daddr = null;
        	boolean isInstalled = Navigate.isPackageInstalled("com.google.android.apps.maps", this);
             daddr = "&daddr=" + destinationLatitude + "," + destinationLongitude;
        	 
            if(isInstalled) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
                	  Uri.parse("http://maps.google.com/maps?saddr=" + latitude + "," + longitude + daddr));
              intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
              try {
            	startActivity(intent);
              } catch (Exception e) {
              	
              	/* Warn the user that he/she must have Google Maps installed
                    * before this menu option will work. */
                   AlertDialog.Builder alert = new AlertDialog.Builder(this);
                   alert.setIcon(R.drawable.icon);
                   alert.setTitle(getResources().getString(R.string.google_maps_is_not_installed));
                   alert.setMessage(getResources().getString(R.string.instruct_to_install_google_maps));
                   alert.setPositiveButton(getResources().getString(R.string.ok), new LaunchFailedOkListener(this));
                   alert.setNegativeButton(getResources().getString(R.string.no), new LaunchFailedNoListener(this));
                   alert.create().show();
              }
	     
            } else {
            	
            	/* Warn the user that he/she must have Google Maps installed
                 * before this menu option will work. */
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setIcon(R.drawable.icon);
                alert.setTitle(getResources().getString(R.string.google_maps_is_not_installed));
                alert.setMessage(getResources().getString(R.string.instruct_to_install_google_maps));
                alert.setPositiveButton(getResources().getString(R.string.ok), new MapsMissingOkListener(this));
                alert.setNegativeButton(getResources().getString(R.string.no), new MapsMissingNoListener(this));
                alert.create().show();
            	
            	
            }

	    }

	   

	/** Marks the screen started and asks for an ad, once per start. */
	static class OnStartRunnable implements Runnable {
		private final MyPlacesMap map;

		OnStartRunnable(MyPlacesMap map) {
			this.map = map;
		}

		@Override
		public void run() {
			// Set before loadAd, so the request is not repeated on later starts even if it fails.
			map.hasStarted = true;
			map.adView.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
		}
	}

	/** The auto-center radio button: the map follows each fix while it is checked. */
	static class AutoCenterCheckedListener implements RadioGroup.OnCheckedChangeListener {
		private final MyPlacesMap map;

		AutoCenterCheckedListener(MyPlacesMap map) {
			this.map = map;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Turning auto-center on moves the map to the last known position at once, unless the
			// 999 marker shows no position is known yet.
			map.autoCenterOn = checkedId == R.id.auto_center_on;
			if (map.autoCenterOn && map.latitude != 999) {
				map.mapController.animateTo(new GeoPoint((int) Math.round(map.latitude * 1E6), (int) Math.round(map.longitude * 1E6)));
			}
		}
	}

	/** Each fix moves the position marker and the bearing arrow, and the map when auto-center is on. */
	static class PlacesLocationListener implements LocationListener {
		private final MyPlacesMap map;

		PlacesLocationListener(MyPlacesMap map) {
			this.map = map;
		}

		@Override
		public void onLocationChanged(Location location) {
			// The order matters: previousBearing and startBearing take the old currentBearing
			// before the new bearing is stored, so bearingDelta is new minus old; for example, 350
			// then 10 gives -340. Location.getBearing returns 0 when the update has no bearing.
			map.latitude = location.getLatitude();
			map.longitude = location.getLongitude();
			map.previousBearing = map.currentBearing;
			map.startBearing = map.currentBearing;
			map.currentBearing = location.getBearing();
			map.bearingDelta = map.currentBearing - map.startBearing;
			// Rounded microdegrees; for example, 45.1234567 becomes 45123457.
			GeoPoint gp = new GeoPoint((int) Math.round(map.latitude * 1E6), (int) Math.round(map.longitude * 1E6));
			if (map.locationMarkerView != null) {
				map.mapView.removeView(map.locationMarkerView);
			}
			map.addLocationMarker(map.mapView, map.mapView.getZoomLevel(), gp, map.currentBearing, map.previousBearing);
			if (map.autoCenterOn) {
				map.mapController.animateTo(gp);
			}
			map.rotateBearingArrow(map.bearingDelta, map.startBearing, map.currentBearing);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}

	/** Fades the map controls out again. */
	static class HideControlsTask implements Runnable {
		private final MyPlacesMap map;
		private final WeakReference<View>[] views;

		HideControlsTask(MyPlacesMap map, WeakReference<View>[] views) {
			this.map = map;
			this.views = views;
		}

		@Override
		public void run() {
			// Fades each view that is still reachable; the views stay VISIBLE while fillAfter
			// holds them transparent.
			for (WeakReference<View> view : views) {
				if (view.get() != null) {
					view.get().startAnimation(map.quickFadeOut);
				}
			}
			map.controlsVisible = false;
		}
	}

	/** Hides the bearing arrow once it has faded out. */
	static class HideBearingArrowTask implements Runnable {
		private final MyPlacesMap map;
		private final ImageView bearingArrow;

		HideBearingArrowTask(MyPlacesMap map, ImageView bearingArrow) {
			this.map = map;
			this.bearingArrow = bearingArrow;
		}

		@Override
		public void run() {
			// clearAnimation removes the faded fill, so from here the visibility setting alone
			// hides the arrow.
			bearingArrow.clearAnimation();
			bearingArrow.setVisibility(View.INVISIBLE);
			map.arrowActive = false;
		}
	}

	/** Once the arrow has faded in, it shows and fades out again. */
	static class BearingArrowFadeTask implements Runnable {
		private final MyPlacesMap map;

		BearingArrowFadeTask(MyPlacesMap map) {
			this.map = map;
		}

		@Override
		public void run() {
			map.showBearingArrow();
		}
	}

	/**
	 * Posted to the marker view by addLocationMarker; the cast requires the marker's drawable to
	 * be an AnimationDrawable, otherwise it throws ClassCastException.
	 */
	static class MarkerFlashRunnable implements Runnable {
		private final ImageView marker;

		MarkerFlashRunnable(ImageView marker) {
			this.marker = marker;
		}

		@Override
		public void run() {
			((AnimationDrawable) marker.getDrawable()).start();
		}
	}

	/** The app's own ad image leads to the paid app in the store. */
	static class AdImageClickListener extends MapTrailDrawer.AdClickListener {
		/**
		 * All behaviour comes from the superclass.
		 */
		AdImageClickListener(MyPlacesMap map) {
			super(map);
		}
	}

	static class BannerAdListener extends com.google.android.gms.ads.AdListener {
		private final MyPlacesMap map;

		BannerAdListener(MyPlacesMap map) {
			this.map = map;
		}

		@Override
		public void onAdLoaded() {
			// A loaded banner replaces the fallback image, and a failed load does the opposite, so
			// one of the two is shown.
			map.adImageView.setVisibility(View.GONE);
			map.adView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			map.adView.setVisibility(View.GONE);
			map.adImageView.setVisibility(View.VISIBLE);
		}
	}

	/** Google Maps is missing: OK opens its store page. */
	static class MapsMissingOkListener implements DialogInterface.OnClickListener {
		private final MyPlacesMap map;

		MapsMissingOkListener(MyPlacesMap map) {
			this.map = map;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			map.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps")));
		}
	}

	static class MapsMissingNoListener implements DialogInterface.OnClickListener {
		MapsMissingNoListener(MyPlacesMap map) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only closes the dialog.
			dialog.dismiss();
		}
	}

	/**
	 * Same behaviour as the missing-app buttons, used for the failed-launch dialog.
	 */
	static class LaunchFailedOkListener extends MapsMissingOkListener {
		LaunchFailedOkListener(MyPlacesMap map) {
			super(map);
		}
	}

	static class LaunchFailedNoListener extends MapsMissingNoListener {
		LaunchFailedNoListener(MyPlacesMap map) {
			super(map);
		}
	}

	/**
	 * Fetches the places near the position (the venue search's JSON: response.venues, each with a
	 * name and a location of lat, lng and distance in metres), puts them on the map and in the
	 * panel's list; a tapped row asks for directions to it.
	 */
	static class VenueSearchTask extends AsyncTask<String, Void, JSONObject> {
		/**
		 * A weak reference, so a search that outlives the activity does not keep it alive;
		 * onPostExecute then drops the result.
		 */
		private final WeakReference<MyPlacesMap> mapRef;

		VenueSearchTask(MyPlacesMap map, byte unused) {
			mapRef = new WeakReference<MyPlacesMap>(map);
		}

		@Override
		protected JSONObject doInBackground(String... urls) {
			StringBuilder text = new StringBuilder();
			// Reads the whole body as UTF-8 and joins the lines without separators, which JSON
			// parsing tolerates; any failure, whether network or parse, yields null.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(urls[0]).openStream(), "UTF-8"))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					text.append(line);
				}
				return new JSONObject(text.toString());
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			final MyPlacesMap map = mapRef.get();
			// Also drops results that arrive while the activity is finishing.
			if (map == null || map.isFinishing()) {
				return;
			}
			// Hidden before the result is checked, so a failed search does not leave the spinner
			// showing.
			map.findViewById(R.id.progressHolder).setVisibility(View.GONE);
			JSONArray venues = result == null ? null : result.optJSONObject("response").optJSONArray("venues");
			if (venues == null) {
				return;
			}
			// rows and points are filled in the same order, so list position i matches
			// points.get(i) in the click handler.
			List<String> rows = new ArrayList<String>();
			final List<GeoPoint> points = new ArrayList<GeoPoint>();
			for (int i = 0; i < venues.length(); i++) {
				JSONObject venue = venues.optJSONObject(i);
				JSONObject location = venue.optJSONObject("location");
				GeoPoint gp = new GeoPoint((int) Math.round(location.optDouble("lat") * 1E6), (int) Math.round(location.optDouble("lng") * 1E6));
				String distance = formatDistance(map, location.optDouble("distance"));
				// Each marker takes the venue name as its title and the formatted distance from
				// the search centre as its snippet.
				map.markerOverlay.addItem(new OverlayItem(gp, venue.optString("name"), distance));
				rows.add(venue.optString("name") + "\n" + distance);
				points.add(gp);
			}
			// The overlay is added only now, after the scale bar, and invalidate redraws the map
			// with the new markers.
			map.mapOverlays.add(map.markerOverlay);
			map.mapView.invalidate();
			ListView list = (ListView) map.findViewById(R.id.venue_list);
			list.setAdapter(new ArrayAdapter<String>(map, R.layout.waypoint_list, R.id.rowlayout, rows));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Converts microdegrees back to degrees; for example, 45123457 / 1E6 =
					// 45.123457.
					map.openDirections(points.get(position).getLatitudeE6() / 1E6, points.get(position).getLongitudeE6() / 1E6);
				}
			});
		}
	}
}
