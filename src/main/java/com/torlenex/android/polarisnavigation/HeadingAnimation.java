/*
 * Animation that turns a map marker symbol from a start angle toward a target over the animation's
 * run. On each frame it sets the symbol's rotation, then refreshes the marker layer and re-renders
 * the map. The map and layer are held weakly, and frames do nothing once either has been
 * collected.
 */
package com.torlenex.android.polarisnavigation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

import java.lang.ref.WeakReference;

public class HeadingAnimation extends Animation {

    private WeakReference<ItemizedLayer> layerRef;
    private WeakReference<Map> mapViewRef;
    private float startAngle;
    private float rotationDelta;
    private MarkerSymbol markerItem;


    public HeadingAnimation(Map mapView,
                            MarkerItem item,
                            ItemizedLayer layerRef,
                            float from_angle, float deltaAngle) {

        this.startAngle = from_angle;
        // Stored negated so that at interpolatedTime 1 the formula below lands on the passed
        // angle: startAngle - (startAngle - deltaAngle) = deltaAngle.
        this.rotationDelta = deltaAngle * -1;
        this.mapViewRef = new WeakReference<Map>(mapView);
        this.layerRef = new WeakReference<>(layerRef);

        this.markerItem = item.getMarker();
    }


    @Override
    protected void applyTransformation(float interpolatedTime,
                                       Transformation t) {

        ItemizedLayer layer = this.layerRef.get();
        Map mv = this.mapViewRef.get();

        // Frames after the map or layer has been collected skip all drawing instead of touching a
        // released object.
        if (mv == null || layer == null) return;

        // At time 0 this gives startAngle; e.g. with startAngle 350 and deltaAngle 10, halfway
        // gives 350 - 340 × 0.5 = 180 and the end gives 10.
        float newAngle = startAngle - ((startAngle + rotationDelta) * interpolatedTime);

        markerItem.setRotation(newAngle);

        layer.update();
        mv.render();
    }
}
