/*
 * Draws a horizontally scrolling compass strip by drawing one pre-scaled bitmap with a left offset
 * derived from a heading. Headings map into a 1080-unit strip space at 2 units per degree, and
 * scale converts those units to pixels. In mode 0, onDraw computes the offset directly from
 * azimuth. In any other mode it draws at scrollOffset, while setHeading and setHeadingAnimated
 * start a RotationAnimation toward the new offset. They use targetPosition, the last offset
 * requested, to detect a jump across the wrap point.
 */
package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;

public class LinearCompassView extends View {

	public float scrollOffset = 0;
	public float targetPosition = 0;
	private float azimuth;
	private int height, width;
	private Bitmap compassBitmap;
	private Rect drawRect;
	private float scale;
	private int mode = 1;
	public boolean drawingEnabled = true;
	public boolean showing = true;
	/** Mode 1 shows the direction of travel (GPS bearing), mode 0 the compass heading. */
	public boolean showsTravelDirection = true;

	public LinearCompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		compassBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.linear_compass);
		// Height is 36.5 dp, and the width keeps an aspect of about 14.79:1. scale then converts
		// strip units (1080 across the full width) into pixels.
		height = DensityUtil.dpToPx(36.5f, context);
		width = (int) (height * 14.79452f);
		compassBitmap = Bitmap.createScaledBitmap(compassBitmap, width, height,
				false);
		scale = ((float) width) / 1080;
		// The initial rect is the drawFixed layout for scrollOffset 450, which is heading 0 in
		// drawRotating's mapping.
		drawRect = new Rect(-(450 * width / 1080), 0,
				width - (450 * width / 1080), height);
	}
	
	/**
	 * Slides the full-width bitmap left by scrollOffset strip units. The rect's width always
	 * equals width, so the bitmap is never stretched.
	 */
	private void drawFixed(Canvas canvas) {
		drawRect.left = -(int)(scrollOffset * scale);
		drawRect.right = width - (int) (scrollOffset * scale);
		canvas.drawBitmap(compassBitmap, null, drawRect, null);
	}

	private void drawRotating(Canvas canvas) {
		// Adding 360 before % 360 brings any heading from -360 upward into [0, 360), because
		// Java's % keeps the sign of the dividend.
		if (azimuth < 0) {
			azimuth += 360;
		}
		azimuth = azimuth % 360;
		// Both branches give 2 units per degree: 0 maps to 450, 90 to 630, 180 to 810, 270 to
		// 2*270-270 = 270, and 359 to 448, next to north.
		if (azimuth >= 0 && azimuth <= 180) {
			scrollOffset = ((5 + (azimuth / 45f)) * 90f);
		} else {
			scrollOffset = 450f - (((360f - azimuth) / 45f) * 90f);
		}
		drawRect.left = -(int) (scrollOffset * scale);
		drawRect.right = width - (int) (scrollOffset * scale);
		canvas.drawBitmap(compassBitmap, null, drawRect, null);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// mode starts at 1, so drawFixed is used until a heading arrives with mode 0.
		if (mode == 0) {
			drawRotating(canvas);
		} else { 
			drawFixed(canvas);
		}
	}

	/**
	 * Offsets 360 units apart are 180 degrees apart, so this flags a move of half a turn or more
	 * as crossing the wrap point.
	 */
	public boolean isWrapAround(float a, float b) {
        return Math.abs(a - b) >= 360f;
    }

	public void setHeading(float azimuth, int mode) {
		this.azimuth = azimuth;
		this.mode = mode;
		showsTravelDirection = mode == 1;
		
		// Mode 0 needs only a redraw, because drawRotating derives the offset from azimuth itself.
		if (mode == 0) {
			invalidate();
		} else {
			float offset = computeOffset(azimuth);
			// Example: previous target 806 (heading 180) and new heading 181 give offset 88. The
			// difference of 718 is at least 360, so scrollOffset becomes 806 - 720 = 86 before the
			// snap.
			boolean rotateTheLongWay = isWrapAround(targetPosition, offset);
			float difference = targetPosition - offset;
			// A wrap jump starts from the previous heading's twin one full turn (720 units) away
			// and snaps to the new heading with duration 0 instead of sweeping across the strip.
			if (rotateTheLongWay) {
				if (difference < 0) {
					scrollOffset = targetPosition + 720f;
				} else {
					scrollOffset = targetPosition - 720f;
				}
				Animation rotation = new RotationAnimation(this, offset);
				rotation.setFillAfter(true);
				rotation.setDuration(0);
				rotation.setInterpolator(new LinearInterpolator());
				startAnimation(rotation);
			} else {
				Animation rotation = new RotationAnimation(this, offset);
				rotation.setFillAfter(true);
				rotation.setDuration(800);
				rotation.setInterpolator(new LinearInterpolator());
				startAnimation(rotation);
			}
			// Recorded last, so the next call runs its wrap test against this heading.
			targetPosition = offset;
		}
	}

	public void setHeadingAnimated(float azimuth, int mode, boolean animate) {
		this.azimuth = azimuth;
		this.mode = mode;
		showsTravelDirection = mode == 1;
		
		if (mode == 0) {
			invalidate();
		} else {
			float offset = computeOffset(azimuth);
			boolean rotateTheLongWay = isWrapAround(targetPosition, offset);
			float difference = targetPosition - offset;
			AnimationSet set = null;
			AlphaAnimation alpha = null;
			// When animate is true, the rotation is later started inside a set together with a 500
			// ms fade-in from fully transparent, so the strip reappears while it moves.
			if (animate) {
				alpha = new AlphaAnimation(0F, 1F);
				alpha.setDuration(500);
				alpha.setFillAfter(true);
				alpha.setInterpolator(new LinearInterpolator());
				set = new AnimationSet(true);
				set.setInterpolator(new LinearInterpolator());
				set.setFillAfter(true);
				set.setDuration(500);
				set.addAnimation(alpha);
			}
			// Wrap handling matches setHeading: scrollOffset is moved one turn away, and the
			// rotation runs with duration 0.
			if (rotateTheLongWay) {
				if (difference < 0) {
					scrollOffset = targetPosition + 720f;
				} else {
					scrollOffset = targetPosition - 720f;
				}
				Animation rotation = new RotationAnimation(this, offset);
				rotation.setFillAfter(true);
				rotation.setDuration(0);
				rotation.setInterpolator(new LinearInterpolator());
				
				if (!animate) {
					startAnimation(rotation);
				} else {
					set.addAnimation(rotation);
					startAnimation(set);
				}
			} else {
				Animation rotation = new RotationAnimation(this, offset);
				rotation.setFillAfter(true);
				rotation.setDuration(800);
				rotation.setInterpolator(new LinearInterpolator());
				
				if (!animate) {
					startAnimation(rotation);
				} else {
					set.addAnimation(rotation);
					startAnimation(set);
				}
			}
			targetPosition = offset;
		}
	}

	public void setDirection(float azimuth, int mode) {
		setHeading(azimuth, mode);
	}

	public void setDirection(float azimuth, int mode, boolean animate) {
		setHeadingAnimated(azimuth, mode, animate);
	}

	/**
	 * Same 2-units-per-degree mapping as drawRotating, shifted 4 units lower. For azimuth in [0,
	 * 360) it returns 2*az+446 or 2*az-274. It expects a non-negative azimuth, since % 360 only
	 * drops whole turns and keeps the sign.
	 */
	private float computeOffset(float azimuth) {
		azimuth = azimuth % 360f;
		float offset = 0f;
		if (azimuth >= 0 && azimuth <= 180) {
			offset = ((5 + (azimuth / 45f)) * 90f);
		} else {
			offset = 450f - (((360f - azimuth) / 45f) * 90f);
		}
		offset -= 4;
		return offset;
	}

}
