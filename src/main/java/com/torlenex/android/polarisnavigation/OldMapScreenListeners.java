package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import java.lang.ref.WeakReference;

/**
 * The small listeners and tasks the older osmdroid screens share; each screen names them its own
 * way (thin subclasses in the screens).
 */
public class OldMapScreenListeners {

	/** Closes the dialog it belongs to. */
	public static class Dismiss implements DialogInterface.OnClickListener {
		public Dismiss(Activity activity) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** The Menu button opens the options menu (the map types). */
	public static class OpenOptionsMenu implements View.OnClickListener {
		private final Activity activity;

		public OpenOptionsMenu(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View view) {
			activity.openOptionsMenu();
		}
	}

	/** The dots button shows the screen's popup menu. */
	public static class ShowPopup implements View.OnClickListener {
		private final PopupMenu popupMenu;

		public ShowPopup(Activity activity, PopupMenu popupMenu) {
			this.popupMenu = popupMenu;
		}

		@Override
		public void onClick(View view) {
			popupMenu.show();
		}
	}

	/** The compass popup menu: Exit closes the map. */
	public static class ExitItem implements PopupMenu.OnMenuItemClickListener {
		private final Activity activity;

		public ExitItem(Activity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (item.getItemId() == R.id.menu_exit) {
				activity.finish();
			}
			return true;
		}
	}

	/** After the bearing arrow's fade-out: the arrow is hidden. */
	public static class HideView implements Runnable {
		private final WeakReference<View> viewRef;

		public HideView(Activity activity, View view) {
			viewRef = new WeakReference<>(view);
		}

		@Override
		public void run() {
			View view = viewRef.get();
			if (view != null) {
				view.clearAnimation();
				view.setVisibility(View.INVISIBLE);
			}
		}
	}

	/** Starts the marker image's frame animation once the view is attached. */
	public static class StartMarkerAnimation implements Runnable {
		private final ImageView markerView;

		public StartMarkerAnimation(ImageView markerView) {
			this.markerView = markerView;
		}

		@Override
		public void run() {
			if (markerView.getDrawable() instanceof AnimationDrawable) {
				((AnimationDrawable) markerView.getDrawable()).start();
			}
		}
	}

	/** GPS fixes for a screen: only onLocationChanged matters, the provider callbacks do nothing. */
	public abstract static class FixListener implements android.location.LocationListener {
		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, android.os.Bundle extras) {}
	}
}
