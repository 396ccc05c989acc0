package com.torlenex.android.polarisnavigation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import g.c.d.f.b_2;
import g.c.d.f.g_2;
import g.c.e.d_2;

import java.lang.ref.WeakReference;

/**
 * Changes the marker's angle on each frame of the View animation clock. The Transformation itself
 * is left untouched.
 */
public class HeadingAnimation extends Animation {

    private WeakReference<b_2<g.c.d.f.d_2>> layerRef;
    private WeakReference<d_2> mapViewRef;
    private float startAngle;
    private float rotationDelta;
    private g_2 markerItem;


    public HeadingAnimation(d_2 mapView,
                            g.c.d.f.d_2 item,
                            b_2<g.c.d.f.d_2> layerRef,
                            float from_angle, float deltaAngle) {

        this.startAngle = from_angle;
        // With rotationDelta = -target, the angle below runs linearly from startAngle at time 0 to
        // the target at time 1.
        this.rotationDelta = deltaAngle * -1;
        this.mapViewRef = new WeakReference<d_2>(mapView);
        this.layerRef = new WeakReference<>(layerRef);

        this.markerItem = item.a();
    }


    @Override
    protected void applyTransformation(float interpolatedTime,
                                       Transformation t) {

        b_2<g.c.d.f.d_2> layer = this.layerRef.get();
        d_2 mv = this.mapViewRef.get();

        // Weak references let the map and layer be collected. Once either is gone, the remaining
        // frames do nothing.
        if (mv == null || layer == null) return;

        // Example: start 10, target -10. At time 0.5 this gives 10 - 20 * 0.5 = 0.
        float newAngle = startAngle - ((startAngle + rotationDelta) * interpolatedTime);

        markerItem.a(newAngle);

        layer.i();
        mv.n();
    }
}
