/*
 * Starts the app from the launch intent that the package manager resolves from the manifest,
 * clicks Agree on the first screen and checks that the main menu starts next. It saves a picture
 * of each screen along the way. snapshot measures and lays out the window's decor view at a fixed
 * 480 × 800 pixels and draws it into a bitmap, which the native graphics mode renders with real
 * pixels before it is written as a PNG.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program as Android does: the launcher activity from the manifest, Agree, then the
 * main menu. Writes a PNG of each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// The launcher class is read from the resolved intent rather than named, so the test
		// follows whatever the manifest declares.
		Intent launch = pm.getLaunchIntentForPackage("com.torlenex.android.polarisnavigation");
		Activity rationale = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		snapshot(rationale, "1-rationale");

		rationale.findViewById(R.id.agree).performClick();
		Intent next = shadowOf(rationale).getNextStartedActivity();
		assertEquals(PolarisMenuScreen.class.getName(), next.getComponent().getClassName());
		Activity menu = Robolectric.buildActivity(PolarisMenuScreen.class, next).setup().get();
		snapshot(menu, "2-menu");
	}

	/**
	 * Measuring with EXACTLY specs and then laying out forces 480 × 800 whatever the emulated
	 * display size; draw needs both steps done first.
	 */
	static void snapshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// An existing directory is fine here; if it cannot be created, opening the stream below
		// throws instead.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
