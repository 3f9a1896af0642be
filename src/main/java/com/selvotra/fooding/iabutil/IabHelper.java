/*
 * Keeps the bound billing service in mService, which startSetup sets once the connection comes up.
 * Inventory queries, purchases and consumption all call through it, so setup must have reported
 * success first. Queries and consumption each run on a new thread and post their listener call
 * through mMainHandler to the main looper. A purchase keeps its request code, SKU and listener in
 * fields from launchPurchaseFlow until handleActivityResult. Purchase JSON from the service goes
 * through verifyPurchase against the public key before it is reported as good.
 */
package com.selvotra.fooding.iabutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service, version 3. Setup binds the service; queries and
 * consumption run off the main thread and report on it; the purchase flow starts the store's buy
 * intent for result and finishes in handleActivityResult. Every purchase the store reports must
 * carry a valid signature (SHA1withRSA over its JSON) under the public key.
 */
public class IabHelper {
	/**
	 * These are the store's response codes, and IabResult treats zero as its only success.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The helper's own failures use negative codes, which keeps them apart from the store's codes
	 * above.
	 */
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	private static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Worker threads hand their results to this handler, so query and consume listeners run on the
	 * main looper.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Null until onServiceConnected and again after a disconnect; every call through it assumes
	 * setup has connected.
	 */
	private IInAppBillingService mService;

	/**
	 * State of the purchase flow in progress: a new launch overwrites it, and handleActivityResult
	 * clears the listener.
	 */
	private int mRequestCode;
	private String mPurchasingSku;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		mContext = context;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Fails with response 3 (billing unavailable) when the service can't be bound or doesn't
	 * support in-app billing version 3.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					// Asks about API version 3 for in-app items, and any non-zero answer is
					// reported as 3 rather than passed through.
					if (mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP) != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing v3 is not supported."));
						return;
					}
				} catch (RemoteException exception) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while setting up billing."));
					return;
				}
				logDebug("Billing service connected.");
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// A false return means the connection will not call back, so the failure is reported at
		// once. On true, the listener hears from onServiceConnected later.
		if (!mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * The listener always gets the Inventory, even on failure, holding whatever was added before
	 * the error. For example, a bad signature on the second owned purchase leaves the first one in
	 * it, with response -1003.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus, final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				int response;
				try {
					response = queryPurchases(inventory);
					// SKU details are fetched only when asked for, and only after the owned
					// purchases came back OK.
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(inventory, skus);
					}
				} catch (RemoteException exception) {
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (JSONException exception) {
					response = IABHELPER_BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		// Sent with a null continuation token; the owned purchases and their signatures come back
		// as two lists matched by index.
		Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = getResponseCode(owned);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		ArrayList<String> purchases = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
		ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
		// Either list being absent marks the answer as malformed, which is reported as -1002.
		if (purchases == null || signatures == null) {
			return IABHELPER_BAD_RESPONSE;
		}
		for (int i = 0; i < purchases.size(); i++) {
			// Stops at the first purchase whose signature fails, so later purchases are not added.
			if (!verifyPurchase(purchases.get(i), signatures.get(i))) {
				Log.w(TAG, "Purchase signature verification failed: " + purchases.get(i));
				return IABHELPER_VERIFICATION_FAILED;
			}
			inventory.addPurchase(new Purchase(purchases.get(i), signatures.get(i)));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException {
		// A null or empty SKU list succeeds without calling the service.
		if (skus == null || skus.isEmpty()) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		Bundle query = new Bundle();
		query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
		Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = getResponseCode(details);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		ArrayList<String> detailsList = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
		if (detailsList == null) {
			return IABHELPER_BAD_RESPONSE;
		}
		for (String json : detailsList) {
			// A details string that isn't JSON throws JSONException, which queryInventoryAsync
			// turns into -1002.
			inventory.addSkuDetails(new SkuDetails(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * A purchase that ends without the store's OK still carries a Purchase holding the SKU.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				// A refusal from the store reaches the listener at once, with a Purchase holding
				// only the SKU, and no flow is recorded.
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), skuOnly(sku));
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Saved before the intent starts, so that handleActivityResult can match the request
			// code and find the listener and SKU.
			mRequestCode = requestCode;
			mPurchasingSku = sku;
			mPurchaseListener = listener;
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException exception) {
			mPurchaseListener = null;
			// In these failures the listener gets a null Purchase, unlike a store refusal.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException exception) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
		}
	}

	/**
	 * Returns false when the result is not for the purchase flow in progress.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false lets the caller pass the result to another handler. A repeat result with
		// the same code also gets false, because the listener is cleared below.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// No extras at all counts as a cancel (1). Extras without RESPONSE_CODE count as OK
		// through getResponseCode.
		int response = data == null || data.getExtras() == null ? BILLING_RESPONSE_RESULT_USER_CANCELED : getResponseCode(data.getExtras());
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			// An activity result other than RESULT_OK that carries code 0 is reported as cancel 1.
			// A non-zero store code, such as 7, is kept as it is.
			response = response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_USER_CANCELED : response;
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed."), skuOnly(mPurchasingSku));
			return true;
		}
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		Purchase purchase;
		try {
			// A parse failure is reported as -1002 with a null Purchase.
			purchase = new Purchase(purchaseData, signature);
		} catch (JSONException | NullPointerException exception) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			return true;
		}
		// The purchase is parsed first so that a failed signature can still report which SKU it
		// was for.
		if (!verifyPurchase(purchaseData, signature)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
			return true;
		}
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response;
				try {
					// Consumption names the purchase by its token alone.
					response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
				} catch (RemoteException exception) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * Rebuilds the RSA key from its Base64 X.509 form on every call. Any exception, such as from a
	 * null or malformed signature or key, makes it return false, so the purchase counts as
	 * unverified.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception exception) {
			Log.w(TAG, "Signature check failed: " + exception);
			return false;
		}
	}

	/**
	 * The JSON holds only productId, so the token reads as an empty string through optString and
	 * the signature is null. A JSONException is rethrown unchecked.
	 */
	private static Purchase skuOnly(String sku) {
		try {
			return new Purchase(new JSONObject().put("productId", sku).toString(), null);
		} catch (JSONException exception) {
			throw new IllegalArgumentException(exception);
		}
	}

	/**
	 * An answer with no RESPONSE_CODE is taken as 0. The value is read as a Number so that both
	 * Integer and Long answers work.
	 */
	private static int getResponseCode(Bundle bundle) {
		Object code = bundle.get(RESPONSE_CODE);
		return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
	}

	private void logDebug(String message) {
		if (mDebugLog) {
			Log.d(TAG, message);
		}
	}
}
