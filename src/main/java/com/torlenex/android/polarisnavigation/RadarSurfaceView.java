package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The radar's sweep: draws backgroundBitmap, centred horizontally, tinted by colorFilter. Radar
 * turns the whole view with RotateAnimation about the bitmap's centre.
 */
public class RadarSurfaceView extends View {

	public Bitmap backgroundBitmap;
	public ColorFilter colorFilter;
	private final Paint paint = new Paint();

	public RadarSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (backgroundBitmap != null) {
			paint.setColorFilter(colorFilter);
			canvas.drawBitmap(backgroundBitmap, (getWidth() - backgroundBitmap.getWidth()) / 2f, 0, paint);
		}
	}
}
