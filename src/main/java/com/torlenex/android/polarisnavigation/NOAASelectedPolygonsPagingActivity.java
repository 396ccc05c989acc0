/*
 * Displays up to 100 map polygons passed in the launching intent as swipeable pages and starts a
 * chart download for whichever page asks for one. With two or more polygons, page 0 is a
 * SelectedMapsFragment and each later page is a NoaaFragment for one polygon. When a fragment
 * calls onDownloadRequested, the activity checks the network, the storage mount state, whether a
 * download service is already running, and free space. It then shows a progress dialog and starts
 * NOAAMapDownloadingService. Progress arrives as local broadcasts, which DownloadProgressReceiver
 * applies to the dialog only while the activity is resumed and the dialog is showing.
 */
package com.torlenex.android.polarisnavigation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;

public class NOAASelectedPolygonsPagingActivity extends AppCompatActivity implements NoaaFragment.DownloadListener {
	private ViewPager viewPager;
	private TextView downloadReport;
	private ProgressBar progressBar;
	private BroadcastReceiver progressReceiver;
	private Dialog downloadDialog;
	private String downloadDirectory;
	private ArrayList<Polygon> polygons;
	/**
	 * Starts as true, but onCreate always overwrites it from the extras, and getBoolean yields
	 * false when the key is absent.
	 */
	private boolean useQuilted = true;
	/**
	 * These two fields are written only by DownloadProgressReceiver, from the latest broadcast.
	 */
	private long bytesDownloaded = 0;
	private long totalBytes = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noaa_selected_polygons_paging_layout);
		progressReceiver = new DownloadProgressReceiver(this);

		polygons = new ArrayList<>();
		// The activity must be launched with extras, because b is dereferenced without a null
		// check.
		Bundle b = getIntent().getExtras();
		useQuilted = b.getBoolean("useQuilted");
		// When no directory is passed, files go to the app-specific external files directory.
		downloadDirectory = b.getString("selectedDirectory", getExternalFilesDir(null).getAbsolutePath());

		String s, s1;
		ArrayList<GeoPoint> list;
		int fillColor;

		// Each polygon i is spread over four keys: points under "i", title under "i+100", fill
		// colour under "i+1000" and id under "i+10000". For example, i = 3 reads "3", "103",
		// "1003" and "10003". A missing colour reads as 0.
		for (int i = 0; i < 100; i++) {

			s = b.getString(String.valueOf(i + 100));
			list = b.getParcelableArrayList(String.valueOf(i));
			fillColor = b.getInt(String.valueOf(i + 1000));
			s1 = b.getString(String.valueOf(i + 10_000));

			// An index is kept only if both its title and its points exist, so gaps in the
			// numbering are skipped.
			if (s != null && list != null) {
				Polygon polygon = new Polygon();
				Paint paint = polygon.getOutlinePaint();
				paint.setColor(Color.BLACK);
				paint = polygon.getFillPaint();
				paint.setColor(fillColor);
				polygon.setPoints(list);
				polygon.setTitle(s);
				polygon.setId(s1);
				polygon.setGeodesic(false);
				polygons.add(polygon);

				// viewPager is assigned only inside this branch, so it stays null when no index
				// yields a polygon.
				viewPager = (ViewPager)findViewById(R.id.view_pager);
				viewPager.setAdapter(new PolygonPagerAdapter(getSupportFragmentManager(), this));
			}
		}
		// The paging arrows are hidden for zero or one polygon, since the adapter then has at most
		// one page.
		if (polygons.size() < 2) {findViewById(R.id.blue_arrows_holder).setVisibility(View.GONE);}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (polygons != null) {
			for (Polygon polygon : polygons) {
				polygon.onDetach((MapView)null);
			}
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so progress is delivered only while this
		// activity is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter("com.torlenex.android.polarisnavigation.noaaprogressinfo");
		LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, intentFilter);
	}

	public void pageLeft(View v) {
		// ViewPager clamps the index to the valid page range, so paging past either end leaves the
		// current page in place.
		viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
	}

	public void pageRight(View v) {
		viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
	}


	/**
	 * Starts the NOAA chart download service for the selected polygon after checking
	 * connectivity, storage state and free space.
	 */
	@Override
	public void onDownloadRequested(String filename, String polygonName, int zoom, GeoPoint polygonCenter, double fileSizeMb) {
		// When this check fails, the else branch shows a separate alert for each failing
		// condition, so both alerts can appear together.
		if (GridGPS.hasInternetConnection(this) && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {


			// Only one download runs at a time; a second request just shows a wait message.
			if (PolarisMenuScreen.isServiceRunning(NOAAMapDownloadingService.class, this)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.wait_for_download_to_finish);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
				return;
			}

			// Check available memory before proceeding
			long availableMemory = StorageUtils.getAvailableBytes(downloadDirectory);
			// Worked example: a 12.5 MB file needs 12.5 × 1048576 + 5242880 = 18350080 bytes of
			// free space.
			long requiredMemory = (long) (fileSizeMb * 1024 * 1024 + 5 * 1024 * 1024); // Add 5MB buffer

			if (availableMemory < requiredMemory) {
				showInsufficientMemoryDialog(availableMemory, requiredMemory);
				return;
			}
			downloadDialog = new Dialog(this);
			downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			downloadDialog.setContentView(R.layout.download_progress_dialog);

			progressBar = (ProgressBar) downloadDialog.findViewById(R.id.download_progress_bar);
			// Back cancels the dialog without stopping the service; only the cancel button below
			// stops it and resets the progress flag.
			downloadDialog.setCancelable(true);
			downloadDialog.setCanceledOnTouchOutside(false);

			downloadReport = downloadDialog.findViewById(R.id.download_report);
			Button cancel = (Button) downloadDialog.findViewById(R.id.cancel_download);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClassName(getApplicationContext(), "com.torlenex.android.polarisnavigation.NOAAMapDownloadingService");
					stopService(intent);
					SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					sharedPreferencesEditor.putBoolean("noaa_download_in_progress", false);
					// commit writes the flag synchronously before the dialog is dismissed.
					sharedPreferencesEditor.commit();
					progressBar.setProgress(0);
					downloadDialog.dismiss();
				}
			});
			// The dialog is shown before the service starts, so the first progress broadcast finds
			// it showing.
			downloadDialog.show();
			ComponentName name = new ComponentName("com.torlenex.android.polarisnavigation", "com.torlenex.android.polarisnavigation.NOAAMapDownloadingService");
			Intent intent = new Intent();
			intent.setComponent(name);
			Bundle bundle = new Bundle();
			bundle.putString("fileName", filename);
			// The service receives the sanitized polygon name, never the raw title.
			bundle.putString("description", sanitizeFileName(polygonName));
			bundle.putInt("max_zoom", zoom);
			bundle.putParcelable("polygon_center", polygonCenter);
			bundle.putBoolean("useQuilted", useQuilted);
			bundle.putString("downloadDirectory", downloadDirectory);
			intent.putExtras(bundle);
			// From API 26 on, startForegroundService is used to start the service.
			if (Build.VERSION.SDK_INT >= 26) {
				startForegroundService(intent);
			} else {
				startService(intent);
			}
		} else {
			if (!GridGPS.hasInternetConnection(this)) {
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.internet_connection_required);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.sd_card_required_for_download);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		}
	}

	/**
	 * Holds the activity weakly and ignores broadcasts once it is gone or the progress dialog is
	 * not showing.
	 */
	private static class DownloadProgressReceiver extends BroadcastReceiver {
		private WeakReference<NOAASelectedPolygonsPagingActivity> activityRef;

		public DownloadProgressReceiver(NOAASelectedPolygonsPagingActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			NOAASelectedPolygonsPagingActivity activity = activityRef.get();
			if (activity == null) return;

			if (intent.getAction().equals("com.torlenex.android.polarisnavigation.noaaprogressinfo") && activity.downloadDialog != null && activity.downloadDialog.isShowing()) {
				Bundle b = intent.getExtras();
				activity.totalBytes = b.getLong("total_bytes", 0);
				activity.bytesDownloaded = b.getLong("bytes_downloaded", 0);
				boolean mapNotAvailable = b.getBoolean("mapNotAvailable", false);
				boolean downloadComplete = b.getBoolean("downloadComplete", false);
				// Worked example: 3000000 of 8000000 bytes gives 37.5, which ceil makes 38. The
				// report reads "2.86/7.63 mb" and "38%", with the sizes rounded to two decimals of
				// 1048576-byte units. A total of 0 skips this update.
				if (activity.totalBytes > 0) {
					double percentComplete = activity.bytesDownloaded;
					percentComplete /= activity.totalBytes;
					percentComplete *= 100;
					int percent = (int) Math.ceil(percentComplete);
					activity.progressBar.setProgress(percent);
					activity.downloadReport.setText(Math.round((double) activity.bytesDownloaded / 1048576 * 100) / 100.0 + "/" + Math.round((double) activity.totalBytes / 1048576 * 100) / 100.0 + " mb" + "\n" + percent + "%");
				}
				if (downloadComplete) {
					activity.downloadDialog.dismiss();
				}
				// When no map is available, the progress dialog closes, the service is stopped,
				// and pressing OK on the alert finishes the activity.
				if (mapNotAvailable) {
					if (activity.downloadDialog != null) {
						activity.downloadDialog.dismiss();
					}
					androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.map_not_available);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							activity.finish();
						}
					});
					builder.show();
					Intent intent2 = new Intent();
					intent2.setClassName(activity.getApplicationContext(), "com.torlenex.android.polarisnavigation.NOAAMapDownloadingService");
					activity.stopService(intent2);
				}
			}
		}
	}

	/**
	 * With one polygon there is one page; with n ≥ 2 there are n + 1 pages, and page 0 is the
	 * summary fragment.
	 */
	private static class PolygonPagerAdapter extends FragmentStatePagerAdapter {
		private WeakReference<NOAASelectedPolygonsPagingActivity> activityRef;

		public PolygonPagerAdapter(FragmentManager fragmentManager, NOAASelectedPolygonsPagingActivity activity) {
			super(fragmentManager);
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public int getCount() {
			NOAASelectedPolygonsPagingActivity activity = activityRef.get();
			if (activity == null) return 0;
			return activity.polygons.size() == 1 ? 1 : activity.polygons.size() + 1;
		}

		@Override
		public Fragment getItem(int i) {
			NOAASelectedPolygonsPagingActivity activity = activityRef.get();
			if (activity == null) return null;
			if (activity.polygons.size() > 1) {
				if (i == 0) {
					SelectedMapsFragment newFragment = new SelectedMapsFragment();
					return newFragment;
				} else {
					NoaaFragment newFragment = NoaaFragment.newInstance();
					// The summary occupies page 0, so page i shows polygon i - 1.
					newFragment.setOverlay(activity.polygons.get(i - 1));
					return newFragment;
				}
			} else {
				NoaaFragment newFragment = NoaaFragment.newInstance();
				newFragment.setOverlay(activity.polygons.get(i));
				return newFragment;
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			NOAASelectedPolygonsPagingActivity activity = activityRef.get();
			if (activity == null) return "";
			// The summary page has an empty title; other pages use the same index shift as
			// getItem.
			if (activity.polygons.size() > 1 && position == 0) return "";
			return activity.polygons.size() == 1 ? activity.polygons.get(position).getTitle() : activity.polygons.get(position - 1).getTitle();
		}
	}

	/**
	 * Replaces characters that FileNameSanitizer rejects with '_', then deletes quotes and commas
	 * and turns parentheses, '/', '.' and spaces into '_'. The final regex maps anything else
	 * outside letters, digits, '.' and '-' to '_'. Because dots were already replaced, the result
	 * holds only letters, digits, '-' and '_'. If the first pass keeps them, "Bay (North), 2.0"
	 * becomes "Bay__North__2_0". name must not be null.
	 */
	public String sanitizeFileName(String name) {
		// Create a new string with only valid filename characters
		StringBuilder validName = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (FileNameSanitizer.isValidFileNameChar(c)) {
				validName.append(c);
			} else {
				validName.append('_');
			}
		}

		// Remove specific characters like ', ", and ,
		String sanitizedName = validName.toString()
				.replace("'", "")
				.replace("\"", "")
				.replace(",", "")
				.replace('(', '_')
				.replace(')', '_')
				.replace("/", "_")
				.replace(".", "_")
				.replace(" ", "_")
				.replaceAll("[^a-zA-Z0-9.-]","_");


		return sanitizedName;
	}

	private void showInsufficientMemoryDialog(long availableBytes, long requiredBytes) {
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);

		// Worked example: 10485760 available bytes gives 10485760 × 100 / 1048576 = 1000, which is
		// shown as 10.0 MB.
		String message = getString(R.string.insufficient_memory) + "\n\n" +
				getString(R.string.memory_available) + ": " + Math.round(availableBytes * 100 / (1024.0 * 1024)) / 100.0 + " MB\n" +
				getString(R.string.memory_required) + ": " + Math.round(requiredBytes * 100 / (1024.0 * 1024)) / 100.0 + " MB";

		builder.setMessage(message);
		builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
