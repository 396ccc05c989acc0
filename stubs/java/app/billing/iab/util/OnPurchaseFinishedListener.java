// Stand-in for the In-app Billing v3 helper's OnIabPurchaseFinishedListener.
package app.billing.iab.util;

public interface OnPurchaseFinishedListener {
	void onIabPurchaseFinished(IabResult result, IabPurchase purchase);
}
