/*
 * Shows a small dialog whose seek bar sets a font size between 6.8 and 20 dip, applying it live to
 * a title and an optional subtitle text view and saving it under map_title_font_size in the
 * default shared preferences when the dialog closes. The size moves through the fontSize field:
 * read from preferences when showFontSizeDialog runs, rewritten on each slider change, and
 * committed by the dismiss listener. At the smallest size the subtitle is hidden and the
 * visibility listener gets false; above it, in rotations 0 and 180, both are shown again. The
 * activity is held weakly and the layout listener may be absent, so both are checked before use.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatSeekBar;

import java.lang.ref.WeakReference;

public class FontSizeSlider {
	
	public interface OnArrowVisibilityListener {
		void onArrowVisibilityChanged(boolean isVisible);
	}
	public interface OnLayoutRefreshListener {
		void onRefresh();
	}
	
	private TextView titleView;
	private TextView subtitleView;
	private OnArrowVisibilityListener visibilityListener;
	private OnLayoutRefreshListener layoutListener;
	/**
	 * Held weakly; showFontSizeDialog returns without showing anything once the activity is gone.
	 */
	private WeakReference<Activity> activityRef;
	private float fontSize;
	private View anchorView;
	/**
	 * Captured when the dialog opens and not refreshed while it stays up.
	 */
	private int rotation = 0;
	
	
	public FontSizeSlider(@NonNull Activity activity,
						  @NonNull OnArrowVisibilityListener visibilityListener,
						  @NonNull OnLayoutRefreshListener layoutListener,
						  @NonNull View anchorView,
						  @NonNull TextView titleView,
						  @Nullable TextView subtitleView,
						  @Nullable TextView[] views) {

		activityRef = new WeakReference<>(activity);
		this.anchorView = anchorView;
		this.titleView = titleView;
		this.subtitleView = subtitleView;
		this.visibilityListener = visibilityListener;
		this.layoutListener = layoutListener;
	}
	
	public void showFontSizeDialog() {
		Activity activity = activityRef.get();
		if (activity == null) return;
		if (titleView == null) return;
		
		final Display display = activity.getWindowManager().getDefaultDisplay();

		final DisplayMetrics metrics = new DisplayMetrics();
		rotation = display.getRotation();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		fontSize = prefs.getFloat("map_title_font_size", 20f);
		
		final AppCompatDialog dialog = new AppCompatDialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.font_size_slider);
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				// commit writes synchronously and runs on every dismiss, even if the slider never
				// moved.
				prefs.edit().putFloat("map_title_font_size", fontSize)
				.commit();
			}
			
		});

		final TextView report = (TextView) dialog.findViewById(R.id.report);

		AppCompatSeekBar seekBar = (AppCompatSeekBar) dialog.findViewById(R.id.seekbar);
		// Inverse of the mapping in onProgressChanged: a saved 6.8 gives progress 0 and 20
		// corresponds to 100; the int cast truncates toward zero.
		int percent = (int) (((fontSize - 6.8f) * 100) / 13.2f);
		seekBar.setProgress(percent);
		report.setText(String.valueOf(percent));

		// The listener is attached after setProgress, so restoring the saved position does not
		// re-apply sizes or fire the visibility callbacks.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				report.setText(String.valueOf(progress));

				// Linear mapping of 6.8 + 0.132 * progress dip: progress 0 gives 6.8, 50 gives
				// 13.4 and 100 gives 20.
				fontSize = ((13.2f * progress) / 100f) + 6.8f;
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
				if (subtitleView != null) {
					subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
				}
				// Exact float comparison, which holds only at progress 0, where the expression
				// yields 6.8f unchanged.
				if (fontSize == 6.8f) {
					visibilityListener.onArrowVisibilityChanged(false);
					if (subtitleView != null) {
						if (layoutListener != null) {
							// One-shot listener: once the subtitle's removal has been laid out it
							// calls onRefresh again and unregisters itself, using the API 16
							// method name where available.
							subtitleView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

								@Override
								public void onGlobalLayout() {
									layoutListener.onRefresh();
									ViewTreeObserver obs = subtitleView.getViewTreeObserver();
									if (obs.isAlive()) {	
										if (android.os.Build.VERSION.SDK_INT >= 16) {
											obs.removeOnGlobalLayoutListener(this);
										}
										else {
											obs.removeGlobalOnLayoutListener(this);
										}
										
									}
								}
								
							});
						}
						subtitleView.setVisibility(View.GONE);
					}
				}
				else if (rotation == Surface.ROTATION_0|| rotation == Surface.ROTATION_180) {
					visibilityListener.onArrowVisibilityChanged(true);
					if (subtitleView != null) 
						subtitleView.setVisibility(View.VISIBLE);
				}
				// Runs on every change; at the minimum with a subtitle present, the refresh
				// happens now and again after the next layout.
				if (layoutListener != null) {
					layoutListener.onRefresh();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

		});

		dialog.show();
		
		
		
		display.getMetrics(metrics);
		
		// Window placement is adjusted after show(): pinned to the top right and pushed down by
		// the anchor's height at that moment.
		WindowManager.LayoutParams params = dialog.getWindow()
				.getAttributes();
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		params.y = anchorView.getHeight();

		// Example: a 1080 px wide display gives an 810 px dialog and a 405 px seek bar.
		params.width = (int) (metrics.widthPixels * 0.75d);
		ViewGroup.LayoutParams sliderParams = seekBar.getLayoutParams();
		sliderParams.width = (int) (params.width * 0.5d);
		seekBar.setLayoutParams(sliderParams);
		dialog.getWindow().setAttributes(params);
	}

	/**
	 * Leaves layoutListener null; the null checks in onProgressChanged skip the refreshes for
	 * dialogs built this way.
	 */
	public FontSizeSlider(@NonNull Activity activity,
						  @NonNull OnArrowVisibilityListener visibilityListener,
						  @NonNull View anchorView,
						  @NonNull TextView titleView,
						  @Nullable TextView subtitleView,
						  @Nullable TextView[] views) {

		activityRef = new WeakReference<>(activity);
		this.anchorView = anchorView;
		this.titleView = titleView;
		this.subtitleView = subtitleView;
		this.visibilityListener = visibilityListener;
	}
}
