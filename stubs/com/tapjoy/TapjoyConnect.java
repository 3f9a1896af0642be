// Stand-in for the Tapjoy SDK's TapjoyConnect (an ad service; not rebuilt here). It keeps the
// user's point balance in memory, starting at 0, and answers the notifiers at once. No offer wall
// opens here; only a test's own awardTapPoints call gives points.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public class TapjoyConnect {

	private static final String CURRENCY_NAME = "Points";
	private static TapjoyConnect sInstance;

	private int mBalance = 0;
	private int mLastAnswered = 0;
	private TapjoyEarnedPointsNotifier mEarnedPointsNotifier;

	public static void requestTapjoyConnect(Context context, String appId, String secretKey, Hashtable<String, String> flags) {
		sInstance = new TapjoyConnect();
		log("Connected app " + appId);
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return sInstance;
	}

	public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {
		mEarnedPointsNotifier = notifier;
	}

	public void getTapPoints(TapjoyNotifier notifier) {
		if (mBalance > mLastAnswered && mEarnedPointsNotifier != null) {
			mEarnedPointsNotifier.earnedTapPoints(mBalance - mLastAnswered);
		}
		mLastAnswered = mBalance;
		notifier.getUpdatePoints(CURRENCY_NAME, mBalance);
	}

	public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
		if (amount > mBalance) {
			notifier.getSpendPointsResponseFailed("Balance too low: " + mBalance + " < " + amount);
			return;
		}
		mBalance -= amount;
		mLastAnswered = mBalance;
		notifier.getSpendPointsResponse(CURRENCY_NAME, mBalance);
	}

	public void awardTapPoints(int amount, TapjoyAwardPointsNotifier notifier) {
		mBalance += amount;
		notifier.getAwardPointsResponse(CURRENCY_NAME, mBalance);
	}

	public void showOffers() {
		log("showOffers: no offer wall opens in this stand-in");
	}

	private static void log(String message) {
		if (TapjoyLog.sEnabled) {
			Log.i("TapjoyStandIn", message);
		}
	}
}
