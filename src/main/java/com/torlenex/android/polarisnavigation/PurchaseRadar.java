/*
 * Sells and shows the state of a one-time in-app item on a buy screen. onCreate applies the saved
 * language, loads a stored purchased flag and starts billing setup. The setup listener then
 * queries owned items, and the inventory listener updates the flag and the buy button. A button
 * click launches the purchase flow, whose result comes back through onActivityResult to the helper
 * and then to the purchase listener, which saves the flag. All four nested classes act on the
 * activity through the reference they are given.
 */
package com.torlenex.android.polarisnavigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.billing.iab.util.IabHelper;
import app.billing.iab.util.IabPurchase;
import app.billing.iab.util.IabResult;
import app.billing.iab.util.OnPurchaseFinishedListener;
import app.billing.iab.util.QueryInventoryFinishedListener;

import java.util.List;
import java.util.Locale;

public class PurchaseRadar extends Activity {
	
	/**
	 * Set to null in onDestroy; every callback checks for null first, so results that arrive after
	 * destruction are ignored.
	 */
	IabHelper purchaseHelper;
	
	/**
	 * Starts from the stored preference and is only ever set to true here, never back to false.
	 */
	boolean purchased = false;
	
	String logTag = "tag";
	
	QueryInventoryFinishedListener gotInventoryListener = new InventoryListener(this);

	
	OnPurchaseFinishedListener	purchaseFinishedListener = new PurchaseListener(this);
	
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// The language is applied before setContentView, so the layout is built afterwards.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String currentLanguage = prefs.getString("language_pref", "system");
        LanguageConfigurator localeApplier = new LanguageConfigurator(this);
		localeApplier.applyLanguage(currentLanguage);

        
        setContentView(R.layout.purchase_layout);
        
        // Loads the stored flag before billing setup, so a purchase already saved locally counts
        // even if the inventory query fails.
        loadPurchaseState();
        
        // The compare button is made visible only when the default locale's language is "en"; for
        // any other language it keeps its layout visibility.
        String appLanguage = Locale.getDefault().getLanguage();
        if (appLanguage.equals("en")) {
        	Button b = (Button)findViewById(R.id.compare);
        	b.setVisibility(View.VISIBLE);
        }
        
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAO" + "CAQ8AMIIBCg";
		purchaseHelper = new IabHelper(this, base64EncodedPublicKey);
		purchaseHelper.enableDebugLogging(false);
		

		Log.d(logTag, "Starting setup.");
		// Setup runs asynchronously; SetupFinishedListener continues the chain with the inventory
		// query.
		purchaseHelper.startSetup(new SetupFinishedListener(this));
	}
	
	public void compareApps (View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://navigation-apps.example/Polaris_Navigation_GPS.html"));
        startActivity(intent);		
	}

	public void onDestroy() {
        super.onDestroy();

        Log.d(logTag, "Destroying helper.");
        if (purchaseHelper != null) {
        	purchaseHelper.dispose();
        	purchaseHelper = null;
        }
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(logTag, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Once the helper is disposed, the result is dropped rather than passed to super.
		if (purchaseHelper == null) return;

		// Pass on the activity result to the helper for handling
		if (!purchaseHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			Log.d(logTag, "onActivityResult handled by IABUtil.");
		}
	}

	public void onUpgradeAppButtonClicked(View arg0) {
		Log.d(logTag, "Upgrade button clicked; launching purchase flow for upgrade.");

		String SKUvalue = "tinea_umbrum";
		String sSKUpub = "8rbx0YAv3qq";
		// This concatenated string is sent as the purchase payload. isUpgradePurchase rebuilds the
		// same string to check it, so the two must stay identical.
		String SKU = new StringBuilder().append(SKUvalue).append(sSKUpub).toString();

		// "radar_001" is the item ID that both listeners check for.
		purchaseHelper.launchPurchaseFlow(this, "radar_001", 2181964, purchaseFinishedListener, SKU);
	}
	
	void showError(String message) {
		Log.e(logTag, "**** TrivialDrive Error: " + message);
		showAlert("Error: " + message);
	}

	public void updateBuyButton() {
		TextView buyButton = (TextView) findViewById(R.id.buy_button);
		// For example, purchased true shows "Purchased" and disables the button 1300 ms later,
		// while false shows "Buy" and leaves the button's enabled state unchanged.
		String text = purchased ? "Purchased" : "Buy";
		buyButton.setText(text);
		if (purchased) {
			Handler h = new Handler();
			h.postDelayed(new BuyButtonResetTask(this), 1300);
		}

	}
	
	/**
	 * True only when the purchase's developer payload exactly equals the string built in
	 * onUpgradeAppButtonClicked.
	 */
	boolean isUpgradePurchase(IabPurchase purchase) {
		String SKUvalue = "tinea_umbrum";
		String sSKUpub = "8rbx0YAv3qq";
		String SKU = new StringBuilder().append(SKUvalue).append(sSKUpub).toString();
		if (purchase.getDeveloperPayload().equals(SKU)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	void savePurchaseState() {
		SharedPreferences prefs = getSharedPreferences("purchase_pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Writes true whatever the field holds, because it is called only after a verified
		// purchase.
		editor.putBoolean("appIsPurchased", true);
		editor.commit();
		Log.d(logTag, new StringBuilder().append("Saved data: App Is Purchased = ").append(String.valueOf(purchased)).toString());
	}

	void showAlert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(logTag, "Showing alert dialog: " + message);
		bld.create().show();
	}
	
	void loadPurchaseState() {
		SharedPreferences prefs = getSharedPreferences("purchase_pref", MODE_PRIVATE);
		// Defaults to false when nothing has been saved yet.
		purchased = prefs.getBoolean("appIsPurchased", false);
	}

	/** Once billing is set up, asks which items are owned. */
	static class SetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {
		private final PurchaseRadar screen;

		SetupFinishedListener(PurchaseRadar screen) {
			this.screen = screen;
		}

		public void onIabSetupFinished(IabResult result) {
			Log.d(screen.logTag, "Setup finished.");
			if (result.isFailure()) {
				screen.showError("Problem setting up in-app billing: " + result);
				return;
			}
			// Guards against the activity having been destroyed while setup was running.
			if (screen.purchaseHelper == null) return;
			screen.purchaseHelper.queryInventoryAsync(screen.gotInventoryListener);
		}
	}

	/** Marks the radar purchased when an owned item carries this app's payload. */
	static class InventoryListener implements QueryInventoryFinishedListener {
		private final PurchaseRadar screen;

		InventoryListener(PurchaseRadar screen) {
			this.screen = screen;
		}

		public void onQueryInventoryFinished(IabResult result, List<IabPurchase> owned) {
			if (screen.purchaseHelper == null) return;
			if (result.isFailure()) {
				screen.showError("Failed to query inventory: " + result);
				return;
			}
			// A single owned item with a matching ID and payload is enough. If none matches, the
			// flag stays as it was loaded.
			for (IabPurchase purchase : owned) {
				if ("radar_001".equals(purchase.getSku()) && screen.isUpgradePurchase(purchase)) {
					screen.purchased = true;
				}
			}
			screen.updateBuyButton();
		}
	}

	/** Saves a finished radar purchase; any failure is shown to the user. */
	static class PurchaseListener implements OnPurchaseFinishedListener {
		private final PurchaseRadar screen;

		PurchaseListener(PurchaseRadar screen) {
			this.screen = screen;
		}

		public void onIabPurchaseFinished(IabResult result, IabPurchase purchase) {
			if (screen.purchaseHelper == null) return;
			if (result.isFailure()) {
				screen.showError("Error purchasing: " + result);
				return;
			}
			// The payload is checked before the item ID, so a matching payload on another item is
			// ignored without an error.
			if (!screen.isUpgradePurchase(purchase)) {
				screen.showError("Error purchasing. Authenticity verification failed.");
				return;
			}
			if ("radar_001".equals(purchase.getSku())) {
				screen.purchased = true;
				screen.savePurchaseState();
				screen.updateBuyButton();
			}
		}
	}

	/** After "Purchased" has been shown, the buy button is disabled: the item is owned. */
	static class BuyButtonResetTask implements Runnable {
		private final PurchaseRadar screen;

		BuyButtonResetTask(PurchaseRadar screen) {
			this.screen = screen;
		}

		public void run() {
			// The view is looked up when the task runs, on the handler's thread after the delay.
			screen.findViewById(R.id.buy_button).setEnabled(false);
		}
	}

}
