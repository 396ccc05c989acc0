/*
 * Builds a map view that opens on the last waypoint stored in the "waypointDb" SQLite database and
 * tracks the user's touch points. The constructor creates the WAYPOINTS table if needed and seeds
 * one row when it is empty. It then centres the map from the last row it reads. On each finger
 * lift, dispatchTouchEvent turns the screen point into a GeoPoint and writes into static fields of
 * Map: saveableLat, saveableLng, header and mapOverlays. Map must have set header, mapOverlays and
 * pin2 before the first touch.
 */
package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

public class MyMapView extends MapView
{
private Context context;
private SQLiteDatabase waypointDb;
/**
 * Two-slot history: slot 1 is the latest touch and slot 0 the one before; both start at the
 * opening centre.
 */
private GeoPoint[] waypointArray = new GeoPoint[2];
private MapController controller;
public static GeoPoint center;
private boolean headerIsBig = true;

	public MyMapView(Context c, AttributeSet set)
		{
		super(c, set);
		context = c;  
		controller = getController();


	    
		
		waypointDb = context.openOrCreateDatabase("waypointDb", Context.MODE_PRIVATE, null);
		String waypointTableCreator =  "CREATE TABLE IF NOT EXISTS WAYPOINTS (WaypointName TEXT, Latitude FLOAT, Longitude FLOAT)";
		waypointDb.execSQL(waypointTableCreator);
		
		// Only the row count is used here, to decide whether to seed the table.
		Cursor c1 = waypointDb.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS ORDER BY WaypointName", null);
		int numberOfWaypoints = c1.getCount();
		c1.close();
		
		if(numberOfWaypoints == 0)	{
			//Put an initial waypoint in the db that will show when the app is first opened.
			waypointDb.execSQL("INSERT INTO WAYPOINTS Values('White Sands New Mexico',32.778949,-106.17325)");
		}
		
		//Now we extract the most recent waypoint (position) from the database and set the map to open at that
		//position.
		c1 = waypointDb.rawQuery("SELECT WaypointName, Latitude, Longitude FROM WAYPOINTS", null);
		
		center = new GeoPoint(50450372, -104612957);  //Default map focus
		int zoomLevel = 13;
			// This query has no ORDER BY, so "last" means the last row in the order SQLite
			// returns.
			if(c1.moveToLast() ) {
				// Degrees become microdegrees, e.g. 32.778949 becomes 32778949.
				int aLat = (int) Math.round(1e6*c1.getDouble(c1.getColumnIndex("Latitude")));
				int aLng = (int) Math.round(1e6*c1.getDouble(c1.getColumnIndex("Longitude")));
				center = new GeoPoint(aLat, aLng);
				
				// If the last row is the seed row, no user waypoint exists, so the map shows a
				// wide view at zoom 4 on the default point instead.
				if(c1.getString(c1.getColumnIndex("WaypointName")).equals("White Sands New Mexico")){
					center = new GeoPoint(50450372, -104612957);
					zoomLevel = 4;
				}
					
						
				controller.setCenter(center);
				controller.setZoom(zoomLevel);
				
				waypointArray[1] = center;
				waypointArray[0] = center;
			}
		
	
			c1.close();
			waypointDb.close();
		
		}
	

	
	@Override public boolean dispatchTouchEvent(MotionEvent event) {
		
	    int actionType = event.getAction();
	    switch (actionType) {
	    case MotionEvent.ACTION_UP:
	    	
	    	Projection proj = this.getProjection();
	    	GeoPoint loc = proj.fromPixels(Math.round(event.getX()), Math.round(event.getY()));
		
			// The saved coordinates trail by one touch; after the first touch they still hold the
			// opening centre.
			waypointArray[0] = waypointArray[1];
			waypointArray[1] = loc;  //We use fifo storage to pass the previous touch position.
          
			Map.saveableLat = (double)waypointArray[0].getLatitudeE6()/1e6;
			Map.saveableLng = (double)waypointArray[0].getLongitudeE6()/1e6;
			
			//Shrink the header text on the first touch, then show the touched coordinates.
			if(headerIsBig){
				Map.header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				headerIsBig = false;
			}
	
				Map.header.setText("Lat: "+Map.saveableLat+"  Lon: "+Map.saveableLng);
			
			OverlayItem pinOverlay = new OverlayItem(loc, "Touch Point", "Touch Point");
			// All overlays are cleared, so only the newest touch pin is shown.
			if(Map.mapOverlays.size() > 0){
				Map.mapOverlays.removeAll(Map.mapOverlays);
			}
			
			Map.MyItemizedOverlay itemizedOverlay = new Map.MyItemizedOverlay(Map.pin2);
			itemizedOverlay.addOverlay(pinOverlay);
			Map.mapOverlays.add(itemizedOverlay);
			
	        break;
	    default:
	        break;
	    }
	    // The event is still passed on, so the map's own touch handling keeps working.
	    return super.dispatchTouchEvent(event);
	}    


}
