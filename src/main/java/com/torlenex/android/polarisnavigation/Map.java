package com.torlenex.android.polarisnavigation;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

/**
 * The older build's touch map (Google Maps v1): MyMapView shows the touched point's coordinates in
 * the header and pins it. The statics are what MyMapView reads and writes.
 */
public class Map extends MapActivity {
	static TextView header;
	static List<Overlay> mapOverlays;
	static Drawable pin2;
	static double saveableLat;
	static double saveableLng;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		header = (TextView) findViewById(R.id.header);
		mapOverlays = ((MapView) findViewById(R.id.mapView)).getOverlays();
		pin2 = getResources().getDrawable(R.drawable.pin2);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/** The pin on the touched point. */
	static class MyItemizedOverlay extends MapTrailDrawer.PinOverlay {

		MyItemizedOverlay(Drawable marker) {
			super(marker);
		}

		void addOverlay(OverlayItem item) {
			addPin(item);
		}
	}
}
