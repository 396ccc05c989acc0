package com.torlenex.android.polarisnavigation;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class CurrentPosition extends MapActivity implements AdListener {
	private MapView mapView;
    private MapController controller;
    private List<Overlay> mapOverlays;
    private Drawable pin2;
    private MyItemizedOverlay itemizedOverlay1;
    private int latitudeE6;
    private int longitudeE6;
    /**
     * Set in onCreate, before any tap can show them in the toast.
     */
    private static String lat_;
    private static String lng_;
	private static Vibrator vibrate;

    //Adview variables
    private AdView adView;
    private View adImageView;
    private boolean firstAdReceived = false;
    
    //Variables for needed to refresh ad every so often when no new ad has been received.
    private final Handler refreshHandler = new Handler();
    private final Runnable refreshRunnable = new RefreshRunnable();
	private final static int REFRESH_RATE_IN_SECONDS = 30;  //The number of seconds between ad refreshes, if not receiving ads.
    
    //Menu selection code.  Deletion of this method is bad, as it serves the
	//map type selection menu.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.map_menu, menu);
	    return true;
	}
	
	//Information from menu selections gets passed to the following method upon menu touch.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.map_view:
	    	mapView.setSatellite(false);
	    	mapView.setStreetView(true);
	        break;
	    case R.id.satellite_view:
	    	mapView.setSatellite(true);
	    	mapView.setStreetView(false);
	    	break;
	    case R.id.openstreetmap:
	    	double latitude = latitudeE6/1e6;
	    	double longitude = longitudeE6/1e6;
	    	double[] coordinateArray = {latitude, longitude};
	    	// The same "coordinates" key this activity reads is passed on, and finish() replaces
	    	// this screen with the new one.
	    	Intent googleMapIntent = new Intent(CurrentPosition.this, OsmdroidCurrentPosition.class);
	    	googleMapIntent.putExtra("coordinates", coordinateArray);  //We pass the displayed position.
	    	startActivity(googleMapIntent);	
	    	finish();
	        break;
	    default:
	        break;
	    }
	    // Each handled case breaks out to this call, so the super result is always returned.
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Result code 2 is returned to the caller whatever happens on this screen.
	    setResult(2);//Setting result back to original selection position.
	    setContentView(R.layout.map_no_touch_events);  //We use a map without touch events, since this is just a map showing your current position.
	    
	    mapView = (MapView) findViewById(R.id.mapView);
	    // Kept static and used by the menu button's click listener set in onResume.
	    vibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	    
	    //Define the localized labels, if needed
		lat_= getResources().getString(R.string.latitude_label);
		lng_ = getResources().getString(R.string.longitude_label);
		
	    mapView.setSatellite(true);
	    mapView.setTraffic(true);
	    LinearLayout zoomLayout = (LinearLayout) findViewById(R.id.zoom);  
	    View zoomView = mapView.getZoomControls();
	    zoomLayout.addView(zoomView, 
	    	    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
	    	        LayoutParams.WRAP_CONTENT));
	    mapView.displayZoomControls(true);
	    
	    //Extracting intent data and putting in in local variables.
	    Intent intent = getIntent();
	    // The "coordinates" extra must hold latitude at [0] and longitude at [1]. Without it the
	    // array is null and the next line throws.
	    double[] coordinates = intent.getDoubleArrayExtra("coordinates");
	    // Degrees are stored as integer microdegrees, e.g. 32.778949 becomes 32778949.
	    latitudeE6 = (int) Math.round(1e6*coordinates[0]);  //This intent data contains the coordinates of the current position.
	    longitudeE6 = (int) Math.round(1e6*coordinates[1]);
	    
	   
	    GeoPoint center = new GeoPoint(latitudeE6, longitudeE6);
		    
	    //Since we do not use a zoomer in this activity, we make the visibility invisible of the zoom
	    //images.
	    ImageView zoomIn = (ImageView) findViewById(R.id.zoomIn);
	    zoomIn.setVisibility(View.INVISIBLE);
	    ImageView zoomOut = (ImageView) findViewById(R.id.zoomOut);
	    zoomOut.setVisibility(View.INVISIBLE);
	    
	    //Set title message to user's current position.
	    TextView txt = (TextView) findViewById(R.id.map_message);
	    String currentPosition = getApplicationContext().getResources().getString(R.string.your_current_position);
	    txt.setText(currentPosition);

	    //We make the "save waypoint" view invisible, since this activity does not use it.
	    View button= findViewById(R.id.save_waypoint_from_map);
	    button.setVisibility(View.INVISIBLE);
	    
	    controller = mapView.getController();

	    controller.setCenter(center);
	    int zoomLevel = 13;
	    controller.setZoom(zoomLevel);
	   
	    OverlayItem pinOverlay = new OverlayItem(center, "Current Position", "Current Position");
	    mapOverlays = mapView.getOverlays();

	    pin2 = getApplicationContext().getResources().getDrawable(
	      R.drawable.pin2);
	    // Clears every overlay so the pin added below is the only one.
	    mapOverlays.removeAll(mapOverlays);
	    
	    itemizedOverlay1 = new MyItemizedOverlay(pin2);
	    itemizedOverlay1.addOverlay(pinOverlay);
	    mapOverlays.add(itemizedOverlay1); 
	    
	    
	    addAnimationToMap(mapView, R.drawable.splash_animation, center);
	    
	  //Adview commands
	    
	    // Create the adView
	    adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
	    
	    // Lookup the RelativeLayout that holds the ad
	    RelativeLayout layout = (RelativeLayout)findViewById(R.id.ad_layout);

	    // Add the adView to it
	    layout.addView(adView);
	    
	    adView.setAdListener((AdListener) this);
	    
	    //Adding cross promotional ad image that will display upon ad failure.
	    adImageView = findViewById(R.id.ad_image);
	    // This click handler opens the store page. onFailedToReceiveAd may replace or clear it
	    // later.
	    adImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.gpswaypointsnavigator"));
				startActivity(intent);
				
			}
		});
	}
	

	//Sets up the menu button, which opens the options menu.
	@Override
	public void onResume() {
		super.onResume();
		TextView menuButton = (TextView) findViewById(R.id.menu_button);
		// The listener is reattached on every resume. Each press opens the menu and vibrates for
		// 40 ms.
		menuButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				openOptionsMenu();
				vibrate.vibrate(40);
			}
		});
	}
	
	//We must return false here, as we do not need to draw directional paths.
	@Override
    protected boolean isRouteDisplayed() {
        return false;
    }
	
	public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> myOverlays = new ArrayList<OverlayItem>();

		/**
		 * The marker's bottom center sits on the point. populate() runs even with no items yet.
		 */
		public MyItemizedOverlay(Drawable defaultMarker) {
			super(boundCenterBottom(defaultMarker));
			populate();
		}

		public void addOverlay(OverlayItem overlay) {

			myOverlays.add(overlay);
			// populate() must follow every change to the list, since the base class reads items
			// only through size() and createItem().
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {

			return myOverlays.get(i);
		}

		public void removeItem(int i) {
			myOverlays.remove(i);
			populate();
		}

		@Override
		protected boolean onTap(int i) {
			OverlayItem item = myOverlays.get(i);
			GeoPoint gpoint = item.getPoint();
			// Example: 32778949 microdegrees is shown as 32.778949°.
			double lat = ((double) (gpoint.getLatitudeE6())) / 1000000;
			double lon = ((double) (gpoint.getLongitudeE6())) / 1000000;

			Toast.makeText(
							CurrentPosition.this,
							item.getTitle() + "\n" + lat_ + " " + lat + "\u00b0" + "\n" + lng_  
							+ " " +  lon + "\u00b0",
							Toast.LENGTH_LONG).show();
			
			
			// Returning true marks the tap as handled.
			return true;
		}
		

		@Override
		public int size() {
			return myOverlays.size();
		}
		
	/**
	 * The shadow pass is skipped, so the marker draws without a shadow.
	 */
	public void draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow){
				
				if(shadow==false){
				super.draw(canvas, mapView, false);
				}
			}

	}
	/**
	 * Following method allows use of an animated sequence of images
	 */

	 public static void addAnimationToMap(final MapView map, int animationResourceId, GeoPoint geoPoint) {  //This version allows use from other classes
         final ImageView view = new ImageView(map.getContext());
         view.setImageResource(animationResourceId);

         // Un'hack to start the animation when it's ready to display
         view.post(new Runnable() {
                 @Override
                 public void run() {
                         // Load animation
                         AnimationDrawable animationDrawable = (AnimationDrawable)  view.getDrawable();
                         animationDrawable.start();
                 }
         });

         map.addView(view);

         // The image's center is anchored to the given point and moves with the map.
         MapView.LayoutParams layoutParams = new MapView.LayoutParams(
                                                                                                                                 LayoutParams.WRAP_CONTENT,
                                                                                                                                 LayoutParams.WRAP_CONTENT,
                                                                                                                                 geoPoint,
                                                                                                                                 MapView.LayoutParams.CENTER);
         view.setLayoutParams(layoutParams);

 }

	
	@Override
	protected void onStart() {
		super.onStart();
		
		/*
		 * Request an ad refresh once the activity starts. Because the first ad
		 * load can fail, we want to try again if the first load failed.
		 */
		if (!firstAdReceived) {
			// Asks for an ad each time the activity starts until the first ad is received.
			refreshHandler.post(refreshRunnable);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// We won't need to request an ad refresh since the activity has stopped
		refreshHandler.removeCallbacks(refreshRunnable);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	public void onReceiveAd(Ad arg0) {
		// Once an ad arrives, onStart no longer asks for a refresh.
		firstAdReceived = true;
		
		adImageView.setVisibility(View.GONE);
		adView.setVisibility(View.VISIBLE);
	}

	public void onFailedToReceiveAd(Ad arg0, ErrorCode errorCode) {
		adView.setVisibility(View.GONE);
		adImageView.setVisibility(View.VISIBLE);
		// Since we're showing our own ad image, make clicking it launch the app in Play Store
		if(errorCode == ErrorCode.NETWORK_ERROR){
			adImageView.setOnClickListener(null);
		}else{
			adImageView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.gpswaypointsnavigator"));
					startActivity(intent);
					
				}
			});
		}
		
		// Removing first keeps at most one refresh pending when failures repeat. 30 * 1000 gives a
		// 30000 ms delay.
		refreshHandler.removeCallbacks(refreshRunnable);
		refreshHandler.postDelayed(refreshRunnable, REFRESH_RATE_IN_SECONDS * 1000);
	}
	
	public void onPresentScreen(Ad arg0) {
	}

	@Override
	public void onDismissScreen(Ad arg0) {
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
	}
	
	private class RefreshRunnable implements Runnable {
		public void run() {
			// Runs on the thread that created refreshHandler, and each run sends a new request.
			adView.loadAd(new AdRequest());
		}
	}

}
