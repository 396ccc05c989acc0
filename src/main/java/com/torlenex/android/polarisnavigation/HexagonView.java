/*
 * Draws lines from the view's center out to a list of points, strokes each line twice and caps it
 * with a filled circle, or draws a prepared bitmap in their place. setPoints supplies the points
 * and the public radius fields size the circles; when the public bitmap field is set, onDraw draws
 * only that. blurBitmap makes a blurred copy of a bitmap through RenderScript, which a caller can
 * store in bitmap. The context is held only through a WeakReference, and each drawing method stops
 * once it has been cleared.
 */
package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import java.lang.ref.WeakReference;

public class HexagonView extends View {

    /**
     * Radii read by onDraw, each halved and increased by 5 dp: points 0 and 4 use horizontal, odd
     * points use diagonal, and points 2 and 6 use vertical.
     */
    public int radiusHorizontal;
    public int radiusVertical;
    public int radiusDiagonal;
    private Point[] points;
    private int lineColor = Color.WHITE;
    private int highlightColor = 0xFF0F5B82;
    private int accentColor = 0xFFFFFF00;
    private Paint thinStrokePaint;
    public Paint fillPaint;
    private Paint thickStrokePaint;
    private Paint mediumStrokePaint;
    private Path path;
    /**
     * Raises the line end at points 2 and 6; the constructor sets it to 0, so those lines end
     * exactly on their points.
     */
    private int verticalOffset;
    public Bitmap bitmap;
    private WeakReference<Context> contextRef;

    /**
     * Stores only the context; the paints and path that onDraw uses are built in the attribute-set
     * constructor.
     */
    public HexagonView(Context context) {
        super(context);
        contextRef = new WeakReference<>(context);
    }

    /**
     * Blurs into a new ARGB_8888 bitmap of the same size and recycles the input, so the caller
     * must not use scaledBackground afterwards. Returns null if the context is gone.
     */
    public Bitmap blurBitmap(Bitmap scaledBackground) {

        Context context = contextRef.get();
        if (context == null) {
            return null;
        }

        Bitmap blurredBitmap = Bitmap.createBitmap(scaledBackground.getWidth(), scaledBackground.getHeight(),
                Bitmap.Config.ARGB_8888);
        RenderScript renderScript = RenderScript.create(context);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        Allocation tmpIn = Allocation.createFromBitmap(renderScript, scaledBackground);
        Allocation tmpOut = Allocation.createFromBitmap(renderScript, blurredBitmap);
        int bs = DensityUtil.dpToPx(8.0F, context);
        // ScriptIntrinsicBlur accepts radii only up to 25, so larger pixel values are capped; a
        // result of 28 from dpToPx becomes 25.
        if (bs > 25) {
            bs = 25;
        }
        theIntrinsic.setRadius(bs);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(blurredBitmap);

        // The RenderScript context is destroyed once the result has been copied out, since it
        // served only this one pass.
        scaledBackground.recycle();
        renderScript.destroy();

        return blurredBitmap;
    }

    @Override
    public void onDraw(Canvas canvas) {

        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        // A set bitmap replaces the whole line drawing; with neither bitmap nor points, nothing is
        // drawn.
        if (bitmap == null) {
            if (points != null) {
                int i = 0;
                int xCenter = getWidth() / 2;
                int yCenter = getHeight() / 2;
                for (Point point : points) {
                    // Each spoke is a separate path from the center, rewound after drawing so the
                    // next point starts fresh.
                    path.moveTo(xCenter, yCenter);

                    if (i == 2 || i == 6) {
                        path.lineTo(point.x, point.y - verticalOffset);
                    } else {
                        path.lineTo(point.x, point.y);
                    }

                    if (i == 0 || i == 2 || i == 4 || i == 6) {
                        // Both branches draw the same way: the wide highlight stroke first, then
                        // the thin white stroke over it, giving a white line edged in the
                        // highlight color.
                        canvas.drawPath(path, thickStrokePaint);
                        canvas.drawPath(path, thinStrokePaint);
                    } else {
                        canvas.drawPath(path, thickStrokePaint);
                        canvas.drawPath(path, thinStrokePaint);
                    }
                    path.rewind();

                    // The circle is drawn after the line so it covers the spoke's outer end;
                    // points past index 7 get a line but no circle.
                    if (i == 0 || i == 4) {
                        canvas.drawCircle(points[i].x, points[i].y, radiusHorizontal / 2 +
                                DensityUtil.dpToPx(5.0F, context), fillPaint);
                    } else if (i == 1 || i == 3 || i == 5 || i == 7) {
                        canvas.drawCircle(points[i].x, points[i].y, radiusDiagonal / 2 +
                                DensityUtil.dpToPx(5.0F, context), fillPaint);
                    } else if (i == 2 || i == 6) {
                        canvas.drawCircle(points[i].x, points[i].y, radiusVertical / 2 +
                                DensityUtil.dpToPx(5.0F, context), fillPaint);
                    }

                    i++;
                }
            }
        } else {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    public void setPoints(Point[] points) {
        this.points = points;
    }

    /**
     * Builds round-capped strokes: thin (5 dp, white), thick (22 dp, highlight) and medium (12 dp,
     * accent, alpha 200). It also builds a solid black fill for the circles.
     */
    public HexagonView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        contextRef = new WeakReference<>(context);

        thinStrokePaint = new Paint();
        thinStrokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        thinStrokePaint.setAlpha(255);
        thinStrokePaint.setStyle(Paint.Style.STROKE);
        thinStrokePaint.setStrokeWidth(DensityUtil.dpToPx(5.0F, context));
        thinStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        thickStrokePaint = new Paint();
        thickStrokePaint.setColor(highlightColor);
        mediumStrokePaint = new Paint();
        mediumStrokePaint.setColor(accentColor);
        thinStrokePaint.setColor(lineColor);
        thickStrokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        thickStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        thickStrokePaint.setAlpha(255);
        thickStrokePaint.setStrokeWidth(DensityUtil.dpToPx(22.0F, context));
        mediumStrokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mediumStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mediumStrokePaint.setAlpha(200);
        mediumStrokePaint.setStrokeWidth(DensityUtil.dpToPx(12.0F, context));
        fillPaint = new Paint();
        fillPaint.setColor(Color.BLACK);
        fillPaint.setAlpha(255);
        fillPaint.setStyle(Paint.Style.FILL);
        thickStrokePaint.setStyle(Paint.Style.STROKE);
        mediumStrokePaint.setStyle(Paint.Style.STROKE);
        path = new Path();
        verticalOffset = 0;
    }
}
