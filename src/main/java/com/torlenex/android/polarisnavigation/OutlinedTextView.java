package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text with a dark outline, readable over the upgrade card's photo.
 */
public class OutlinedTextView extends TextView {

	public OutlinedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setShadowLayer(4, 0, 0, Color.BLACK);
	}
}
