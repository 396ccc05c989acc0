// Stand-in for the In-app Billing v3 helper's Purchase: the item bought and the developer payload
// sent with the purchase.
package app.billing.iab.util;

public class IabPurchase {
	private final String sku;
	private final String developerPayload;

	public IabPurchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
