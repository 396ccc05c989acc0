/*
 * View that lets the user drag out a rectangle while the hosting TileDownloader is in selection
 * mode. It keeps the extremes of the gesture in min/max fields, copies them into selectionRect,
 * reports each change to the host through SelectionListener, and redraws the rectangle as a red
 * outline over a faint red fill.
 */
package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.MotionEventCompat;

public class DrawRectangleView extends View {
	public Paint fillPaint, borderPaint;
	public Rect selectionRect = new Rect();
	public SelectionListener listener;
	public float downX, downY, touchX, touchY, minX, maxX, minY, maxY;
	public TileDownloader tileDownloader;
	
	public DrawRectangleView(Context context, AttributeSet attributes) {
		super(context, attributes);
		// The context is cast to both TileDownloader and SelectionListener, so any host that is
		// not both throws ClassCastException here.
		tileDownloader = (TileDownloader) context;
		listener = (SelectionListener) context;
		
		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setColor(Color.RED);
		borderPaint.setStrokeWidth(DisplayUtils.dpToPx(3, context));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAlpha(255);
		
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(Color.RED);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAlpha(30);
		
		selectionRect.bottom = 0;
		selectionRect.top = 0;
		selectionRect.left = 0;
		selectionRect.right = 0;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// Outside selection mode the event is reported as unhandled, and the view's own touch
		// handling is skipped.
		if (!tileDownloader.selectionMode) {
			return false;
		}
		
    	int index, action;

    	action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
        	case MotionEvent.ACTION_DOWN: {
        		index = MotionEventCompat.getActionIndex(ev);
            	downX = MotionEventCompat.getX(ev, index);
            	maxX = downX;
            	minX = downX;
                downY = MotionEventCompat.getY(ev, index);
                maxY = downY;
                minY = downY;
                // The rectangle is not cleared on down, so the listener gets the previous
                // selection until the first move.
                listener.onSelectionChanged(0, tileDownloader.maxZoomLevel, selectionRect);
                invalidate();
                break;
        	}
        	case MotionEvent.ACTION_MOVE: {
        		index = MotionEventCompat.getActionIndex(ev);
        		touchX = MotionEventCompat.getX(ev, index);
        		touchY = MotionEventCompat.getY(ev, index);
        		// Each coordinate moves only the edge on its side of the down point. For example,
        		// with down at x=100, a move to 150 sets maxX=150, then a move to 80 sets minX=80
        		// and leaves maxX at 150, giving 80..150.
        		if (touchX > downX) {
        			maxX = touchX;
        		}
        		else {
        			minX = touchX;
        		}
        		if (touchY > downY) {
        			maxY = touchY;
        		}
        		else {
        			minY = touchY;
        		}
        		// Float touch coordinates are truncated to whole pixels.
        		selectionRect.bottom = (int) maxY;
        		selectionRect.top = (int) minY;
        		selectionRect.left = (int) minX;
        		selectionRect.right = (int) maxX;
        		listener.onSelectionChanged(0, tileDownloader.maxZoomLevel, selectionRect);
        		invalidate();
        	}
        }
        // Up, cancel and all other actions are consumed too.
        return true;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(selectionRect, borderPaint);
		// The fill, at alpha 30 of 255, is drawn over the border and tints it slightly.
		canvas.drawRect(selectionRect, fillPaint);
	}
	
	public interface SelectionListener {
		 public TileDownloader.TileEstimate onSelectionChanged(int currentZoom, int maxZoom, Rect rect);
	}
	
}
