/*
 * An image view that turns a press held for 550 ms inside its bounds into a click sound, a short
 * vibration and a launch of DrivingDirections with the host's latitude and longitude.
 * dispatchTouchEvent records the latest touch position and posts the view itself as a Runnable on
 * a Handler. run then checks that the finger is still down and inside before acting. The context
 * is held weakly and must be a GridGPS for the coordinates cast.
 */
package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class LongPressableImageView extends ImageView implements Runnable {
	private Handler h;
	private float touchX, touchY;
	private boolean touchReleased = false;
	private WeakReference<Context> contextRef;
	private LongPressableImageView self;
	
	public LongPressableImageView(Context context) {
		super(context);
		contextRef = new WeakReference<Context>(context);
		this.self = this;
	}

	public LongPressableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		contextRef = new WeakReference<Context>(context);
		this.self = this;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The position is updated on every event, including moves, so run tests where the finger
		// was last seen.
		touchX = event.getX();
		touchY = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchReleased = false;
			// The Handler is created on the first press, on the thread delivering touch events. A
			// later press removes any pending run, so only one check is queued at a time.
			if (h == null) {
				h = new Handler();
			} else {
				h.removeCallbacks(this);
			}
			h.postDelayed(this, 550); // Long-press delay of 550 ms
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Release only sets the flag. The posted run is not removed and simply does nothing
			// when it sees the flag.
			touchReleased = true;
		}
		// Every event is consumed here, and none is passed on to super.dispatchTouchEvent.
		return true;
	}

	@Override
	public void run() {
		Context context = contextRef.get();
		// If the weakly held context has been cleared, nothing happens.
		if (self != null && context != null) 
		{
			Rect drawingRect = new Rect();
			self.getDrawingRect(drawingRect);
			// getX and getY are relative to this view, matching the drawing rect, which spans 0,0
			// to width,height when the view is not scrolled.
			if (!touchReleased && drawingRect.contains((int)touchX, (int)touchY)) {
				playSoundEffect(SoundEffectConstants.CLICK);
				Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(50);
				Intent i = new Intent(context,
						DrivingDirections.class);
				Bundle bundle = new Bundle();
				// The returned array is read as latitude at index 0 and longitude at index 1.
				double[] coords = ((GridGPS) context).getCoordinates();
				double latitude = coords[0];
				double longitude = coords[1];
				bundle.putDouble("latitude", latitude);
				bundle.putDouble("longitude", longitude);
				i.putExtras(bundle);
				context.startActivity(i);
			}
			
		}
		
	}

}
