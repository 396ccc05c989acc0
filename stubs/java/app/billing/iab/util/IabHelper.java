// Stand-in for Google Play In-app Billing v3's IabHelper. There is no Play store here: setup
// succeeds, nothing is owned and every purchase fails as unavailable, so the app stays unpaid.
// Only a test may set "owned" to play a paid user.
package app.billing.iab.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	/** The purchase the store reports as owned; null (unpaid) unless a test sets it. */
	public static IabPurchase owned;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		List<IabPurchase> purchases = new ArrayList<IabPurchase>();
		if (owned != null) purchases.add(owned);
		listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refreshed."), purchases);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnPurchaseFinishedListener listener, String developerPayload) {
		if (owned == null) {
			listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_UNAVAILABLE, "Billing unavailable"), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"), owned);
		}
	}

	/** No purchase screen is ever started, so no result is the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
