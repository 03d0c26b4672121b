// Stand-in for the in-app billing store, which can't be had here. It answers unpaid: no product is owned and a purchase flow ends in a failure,
// unless a test's own call to approvePurchases lets the next purchases through. Product details
// come from catalogue.properties beside this class (sku.title, sku.price, sku.description).
package com.landato.liveplus.store;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class IabHelper {
	private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();
	private static boolean purchasesApproved = false;

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context) {
	}

	/**
	 * For tests only: approved purchases succeed and are owned from then on; false also forgets
	 * what was owned.
	 */
	public static void approvePurchases(boolean approved) {
		purchasesApproved = approved;
		if (!approved)
			owned.clear();
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		Inventory inventory = new Inventory();
		inventory.purchases.putAll(owned);
		if (querySkuDetails && moreSkus != null) {
			Properties catalogue = new Properties();
			InputStream in = IabHelper.class.getResourceAsStream("catalogue.properties");
			try {
				catalogue.load(in);
				in.close();
			} catch (IOException e) {
				throw new IabException("could not read the catalogue: " + e);
			}
			for (String sku : moreSkus) {
				if (catalogue.getProperty(sku + ".title") != null)
					inventory.skuDetails.put(sku, new SkuDetails(catalogue.getProperty(sku + ".title"),
							catalogue.getProperty(sku + ".price"), catalogue.getProperty(sku + ".description")));
			}
		}
		return inventory;
	}

	/**
	 * In this stub the listener is called at once, on the caller's thread. The in-app billing
	 * helper instead opens the store's purchase screen and reports later, through
	 * handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		if (!purchasesApproved) {
			listener.onIabPurchaseFinished(new IabResult(false, "the store stand-in takes no payment"), null);
			return;
		}
		Purchase purchase = new Purchase(sku, extraData);
		owned.put(sku, purchase);
		listener.onIabPurchaseFinished(new IabResult(true, "purchased " + sku), purchase);
	}
}
