/*
 * Checks the game's TapjoyManager from an activity taken only through create. award and balance
 * call TapjoyConnect directly, as the offer wall and the store would; the tests compare that
 * balance with the manager's points and count the TapjoyRefresh messages it sends to Unity.
 */
package com.selvotra.fooding;

import static com.selvotra.fooding.TestSupport.unityMessages;
import static org.junit.Assert.assertEquals;

import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TapjoyTest {

	private TapjoyManager mTapjoy;

	@Before
	public void setUp() {
		// Only create runs, and the tests expect the one refresh that connecting sends.
		mTapjoy = Robolectric.buildActivity(MainActivity.class).create().get().mTapjoyManager;
	}

	private static int refreshes() {
		return unityMessages("PurchaseManager", "TapjoyRefresh").size();
	}

	/** The offer wall's part: the user earns points. */
	private static void award(int points) {
		// The notifiers do nothing; the tests check points only through refresh, getPointsEarned
		// and balance.
		TapjoyConnect.getTapjoyConnectInstance().awardTapPoints(points, new TapjoyAwardPointsNotifier() {
			public void getAwardPointsResponse(String currencyName, int pointTotal) {}
			public void getAwardPointsResponseFailed(String error) {}
		});
	}

	private static int balance() {
		// balance returns 0 unless getUpdatePoints runs before getTapPoints returns.
		final int[] balance = new int[1];
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(new TapjoyNotifier() {
			public void getUpdatePoints(String currencyName, int pointTotal) { balance[0] = pointTotal; }
			public void getUpdatePointsFailed(String error) {}
		});
		return balance[0];
	}

	@Test
	public void connectingRefreshesWithNoPoints() {
		// Connecting sends one refresh and knows of no points.
		assertEquals(1, refreshes());
		assertEquals(0, mTapjoy.getPointsEarned());
	}

	@Test
	public void refreshFindsAwardedPoints() {
		award(40);
		mTapjoy.refresh();
		assertEquals(40, mTapjoy.getPointsEarned());
		// Create accounts for one refresh, so this refresh call sends two more; the earned points
		// now match the 40 awarded.
		assertEquals(3, refreshes());
	}

	@Test
	public void clearSpendsTheWholeBalance() {
		award(25);
		// No points known yet: nothing is spent.
		mTapjoy.clear();
		assertEquals(25, balance());

		// By the second clear the manager knows the 25 points and spends all of them, so both the
		// manager and the store read 0.
		mTapjoy.clear();
		assertEquals(0, mTapjoy.getPointsEarned());
		assertEquals(0, balance());
	}

	@Test
	public void showOffersOpensNoWallHere() {
		mTapjoy.showOffers();
		// The message is the second one under this tag.
		assertEquals("showOffers: no offer wall opens in this stand-in", ShadowLog.getLogsForTag("TapjoyStandIn").get(1).msg);
	}
}
