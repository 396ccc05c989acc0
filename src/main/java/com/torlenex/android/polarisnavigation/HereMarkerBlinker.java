package com.torlenex.android.polarisnavigation;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * Blinks the "you are here" marker of a mapsforge screen: every half second one of the two
 * pictures replaces the other on the map. It runs on the screen's marker handler, which the
 * screen clears when it pauses or draws a new marker; the blinker that follows takes the old
 * pictures off the map.
 */
public class HereMarkerBlinker implements Runnable {

	private static final long BLINK_MS = 500;
	private static final Map<Activity, WeakReference<HereMarkerBlinker>> LATEST = new WeakHashMap<>();

	private final Activity activity;
	private final Marker on;
	private final Marker off;
	private boolean showingOn = false;

	public HereMarkerBlinker(Activity activity, Marker on, Marker off) {
		this.activity = activity;
		this.on = on;
		this.off = off;
	}

	@Override
	public void run() {
		MapView mapView = (MapView) activity.findViewById(R.id.mapview);
		if (mapView == null) {
			return;
		}
		Layers layers = mapView.getLayerManager().getLayers();
		WeakReference<HereMarkerBlinker> latest = LATEST.put(activity, new WeakReference<>(this));
		HereMarkerBlinker previous = latest == null ? null : latest.get();
		if (previous != null && previous != this) {
			layers.remove(previous.on);
			layers.remove(previous.off);
		}
		showingOn = !showingOn;
		layers.remove(showingOn ? off : on);
		if (!layers.contains(showingOn ? on : off)) {
			layers.add(showingOn ? on : off);
		}
		((MapsforgeScreen) activity).getMarkerHandler().postDelayed(this, BLINK_MS);
	}
}
