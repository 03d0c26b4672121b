// Stand-in for the in-app billing store, which can't be had here.
package com.landato.liveplus.store;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

	/**
	 * Null when the product is not owned.
	 */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/**
	 * Null when the catalogue lacks the product or its details were not asked for.
	 */
	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}
}
