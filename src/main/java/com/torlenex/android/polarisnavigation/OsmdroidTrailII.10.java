package com.torlenex.android.polarisnavigation;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import app.maps.tiles.Refreshable;
import app.maps.tiles.TileOverlayList;

import g.d.a.b_2;
import g.d.e.d_2;
import g.d.f.f_2;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.views.MapView;
import org.osmdroid.views.g.o;

public class OsmdroidTrailII extends AppCompatActivity implements
		d_2, MapLayerListener, SensorEventListener, FontSizeDialog.FontSizeListener, TileOverlayList, Refreshable
{
	private Handler handler;
	private MapView mapView;
	private b_2 mapController;
	private f_2 currentPoint = null;
	private double latitude = 999.0;
	private TrailMarkerOverlay snakeMarker;
	private Float[] orientation = new Float[2];
	private boolean compassEnabled = false;
	private Display display;
	private double baseDistance = 0.0;
	private double metricAltitude;
	private int sampleCount = 1;
	private String distanceUnit = "mi";

	private Drawable locationIcon;

	private TextView totalDistanceView;

	public static class ElevationFetcher extends AsyncTask<TextView, Void, Double> {

		private WeakReference<OsmdroidTrailII> activity;
		private double latitude, longitude;
		/**
		 * True while no usable elevation has been obtained. Each service sets it to false only
		 * after parsing a value.
		 */
		boolean active = true;
		@Override
		public void onCancelled(Double result)
		{
		}
		/**
		 * Tries each elevation service in turn. A later one runs only while active is still true,
		 * the last response code is not 200, or altitude is below -2000. Returns -9999.0 if every
		 * attempt fails.
		 */
		final Double fetchElevation()
		{

			String requestUrl;
			URL url = null;
			InputStream inputStream = null;
			// Sentinel returned when no service produces a reading. It sits below the -2000
			// threshold, so it also triggers the next service.
			double altitude = -9999.0;
			int responseCode = 404;
			HttpsURLConnection connection = null;
			HttpsURLConnection airConnection = null;
			HttpURLConnection dstkConnection = null;
			HttpsURLConnection openElvConnection = null;

			requestUrl = "https://nationalmap.gov/epqs/pqs.php?x="
					+ String.valueOf(longitude) + "&y="
					+ String.valueOf(latitude)
					+ "&units=Meters&output=xml";

			try
			{
				url = new URL(requestUrl);
			} catch (MalformedURLException e)
			{
				// On a malformed URL, url is left as it was, and openConnection below fails inside
				// the try, so this service counts as failed.
				active = true;
			}

			// Try nationalmap.gov first
			StringBuffer sb_xml = null;
			try
			{
				connection = (HttpsURLConnection) url.openConnection();
				// The connect and each blocking read wait at most 2000 ms. A slow service costs
				// seconds before the next one is tried.
				connection.setReadTimeout(2000);
				connection.setConnectTimeout(2000);
				connection.setHostnameVerifier(new PinnedHostnameVerifier());
				connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
				connection.connect();
				responseCode = connection.getResponseCode();
				try
				{
					inputStream = connection.getInputStream();
				} catch (Exception e)
				{
					active = true;
				}
			} catch (Exception e)
			{
				responseCode = 404;
				active = true;
			}
			try
			{
				if (inputStream != null)
				{
					sb_xml = new StringBuffer();
					int ab;
					// Each byte becomes one char. That keeps the ASCII tags and digits intact but
					// does not decode multi-byte text.
					while ((ab = inputStream.read()) != -1)
					{
						sb_xml.append((char) ab);
					}
					if (sb_xml.indexOf("<Elevation>") != -1)
					{
						// "<Elevation>" is 11 characters long, so the number starts right after
						// the opening tag. A reply without the closing tag makes substring throw,
						// and the catch leaves active true.
						altitude = Double.parseDouble(sb_xml
								.substring(sb_xml.indexOf("<Elevation>") + 11,
										sb_xml.indexOf("</Elevation>")));
						active = false;
					}
					inputStream.close();
				}
			} catch (Exception e)
			{
				active = true;
			} finally
			{
				if (connection != null)
				{
					connection.disconnect();
				}
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch (Exception e)
					{
					}

				}
			}

			// Try AirMap.com next
			if (active || responseCode != 200 || altitude <= -2000)
			{
				// Runs when the first service gave no value, a non-200 code, or a height at or
				// below -2000.
				requestUrl = "https://api.airmap.com/elevation/v1/ele?points=" + String.valueOf(latitude) + "%2C" + String.valueOf(longitude) +
						"&X-API-Key=" + "YOUR_AIRMAP_API_KEY";

				try
				{
					url = new URL(requestUrl);
				} catch (MalformedURLException e)
				{
					active = true;
				}

				try {
					airConnection = (HttpsURLConnection) url.openConnection();
					airConnection.setReadTimeout(2000);
					airConnection.setConnectTimeout(2000);
					airConnection.setHostnameVerifier(new PinnedHostnameVerifier());
					airConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
					airConnection.connect();
					responseCode = airConnection.getResponseCode();
					inputStream = airConnection.getInputStream();
					if (inputStream != null)
					{
						StringBuffer sb_json = new StringBuffer();
						int ab;
						while ((ab = inputStream.read()) != -1) {
							sb_json.append((char) ab);
						}
						//get the status
						JSONObject jsonObject = new JSONObject(sb_json.toString());
						boolean isSuccess = jsonObject.getString("status").equals("success");
						if (isSuccess) {
							JSONArray json_elevation = jsonObject.getJSONArray("data");
							if (json_elevation != null && json_elevation.length() > 0) {
								if (json_elevation.get(0) != null) {
									// The first data element must be an Integer. Any other type
									// makes the cast throw, and the catch below leaves active
									// true.
									altitude = (double) (int) json_elevation.get(0);
									active = false;

								}
							} else {
								active = true;
							}
						} else {
							active = true;
						}
						inputStream.close();
					}
				}
				catch (Exception e)
			{
				Log.i("HTTP_Exception", "http exception = " + e.getMessage());
				active = true;
			}
			finally
			{
				if (airConnection != null)
				{
					airConnection.disconnect();
				}
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					} catch (Exception e)
					{
					}
				}
			}
		}

			// Try google next
			if (active || responseCode != 200 || altitude < -2000)
			{
				requestUrl = "https://maps.googleapis.com/maps/api/elevation/xml?locations="
						+ latitude
						+ ","
						+ longitude
						+ "&key=YOUR_GOOGLE_API_KEY";
				try
				{
					url = new URL(requestUrl);
				} catch (MalformedURLException e)
				{
					active = true;
				}
				// Cleared so that a stream from an earlier service is not read again if this
				// connection fails before a new stream is assigned.
				inputStream = null;
				try
				{
					connection = (HttpsURLConnection) url.openConnection();
					connection.setReadTimeout(2000);
					connection.setConnectTimeout(2000);
					connection.setHostnameVerifier(new PinnedHostnameVerifier());
					connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
					connection.connect();
					responseCode = connection.getResponseCode();
					try
					{
						inputStream = connection.getInputStream();
					} catch (Exception e)
					{
						active = true;
					}
				} catch (Exception e)
				{
					responseCode = 404;
					active = true;
				}
				try
				{
					if (inputStream != null)
					{

						StringBuffer sb = new StringBuffer();
						int ab;
						while ((ab = inputStream.read()) != -1)
						{
							sb.append((char) ab);
						}
						if (sb.indexOf("<elevation>") != -1)
						{
							// Same offset as above: "<elevation>" is also 11 characters long.
							altitude = Double.parseDouble(sb
									.substring(sb.indexOf("<elevation>") + 11,
											sb.indexOf("</elevation>")));
							active = false;
						}
						inputStream.close();
					}
				} catch (Exception e)
				{
					active = true;
				} finally
				{
					if (connection != null)
					{
						connection.disconnect();
					}
					if (inputStream != null)
					{
						try
						{
							inputStream.close();
						}
						catch (Exception e)
						{
						}

					}
				}

			}

			// Try the data science toolkit next
			if (active || responseCode != 200 || altitude < -2000)
			{
				requestUrl = "http://www.datasciencetoolkit.org/coordinates2statistics/"
						+ String.valueOf(latitude) + ","
						+ String.valueOf(longitude) + "?statistics=elevation";

				try
				{
					url = new URL(requestUrl);
				} catch (MalformedURLException e)
				{
					active = true;
				}
				// Cleared for the same reason as the stream before the previous service.
				inputStream = null;
				try
				{
					dstkConnection = (HttpURLConnection) url.openConnection();
					dstkConnection.setReadTimeout(2000);
					dstkConnection.setConnectTimeout(2000);
					dstkConnection.connect();
					responseCode = dstkConnection.getResponseCode();
					inputStream = dstkConnection.getInputStream();
				} catch (Exception e)
				{
					active = true;
				}
				try
				{
					if (inputStream != null)
					{
						StringBuffer sb_json = new StringBuffer();
						int ab;
						while ((ab = inputStream.read()) != -1)
						{
							sb_json.append((char) ab);
						}
						try
						{
							// Parse the JSON response
							JSONArray jsonArray = new JSONArray(
									sb_json.toString());
							// The response must be an array whose first object holds
							// statistics.elevation.value as an Integer. Any other shape or type
							// throws and leaves active true.
							altitude = (int) ((JSONObject) ((JSONObject) ((JSONObject) jsonArray.get(0))
									.get("statistics"))
									.get("elevation")).get("value");

							active = false;
						} catch (JSONException e)
						{
							active = true;
							Log.i("JSON_Elv", "Error " + e.getMessage());
						} catch (Exception e)
						{
							active = true;
						}
						inputStream.close();
					}
				} catch (Exception e)
				{
					active = true;
				} finally
				{
					if (dstkConnection != null)
					{
						dstkConnection.disconnect();
					}
					if (inputStream != null)
					{
						try
						{
							inputStream.close();
						}
						catch (IOException e)
						{
						}
					}
				}

			}



			//Try openElevation.com
			if (active || responseCode != 200 || altitude < -2000)
			{
				requestUrl = "https://api.open-elevation.com/api/v1/lookup?locations="
						+ String.valueOf(latitude) + ","
						+ String.valueOf(longitude);

				try
				{
					url = new URL(requestUrl);
				} catch (MalformedURLException e)
				{
					active = true;
				}
				try
				{
					openElvConnection = (HttpsURLConnection) url.openConnection();
					openElvConnection.setReadTimeout(2000);
					openElvConnection.setConnectTimeout(2000);
					openElvConnection.setHostnameVerifier(new PinnedHostnameVerifier());
					openElvConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
					openElvConnection.connect();
					// The code is not stored, so responseCode keeps the value from the previous
					// service. No later check reads it.
					openElvConnection.getResponseCode();
					inputStream = openElvConnection.getInputStream();
					if (inputStream != null) {
						StringBuffer sb_json = new StringBuffer();
						int ab;
						while ((ab = inputStream.read()) != -1) {
							sb_json.append((char) ab);
						}
						try {
							// Parse the JSON response
							JSONObject obj = new JSONObject(sb_json.toString());
							// get the elevation
							altitude = (int) ((JSONObject) ((JSONArray) obj.get("results")).get(0)).get("elevation");

							active = false;
							// A zero elevation from this last service is returned as -1000000, not
							// 0.
							if (altitude == 0) {
								altitude = -1000000;
							}
						} catch (JSONException e) {
							active = true;
							Log.i("JSON_Elv", "Error " + e.getMessage());
						} catch (Exception e) {
							active = true;
						}
						inputStream.close();
					}
				}
				catch (IOException e)
				{
					active = true;
				}
				catch (Exception e)
				{
					active = true;
				}
				finally
				{
					if (openElvConnection != null)
					{
						openElvConnection.disconnect();
					}
					if (inputStream != null)
					{
						try
						{
							inputStream.close();
							} catch (IOException e)
								{
								}
					}
				}
			}
           return altitude;
		}

	}

	private static class PointLoadTask extends
		AsyncTask<Void, Void, ArrayList<f_2>>
	{

		private String tableName;
		/**
		 * Held weakly so a pending load does not keep a finished activity in memory.
		 */
		private WeakReference<OsmdroidTrailII> activity;

		public PointLoadTask(OsmdroidTrailII activity, String tableName)
		{
			this.activity = new WeakReference<OsmdroidTrailII>(activity);

			this.tableName = tableName;
		}

		@Override
		public ArrayList<f_2> doInBackground(Void... unused)
		{

			ArrayList<f_2> thePoints = new ArrayList<f_2>();
			OsmdroidTrailII act = activity.get();
			if (act == null)
			{
				// An empty list is returned when the activity is gone. onPostExecute then returns
				// early as well.
				return thePoints;
			}

			Context context = act.getApplicationContext();

			SQLiteDatabase db = context.openOrCreateDatabase("waypointDb",
					Context.MODE_PRIVATE, null);
			// CREATE TABLE IF NOT EXISTS changes nothing when the table exists. It only guarantees
			// the SELECT below has a table, possibly empty.
			if (TrailListDialog.tableHasColumn(tableName, "Altitude", db,
					context))
			{
				db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
						+ " (Name TEXT, Lat REAL, Lng REAL, Altitude FLOAT);");
			} else
			{
				db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
						+ " (Name TEXT, Lat REAL, Lng REAL);");
			}
			int lat, lng;
			Cursor cursor = db
					.rawQuery("SELECT Name, Lat, Lng FROM " + tableName, null);

			// An empty table gives an empty list, so both polylines get no points.
			if (cursor.moveToFirst())
			{

				do
				{

					// Coordinates are stored as integer millionths of a degree, e.g. 40123456
					// becomes 40.123456.
					lat = (cursor.getInt(cursor.getColumnIndex("Lat")));
					lng = (cursor.getInt(cursor.getColumnIndex("Lng")));
					thePoints.add(new f_2((double) lat / (double) 1e6,
							(double) lng / (double) 1e6));

				} while (cursor.moveToNext());

			}
			cursor.close();
			return thePoints;

		}

		@Override
		public void onPostExecute(ArrayList<f_2> thePoints)
		{
			OsmdroidTrailII act = activity.get();
			// Skips drawing when the activity was collected or the task was cancelled. This avoids
			// touching a dead MapView.
			if (act == null || isCancelled())
			{
				return;
			}
			// 4 dp converted to pixels. The outline below is 1.5 times this width, so it shows as
			// a black border around the coloured line.
			float scaleFactor = DisplayUtils.dpToPx(4.0f, act);

			org.osmdroid.views.g.m outline = new o();
			outline.a(thePoints);

			outline.m().setColor(Color.BLACK);
			outline.m().setStrokeJoin(Paint.Join.ROUND);
			outline.m().setStrokeCap(Paint.Cap.ROUND);
			outline.m().setStrokeWidth(1.5f * scaleFactor);

			outline.m().setAntiAlias(true);
			outline.a(false);

			org.osmdroid.views.g.m line = new o();
			line.a(thePoints);

			line.m().setColor(act.randomTrailColor());
			line.m().setAntiAlias(true);
			line.m().setStrokeJoin(Paint.Join.ROUND);
			line.m().setStrokeCap(Paint.Cap.ROUND);
			line.m().setStrokeWidth(scaleFactor);

			line.a(false);

			// The outline is added before the line so the coloured line is drawn on top of it.
			// Reversing the order would hide the colour under black.
			act.mapView.getOverlays().add(outline);
			act.mapView.getOverlays().add(line);
			// Forces a redraw so the new overlays appear without waiting for the next map
			// movement.
			act.mapView.invalidate();

		}

	}

}
