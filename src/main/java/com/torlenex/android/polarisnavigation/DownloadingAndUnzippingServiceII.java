/*
 * Downloads one map archive and unpacks it into local storage, as a foreground service.
 * onStartCommand reads the tapped item, its category and the target directory, then starts a chain
 * of AsyncTasks, each started from the previous one's onPostExecute. MapInfoTask reads the JSON
 * catalogue to find the archive's size, ContentLengthTask checks that size with a HEAD request,
 * FileDownloadTask streams the zip with resumable Range requests and delayed retries, and
 * UnzipTask extracts it and deletes the archive. The tasks share the service's fields (totalBytes,
 * bytesDownloaded, attempts, the open streams and the notification builder) and report through
 * local "progressinfo" broadcasts and notification 7359. Failures go through reportMapUnavailable;
 * a cancel broadcast or any stopSelf leads to onDestroy, which cancels the tasks and closes the
 * streams.
 */
package com.torlenex.android.polarisnavigation;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadingAndUnzippingServiceII extends Service {

	/**
	 * Expected size in bytes, first taken from the catalogue's "Size", replaced by the HEAD
	 * content length when that differs, and during unzipping reused for the current entry's
	 * uncompressed size.
	 */
	private long totalBytes = 0;
	private NotificationCompat.Builder notificationBuilder;
	public NotificationManagerCompat notificationManager;
	/**
	 * Held on the service rather than inside UnzipTask so that onDestroy can flush and close it if
	 * extraction is stopped midway.
	 */
	private BufferedOutputStream outputStream;
	private ZipInputStream zipInputStream;
	/**
	 * Used as the unzip read buffer length and as the buffer size of both buffered streams.
	 */
	private int bufferSize = 9999;
	/**
	 * Together with tappedCategory this selects the catalogue entry; it also names the archive
	 * Maps/<tappedItem>.zip.
	 */
	private String tappedItem = "";
	private String tappedCategory = "";

	private FileDownloadTask downloadTask;
	private UnzipTask ut;
	private MapInfoTask mi;
	/**
	 * Defaults to the app's external files directory in onCreate, and is replaced by the
	 * "downloadDirectory" extra in onStartCommand.
	 */
	private String baseDirectory;
	private File zipFile;
	/**
	 * The entry currently being extracted; onDestroy deletes it when the user cancelled.
	 */
	private File currentEntryFile;
	private CancelReceiver cancelReceiver;
	/**
	 * Bytes already written to the archive. It survives retries, so the next request's Range
	 * starts here, and it is reset to 0 only after a fresh 200 response or a completed unzip.
	 */
	public long bytesDownloaded = 0;
	/**
	 * Counts FileDownloadTask runs; at 40 the download is abandoned instead of retried.
	 */
	public int attempts = 0;
	private LocalBroadcastManager broadcastManager;
	private SharedPreferences preferences;
	/**
	 * Created while the service is being constructed and used to post RetryRunnable after a delay.
	 */
	public Handler handler = new Handler();
	public FileDownloadTask.RetryRunnable retryTask;
	/**
	 * Set only by CancelReceiver; it makes onDestroy delete the partial archive and entry.
	 */
	private boolean cancelRequested = false;
	private HashMap<Integer, String> mapFileNames;
	private File downloadedFile;
	// The catalogue and map hosts.
	static String catalogUrl = "http://www.mapserver.example/AnatomyPhysiology/m2019/mic.sau";
	/**
	 * Prefix for the archive URL that MapInfoTask builds from the map file name.
	 */
	static String mapsHost = "http://mapserver.example";





	/**
	 * The builder and notification manager must exist before the channel and foreground
	 * notification are set up, because showForegroundNotification uses both and calls
	 * startForeground.
	 */
	@Override
	public void onCreate() {
		broadcastManager = LocalBroadcastManager.getInstance(this);
		preferences =
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		attempts = 0;
		new DownloadedMapCatalog();
		mapFileNames = DownloadedMapCatalog.getMapFileNames();
		notificationManager = NotificationManagerCompat.from(getApplicationContext());
		notificationBuilder = new NotificationCompat.Builder(this, "gps_wpn_dl_unzip");
		createNotificationChannel2();
		showForegroundNotification();
		cancelReceiver = new CancelReceiver();

		// Only a default target; onStartCommand overwrites it when the intent carries extras.
		File rootPath = getExternalFilesDir(null);
		baseDirectory = rootPath.getAbsolutePath();

		// Matches the action of the notification's Cancel button, so pressing it reaches
		// CancelReceiver.
		registerReceiver(cancelReceiver, new IntentFilter("gps_wpn_canceldl"));
	}





	/**
	 * Runs on every stop, whether success, failure or cancel, so it clears the in-progress flag
	 * first and then tears down whatever is still running.
	 */
	@Override
	public void onDestroy() {
		// Indicate that download is no longer in progress
		SharedPreferences.Editor spEditor = preferences.edit();
		spEditor.putBoolean("download_in_progress", false);
		spEditor.commit();
		// Each background loop checks isCancelled between chunks, so cancelling here makes the
		// running download or unzip exit at its next check.
		if (downloadTask != null)
			downloadTask.cancel(true);
		if (ut != null)
			ut.cancel(true);
		if (mi != null)
			mi.cancel(true);
		if (outputStream != null) {
			try {
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				// Do nothing
			}
		}
		if (zipInputStream != null) {
			try {
				zipInputStream.close();
			} catch (IOException e) {
				// Do nothing
			}
		}
		// Without this, a pending retry could start a new FileDownloadTask after the service is
		// gone.
		if (handler != null && retryTask != null)
			handler.removeCallbacks(retryTask);
		if (mapFileNames != null)
			mapFileNames.clear();
		if (notificationManager == null)
			notificationManager = NotificationManagerCompat.from(getApplicationContext());
		notificationManager.cancel(7359);
		// Pairs with the registration in onCreate.
		unregisterReceiver(cancelReceiver);
		// Partial files are removed only after a user cancel; other stops leave them on disk.
		if (cancelRequested) {
			if (downloadedFile != null && downloadedFile.exists()) {
				downloadedFile.delete();
			}
			if (currentEntryFile != null && currentEntryFile.exists()) {
				currentEntryFile.delete();
			}
		}
	}





	/**
	 * Stops the service when the notification's Cancel action is broadcast, marking the stop as
	 * user-requested first.
	 */
	private class CancelReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			cancelRequested = true;
			stopSelf(); // Triggers onDestroy()
		}
	}






	/**
	 * Every start resets attempts and, when extras are present, begins the chain again from the
	 * catalogue. START_REDELIVER_INTENT has the system restart the service with the same intent if
	 * it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		attempts = 0;
		if (intent != null) {
			Bundle b = intent.getExtras();
			if (b != null) {
				tappedItem = b.getString("tappedItem");
				tappedCategory = b.getString("tappedCategory");
				// Bundle.getString gives null when the key is absent, so the default set in
				// onCreate is then lost.
				baseDirectory = b.getString("downloadDirectory");
				mi = new MapInfoTask(this);
				mi.execute(catalogUrl);
			}
		}
		return Service.START_REDELIVER_INTENT;
	}





	/**
	 * Static nested task that reaches the service through a cast of the given context, so the
	 * constructor only accepts this service.
	 */
	private static class MapInfoTask extends AsyncTask<String, Void, JSONObject> {
		private HttpURLConnection con = null;
		private DownloadingAndUnzippingServiceII thisService;


		public MapInfoTask(Context context) {
			thisService = (DownloadingAndUnzippingServiceII) context;
		}


		@Override
		protected JSONObject doInBackground(String... params) {
			return fetchJson(params[0]);
		}


		@Override
		protected void onCancelled(JSONObject result) {
		}


		@Override
		protected void onPostExecute(JSONObject result) {
			JSONObject singleMapSpec = null;
			// Expects JSON shaped like {"Country": {<category>: [{"State": <item>, "Size":
			// "<bytes>"}, ...]}}; any missing key throws JSONException and is reported as
			// unavailable.
			if (result != null && !isCancelled()) { // Server returned JSON for list of maps

				try {
					JSONObject mapList = result.getJSONObject("Country");
					JSONArray stateArray = mapList.getJSONArray(thisService.tappedCategory);
					// Linear search; the first element whose "State" equals the tapped item wins,
					// and no match ends with reportMapUnavailable.
					for (int i = 0; i < stateArray.length(); i++) {
						if (stateArray.getJSONObject(i).getString("State").equals(thisService.tappedItem)) {
							singleMapSpec = stateArray.getJSONObject(i);
							break;
						}
					}
					if (singleMapSpec == null) {
						thisService.reportMapUnavailable();
						return;
					}
					String json_sizeStr = singleMapSpec.getString("Size");
					try {
						// A Size of "52428800" broadcasts total_bytes 52428800, so the UI learns
						// the total before any byte is fetched.
						thisService.totalBytes = Long.parseLong(json_sizeStr);
						// Broadcast totalBytes
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.torlenex.android.polarisnavigation.progressinfo");
						Bundle b = new Bundle();
						b.putLong("total_bytes", thisService.totalBytes);
						broadcastIntent.putExtras(b);
						thisService.broadcastManager.sendBroadcast(broadcastIntent);
					} catch (NumberFormatException e) {
						Log.i("Error", "Failed to parse file size from String to Integer");
						thisService.reportMapUnavailable();
						return;
					}
					// The index found for the item in the region table selects the map file name,
					// whose ".map" is swapped for ".zip" to form the archive URL.
					Integer i = new RegionCatalog().getAllRegions().get(thisService.tappedItem);
					String urlName = mapsHost + "/AnatomyPhysiology/Anatomic_Systems/maps_december_2019/"
							+ thisService.mapFileNames.get(i).replace(".map", ".zip");
					// The size is passed as the catalogue string; ContentLengthTask compares it
					// with the server's length.
					new ContentLengthTask(thisService).execute(urlName, json_sizeStr);
					SharedPreferences.Editor spEditor = thisService.preferences.edit();
					// The in-progress flag is set only once the next stage has been started.
					spEditor.putBoolean("download_in_progress", true);
					spEditor.commit();
				} catch (JSONException e) { // Server didn't return valid JSON for list of maps
					Log.i("JSON_Error", "JSON Cast Exception");
					thisService.reportMapUnavailable();
				}
			} else { // No JSON from server
				// A cancelled task stays silent because onDestroy already handles the stop.
				if (!isCancelled()) {
					thisService.reportMapUnavailable();
				}
			}
		}
	

		/**
		 * Reads the whole response one character at a time as UTF-8, checking cancellation after
		 * each one, and parses it. Returns null on a malformed URL, an I/O failure or invalid
		 * JSON, which onPostExecute treats as an unavailable map.
		 */
		protected JSONObject fetchJson(String urlStr) {
			URL url;
			try {
				url = new URL(urlStr);
			} catch (MalformedURLException e1) {
				return null;
			}

			InputStream is = null;
			StringBuffer sb = null;
			JSONObject jsonObj = null;
			
			try {
				con = (HttpURLConnection) url.openConnection();
				con.connect();
				is = con.getInputStream();

				if (is != null) {
					sb = new StringBuffer();
					InputStreamReader reader = new InputStreamReader(is, Charset.forName("UTF-8"));
					while (true) {
						int b = reader.read();
						if (b == -1) {
							break;
						}
						else {
							sb.append((char) b);
						}
						// A cancel during the read also stops the service, so nothing further in
						// the chain starts.
						if (isCancelled()) {
							is.close();
							thisService.stopSelf();
							return null;
						}
					}
					is.close();

					try {
						jsonObj = new JSONObject(sb.toString());
					} catch (JSONException e) {
						thisService.reportMapUnavailable();
					}
				}
			} catch (IOException e) {
				thisService.reportMapUnavailable();
			} catch (Exception e) {
				thisService.reportMapUnavailable();
			} finally {
				// Runs on every path; closing a stream that is already closed is caught and
				// ignored.
				if (con != null) {
					con.disconnect();
				}
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
						// Do nothing
					}
				}
			}
			return jsonObj;
		}
	}





	/**
	 * Sends a HEAD request for the archive and, if the server's length differs from the catalogue
	 * size, adopts the server's value. The resulting URL and size are handed to FileDownloadTask.
	 */
	private static class ContentLengthTask extends AsyncTask<String, Long, Boolean> {
		private DownloadingAndUnzippingServiceII thisService;
		private long contentLength = 0;
		private String url = "";
		private String size = "0";

		public ContentLengthTask(Context context) {
			thisService = (DownloadingAndUnzippingServiceII) context;
		}


		@Override
		public void onCancelled(Boolean result) {
			// Do nothing
		}


		@Override
		protected Boolean doInBackground(String... params) {
			HttpURLConnection conn = null;
			if (!isCancelled()) {
				contentLength = 0;
				url = params[0];
				size = params[1];
				boolean successful = false;
				
				try {
					contentLength = Long.valueOf(size);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					thisService.reportMapUnavailable();
					Log.i("Format_err", "value: " + size);
					return false;
				}
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					// HEAD returns only headers, so the length is learned without transferring the
					// archive.
					conn.setRequestMethod("HEAD");
					conn.setConnectTimeout(60000);
					conn.setReadTimeout(60000);
					byte[] authEncBytes;
					// The Authorization header is "Basic " plus Base64 of "user:password"; NO_WRAP
					// keeps newlines out of the header value.
					try {
						authEncBytes = toUtf8Bytes(new StringBuilder()
								.append("USERNAME_PLACEHOLDER").append(":")
								.append("PASSWORD_PLACEHOLDER").toString()
								.toCharArray());
					} catch (Exception e) {
						Log.i("Enc_err", "encoding failed");
						thisService.reportMapUnavailable();
						return false;
					}
					String authStringEnc = new String(
							Base64.encode(authEncBytes, Base64.NO_WRAP));
					conn.setRequestProperty("Authorization", "Basic " + authStringEnc);

					long calculatedSize;
					// A catalogue size of "52428800" with a server length of 52430000 makes
					// totalBytes 52430000, size "52430000", and a fresh total_bytes broadcast.
					calculatedSize = conn.getContentLength();
					if (calculatedSize != contentLength) {
						contentLength = calculatedSize;
						thisService.totalBytes = contentLength;
						size = String.valueOf(thisService.totalBytes);

						// Broadcast calculated content length:
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.torlenex.android.polarisnavigation.progressinfo");
						Bundle b = new Bundle();
						b.putLong("total_bytes", thisService.totalBytes);
						broadcastIntent.putExtras(b);
						thisService.broadcastManager.sendBroadcast(broadcastIntent);
					}
					successful = true;
				} catch (Exception e) {
					e.printStackTrace();
					// successful stays false, so onPostExecute stops the service whatever this
					// check decides.
					if (thisService.bytesDownloaded == 0 || 
							thisService.attempts >= 40) {
						// Give up when nothing was downloaded or the attempts are used up
						thisService.reportMapUnavailable();
						Log.i("dl_failed", "Failed to download on " + thisService.attempts + " attempts");
					}
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				return successful;
			} else {
				return false;
			}
		}


		@Override
		protected void onPostExecute(Boolean result) {
			// Success passes the possibly corrected size on; any failure ends the whole chain
			// here, with no retry at this stage.
			if (result == true) {
				thisService.downloadTask = new FileDownloadTask(thisService);
				thisService.downloadTask.execute(url, size);
			} else {
				thisService.reportMapUnavailable();
				thisService.stopSelf();
				Log.i("dl_failed", "Failed Download");
			}
		}

	}





	/**
	 * One download attempt per instance: it requests the rest of the archive and writes it to
	 * Maps/<tappedItem>.zip, appending when the server honours the range. onPostExecute either
	 * starts the unzip, schedules a retry, or gives up.
	 */
	private static class FileDownloadTask extends AsyncTask<String, Long, Boolean> {
		private DownloadingAndUnzippingServiceII thisService;
		/**
		 * The task's own copy of the expected size, parsed from its size parameter; the service's
		 * field of the same name is separate.
		 */
		private long totalBytes = 0;
		/**
		 * Counts publishProgress calls so onProgressUpdate can act on every hundredth only.
		 */
		private long progressCount = 0;
		private String url = "";
		private String size = "0";

		public FileDownloadTask(Context context) {
			thisService = (DownloadingAndUnzippingServiceII) context;
		}


		@Override
		protected Boolean doInBackground(String... params) {
			boolean successful = false;
			if (!isCancelled()) {
				totalBytes = 0;
				// Incremented before anything can fail, so runs that fail early also count toward
				// the cap of 40.
				thisService.attempts++;
				url = params[0];
				size = params[1];
				try {
					totalBytes = Long.valueOf(size);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					thisService.reportMapUnavailable();
					Log.i("Format_err", "value: " + size);
					return false;
				}
				HttpURLConnection conn = null;
				InputStream is = null;
				FileOutputStream fos = null;
				File f;
				File pathDir;
				File zipFilePath;
				
				pathDir = new File(thisService.baseDirectory + "/Maps");
				pathDir.mkdirs();
				
				zipFilePath = new File(thisService.baseDirectory + "/Maps",
						thisService.tappedItem + ".zip");
				// Both fields point at the archive: onDestroy deletes downloadedFile on cancel,
				// and onCancelled deletes zipFile.
				thisService.zipFile = zipFilePath;
				thisService.downloadedFile = zipFilePath;
				if (zipFilePath.exists()) {
					f = zipFilePath;
				} else {
					zipFilePath.exists();
					f = zipFilePath;
				}
				
				try {
					// After 1000000 bytes of a 5000000-byte archive the header is
					// "bytes=1000000-5000000"; the first attempt asks for "bytes=0-5000000".
					conn = (HttpURLConnection) new URL(url).openConnection();
					// Resume from the bytes already written to the file
					conn.setRequestProperty("Range", "bytes=" + thisService.bytesDownloaded
							+ "-" + totalBytes);
					conn.setConnectTimeout(60000);
					conn.setReadTimeout(60000);
					byte[] authEncBytes;
					try {
						authEncBytes = toUtf8Bytes(new StringBuilder()
								.append("USERNAME_PLACEHOLDER").append(":")
								.append("PASSWORD_PLACEHOLDER").toString()
								.toCharArray());
					} catch (Exception e) {
						Log.i("Enc_err", "encoding failed");
						thisService.reportMapUnavailable();
						return false;
					}
					String authStringEnc = new String(
							Base64.encode(authEncBytes, Base64.NO_WRAP));
					conn.setRequestProperty("Authorization", "Basic " + authStringEnc);
					conn.connect();

					// Any status other than 200 or 206 returns false with bytesDownloaded
					// unchanged, so onPostExecute retries if bytes already exist.
					int httpResponseCode = conn.getResponseCode();
					if (!(httpResponseCode == 200 || httpResponseCode == 206)) {
						conn.disconnect();
						return false;
					}
					is = conn.getInputStream();
					// Appending is right only when the server sent a partial body (206) for
					// earlier bytes that are still on disk; a 200 carries the whole file, so the
					// counter resets and the file is truncated.
					if (httpResponseCode == 206 && thisService.bytesDownloaded > 0 && f.exists()) {
						fos = new FileOutputStream(f.getPath(), true);
					} else {
						thisService.bytesDownloaded = 0;
						fos = new FileOutputStream(f.getPath());
					}
					byte[] b2 = new byte[4096];
					int m = 0;
					// Every chunk advances bytesDownloaded before the cancel check, so the counter
					// always equals the bytes written to the file.
					while ((m = is.read(b2)) != -1) {
						fos.write(b2, 0, m);
						thisService.bytesDownloaded += m; 
						if (totalBytes > 0) {
							publishProgress(totalBytes, thisService.bytesDownloaded);
						}
						if (isCancelled()) {
							is.close();
							fos.close();
							return false;
						}						
					}
					successful = true;

				} catch (Exception e) {
					e.printStackTrace();
					// bytesDownloaded keeps its value, so a retry resumes where this transfer
					// broke off. Giving up here also happens when nothing was written or the 40th
					// attempt failed.
					if (thisService.bytesDownloaded == 0 ||
							thisService.attempts >= 40) {
						// Give up when nothing was downloaded or the attempts are used up
						thisService.reportMapUnavailable();
						Log.i("dl_failed", "Failed to download on " + thisService.attempts + " attempts");
					}
				} finally {
					if (conn != null)
						conn.disconnect();
					try {
						if (is != null)
							is.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					try {
						if (fos != null)
							fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				successful = false;
			}
			return successful;
		}


		/**
		 * On success the final broadcast reports bytes_downloaded equal to the total so the UI
		 * shows 100%, then extraction starts on the same archive path.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (result == true) {
				Intent broadcastIntent = new Intent("com.torlenex.android.polarisnavigation.progressinfo");
				Bundle b = new Bundle();
				b.putLong("bytes_downloaded", totalBytes);
				b.putLong("total_bytes", totalBytes);
				b.putBoolean("downloadComplete", true);
				broadcastIntent.putExtras(b);
				thisService.broadcastManager.sendBroadcast(broadcastIntent);
				thisService.ut = new UnzipTask(thisService);
				thisService.ut.execute(
						thisService.baseDirectory + "/Maps/" + thisService.tappedItem + ".zip",
						thisService.baseDirectory + "/Maps");
			} else {
				// Gives up when the cap is reached or nothing was downloaded. For example, attempt
				// 12 failing after 3 MB were written schedules a retry, while attempt 40 failing
				// stops the service.
				if (!isCancelled() && (thisService.attempts >= 40
						|| thisService.bytesDownloaded == 0)) {
					thisService.reportMapUnavailable();
					thisService.stopSelf();
					Log.i("dl_failed", "Failed Download");
				}
				if (thisService.bytesDownloaded > 0
						&& thisService.attempts < 40
						&& !isCancelled()) {
					// The runnable keeps this task so the next attempt reuses its url and size.
					thisService.retryTask = new RetryRunnable(thisService, this);
					thisService.handler.postDelayed(thisService.retryTask, 3000);
				}
				if (isCancelled() && thisService.zipFile != null  && thisService.zipFile.exists()) {
					thisService.zipFile.delete();
				}
			}
		}


		/**
		 * When every read fills the 4096-byte buffer, an update goes out every 409600 bytes. The
		 * percentage is rounded: 2500000 of 10000000 shows "25%".
		 */
		@Override
		protected void onProgressUpdate(Long... params) {
			progressCount++;
			if ((progressCount % 100) != 0) {
				return;
			}
			long total = params[0];
			long progress = params[1];

			Intent broadcastIntent = new Intent("com.torlenex.android.polarisnavigation.progressinfo");
			Bundle b = new Bundle();
			b.putLong("bytes_downloaded", progress);
			b.putLong("total_bytes", total);
			broadcastIntent.putExtras(b);
			thisService.broadcastManager.sendBroadcast(broadcastIntent);
			thisService.notificationBuilder.setContentText(Math.round(
					((double) progress * 100) / total) + "%");
			thisService.notificationManager.notify(7359, thisService.notificationBuilder.build());
		}


		/**
		 * AsyncTask calls this instead of onPostExecute once the task is cancelled, so the partial
		 * archive is removed here.
		 */
		@Override
		public void onCancelled(Boolean result) {
			if (thisService.zipFile != null && thisService.zipFile.exists()) {
				thisService.zipFile.delete();
			}
		}

		
		/**
		 * An AsyncTask can run only once, so each retry builds a new FileDownloadTask.
		 * bytesDownloaded and attempts carry over because they live on the service.
		 */
		private static class RetryRunnable implements Runnable {
			private FileDownloadTask task;
			private Context context;
			
			public RetryRunnable(Context c, FileDownloadTask t) {
				this.context = c;
				this.task = t;
			}
			
			@Override
			public void run() {
				DownloadingAndUnzippingServiceII service = (DownloadingAndUnzippingServiceII) context;
				service.downloadTask = new FileDownloadTask(context);
				service.downloadTask.execute(this.task.url, this.task.size);
			}
		}
		
	}




	/**
	 * Extracts every entry of the archive under the target directory and reports per-entry
	 * percentages. Any error or an entry resolving outside the directory ends extraction through
	 * reportMapUnavailable.
	 */
	private static class UnzipTask extends AsyncTask<String, Integer, Void> {
		private DownloadingAndUnzippingServiceII thisService;
		/**
		 * Not reset between entries, so the every-500th-chunk rhythm runs across the whole
		 * archive.
		 */
		private int chunkCount = 0;
		/**
		 * Set before reportMapUnavailable so onPostExecute skips the success steps.
		 */
		private boolean failed = false;

		public UnzipTask(Context context) {
			thisService = (DownloadingAndUnzippingServiceII) context;
		}


		@Override
		protected void onCancelled(Void result) {
			// Do nothing
		}


		@Override
		public Void doInBackground(String... params) {
			String zipFilePath = params[0];
			String unzipPath = params[1];

			int bufferSize = thisService.bufferSize;

			byte[] buf = new byte[bufferSize];
			long cumulative = 0;
			try {
				// The trailing slash lets entry names be appended directly and keeps the prefix
				// check from accepting a sibling such as ".../Maps2" for ".../Maps".
				if (!unzipPath.endsWith("/")) {
					unzipPath += "/";
				}
				File unzipPathFile = new File(unzipPath);
				if (!unzipPathFile.isDirectory()) {
					unzipPathFile.mkdirs();
				}
				thisService.zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(
						zipFilePath), bufferSize));
			} catch (Exception e) {
				Log.e("Unzip_Error", "Unzip exception", e);
				failed = true;
				thisService.reportMapUnavailable();
				return null;
			}

			try {
				try {
					// Loop through every file of zip folder
					while (true) {
						ZipEntry entry;
						entry = thisService.zipInputStream.getNextEntry();
						if (entry == null)
							break;

						String name = entry.getName();
						File file = new File(unzipPath + name);
						String path = file.getCanonicalPath();
						// An entry whose resolved path leaves the target directory, such as
						// "../x", throws and stops the whole extraction.
						if (path.startsWith(unzipPath)) {
							thisService.currentEntryFile = file;
							// Percentages are per entry, so the total is replaced by this entry's
							// uncompressed size.
							thisService.totalBytes = entry.getSize();
							// Make folder if it doesn't exist
							if (entry.isDirectory()) {
								
								if (!file.isDirectory())
									file.mkdirs();
								continue;
							}

							// Make parents folder/path if it doesn't exist
							File parentFile = file.getParentFile();
							if (parentFile != null) {
								if (!parentFile.isDirectory()) {
									parentFile.mkdirs();
								}
							}

							// Write the file
							FileOutputStream fos = new FileOutputStream(file, false);
							// Stored on the service so onDestroy can close it if the service stops
							// during a write.
							thisService.outputStream = new BufferedOutputStream(fos, bufferSize);
							int count;
							try {
								// Reset per entry: 3000000 bytes written of a 12000000-byte entry
								// publishes 25.
								cumulative = 0;
								while ((count = thisService.zipInputStream.read(buf, 0, bufferSize)) != -1) {
									cumulative += count;
									thisService.outputStream.write(buf, 0, count);
		
									// Because chunkCount starts at 0, the first chunk always
									// publishes, then every 500th after it.
									if (chunkCount % 500 == 0) {
										// Update Progress
										int progInt = (int) (((double) cumulative / thisService.totalBytes) * 100);
										if (!isCancelled()) {
											publishProgress(progInt);
										}
									}
									chunkCount++;
									// Stopping the service lets onDestroy delete the partly
									// written entry when the cancel came from the notification.
									if (isCancelled()) {
										thisService.zipInputStream.closeEntry();
										thisService.outputStream.flush();
										thisService.outputStream.close();
										thisService.stopSelf();
										return null;
									}
								}
								thisService.zipInputStream.closeEntry();
							} catch (Exception e) {
								// The partly written entry is removed and unzipping stops
								file.delete();
								throw e;
							} finally {
								// Runs for every file entry, whether it completed or failed.
								thisService.outputStream.flush();
								thisService.outputStream.close();
							}
						} else {
							throw new SecurityException("File traversal attack was detected");
						}
					}
				} finally {
					// The input is closed whether the entry loop ended normally or threw.
					thisService.zipInputStream.close();
				}
			} catch (Exception e) {
				Log.e("Unzip_Error", "Unzip exception", e);
				failed = true;
				thisService.reportMapUnavailable();
			}
			return null;
		}


		/**
		 * Runs only after a full, error-free extraction: it reports completion, counts the map,
		 * deletes the archive, clears the flag and counters, sends a second local broadcast, and
		 * stops.
		 */
		@Override
		public void onPostExecute(Void result) {
			if (failed) {
				return;
			}
			Intent broadcastIntent = new Intent("com.torlenex.android.polarisnavigation.progressinfo");
			Bundle b = new Bundle();
			b.putInt("unzipProgress", 100);
			b.putBoolean("unzipComplete", true);
			broadcastIntent.putExtras(b);
			thisService.broadcastManager.sendBroadcast(broadcastIntent);
			SharedPreferences sp = thisService.preferences;
			int mapCount = sp.getInt("map_count", 0);
			int newMapCount = mapCount + 1;
			// map_count starts at 0 when unset and grows by one per completed extraction.
			sp.edit().putInt("map_count", newMapCount).commit();
			File zf = new File(thisService.baseDirectory + "/Maps/" + thisService.tappedItem + ".zip");
			zf.delete();
			SharedPreferences.Editor spEditor = thisService.preferences.edit();
			spEditor.putBoolean("download_in_progress", false);
			spEditor.commit();
			thisService.bytesDownloaded = 0;
			thisService.attempts = 0;
			Intent i = new Intent("torlenex_file_copied");
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(thisService);
			lbm.sendBroadcast(i);
			thisService.stopSelf();
		}


		/**
		 * Switches the shared notification's title to unzipping and shows the entry percentage
		 * under the same id 7359.
		 */
		@Override
		public void onProgressUpdate(Integer... params) {
			Intent broadcastIntent = new Intent("com.torlenex.android.polarisnavigation.progressinfo");
			Bundle b = new Bundle();
			b.putInt("unzipProgress", params[0]);
			broadcastIntent.putExtras(b);
			thisService.broadcastManager.sendBroadcast(broadcastIntent);
			thisService.notificationBuilder.setContentTitle(thisService.getString(R.string.unzipping));
			thisService.notificationBuilder.setContentText(params[0] + "%");
			thisService.notificationBuilder.setAutoCancel(true);
			if (!isCancelled()) {
				thisService.notificationManager.notify(7359, thisService.notificationBuilder.build());
			}
		}

	}




	/**
	 * Started service only; binding is not supported.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}





	/**
	 * The channel id must equal the one given to the builder in onCreate. Channels exist only on
	 * API 26 and later, so older versions skip this.
	 */
	@SuppressLint("WrongConstant")
	private void createNotificationChannel2() {

		// Create the NotificationChannel, but only on API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = "GPS WAYPOINTS NAVIGATOR";
			String description = "GPS Waypoints Map Download";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel("gps_wpn_dl_unzip", name, importance);
			channel.setDescription(description);
			long[] vibro = {0};
			channel.setVibrationPattern(vibro);
			channel.enableVibration(true);
			// A null sound keeps progress updates silent.
			channel.setSound(null, null);
			// Register the channel with the system
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}





	/**
	 * Uses id 7359, the same id that progress updates reuse and onDestroy cancels. Tapping opens
	 * SetupScreen1, and the Cancel action broadcasts "gps_wpn_canceldl" to CancelReceiver.
	 */
	private void showForegroundNotification() {
		Intent notificationIntent = new Intent(this, SetupScreen1.class);
	
		PendingIntent pendingIntent = PendingIntent.getActivity(
				this, 0, notificationIntent, 0);
	
		notificationBuilder.setContentTitle(getText(R.string.downloading));
		notificationBuilder.setContentText("0%");
		notificationBuilder.setContentIntent(pendingIntent);
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.icon);
		Bitmap icon = bd.getBitmap();
		notificationBuilder.setLargeIcon(icon);
        notificationBuilder.setSmallIcon(R.drawable.download_arrow_green);
        
		Intent i = new Intent("gps_wpn_canceldl");
		PendingIntent pendingCancelIntent = PendingIntent.getBroadcast(this, 0, i, 0);
		NotificationCompat.Action action = new NotificationCompat.Action(
				R.drawable.icon, this.getString(R.string.cancel), pendingCancelIntent);
		notificationBuilder.addAction(action);
		
		Notification notification = notificationBuilder.build();
		notificationManager.notify(7359, notification);
		startForeground(7359, notification);
	}





	/**
	 * Common failure path: it tells listeners the map is unavailable, clears the in-progress flag,
	 * and stops the service.
	 */
	public void reportMapUnavailable() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.torlenex.android.polarisnavigation.progressinfo");
		Bundle b = new Bundle();
		b.putBoolean("mapNotAvailable", true);
		broadcastIntent.putExtras(b);
		broadcastManager.sendBroadcast(broadcastIntent);
		// Indicate that download is no longer in progress
		SharedPreferences.Editor spEditor = preferences.edit();
		spEditor.putBoolean("download_in_progress", false);
		spEditor.commit();
		stopSelf(); // Invokes onDestroy()
	}





	/**
	 * The encoder's buffer can be larger than the output, so only limit() bytes are copied;
	 * ['a',':','b'] gives 3 bytes. Characters that cannot be encoded give null.
	 */
	public static byte[] toUtf8Bytes(char[] chars) {
		ByteBuffer byteBuffer;
		try {
			byteBuffer = Charset.forName("UTF-8").newEncoder().encode(CharBuffer.wrap(chars));

		} catch (CharacterCodingException e) {
			return null;
		}
		byte[] result = new byte[byteBuffer.limit()];
		byteBuffer.get(result);
		return result;
	}
	
}
