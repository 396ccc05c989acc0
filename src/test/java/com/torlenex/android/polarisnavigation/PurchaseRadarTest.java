/*
 * Drives the purchase screen under Robolectric. With nothing bought, its button reads Buy. A click
 * only raises a dialog, leaving both the label and the appIsPurchased flag in the purchase_pref
 * preferences unchanged.
 */
package com.torlenex.android.polarisnavigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseRadarTest {

	@Test
	public void unpaidShowsBuyAndAFailedPurchaseIsNotSaved() {
		PurchaseRadar screen = Robolectric.buildActivity(PurchaseRadar.class).setup().get();
		TextView buy = (TextView) screen.findViewById(R.id.buy_button);
		assertEquals("Buy", buy.getText().toString());

		// This click is the failed-purchase path: a dialog must appear, yet the label still reads
		// Buy afterwards.
		buy.performClick();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Buy", buy.getText().toString());
		// Reading with default false means the check passes only if nothing wrote true to the
		// flag.
		assertFalse(screen.getSharedPreferences("purchase_pref", Context.MODE_PRIVATE).getBoolean("appIsPurchased", false));
	}
}
