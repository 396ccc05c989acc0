package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import g.c.b.f_2;
import g.c.d.f.b_2;
import g.c.d.f.d_2;
import g.c.d.f.g_2;

import java.lang.ref.WeakReference;
import java.util.List;

import org.oscim.android.b.c_2;

/**
 * Shows the current position as one marker item whose symbol alternates between an "on" and an
 * "off" bitmap on each update. The circle pair is used while there is no fix. Style 1 marks an
 * "on" symbol and style 2 an "off" symbol.
 */
public class HereMarkerOverlay {

    private MyHereMarkerItem onMarker;
    private MyHereMarkerItem offMarker;
    private MyHereMarkerItem onCircleMarker;
    private MyHereMarkerItem offCircleMarker;
    private b_2<d_2> markerLayer;
    private long lastUpdateTime;
    private float hHeading;
    // Weak reference so the view can still be garbage collected
    private WeakReference<View> viewRef;

    public HereMarkerOverlay(Context context, g.c.e.d_2 mapview, View view) {
        // Initializing markers
        g.c.a.j.a_2 onBitmap = c_2.a(context.getResources().getDrawable(R.drawable.here_on_4mapforge));
        onMarker = new MyHereMarkerItem(onBitmap, g_2.b_2.CENTER, false, 1);

        g.c.a.j.a_2 offBitmap = c_2.a(context.getResources().getDrawable(R.drawable.here_off_4mapforge));
        offMarker = new MyHereMarkerItem(offBitmap, g_2.b_2.CENTER, false, 2);

        g.c.a.j.a_2 onCircleBitmap = c_2.a(context.getResources().getDrawable(R.drawable.here_on_circle_4mapforge));
        onCircleMarker = new MyHereMarkerItem(onCircleBitmap, g_2.b_2.CENTER, false, 1);

        g.c.a.j.a_2 offCircleBitmap = c_2.a(context.getResources().getDrawable(R.drawable.here_off_circle_4mapforge));
        offCircleMarker = new MyHereMarkerItem(offCircleBitmap, g_2.b_2.CENTER, false, 2);

        markerLayer = new b_2<d_2>(mapview, onCircleMarker);
        viewRef = new WeakReference<>(view);
    }

    /**
     * Called once per location update. The first call with a position adds the layer. Later calls
     * are dropped if they come within 550 ms of the last handled one. compassMode 1 passes the
     * negated heading to the map position; any other mode passes 0.
     */
    public void updateMarker(g.c.e.d_2 mapview, int compassMode, double lat, double lon,
                             float heading, float previousHeading, boolean hasFix, boolean showPosition) {

        if (mapview == null) return;
        View view = viewRef.get();
        if (view == null) return;

        g.c.b.c_2 point = null;

        // 999 in either coordinate means no position. The point stays null, so no marker is added
        // or moved, but the viewport is still updated.
        if (lat != 999 && lon != 999) {
            point = new g.c.b.c_2(lat, lon);
        }

        // This branch never sets lastUpdateTime, so the first update after the layer is added is
        // never throttled.
        if (!mapview.k().contains(markerLayer)) {

            // Marker layer is not added to the map
            if (point != null) {
                // If we have a point, get the marker to add
                MyHereMarkerItem markerItem = (hasFix) ? onMarker : onCircleMarker;

                // add this marker
                d_2 item;
                // This is the only item added, and the animation branch later moves items.get(0).
                item = new d_2(null, null, point);
                item.a(heading);
                item.a(markerItem);


                markerLayer.a(item);
                mapview.k().add(markerLayer);
                mapview.b(true);

            }

            // No update of markerItems current position
            // Just update view-port to center by current location!
            f_2 mapPosition = mapview.g();
            if (compassMode == 1) {
                mapPosition.a(heading * -1);
            } else {
                mapPosition.a(0f);
            }
            // Check if we should center on the new location.
            if (showPosition && point != null)
                mapPosition.a(point);
            // Set the new settings
            mapview.a().a(mapPosition);

        } else if (mapview.k().contains(markerLayer)) {


            // A dropped update skips the viewport change as well. The 550 ms window is longer than
            // the 500 ms animation, so a new animation never starts while the previous one runs.
            if (SystemClock.elapsedRealtime() - lastUpdateTime < 550) {
                // Too soon
                return;
            }
            // Try animation
            if (point != null) {
                // Get list of items
                List<d_2> items = markerLayer.j();
                if (items == null) {
                    // No items in overlay to animate
                    return;
                }

                // Move item to new position
                d_2 moveItem = items.get(0);
                if (moveItem == null) {
                    // Item is null, nothing to animate
                    return;
                }

                // Move item to the new position
                moveItem.b = point;

                MyHereMarkerItem markerItem = (MyHereMarkerItem) moveItem.a();
                if (markerItem == null) {
                    // No marker symbol, cannot animate
                    return;
                }

                // Check what we should do with angle to keep the arrow
                // in the right heading
                // Example:
                // previousAngle = 355.0
                // angle = 5.0
                // The angle has gone past the 360 mark, if not corrected the
                // arrow will rotate 350 degrees clock-wise, instead of 10 degrees counter clockwise

                float deltaHeading = wrapAngleDelta(heading - hHeading, hHeading, heading);

                // Alternate between the "on" and "off" symbols on each update
                if (hasFix) {
                    // The outgoing symbol is given hHeading, the heading of the previous update.
                    // That is the same value the animation starts from, so there is no jump before
                    // the first frame.
                    if (markerItem.style == 1) {
                        moveItem.a(offMarker);
                        offMarker.a(hHeading);
                    } else {
                        moveItem.a(onMarker);
                        onMarker.a(hHeading);
                    }
                } else {
                    if (markerItem.style == 1) {
                        moveItem.a(offCircleMarker);
                        offCircleMarker.a(hHeading);
                    } else {
                        moveItem.a(onCircleMarker);
                        onCircleMarker.a(hHeading);
                    }
                }


                markerLayer.g();
                mapview.b(false);


                // hHeading must be passed before it is overwritten below. The animation runs from
                // the previous heading to the adjusted target returned by wrapAngleDelta.
                final Animation mAnimation = new HeadingAnimation(mapview, moveItem, markerLayer, hHeading, deltaHeading);
                // Set heading for next update
                hHeading = heading;
                // Create animation of the movement
                mAnimation.setInterpolator(new LinearInterpolator());
                // Kept below the 550 ms throttle window.
                mAnimation.setDuration(500);
                // Keeps the final transformation applied after the animation ends.
                mAnimation.setFillAfter(true);

                // Run move animation on the view
                view.startAnimation(mAnimation);


            }

            if (mapview != null) {
                // No update of markerItems current position
                // Just update view-port to center by current location!
                f_2 mapPosition = mapview.g();
                if (compassMode == 1) {
                    mapPosition.a(heading * -1);
                } else {
                    mapPosition.a(0f);
                }
                // Check if we should center on the new location.
                if (showPosition && point != null)
                    mapPosition.a(point);
                // Set the new settings
                mapview.a().a(mapPosition);
            }

            // Stamped after the work, even when point was null. A missing position still opens a
            // new 550 ms window.
            lastUpdateTime = SystemClock.elapsedRealtime();
        }

    }

    // Returns the target heading, adjusted when the change crosses the 0/360 boundary
    public float wrapAngleDelta(float deltaHeading, float previousHeading, float currentHeading) {


        // Only a change of more than 180 degrees either way is adjusted; otherwise currentHeading
        // is returned unchanged.
        if (deltaHeading > 180) {
            // Example: previous 10, current 350. 360 % 340 = 20, and (20 - 10) * -1 = -10. The
            // target becomes -10, 20 degrees away instead of 340.
            currentHeading = (360 % (currentHeading - previousHeading) - previousHeading) * (-1);
        } else if (deltaHeading < -180) {
            // Example: previous 355, current 5 gives 365, 10 degrees on instead of 350 back.
            currentHeading = currentHeading + 360;
        }
        return currentHeading;
    }

    /**
     * The style value decides which symbol updateMarker swaps in next.
     */
    private static class MyHereMarkerItem extends g_2 {

        public int style;

        public MyHereMarkerItem(g.c.a.j.a_2 bitmap, g_2.b_2 align, boolean billboard, int style) {
            super(bitmap, align, billboard);
            this.style = style;
        }


    }


}
