/*
 * Opens FontSizeSlider's dialog over a menu activity and checks three things: the seek bar echoes
 * its value, arrow visibility is reported through the callback, and the chosen title size is saved
 * to default preferences once the dialog is dismissed.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FontSizeSliderTest {

	@Test
	public void sliderSetsTitleSizeHidesArrowAtMinimumAndSavesOnDismiss() {
		Activity activity = Robolectric.buildActivity(PolarisMenuScreen.class).setup().get();
		TextView title = new TextView(activity);
		final boolean[] arrowVisible = {true};
		// One TextView is passed for both title arguments, and the lambda records each visibility
		// the slider reports.
		new FontSizeSlider(activity, visible -> arrowVisible[0] = visible, title, title, null, null).showFontSizeDialog();
		Dialog dialog = ShadowDialog.getLatestDialog();
		SeekBar seekBar = dialog.findViewById(R.id.seekbar);
		assertEquals(100, seekBar.getProgress()); // default 20 dip

		seekBar.setProgress(50);
		// The report view shows the raw progress value.
		assertEquals("50", ((TextView) dialog.findViewById(R.id.report)).getText().toString());
		// Progress 0 is the bottom of the range, where the callback is expected to report false.
		seekBar.setProgress(0);
		assertFalse(arrowVisible[0]);
		dialog.dismiss();
		// Idling the main looper runs work posted by the dismiss, including the write to
		// "map_title_font_size".
		shadowOf(Looper.getMainLooper()).idle();
		// The minimum progress is expected to be stored as 6.8.
		assertEquals(6.8f, PreferenceManager.getDefaultSharedPreferences(activity).getFloat("map_title_font_size", 0), 0);
	}
}
