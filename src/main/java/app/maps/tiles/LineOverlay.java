/*
 * Draws one straight segment on an osmdroid map between the first two GeoPoints given to
 * setPoints, as a red line over a wider cyan one. The constructor prepares both paints once. Each
 * draw converts the two points to screen pixels through the map view's current projection, so the
 * segment follows panning and zooming. The map view is held weakly, and nothing is drawn until at
 * least two points are set.
 */
package app.maps.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.torlenex.android.polarisnavigation.DisplayUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class LineOverlay extends Overlay {

    /**
     * Weak so the overlay does not keep the map view alive; draw gives up once it has been
     * collected.
     */
    WeakReference<MapView> mapViewRef;
    /**
     * Starts empty, so nothing draws before setPoints; afterwards it is the caller's list itself,
     * not a copy.
     */
    ArrayList<GeoPoint> points;
    Paint redPaint;
    Paint cyanPaint;

    public LineOverlay(Context c, MapView mapViewRef) {
        this.mapViewRef = new WeakReference<>(mapViewRef);
        points = new ArrayList<>(2);
        redPaint = new Paint();
        redPaint.setDither(true);
        redPaint.setColor(Color.RED);
        redPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        redPaint.setStrokeJoin(Paint.Join.ROUND);
        redPaint.setStrokeCap(Paint.Cap.ROUND);
        int lineWidth = DisplayUtils.dpToPx(4.0F, c);
        redPaint.setStrokeWidth(lineWidth);
        cyanPaint = new Paint();
        cyanPaint.setDither(true);
        cyanPaint.setColor(Color.CYAN);
        cyanPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        cyanPaint.setStrokeJoin(Paint.Join.ROUND);
        cyanPaint.setStrokeCap(Paint.Cap.ROUND);
        // The cyan width argument 8 is twice the red's 4, so the cyan stroke shows as an edge on
        // both sides of the red line.
        lineWidth = DisplayUtils.dpToPx(8.0F, c);
        cyanPaint.setStrokeWidth(lineWidth);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean b) {
        MapView mv = mapViewRef.get();
        if (mv == null) {
            return;
        }
        // Covers the initial empty list; points past index 1 are never read.
        if (points.size() < 2) {
            return;
        }
        Projection projection = mv.getProjection();
        Point point1 = new Point();
        projection.toPixels(points.get(0), point1);
        Point point2 = new Point();
        projection.toPixels(points.get(1), point2);
        // Wide cyan line first, then the narrower red line on top of it
        canvas.drawLine(point1.x, point1.y, point2.x, point2.y, cyanPaint);
        canvas.drawLine(point1.x, point1.y, point2.x, point2.y, redPaint);
    }

    /**
     * Later changes to the caller's list appear on the next redraw; a null list would make draw
     * throw on size().
     */
    public void setPoints(ArrayList<GeoPoint> points) {
        this.points = points;
    }
}
