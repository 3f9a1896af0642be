/*
 * Drives the game's BillingManager against a StandInBillingService registered for bindService,
 * with one priced SKU. startBilling asks for that SKU and one the catalogue lacks, then waits for
 * the inventory. Each test then checks prices, purchase outcomes sent to Unity's PurchaseManager,
 * consumption, or the setup failures logged under "RI Billing".
 */
package com.selvotra.fooding;

import static com.selvotra.fooding.TestSupport.unityMessages;
import static com.selvotra.fooding.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/**
	 * The test sets owned purchases and the sale signature on this service.
	 */
	private StandInBillingService mStore;
	private MainActivity mActivity;

	@Before
	public void setUp() {
		// Registered before the activity is built, so the game's bind finds this service.
		mStore = TestSupport.registerBilling(Collections.singletonMap("freeze_drops", "$0.99"));
		mActivity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
	}

	private BillingManager startBilling() throws InterruptedException {
		mActivity.startBilling(new String[] {"freeze_drops", "unlisted"}, "YOUR_BILLING_KEY");
		// Purchases and price lookups need the loaded inventory, so the helper waits for it.
		waitFor("the inventory", () -> mActivity.mBillingManager.getSkuInfoLoaded());
		return mActivity.mBillingManager;
	}

	private static boolean logged(String start) {
		// Matches by prefix, because logged messages may carry more text after the checked part.
		return ShadowLog.getLogsForTag("RI Billing").stream().anyMatch(item -> item.msg.startsWith(start));
	}

	@Test
	public void setupLoadsPricesOfListedSkus() throws Exception {
		BillingManager billing = startBilling();
		assertEquals("$0.99", billing.getSkuPrice("freeze_drops"));
		// A SKU missing from the catalogue gets an empty price, not null.
		assertEquals("", billing.getSkuPrice("unlisted"));
	}

	@Test
	public void purchaseTheStoreDoesNotCompleteIsCancelled() throws Exception {
		// Without sellWithSignature, getBuyIntent answers code 1, which the game reports as
		// PurchaseCancelled with the SKU as its argument.
		startBilling().purchaseSku("freeze_drops");
		assertEquals(Collections.singletonList("freeze_drops"), unityMessages("PurchaseManager", "PurchaseCancelled"));
	}

	@Test
	public void boughtPurchaseWithABadSignatureFails() throws Exception {
		BillingManager billing = startBilling();
		// From here on, buy intents sell, and every purchase carries this signature, which the
		// game must reject.
		mStore.sellWithSignature("bm90IHNpZ25lZA==");
		billing.purchaseSku("freeze_drops");
		// The store's buy screen hands back what it was started with.
		mActivity.onActivityResult(BillingManager.RC_REQUEST, Activity.RESULT_OK,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// The failure message names the SKU and code -1003, and the SKU is still not owned
		// afterwards.
		assertEquals(Collections.singletonList("Signature verification failed for sku freeze_drops (-1003)"),
				unityMessages("PurchaseManager", "PurchaseFailed"));
		assertFalse(billing.getSkuOwned("freeze_drops"));
	}

	@Test
	public void skuNotOwnedIsNotConsumedAndOtherResultsAreNotBillings() throws Exception {
		BillingManager billing = startBilling();
		assertFalse(billing.getSkuOwned("freeze_drops"));
		// Consuming an SKU that is not owned must not start a consumption; idling the looper runs
		// any posted work before the log is checked.
		billing.consumeSku("freeze_drops");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(logged("Consumption finished"));
		// A request code other than RC_REQUEST is not the billing manager's, so purchaseResult
		// returns false.
		assertFalse(billing.purchaseResult(BillingManager.RC_REQUEST + 1, Activity.RESULT_OK, null));
	}

	@Test
	public void unavailableBillingLoadsNothing() throws Exception {
		// Makes the bind for the billing action fail, so setup reports response 3.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		mActivity.startBilling(new String[] {"freeze_drops"}, "YOUR_BILLING_KEY");
		waitFor("setup to fail", () -> logged("Problem setting up in-app billing: IabResult: Billing service unavailable on device. (3)"));
		assertFalse(mActivity.mBillingManager.getSkuInfoLoaded());
	}

	@Test
	public void ownedPurchaseWithABadSignatureFailsTheInventoryQuery() throws Exception {
		// An owned purchase with a rejected signature makes the whole inventory query fail, so no
		// SKU info loads.
		mStore.givePurchase("{\"productId\":\"freeze_drops\",\"purchaseToken\":\"t1\"}", "bm90IHNpZ25lZA==");
		mActivity.startBilling(new String[] {"freeze_drops"}, "YOUR_BILLING_KEY");
		waitFor("the query to fail", () -> logged("Failed to query inventory: IabResult: Error refreshing inventory. (-1003)"));
		assertFalse(mActivity.mBillingManager.getSkuInfoLoaded());
	}
}
