/*
 * Wraps in-app billing for a Unity game. The constructor starts the helper's setup, and its
 * callback queries the inventory for the given SKUs and stores it; price and ownership lookups
 * then read that stored inventory. Purchases started with purchaseSku finish in a listener that
 * records the purchase locally and tells the Unity PurchaseManager object whether it completed,
 * was cancelled or failed. The hosting activity must route its results through purchaseResult for
 * that listener to fire. Consumption removes the purchase from the stored inventory once the store
 * confirms it.
 */
package com.selvotra.fooding;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.selvotra.fooding.iabutil.IabHelper;
import com.selvotra.fooding.iabutil.IabResult;
import com.selvotra.fooding.iabutil.Inventory;
import com.selvotra.fooding.iabutil.Purchase;
import com.selvotra.fooding.iabutil.StringXORer;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class BillingManager {
	// Decoded together with the key passed to the constructor to get the billing public key.
	private final String BASE64_PUBLIC_KEY = "Qm9ka2luIFZhbiBIb3JuIEhvb3MtRm9vIFNuaW1tIEhvdC1TaG90IFN1bm55IEppbSBTaGFkcmFjayBCbGlua2V5IFN0dWZmeSBTdGlua2V5IFB1dHQtUHV0dCBNb29uIEZhY2UgTWFydmluIE+SR3JhdmVsIEJhbGxvb24gRmFjZSBaaWdneSBTb2dneSBNdWZmIEJ1ZmZhbG8gQmlsbCBCaWZmYWxvIEJ1ZmYgU25lZXB5IFdlZXB5IFdlZWQgUGFyaXMgR2FydGVycyBIYXJyaXMgVHdlZWQgU2lyIE1pY2hhZWwgQ2FybWljaGFlbCBadXR0IE9saXZlciBCb2xpdmVyIEJ1dHQgWmFuemliYXIgQnVjay1CdWNrIE1jRmF0ZQ==";
	
	
	private static final String UNITY_OBJECT_NAME = "PurchaseManager";
	
	private static final String TAG = "RI Billing";
	private IabHelper mHelper;
	/**
	 * Set only after a successful inventory query, so getSkuPrice returns an empty string until
	 * the data arrives.
	 */
	private boolean mSkuInfoLoaded = false;
	/**
	 * Local copy of the store inventory, kept in step by the purchase and consume listeners so
	 * ownership checks need no new query.
	 */
	private Inventory mInventory;
	private Activity mContext;

	// Request code for the purchase flow
	static final int RC_REQUEST = 10001;


	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			// On failure the flag stays false and mInventory is left as it was, so price lookups
			// keep returning empty strings.
			if (result.isFailure()) {
				Log.d(TAG, "Failed to query inventory: " + result);
				return;
			} else {
				Log.d(TAG, "Query inventory was successful.");
				mInventory = inventory;
				mSkuInfoLoaded = true;
				Log.d(TAG, "Initial inventory query finished.");
			}
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
				// Removing the SKU makes getSkuOwned false again, so the same item can be bought
				// and consumed again.
				mInventory.erasePurchase(purchase.getSku());
			} else {
				Log.d(TAG, "Error while consuming: " + result);
			}
			Log.d(TAG, "End consumption flow.");
		}
	};
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			if (result.isFailure()) {
				// Response 1 is the billing cancel code, reported on its own so Unity can tell a
				// dismissed dialog from a real error.
				if (result.getResponse() == 1) {
					Log.d(TAG, "User cancelled purchase: " + result);
					UnityPlayer.UnitySendMessage( UNITY_OBJECT_NAME, "PurchaseCancelled", purchase.getSku() );
				} else {
					Log.d(TAG, "Error purchasing: " + result);
					// Unity receives the result message followed by the numeric response in
					// brackets.
					UnityPlayer.UnitySendMessage( UNITY_OBJECT_NAME, "PurchaseFailed", (result.getMessage() + " (" + result.getResponse() + ")") );
				}
				return;
			}
			else {
				Log.d(TAG, "Purchase successful.");
				// Recording the purchase locally lets getSkuOwned and consumeSku see it at once.
				mInventory.addPurchase(purchase);
				UnityPlayer.UnitySendMessage( UNITY_OBJECT_NAME, "PurchaseCompleted", purchase.getSku() );
			}
		}
	};
	
	public BillingManager(Activity context, ArrayList<String> skuList, String xorKey) {
		mContext = context;
		// The key is rebuilt at run time from the embedded string and xorKey before the helper is
		// created.
		mHelper = new IabHelper(mContext, StringXORer.decode(xorKey, BASE64_PUBLIC_KEY));
		// debug logging stays off
		mHelper.enableDebugLogging(false);
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(TAG, "Problem setting up in-app billing: " + result);
					return;
				} else {
					Log.d(TAG, "Setup successful. Querying inventory.");
					// The inventory query starts only after setup succeeds, and skuList names the
					// items whose details getSkuPrice reads later.
					mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
				}
			}
		});
	}
	
	public boolean getSkuInfoLoaded() {
		
		return mSkuInfoLoaded;
	}
	
	public void purchaseSku(String sku) {
		mHelper.launchPurchaseFlow(mContext, sku, RC_REQUEST, mPurchaseFinishedListener);
	}
	
	/**
	 * Must be called from the activity's onActivityResult and returns the helper's boolean for
	 * that result.
	 */
	public boolean purchaseResult(int requestCode, int resultCode, Intent data) {
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	public String getSkuPrice(String sku) {
		String result = "";
		// Checking the flag first avoids reading mInventory before the query fills it, and SKUs
		// without details also give the empty string.
		if (mSkuInfoLoaded && mInventory.hasDetails(sku)) {
			result = mInventory.getSkuDetails(sku).getPrice();
		}
		
		return result;
	}
	
	public boolean getSkuOwned(String sku) {
		return mInventory.hasPurchase(sku);
	}
	
	public void consumeSku(String sku) {
		// Only owned SKUs are consumed; the outcome arrives later in mConsumeFinishedListener.
		if (getSkuOwned(sku)) {
			mHelper.consumeAsync(mInventory.getPurchase(sku), mConsumeFinishedListener);
		}
	}
}
