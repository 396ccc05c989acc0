/*
 * Records the points the user touches and draws them as one red line with a black shadow, whose
 * width comes from the "trail_thickness_pref" preference. Touch events append points and
 * invalidate the view, and onDraw rebuilds the shared Path from the whole point list on every
 * frame. getPath and getPointList return the fields themselves, so callers see the live list and
 * the last drawn path.
 */
package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TrailDrawingBoardViewII extends View {

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Path path;
    List<Point> points;

    public TrailDrawingBoardViewII(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setStyle(Paint.Style.STROKE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String thickness_string = prefs.getString("trail_thickness_pref", "5");
        // The preference is reduced by 2 and clamped to at least 1, e.g. the default "5" gives 3
        // and "2" gives 0, which becomes 1.
        int thickness = Integer.valueOf(thickness_string) - 2;  // to make it a little thinner.
        if (thickness < 1) {
            thickness = 1;
        }

        paint.setStrokeWidth(UnitConverter.dpToPx(thickness, context));
        paint.setColor(Color.RED);
        paint.setShadowLayer(3, 3, 3, Color.BLACK);

        points = new ArrayList<Point>();
        Point point = new Point();
        path = new Path();

    }

    @Override
    public boolean dispatchTouchEvent( MotionEvent ev ) {
        // Only DOWN and MOVE add points, and a new DOWN extends the same list, so separate strokes
        // are joined by a straight segment; returning true consumes every event.
        if(ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
            int x_pos = (int)ev.getX();
            int y_pos = (int)ev.getY();
            Point point = new Point(x_pos, y_pos);
            points.add(point);
            this.invalidate();
        }
        return true;
    }

    public Path getPath () {
        return(path);
    }

    public List<Point> getPointList () {
        return (points);
    }

    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The path is cleared first because it is rebuilt from all points on each draw; without
        // this, segments would pile up across frames.
        path.reset();

        boolean firstPoint = true;
        for (Point p : points) {
            if (firstPoint) {
                firstPoint = false;
                // The first point gets moveTo and then lineTo to itself, a zero-length segment,
                // before the line continues through the remaining points.
                path.moveTo(p.x, p.y);
            }
            path.lineTo(p.x, p.y);
            }
            canvas.drawPath(path, paint);

    }
}
