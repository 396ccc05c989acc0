package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import org.oscim.core.MapPosition;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

import java.lang.ref.WeakReference;
import java.util.List;

import org.oscim.android.canvas.AndroidGraphics;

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
    private ItemizedLayer markerLayer;
    private long lastUpdateTime;
    private float hHeading;
    // Weak reference so the view can still be garbage collected
    private WeakReference<View> viewRef;

    public HereMarkerOverlay(Context context, org.oscim.map.Map mapview, View view) {
        // Initializing markers
        org.oscim.backend.canvas.Bitmap onBitmap = AndroidGraphics.drawableToBitmap(context.getResources().getDrawable(R.drawable.here_on_4mapforge));
        onMarker = new MyHereMarkerItem(onBitmap, MarkerSymbol.HotspotPlace.CENTER, false, 1);

        org.oscim.backend.canvas.Bitmap offBitmap = AndroidGraphics.drawableToBitmap(context.getResources().getDrawable(R.drawable.here_off_4mapforge));
        offMarker = new MyHereMarkerItem(offBitmap, MarkerSymbol.HotspotPlace.CENTER, false, 2);

        org.oscim.backend.canvas.Bitmap onCircleBitmap = AndroidGraphics.drawableToBitmap(context.getResources().getDrawable(R.drawable.here_on_circle_4mapforge));
        onCircleMarker = new MyHereMarkerItem(onCircleBitmap, MarkerSymbol.HotspotPlace.CENTER, false, 1);

        org.oscim.backend.canvas.Bitmap offCircleBitmap = AndroidGraphics.drawableToBitmap(context.getResources().getDrawable(R.drawable.here_off_circle_4mapforge));
        offCircleMarker = new MyHereMarkerItem(offCircleBitmap, MarkerSymbol.HotspotPlace.CENTER, false, 2);

        markerLayer = new ItemizedLayer(mapview, onCircleMarker);
        viewRef = new WeakReference<>(view);
    }

    /**
     * Called once per location update. The first call with a position adds the layer. Later calls
     * are dropped if they come within 550 ms of the last handled one. compassMode 1 passes the
     * negated heading to the map position; any other mode passes 0.
     */
    public void updateMarker(org.oscim.map.Map mapview, int compassMode, double lat, double lon,
                             float heading, float previousHeading, boolean hasFix, boolean showPosition) {

        if (mapview == null) return;
        View view = viewRef.get();
        if (view == null) return;

        org.oscim.core.GeoPoint point = null;

        // 999 in either coordinate means no position. The point stays null, so no marker is added
        // or moved, but the viewport is still updated.
        if (lat != 999 && lon != 999) {
            point = new org.oscim.core.GeoPoint(lat, lon);
        }

        // This branch never sets lastUpdateTime, so the first update after the layer is added is
        // never throttled.
        if (!mapview.layers().contains(markerLayer)) {

            // Marker layer is not added to the map
            if (point != null) {
                // If we have a point, get the marker to add
                MyHereMarkerItem markerItem = (hasFix) ? onMarker : onCircleMarker;

                // add this marker
                MarkerItem item;
                // This is the only item added, and the animation branch later moves items.get(0).
                item = new MarkerItem(null, null, point);
                item.setRotation(heading);
                item.setMarker(markerItem);
                hHeading = heading;


                markerLayer.addItem(item);
                mapview.layers().add(markerLayer);
                mapview.updateMap(true);

            }

            // No update of markerItems current position
            // Just update view-port to center by current location!
            MapPosition mapPosition = mapview.getMapPosition();
            if (compassMode == 1) {
                mapPosition.setBearing(heading * -1);
            } else {
                mapPosition.setBearing(0f);
            }
            // Check if we should center on the new location.
            if (showPosition && point != null)
                mapPosition.setPosition(point);
            // Set the new settings
            mapview.animator().animateTo(mapPosition);

        } else if (mapview.layers().contains(markerLayer)) {


            // A dropped update skips the viewport change as well. The 550 ms window is longer than
            // the 500 ms animation, so a new animation never starts while the previous one runs.
            if (SystemClock.elapsedRealtime() - lastUpdateTime < 550) {
                // Too soon
                return;
            }
            // Try animation
            if (point != null) {
                // Get list of items
                List<MarkerItem> items = (List) markerLayer.getItemList();
                if (items == null) {
                    // No items in overlay to animate
                    return;
                }

                // Move item to new position
                MarkerItem moveItem = items.get(0);
                if (moveItem == null) {
                    // Item is null, nothing to animate
                    return;
                }

                // Move item to the new position
                moveItem.geoPoint = point;

                MyHereMarkerItem markerItem = (MyHereMarkerItem) moveItem.getMarker();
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
                        moveItem.setMarker(offMarker);
                        offMarker.setRotation(hHeading);
                    } else {
                        moveItem.setMarker(onMarker);
                        onMarker.setRotation(hHeading);
                    }
                } else {
                    if (markerItem.style == 1) {
                        moveItem.setMarker(offCircleMarker);
                        offCircleMarker.setRotation(hHeading);
                    } else {
                        moveItem.setMarker(onCircleMarker);
                        onCircleMarker.setRotation(hHeading);
                    }
                }


                markerLayer.populate();
                mapview.updateMap(false);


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
                MapPosition mapPosition = mapview.getMapPosition();
                if (compassMode == 1) {
                    mapPosition.setBearing(heading * -1);
                } else {
                    mapPosition.setBearing(0f);
                }
                // Check if we should center on the new location.
                if (showPosition && point != null)
                    mapPosition.setPosition(point);
                // Set the new settings
                mapview.animator().animateTo(mapPosition);
            }

            // Stamped after the work, even when point was null. A missing position still opens a
            // new 550 ms window.
            lastUpdateTime = SystemClock.elapsedRealtime();
        }

    }

    /** updateMarker under the names the other 3D screens call it by. */
    public void positionArrow(org.oscim.map.Map mapview, int compassMode, double lat, double lon,
                              float heading, float previousHeading, boolean hasFix, boolean showPosition) {
        updateMarker(mapview, compassMode, lat, lon, heading, previousHeading, hasFix, showPosition);
    }

    public void update(org.oscim.map.Map mapview, int compassMode, double lat, double lon,
                       float heading, float previousHeading, boolean hasFix, boolean showPosition) {
        updateMarker(mapview, compassMode, lat, lon, heading, previousHeading, hasFix, showPosition);
    }

    public void updateMap(org.oscim.map.Map mapview, int compassMode, double lat, double lon,
                          float heading, float previousHeading, boolean hasFix, boolean showPosition) {
        updateMarker(mapview, compassMode, lat, lon, heading, previousHeading, hasFix, showPosition);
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
    private static class MyHereMarkerItem extends MarkerSymbol {

        public int style;

        public MyHereMarkerItem(org.oscim.backend.canvas.Bitmap bitmap, MarkerSymbol.HotspotPlace align, boolean billboard, int style) {
            super(bitmap, align, billboard);
            this.style = style;
        }


    }


}
