/*
 * Draws a fixed-size square marker that rotates about its centre to show a bearing, as either a
 * blinking pair of bitmaps or a filled dot, optionally under a fading ring that grows from the
 * centre. setBearing turns it at once, while setBearingWithAnimation records the old bearing so
 * each onDraw can step currentAngle toward the new one. onDraw ends by calling invalidate, so the
 * view redraws continuously and times the blink and the pulse with SystemClock.elapsedRealtime.
 * Width, height and maxRadius are set in onMeasure, so drawing relies on measurement having run
 * first.
 */
package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

public class CompassArrowView extends View {

    private Bitmap onBitmap;
    private Paint fillPaint;
    private Paint strokePaint;
    public float bearing;
    public boolean dotMode;
    private float width;
    private float height;
    /**
     * Blink toggle: -1 means the next one-second swap shows onBitmap and sets 1, while 1 means it
     * shows offBitmap and sets -1.
     */
    private int bitmapState;
    private boolean animating = false;
    private float currentAngle;
    /**
     * Bearing in effect before setBearingWithAnimation; the sign and size of bearing minus this
     * value pick the turn direction and the step.
     */
    private float startAngle = 0;
    private Bitmap offBitmap;
    private Paint pulsePaint;
    public float pulseRadius;
    private float maxRadius;
    public boolean pulseEnabled = true;
    // Set by TrailII when the map, not the arrow, follows the compass or the GPS bearing.
    public boolean useCompassHeading;
    public boolean followsGpsBearing;
    private Bitmap currentBitmap;
    private long lastSwapTime;
    private long lastFrameTime;
    /**
     * Grows by 1.5 on qualifying frames; taken modulo maxRadius it gives the ring radius.
     */
    private double pulsePhase = 0;
    private long now;
    private int bitmapSize;
    private int strokeWidth;
    private int dotRadius;

    public CompassArrowView(Context context) {
        super(context);

        bearing = 0;
        dotMode = false;
        bitmapState = -1;
        currentAngle = 0.0f;

        // Create the bitmap graphics for the arrow
        onBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.here_on);
        // Both marker bitmaps are scaled to the same square, so swapping them does not shift the
        // drawing.
        bitmapSize = UnitConverter.dpToPx(35f, getContext());
        onBitmap = Bitmap.createScaledBitmap(onBitmap, bitmapSize, bitmapSize, false);
        currentBitmap = onBitmap;

        offBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.here_off);
        offBitmap = Bitmap.createScaledBitmap(offBitmap, bitmapSize, bitmapSize, false);

        // Create the Paint object I will be using for the expanding
        // pulse
        pulsePaint = new Paint();
        pulsePaint.setColor(0xFF83DCFF);
        pulsePaint.setAlpha(0xFF);

        // Create the Paint object I will be using for the dot mode
        fillPaint = new Paint();
        fillPaint.setColor(0xFF0000FF);
        fillPaint.setAlpha(0xFF);
        fillPaint.setAntiAlias(true);

        // Create the Paint object I will be using for the dot mode outline
        strokePaint = new Paint();
        strokePaint.setColor(0xFFFFFF00);
        strokePaint.setAlpha(0xFF);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(UnitConverter.dpToPx(1.5f, context));

        strokeWidth = UnitConverter.dpToPx(8, context);
        pulsePaint.setStrokeWidth(strokeWidth);
        pulsePaint.setAntiAlias(true);
        pulsePaint.setStyle(Paint.Style.STROKE);

        lastFrameTime = SystemClock.elapsedRealtime();

        dotRadius = UnitConverter.dpToPx(3, context);
    }

    /**
     * Jumps straight to the new bearing and stops any animation in progress; unlike
     * setBearingWithAnimation it does not fold 360 to 0.
     */
    public void setBearing(float location) {
        bearing = location;
        animating = false;
        currentAngle = 0.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        long elapsed = SystemClock.elapsedRealtime();

        if (!animating) {
            // rotation to convey bearing to the user without animation
            canvas.rotate(bearing, width / 2.0f, height / 2.0f);
        } else {
            // animates the rotation of the needle toward the bearing
            float progress = bearing - startAngle;
            // The signed turn from startAngle to bearing picks the branch; with both in 0..360 it
            // lies between -360 and 360. Example: 0 to 90 gives 90, so currentAngle grows by 3 per
            // frame and reaches 90 after 30 frames.
            if (progress >= 0 && progress <= 180) {
                if (bearing > currentAngle) {
                    float rate = progress / 30;
                    currentAngle = currentAngle + Math.max(1, rate);
                }
            } else if (progress > 180) {
                // Over 180 the needle turns backwards instead: from 10 to 300 the difference is
                // 290, and currentAngle drops by about 9.67 per frame until it is no longer above
                // -60, the same direction as 300.
                if (bearing > currentAngle) {
                    float rate = -1 * (360 - bearing);
                    if (currentAngle > rate) {
                        float rate2 = progress / 30;
                        currentAngle = currentAngle - Math.max(1, rate2);
                    }
                }
            } else if (progress >= -180 && progress < 0) {
                // For a negative difference, progress / 30 is negative, so Math.max makes the step
                // exactly 1 degree: turning from 90 to 30 takes 60 frames.
                if (bearing < currentAngle) {
                    if (currentAngle > bearing) {
                        float rate = progress / 30;
                        currentAngle = currentAngle - Math.max(1, rate);
                    }
                }
            } else if (progress <= -180) {
                // Wraps forward past 360: from 350 to 10 the difference is -340, and currentAngle
                // climbs 1 degree per frame from 350 until it reaches 370, the same direction as
                // 10.
                if (bearing < currentAngle) {
                    if (currentAngle < 360 + bearing) {
                        float rate = progress / 30;
                        currentAngle = currentAngle + Math.max(1, rate);
                    }
                }
            }
            // Once a branch's condition fails, currentAngle stops changing but animating stays
            // true, so the needle keeps being drawn at currentAngle rather than at bearing.
            canvas.rotate(currentAngle, width / 2f, height / 2f);

        }

        // Draw the pulsing circle and the blinking marker
        if (pulseEnabled) {
    
        	now = elapsed;
			// lastSwapTime starts at 0, so the first frame swaps at once; after that the marker
			// flips about once a second, limited by how often frames arrive.
			if(now - lastSwapTime >= 1000) {
				if(bitmapState == -1) {
					currentBitmap = onBitmap;
					bitmapState = 1;
				}
				else {
					currentBitmap = offBitmap;
					bitmapState = -1;
				}
				lastSwapTime = now;
			}
	        
			// The ring grows from 0 to maxRadius and then wraps. Example with maxRadius 100:
			// pulsePhase 250 gives radius 50 and alpha (1 - 0.5) * 255 = 127, fading toward 0 at
			// the edge.
			pulseRadius =(float) (pulsePhase % maxRadius);
			pulsePaint.setAlpha((int) ((1.0 - (double) pulseRadius / maxRadius) * 255));
			canvas.drawCircle(width / 2f, height / 2f, pulseRadius, pulsePaint);
	        
	        if(dotMode) {
	        	canvas.drawCircle(width / 2f, height / 2f, dotRadius * 3, fillPaint);
	        	canvas.drawCircle(width / 2f, height / 2f, dotRadius * 3, strokePaint);
	        }
	        else canvas.drawBitmap(currentBitmap, width / 2f - bitmapSize / 2, width / 2f - bitmapSize / 2, null);
	        
	        // The phase advances only when more than 10 ms passed since the previous frame, so
	        // faster frames leave the ring where it is; lastFrameTime is updated on every frame
	        // either way.
	        if (elapsed - lastFrameTime > 10) {
	        	pulsePhase = pulsePhase + 1.5;
	        } 
	        lastFrameTime = elapsed;
	        if (pulsePhase > 10000000) {
	            pulsePhase = 0;
	        }
        } else if(dotMode) {
        	canvas.drawCircle(width / 2f, height / 2f, dotRadius * 3, fillPaint);
        	canvas.drawCircle(width / 2f, height / 2f, dotRadius * 3, strokePaint);
        }
        else {
        	now = elapsed;
			if(now - lastSwapTime >= 1000) {
				if(bitmapState == -1) {
					currentBitmap = onBitmap;
					bitmapState = 1;
				}
				else {
					currentBitmap = offBitmap;
					bitmapState = -1;
				}
				lastSwapTime = now;
			}
    
	        // The y coordinate also uses width; it centres the bitmap only because onMeasure makes
	        // height equal to width.
	        canvas.drawBitmap(currentBitmap, width / 2f - bitmapSize / 2, width / 2f - bitmapSize / 2, null);
	       
        }

        // restore the canvas to its unrotated state.
        canvas.restore();

        // Schedules the next frame so the animation keeps running

        invalidate();
    }

    /**
     * Ignores the parent's measure specs and always reports the same square; maxRadius is computed
     * here from half the height minus the pulse stroke, so the ring stays inside the view.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is fixed here regardless of the measure specs.
        width = UnitConverter.dpToPx(124, getContext());
        height = width;
        
        // The pulse grows up to the edge of the view, leaving room for its stroke
        maxRadius = height / 2f - strokeWidth; 
       
        setMeasuredDimension(Math.round(width), Math.round(height));
    }

    public void setArrowGraphicToDot(boolean setToDot) {
        dotMode = setToDot;
    }

    /**
     * 0 selects opaque red and any other value opaque green; in pulse mode onDraw resets the alpha
     * every frame, so only the colour lasts.
     */
    public void setCirclePaintColor(int color) {
        int paintColor;
        if (color == 0) {
            paintColor = 0xFFFF0000;
        } else {
            paintColor = 0xFF00FF00;
        }
        pulsePaint.setColor(paintColor);
    }
    public void setBearingWithAnimation(float bearing, boolean animate) {
        // Only exactly 360 is folded to 0; other out-of-range values pass straight into the
        // direction checks in onDraw.
        if (bearing == 360) bearing = 0;
        // The previous target bearing becomes the start, and currentAngle begins there too, so the
        // turn is measured from where the old bearing pointed.
        startAngle = this.bearing;
        currentAngle = startAngle;
        this.bearing = bearing;
        animating=animate;
    }

}
