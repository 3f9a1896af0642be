// Stand-in for Google Play's billing service (a billing service; not rebuilt here). It lists the
// catalogue it is made with, holds only the purchases a test's own call gives it, and answers every
// buy intent "user cancelled" unless a test's own call makes it sell; a sold purchase carries the
// signature that call gives, and the game still checks it. The host registers it for bindService.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInBillingService extends IInAppBillingService.Stub {

	private final Context mContext;
	private final Map<String, String> mCatalogue;
	// purchase token to {purchase JSON, signature}
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	private String mSaleSignature;

	public StandInBillingService(Context context, Map<String, String> catalogue) {
		mContext = context;
		mCatalogue = catalogue;
	}

	/** A test's own call: the user owns this purchase. */
	public synchronized void givePurchase(String purchaseJson, String signature) throws JSONException {
		mOwned.put(new JSONObject(purchaseJson).getString("purchaseToken"), new String[] {purchaseJson, signature});
	}

	/** A test's own call: from now on buy intents sell, with purchases signed by this signature. */
	public synchronized void sellWithSignature(String signature) {
		mSaleSignature = signature;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (mCatalogue.containsKey(sku)) {
					details.add(new JSONObject().put("productId", sku).put("type", type).put("price", mCatalogue.get(sku)).toString());
				}
			}
		} catch (JSONException exception) {
			return response(6);
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (mSaleSignature == null) {
			return response(1);
		}
		if (!mCatalogue.containsKey(sku)) {
			return response(4);
		}
		String token = UUID.randomUUID().toString();
		String purchaseJson;
		try {
			purchaseJson = new JSONObject().put("packageName", packageName).put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
		} catch (JSONException exception) {
			return response(6);
		}
		mOwned.put(token, new String[] {purchaseJson, mSaleSignature});
		// What the store's buy screen hands back when it finishes.
		Intent result = new Intent();
		result.putExtra("RESPONSE_CODE", 0);
		result.putExtra("INAPP_PURCHASE_DATA", purchaseJson);
		result.putExtra("INAPP_DATA_SIGNATURE", mSaleSignature);
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, result, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> purchases = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] owned : mOwned.values()) {
			purchases.add(owned[0]);
			signatures.add(owned[1]);
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? 0 : 8;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
