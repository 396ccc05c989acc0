/*
 * Rotates an osmdroid MapView over the animation's run. The constructor reads the current
 * orientation and adjusts the target so the map turns the shorter way round. Each frame then sets
 * an orientation interpolated linearly between the two.
 */
package com.torlenex.android.polarisnavigation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.osmdroid.views.MapView;

public class MapRotateAnimation extends Animation {
    private MapView mapView;
    private float startOrientation;
    private float endOrientation;

    public MapRotateAnimation(MapView mapView, float endOrientation) {
        this.mapView = mapView;
        this.startOrientation = mapView.getMapOrientation();
        
        // normalize the orientations:
        if (endOrientation - startOrientation > 180)
        	endOrientation = (endOrientation - 360) % 360;
        else if (endOrientation - startOrientation < -180) 
        	endOrientation = (endOrientation + 360) % 360;
        // For example, from 350 toward 10, the first step leaves 10, this check fails and the next
        // adds 360, so the map turns 20 degrees to 370 instead of 340 degrees backward.
        if (endOrientation - startOrientation > 180)
        	startOrientation += 360;
        if (endOrientation - startOrientation < -180)
        	endOrientation += 360;
        this.endOrientation = endOrientation;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        float orientation = startOrientation + (endOrientation - startOrientation) * interpolatedTime;
        mapView.setMapOrientation(orientation);
    }
    
}
