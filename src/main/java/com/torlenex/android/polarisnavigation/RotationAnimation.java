package com.torlenex.android.polarisnavigation;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Scrolls a LinearCompassView's strip from where it is to the target offset (in the view's
 * 1080-unit strip space), redrawing it on each frame.
 */
public class RotationAnimation extends Animation {

	private final LinearCompassView view;
	private final float startOffset;
	private final float endOffset;

	public RotationAnimation(LinearCompassView view, float endOffset) {
		this.view = view;
		this.startOffset = view.scrollOffset;
		this.endOffset = endOffset;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		view.scrollOffset = startOffset + (endOffset - startOffset) * interpolatedTime;
		view.invalidate();
	}
}
