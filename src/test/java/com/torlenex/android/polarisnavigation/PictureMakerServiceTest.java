/*
 * Checks the waypoint photo path and the coordinate stamp. The first test writes a noisy PNG where
 * the camera would and starts PictureActivity with the waypoint's extras. It then runs the service
 * the activity starts and expects the file rewritten in place at the same size and shown by the
 * activity's receiver. The second test reaches the private WaypointPhotoTask and the
 * coordinateFormat field by reflection to check the Ordnance Survey and UTM stamps.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureMakerServiceTest {

	@Test
	public void photoComesBackStampedInPlaceAndTheBroadcastArrives() throws Exception {
		// AsyncTasks run inline on the calling thread, so the stamping finishes inside
		// startCommand.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()); // one root, as on a device
		File dir = Environment.getExternalStoragePublicDirectory("Pictures/Polaris_Navigation/Waypoints/Waypoint_Photos");
		dir.mkdirs();
		File photo = new File(dir, "IMG_Camp.png");
		Bitmap noise = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		Random random = new Random(1);
		// A seeded Random(1) gives the same pixels on every run, and the 0xff000000 mask makes
		// each one opaque; random content means any stamped change shows up as different bytes.
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 150; y++) {
				noise.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
			}
		}
		try (FileOutputStream out = new FileOutputStream(photo)) {
			noise.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		byte[] before = Files.readAllBytes(photo.toPath());
		// The camera is handed this file through the app's FileProvider.
		assertEquals("content://com.torlenex.android.polarisnavigation.fileprovider/waypoint_photos/IMG_Camp.png", FileProvider.getUriForFile(
				RuntimeEnvironment.getApplication(), "com.torlenex.android.polarisnavigation.fileprovider", photo).toString());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureActivity.class)
				.putExtra("pathToPictureFile", photo.getPath()).putExtra("waypointLat", 51.5007292)
				.putExtra("waypointLng", -0.1246254).putExtra("waypointName", "Camp");
		PictureActivity activity = Robolectric.buildActivity(PictureActivity.class, intent).setup().get();
		// The activity only starts the service; the test runs the service itself with the Intent
		// it was given.
		Intent make = shadowOf(activity).getNextStartedService();
		Robolectric.buildService(PictureMakerService.class, make).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		// Changed bytes at the same path show that the photo was stamped in place.
		assertFalse(Arrays.equals(before, Files.readAllBytes(photo.toPath())));
		// The screen's own receiver takes the broadcast and shows the stamped file.
		ImageView shown = activity.findViewById(R.id.picture_holder);
		Bitmap stamped = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		assertEquals(200, stamped.getWidth());
		assertEquals(150, stamped.getHeight());
	}

	@Test
	public void gpsFixIsStampedInTheChosenGrid() throws Exception {
		PictureMakerService service = Robolectric.setupService(PictureMakerService.class);
		// WaypointPhotoTask is a nested class reached by its binary name; its String constructor
		// argument is not used by these checks.
		Class<?> taskClass = Class.forName(PictureMakerService.class.getName() + "$WaypointPhotoTask");
		java.lang.reflect.Constructor<?> make = taskClass.getDeclaredConstructor(String.class, PictureMakerService.class);
		make.setAccessible(true);
		Object task = make.newInstance("unused", service);
		java.lang.reflect.Method format = taskClass.getMethod("formatCoordinates", double.class, double.class);
		format.setAccessible(true);
		// coordinateFormat is set directly on the service and selects the grid that
		// formatCoordinates stamps.
		java.lang.reflect.Field setting = PictureMakerService.class.getDeclaredField("coordinateFormat");
		setting.setAccessible(true);

		// The Ordnance Survey's worked example TG 51409 13177, given as the GPS (WGS84) position.
		geo.LatLonPoint point = new geo.LatLonPoint(52.6575703, 1.7179215);
		point.convertDatum();
		setting.set(service, "osgr");
		String stamp = (String) format.invoke(task, point.getLatitude(), point.getLongitude());
		// The check stops at TG 5140, so the rounding of the last easting digit does not matter.
		assertTrue(stamp, stamp.startsWith("OSGS\n3131") && stamp.contains("TG 5140"));

		setting.set(service, "utm");
		// 42 N 15 E lies on the central meridian of UTM zone 33 (12 to 18 E), so the easting is
		// exactly the 500000 m false easting, and 4649776 is the northing in metres.
		stamp = (String) format.invoke(task, 42.0, 15.0);
		assertTrue(stamp, stamp.startsWith("UTM\n33") && stamp.contains("500000") && stamp.contains("4649776"));
	}
}
