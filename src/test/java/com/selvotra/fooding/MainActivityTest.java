/*
 * Builds MainActivity with billing registered, starts billing and pauses. It then checks that the
 * managers the activity makes see the lifecycle: Apptimize logs the resume, Tapjoy refreshes once,
 * and the SKU list still loads after the pause.
 */
package com.selvotra.fooding;

import static com.selvotra.fooding.TestSupport.unityMessages;
import static com.selvotra.fooding.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startMakesTheManagersAndForwardsTheLifecycle() throws Exception {
		// Registered before the activity is built, so its billing bind finds the service.
		TestSupport.registerBilling(Collections.singletonMap("freeze_drops", "$0.99"));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		MainActivity activity = controller.get();
		activity.startBilling(new String[] {"freeze_drops"}, "YOUR_BILLING_KEY");
		// Pausing right after startBilling must not stop the inventory from loading.
		controller.pause();

		waitFor("Apptimize to see the resume", () -> ShadowLog.getLogsForTag("ApptimizeMain").stream()
				.anyMatch(item -> item.msg.equals("All activities have resumed.")));
		// Exactly one Tapjoy refresh across create, start, resume and pause.
		assertEquals(1, unityMessages("PurchaseManager", "TapjoyRefresh").size());
		waitFor("the SKU list to load", () -> activity.mBillingManager.getSkuInfoLoaded());
		assertEquals("$0.99", activity.mBillingManager.getSkuPrice("freeze_drops"));
	}
}
