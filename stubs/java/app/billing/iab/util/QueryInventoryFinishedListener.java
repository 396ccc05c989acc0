// Stand-in for the In-app Billing v3 helper's QueryInventoryFinishedListener; the inventory is
// the list of owned purchases.
package app.billing.iab.util;

import java.util.List;

public interface QueryInventoryFinishedListener {
	void onQueryInventoryFinished(IabResult result, List<IabPurchase> owned);
}
