/*
 * Parses the store's JSON once, keeping productId and price, and keeps the raw text for toString.
 */
package com.selvotra.fooding.iabutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details as the store lists them.
 */
public class SkuDetails {
	final String mSku;
	private final String mPrice;
	private final String mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		// An absent price reads as an empty string.
		mPrice = o.optString("price");
	}

	public String getPrice() {
		return mPrice;
	}

	@Override
	public String toString() {
		return "SkuDetails: " + mJson;
	}
}
