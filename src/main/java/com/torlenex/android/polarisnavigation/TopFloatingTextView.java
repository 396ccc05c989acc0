package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Just like a regular TextView, but the text is drawn at the TOP rather than
 * on the baseline.
 */
public class TopFloatingTextView extends TextView {
    public TopFloatingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onDraw(Canvas canvas) {
        // Shifts drawing up by the space below the baseline; with height 40 and baseline 32, the
        // text moves up 8 px.
        canvas.translate(0, -(getHeight() - getBaseline()));
        super.onDraw(canvas);
    }
}
