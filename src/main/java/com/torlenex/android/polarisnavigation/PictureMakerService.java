/*
 * Runs as a started service that stamps a waypoint photo and writes it out as a PNG.
 * onStartCommand reads the source path, display size and waypoint data from the intent, and the
 * coordinate format from preferences, then runs WaypointPhotoTask. That task loads the photo
 * scaled and rotated according to its EXIF data and draws the overlay onto a copy. On the main
 * thread it then chooses the output file and passes the bitmap to BitmapSaveTask. Both the failure
 * path and the save path end with a local "image_processing_complete" broadcast carrying a file
 * path, followed by stopSelf.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import geo.LatLonPoint;
import geo.OsGridReference;
import geo.coords.conversion.core.Angle;
import geo.coords.conversion.core.grid.MgrsCoord;
import geo.coords.conversion.core.grid.UtmCoord;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;

// The PictureMakerService draws the banner, the waypoint name, its coordinates and the
// date onto a waypoint photo and saves the result as a PNG file for PictureActivity.

public class PictureMakerService extends Service {

    /**
     * Loaded in onStartCommand; WaypointPhotoTask loads it again if it is still unset when the
     * task runs.
     */
    private SharedPreferences prefs;
    /**
     * Recognized values are "degrees", "degmin", "degminsec", "utm", "mgrs" and "osgr"; any other
     * value makes formatCoordinates return an empty string.
     */
    private String coordinateFormat = "degrees";
    private int screenWidth;
    private int screenHeight;
    private double waypointLat = -999;
    private double waypointLng = -999;
    private String waypointName;
    private String picturePath;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works through startService.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent starts no work, but the method still returns the redelivery flag.
        if (intent != null) {
            picturePath = intent.getStringExtra("pathToPictureFile");
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            coordinateFormat = prefs.getString("coordinate_pref", "degrees");
            screenWidth = intent.getIntExtra("screenWidth", 0);
            screenHeight = intent.getIntExtra("screenHeight", 0);
            waypointLat = intent.getDoubleExtra("waypointLat", -999);
            waypointLng = intent.getDoubleExtra("waypointLng", -999);
            waypointName = intent.getStringExtra("waypointName");

            // The task copies the waypoint and screen fields when it is created, so a later start
            // command does not change what a running task draws.
            WaypointPhotoTask task = new WaypointPhotoTask(picturePath, this);
            task.execute();
        }
        // If the process is killed before stopSelf, START_REDELIVER_INTENT makes the system
        // restart the service and deliver the same intent again.
        return START_REDELIVER_INTENT;
    }

    ////////////////////////////////////////////////////////////////////////////////////////

    private static class WaypointPhotoTask extends AsyncTask<Void, Integer, Bitmap> {
        /**
         * A strong reference; coordinateFormat and prefs are read from the service while the task
         * runs, not copied.
         */
        private PictureMakerService service;
        private Paint paint;
        private String filePath;
        private String waypointName;
        private double waypointLat;
        private double waypointLng;
        private int screenWidth;
        private int screenHeight;

        private WaypointPhotoTask(String filePath, PictureMakerService service) {
            this.service = service;
            this.filePath = filePath;
            this.waypointName = service.waypointName;
            this.waypointLat = service.waypointLat;
            this.waypointLng = service.waypointLng;
            this.screenWidth = service.screenWidth;
            this.screenHeight = service.screenHeight;
            paint = new Paint();
            // An alpha of 55 out of 255 draws the banner mostly transparent over the photo.
            paint.setAlpha(55);
        }

        /**
         * Reports the original source path, so PictureActivity shows the unmodified photo when no
         * stamped image was produced.
         */
        private void finishWithoutSave() {
            Intent notifyIntent = new Intent("image_processing_complete");
            notifyIntent.putExtra("file_path", filePath);
            LocalBroadcastManager.getInstance(service).sendBroadcast(notifyIntent);
            service.stopSelf();
        }

        /**
         * The y value is advanced before each line is drawn, so the first line's baseline sits one
         * font spacing below the y passed in.
         */
        public void drawMultilineText(Canvas canvas, Paint paint, String text, int x, int y) {
            int spacing = (int) paint.getFontSpacing();
            for (String line: text.split("\n"))
                canvas.drawText(line, x, y += spacing, paint);
        }

        /**
         * Builds a two-line latitude/longitude text, or a labeled grid reference, for the
         * service's current coordinate format. UTM, MGRS and OS grid conversion failures fall back
         * to plain degrees.
         */
        public String formatCoordinates(double lat, double lng) {
            String string = "";
            String latLabel = service.getResources().getString(R.string.latitude_label);
            String lngLabel = service.getResources().getString(R.string.longitude_label);
            // Location.convert returns text with colons, such as degrees:minutes:seconds for
            // FORMAT_SECONDS and degrees:minutes for FORMAT_MINUTES.
            if (service.coordinateFormat.equals("degminsec")) {
                string = latLabel + " " + Location.convert(lat, Location.FORMAT_SECONDS) + "\n" + lngLabel + " " + Location.convert(lng, Location.FORMAT_SECONDS);
            } else if (service.coordinateFormat.equals("degmin")) {
                string = latLabel + " " + Location.convert(lat, Location.FORMAT_MINUTES) + "\n" + lngLabel + " " + Location.convert(lng, Location.FORMAT_MINUTES);
            } else if (service.coordinateFormat.equals("degrees")) {
                // Rounds to six decimal places, e.g. 51.5007294 becomes round(51500729.4) / 1e6 =
                // 51.500729.
                double trunc = Math.round(lat * 1000000) / 1000000.0;
                double trunc2 = Math.round(lng * 1000000) / 1000000.0;
                string = latLabel + " " + trunc + "\u00b0" + "\n" + lngLabel + " " + trunc2 + "\u00b0";
            } else if (service.coordinateFormat.equals("utm")) {
                try {
                    Angle ll = Angle.fromDegrees(lat);
                    Angle ll2 = Angle.fromDegrees(lng);
                    // The MGRS conversion is used only for its zone, which then fixes the zone of
                    // the UTM result.
                    MgrsCoord utm = MgrsCoord.fromLatLon(ll, ll2);
                    UtmCoord utm_data = UtmCoord.fromLatLon(utm.zone, ll, ll2, false);
                    string = "UTM\n" + utm_data.toString();
                } catch (Exception ex) {
                    double trunc = Math.round(lat * 1000000) / 1000000.0;
                    double trunc2 = Math.round(lng * 1000000) / 1000000.0;
                    string = latLabel + " " + trunc + "\u00b0" + "\n" + lngLabel + " " + trunc2 + "\u00b0";
                }
            } else if (service.coordinateFormat.equals("mgrs")) {
                try {
                    Angle ll = Angle.fromDegrees(lat);
                    Angle ll2 = Angle.fromDegrees(lng);
                    MgrsCoord utm = MgrsCoord.fromLatLon(ll, ll2);
                    // Newlines in the MGRS text are removed so the whole reference draws on one
                    // line under its label.
                    string = "MGRS\n" + utm.toString().replace("\n", "");
                } catch (Exception ex) {
                    double trunc = Math.round(lat * 1000000) / 1000000.0;
                    double trunc2 = Math.round(lng * 1000000) / 1000000.0;
                    string = latLabel + " " + trunc + "\u00b0" + "\n" + lngLabel + " " + trunc2 + "\u00b0" + "\n(WGS84)";
                }

            } else if (service.coordinateFormat.equals("osgr")) {
                OsGridReference gridRef;
                boolean inUK;
                try {
                    // The WGS84 point is converted to the grid's datum before the grid reference
                    // is computed; an IllegalArgumentException is treated as a point outside the
                    // grid.
                    LatLonPoint wgs84 = LatLonPoint.fromWgs84(lat, lng);
                    wgs84.convertDatum();
                    gridRef = wgs84.toGridReference();
                    inUK = true;
                } catch (IllegalArgumentException e2) {
                    gridRef = null;
                    inUK = false;
                }
                if (inUK && gridRef != null) {
                    String easting = String.valueOf((int) (double) Math.round(gridRef.getEasting()));
                    String northing = String.valueOf((int) (double) Math.round(gridRef.getNorthing()));
                    String gridRef10 = gridRef.format(OsGridReference.Precision.TEN_DIGITS);
                    // The short form lists northing first, then easting, each rounded to whole
                    // units, followed by the ten-digit reference on its own line.
                    String shortGridRef = northing + ", " + easting;
                    string = "OSGS\n" + shortGridRef + "\n" + gridRef10;
                } else {
                    double trunc = Math.round(lat * 1000000) / 1000000.0;
                    double trunc2 = Math.round(lng * 1000000) / 1000000.0;
                    string = latLabel + " " + trunc + "\u00b0" + "\n" + lngLabel + " " + trunc2 + "\u00b0" + "\n(WGS84)";
                }
            }
            return string;
        }

        @Override
        public Bitmap doInBackground(Void... params) {
            // The longer display side caps both photo dimensions, e.g. 1080x1920 gives 1920.
            int targetSize = Math.max(screenWidth, screenHeight);
            int rotation = 0;
            try {
                // If the EXIF data cannot be read, rotation stays 0.
                rotation = readExifRotation(filePath);
            } catch (Exception ex) {
            }
            Bitmap srcBitmap = PictureActivity.loadScaledBitmap(filePath, rotation, targetSize);
            // A null here reaches onPostExecute, which then reports the original file without
            // saving.
            if (srcBitmap == null) {
                return null;
            }
            int height = srcBitmap.getHeight();
            int width = srcBitmap.getWidth();
            // The copy uses RGB_565, 16 bits per pixel with no alpha channel, so it cannot hold
            // transparency.
            Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(srcBitmap, 0, 0, null);
            Bitmap logo = BitmapFactory.decodeResource(service.getResources(), R.drawable.photo_banner);
            // The banner is a third of the photo width with a fixed aspect ratio. For width 1080
            // it is 359 wide and (int)(359 * 0.289) = 103 tall.
            Bitmap newLogo = Bitmap.createScaledBitmap(logo, (int) (width * 0.333), (int) ((int) (width * 0.333) * 0.2891566265060241), false);
            int right = (int) (width * .0505);
            int bottom = (int) (height * .0624);
            // The banner is anchored to the bottom-right corner. For a 1080x1920 photo, right is
            // 54 and bottom is 119, so it is drawn at x = 1080 - 27 - 359 = 694 and y = 1920 -
            // 29.75 - 103 = 1787.25.
            canvas.drawBitmap(newLogo, srcBitmap.getWidth() - (right / 2.0f) - newLogo.getWidth(), srcBitmap.getHeight() - (bottom / 4.0f) - newLogo.getHeight() , paint);

            // For height 1920, smallTextSize is 65 and largeTextSize is (int)(65 * 0.67) = 43; the
            // name uses the first and the coordinate lines use the second.
            int smallTextSize = (int) (height * .0343);
            int largeTextSize = (int) (smallTextSize * 0.67);
            Paint textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setAlpha(255);
            textPaint.setStrokeWidth(6.0f);
            textPaint.setTextSize(smallTextSize);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            // A black shadow offset by 6 pixels keeps the white text readable on light photos.
            textPaint.setShadowLayer(4.0f, 6.0f, 6.0f, Color.BLACK);

            // Reloads the preference when the service's field is unset, so formatCoordinates reads
            // a current format.
            if (service.prefs == null) {
                service.prefs = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());
                service.coordinateFormat = service.prefs.getString("coordinate_pref", "degrees");
            }
            Date date = new Date();
            // The date and time are formatted in the device locale's short style, at the moment of
            // processing.
            String shortDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);

            // The name is drawn with its baseline at (right, bottom), the top-left margin.
            canvas.drawText(waypointName, right, bottom, textPaint);
            textPaint.setTextSize(largeTextSize);
            String coordinateText = formatCoordinates(waypointLat, waypointLng);
            coordinateText = coordinateText + "\n" + shortDate;
            // With largeTextSize 43 the offset is 64, and drawMultilineText adds one font spacing
            // before each line, so the coordinates start below the name.
            int smallTextPosition = (int) (largeTextSize * 1.5);
            drawMultilineText(canvas, textPaint, coordinateText, right, bottom + smallTextPosition);

            return newBitmap;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            if (result == null) {
                finishWithoutSave();
                return;
            }
            // createPhotoFile also sets the service's picturePath, and returns null when storage
            // is not mounted or the folder cannot be made.
            File file = service.createPhotoFile(waypointName);
            // A source photo that is already in the waypoint photo folder is overwritten in place
            // instead of written to a new name.
            if (filePath.contains("Pictures/Polaris_Navigation/Waypoints/Waypoint_Photos/")) {
                try {
                    file = new File(filePath);
                } catch (Exception ex) {
                }
            }
            if (file == null) {
                finishWithoutSave();
                return;
            }
            // Failure to create the file here is ignored; the save task opens the file itself.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) { }
            }

            // Writing the PNG runs in a second background task, so onPostExecute does not block
            // the main thread.
            BitmapSaveTask task = new BitmapSaveTask(service, result, file);
            task.execute();

        }
    }


    /////////////////////////////////////////////////////////////////////////////////////

    private static class BitmapSaveTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * The strong field keeps the bitmap reachable for the task's lifetime, so the weak
         * reference is not cleared before doInBackground reads it.
         */
        private WeakReference<Bitmap> bitmapRef;
        private Bitmap bitmap;
        /**
         * Only a weak reference to the service is kept; if it has been collected, both the save
         * and the broadcast are skipped.
         */
        private WeakReference<PictureMakerService> serviceRef;
        private String filePath;

        public BitmapSaveTask(PictureMakerService service, Bitmap bitmap, File file) {
            serviceRef = new WeakReference<PictureMakerService>(service);
            bitmapRef = new WeakReference<Bitmap>(bitmap);
            this.bitmap = bitmap;
            filePath = file.getAbsolutePath();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            Bitmap bitmap = bitmapRef.get();
            if (bitmap == null) {
                return false;
            }
            PictureMakerService service = serviceRef.get();
            if (service == null) {
                return false;
            }
            boolean success;
            try {
                FileOutputStream fout = new FileOutputStream(filePath);
                try {
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
                    fout.flush();
                } finally {
                    fout.close();
                }
                success = true;
            } catch (FileNotFoundException e) {
                // A path that cannot be opened for writing returns false directly, without
                // reaching the success assignment.
                return false;
            } catch (IOException e) {
                success = false;
            }
            return success;
        }

        @Override
        public void onPostExecute(Boolean result) {
            PictureMakerService service = serviceRef.get();
            if (service == null) {
                return;
            }
            // The broadcast is sent whether or not the save succeeded, always with the output
            // path.
            Intent notifyIntent = new Intent("image_processing_complete");
            notifyIntent.putExtra("file_path", filePath);
            LocalBroadcastManager.getInstance(service).sendBroadcast(notifyIntent);

            service.stopSelf();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////


    private static int readExifRotation(String filePath) {
        int orientation = -1;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                default:
                    orientation = 0;
            }
        } catch (IOException ex) {
            orientation = -1;
            Log.e("Photo EXIF", "Unable to get image exif orientation", ex);
        }
        return orientation;
    }


    /**
     * Builds the output path in the public Pictures/Polaris_Navigation/Waypoints/Waypoint_Photos
     * folder, e.g. IMG_Summit.png for the waypoint "Summit". Waypoints with the same name map to
     * the same file.
     */
    private File createPhotoFile(String waypointName) {

        boolean mExternalStorageAvailable;
        String state = Environment.getExternalStorageState();
        // If external storage is not mounted, the method returns null and the caller falls back to
        // finishWithoutSave.
        mExternalStorageAvailable = state.equals(Environment.MEDIA_MOUNTED);
        File file = null;
        if (mExternalStorageAvailable) {
            File storageDir = new File(Environment.getExternalStoragePublicDirectory("Pictures/Polaris_Navigation/Waypoints/"), "Waypoint_Photos");
            if (!storageDir.exists()) {
                boolean success = storageDir.mkdirs();
                // If the folder cannot be created, the method returns null without setting
                // picturePath.
                if (!success) {
                    Log.d("Waypoint_Photos", "failed to create directory");
                    return null;
                }
            }

            file = new File(storageDir.getPath() + File.separator +"IMG" + "_" + waypointName  + ".png");
            picturePath = file.getAbsolutePath();
        }
        return file;
    }

    @Override
    public void onCreate() {
    }
}
