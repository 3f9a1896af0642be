/*
 * Two HashMaps keyed by SKU, filled by IabHelper's inventory query; the getters return null for an
 * unknown SKU.
 */
package com.selvotra.fooding.iabutil;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the store lists and the purchases the user owns, each by SKU.
 */
public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public boolean hasDetails(String sku) {
		return mSkuMap.containsKey(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public void erasePurchase(String sku) {
		mPurchaseMap.remove(sku);
	}

	public void addPurchase(Purchase purchase) {
		// A later purchase with the same SKU replaces the earlier one.
		mPurchaseMap.put(purchase.getSku(), purchase);
	}

	void addSkuDetails(SkuDetails details) {
		// Adding details is limited to this package, and a duplicate SKU replaces the earlier
		// entry.
		mSkuMap.put(details.mSku, details);
	}
}
