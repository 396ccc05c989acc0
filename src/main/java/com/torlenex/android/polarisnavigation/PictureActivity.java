/*
 * Shows a waypoint photo after a background service has stamped it with waypoint details. onCreate
 * checks the source file, then takes one of two paths: it starts PictureMakerService with the
 * path, display size and waypoint data and shows a blocking spinner, or, when a finished picture
 * is already known, it decodes that picture straight into the image view. The service reports
 * completion with a local "image_processing_complete" broadcast that carries "file_path".
 * PictureCompleteReceiver is registered only while the activity is resumed; it records the path,
 * marks the picture complete, dismisses the spinner and shows the image. loadScaledBitmap is a
 * static helper that the service also calls to load and rotate the source photo.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;

public class PictureActivity extends Activity {

    /**
     * Starts as the source photo path and is replaced by the path the receiver reports, so a
     * recreated activity shows the stamped file.
     */
    private String picturePath = null;
    /**
     * Decides what onCreate does: false starts processing, true only displays picturePath.
     */
    private boolean pictureComplete = false;
    /**
     * -999 means no latitude was supplied; the value is passed on to the service unchanged.
     */
    private double waypointLat = -999;
    private double waypointLng = -999;
    private String waypointName = "";
    private ProgressDialog progressDialog;
    private PictureCompleteReceiver receiver;

    public void goBack(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        picturePath = intent.getStringExtra("pathToPictureFile");
        File check_file = new File(picturePath);

        // A missing file, or one shorter than 5000 bytes, is not treated as a usable photo, so the
        // activity closes before building any UI.
        if (!check_file.exists() || check_file.length() < 5000) {
            finish();
            return;
        }

        waypointLat = intent.getDoubleExtra("waypointLat", -999.0);
        waypointLng = intent.getDoubleExtra("waypointLng", -999.0);
        waypointName = intent.getStringExtra("waypointName");
        // The intent may already mark the picture as finished; saved state below can still
        // override this.
        pictureComplete = intent.getBooleanExtra("picture_complete", false);

        //set up the progress dialog
        progressDialog = new ProgressDialog(this, android.R.style.Theme_Holo_Light_Dialog);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle(getString(R.string.app_name));
        // Because the dialog is not cancelable, a single Back press cannot close it; the key
        // listener below gives the only way out.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.writing_picture_file));
        // The listener counts Back presses and, on the eighth (i > 7), dismisses and drops the
        // dialog; returning false leaves each key event unhandled.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            int i = 0;
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    i++;
                    if (i > 7) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) { }
                        progressDialog = null;
                    }
                }
                return false;
            }
        });

        //Set up the receiver for the photo creation task
        receiver = new PictureCompleteReceiver(this, progressDialog);

        // Saved state takes precedence over the intent. For example, after a rotation the stamped
        // file's path and the true flag replace the original extras, so the photo is not processed
        // again.
        if (savedInstanceState != null) {
            pictureComplete = savedInstanceState.getBoolean("picture_complete", false);
            picturePath = savedInstanceState.getString("pathToPictureFile");
        }

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // requestWindowFeature has to run before setContentView for the no-title feature to take
        // effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_picture_sharing);

        // A restored bundle without a path leaves the layout empty and starts no work.
        if (picturePath == null) {
            return;
        }

        if (!pictureComplete) {
            //start the PictureMakerService in the background
            Intent pictureIntent = new Intent(this, PictureMakerService.class);
            pictureIntent.putExtra("pathToPictureFile", picturePath);

            // The full display size goes to the service, which caps the decoded photo at the
            // larger side, e.g. 1080x1920 gives 1920.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            pictureIntent.putExtra("screenWidth", width);
            pictureIntent.putExtra("screenHeight", height);
            pictureIntent.putExtra("waypointLat", waypointLat);
            pictureIntent.putExtra("waypointLng", waypointLng);
            pictureIntent.putExtra("waypointName", waypointName);

            // The service works asynchronously; the result arrives later through the receiver, not
            // as a return value.
            startService(pictureIntent);

            //Present the "Writing picture to file" message to the user
            try {
                // The dialog is null once the Back-key escape has run; errors from showing it are
                // ignored.
                if (progressDialog != null) {
                    progressDialog.show();
                    // The window background is replaced only after show(), when the dialog's
                    // window is in use.
                    progressDialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent_background);
                }
            } catch (Exception e) {
            }

        } else {
            //Do this if we are returning from a pause or rotation
            Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
            // The finished file is decoded at full size, without the scaling that loadScaledBitmap
            // applies.
            ImageView imageHolder = (ImageView) findViewById(R.id.picture_holder);
            imageHolder.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Dismissing here keeps the dialog from outliving the activity's window; errors from a
            // dialog that is already detached are ignored.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) { }
        progressDialog = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering mirrors onResume, so broadcasts sent while the activity is paused are not
        // received.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver listens only for the action name that PictureMakerService sends.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("image_processing_complete"));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores exactly the two values that onCreate reads back from a non-null bundle.
        savedInstanceState.putBoolean("picture_complete", pictureComplete);
        savedInstanceState.putString("pathToPictureFile", picturePath);
    }

    /**
     * Decodes the file in two passes: first only its dimensions, then the pixels at a power-of-two
     * sample size, then rotates by the given degrees. It returns null if the first pass fails.
     */
    public static Bitmap loadScaledBitmap(String filePath, int rotation, int targetSize) {
        File file = new File(filePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        int scale = 1;
        // With inJustDecodeBounds set, decodeStream fills outWidth and outHeight without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        Bitmap bitmap = null;
        try {
            FileInputStream fin = new FileInputStream(file);
            BitmapFactory.decodeStream(fin, null, options);
            fin.close();

            if (options.outHeight > targetSize || options.outWidth > targetSize) {
                // The exponent is the rounded log base 0.5 of the size ratio. For targetSize 1920
                // and a 4000x3000 photo, fraction is 0.48, the log is about 1.06 and rounds to 1,
                // so scale is 2; an 8000-pixel side gives about 2.06, so scale is 4.
                double fraction = targetSize / (double) Math.max(options.outHeight, options.outWidth);
                scale = (int) Math.pow(2, (int) Math.round(Math.log(fraction) / Math.log(0.5)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        FileInputStream fin = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // inSampleSize 2 keeps every second pixel in each direction, so a 4000x3000 photo
            // decodes at 2000x1500.
            opts.inSampleSize = scale;
            fin = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(fin, null, opts);

            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);

            // The rotation is applied by building a new rotated copy of the decoded bitmap.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

            fin.close();
            return bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
            // On a failure here the method returns whatever was decoded so far, which may be null
            // or not yet rotated.
            return bitmap;
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (Exception e) { }
        }
    }


    /////////////////////////////////////////////////////////////////////

    private static class PictureCompleteReceiver extends BroadcastReceiver {

        /**
         * Weak references keep a pending receiver from holding a destroyed activity or its dialog
         * in memory. If the activity has been collected, the broadcast is ignored.
         */
        private WeakReference<PictureActivity> activityRef;
        private WeakReference<ProgressDialog> dialogRef;

        /**
         * Holds the dialog that existed when onCreate ran; if the Back-key escape later drops the
         * activity's field, this reference can still point to that dialog.
         */
        private PictureCompleteReceiver(PictureActivity activity, ProgressDialog dialog) {
            activityRef = new WeakReference<PictureActivity>(activity);
            dialogRef = new WeakReference<ProgressDialog>(dialog);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            PictureActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // The dialog reference may be empty if the dialog was never created or has been
            // collected; dismissal is then skipped.
            ProgressDialog progressDialog = dialogRef.get();

            String filePath = intent.getStringExtra("file_path");
            // Writing the outer fields directly means onSaveInstanceState will store the finished
            // path and flag.
            activity.pictureComplete = true;
            activity.picturePath = filePath;
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) { }
            }

            // The reported path is decoded without scaling. When processing failed, it is the
            // original photo path.
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            ImageView imageHolder = (ImageView) activity.findViewById(R.id.picture_holder);
            imageHolder.setImageBitmap(bitmap);

        }
    }




}
