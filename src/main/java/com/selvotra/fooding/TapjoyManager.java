/*
 * Keeps a Tapjoy point balance in mPoints and tells a Unity object to refresh whenever it changes.
 * The constructor connects, registers for earned-point events and asks for the current balance.
 * Balance callbacks replace mPoints, while earned events add to it. clear spends the whole balance
 * and zeroes the local count.
 */
package com.selvotra.fooding;

import android.content.Context;
import android.util.Log;

import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.unity3d.player.UnityPlayer;

import java.util.Hashtable;

public class TapjoyManager implements TapjoyNotifier,
	TapjoySpendPointsNotifier, TapjoyAwardPointsNotifier,
	TapjoyEarnedPointsNotifier {

    /**
     * Name of the Unity game object that receives the TapjoyRefresh message.
     */
    private static final String UNITY_OBJECT_NAME = "PurchaseManager";

    private int mPoints = 0;

    public TapjoyManager(Context context) {

	TapjoyLog.enableLogging(true);
	
	Hashtable<String,String> extraParams = new Hashtable<String,String>();
	TapjoyConnect.requestTapjoyConnect(context, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY", extraParams);

	TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(this);
	// The balance arrives later through getUpdatePoints rather than as a return value.
	TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
    }

    public void refresh() {
	TapjoyConnect.getTapjoyConnectInstance().getTapPoints(this);
    }

    public void clear() {
	if (mPoints > 0) {
	    TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(mPoints, this);
	    // Zeroed at once, since getSpendPointsResponse leaves mPoints alone; with 30 points, 30
	    // are spent and the count becomes 0.
	    mPoints = 0;
	}
    }

    public int getPointsEarned() {
	return mPoints;
    }

    public void showOffers() {
	TapjoyConnect.getTapjoyConnectInstance().showOffers();
    }
    
    private void refreshPoints() {
	Log.d("RI TAPJOY", "Refreshing Tapjoy points: " + mPoints);
	// The message carries no value, so Unity must call getPointsEarned to read the count.
	UnityPlayer.UnitySendMessage(UNITY_OBJECT_NAME, "TapjoyRefresh", "");
    }

    @Override
    public void earnedTapPoints(int amount) {

	mPoints = mPoints + amount;
	refreshPoints();
    }

    @Override
    public void getAwardPointsResponse(String currencyName, int amount) {
	mPoints = amount;
	refreshPoints();
    }

    @Override
    public void getAwardPointsResponseFailed(String error) {
    }

    @Override
    public void getSpendPointsResponse(String currencyName, int amount) {
    }

    @Override
    public void getSpendPointsResponseFailed(String error) {
    }

    @Override
    public void getUpdatePoints(String currencyName, int amount) {
	mPoints = amount;
	refreshPoints();
    }

    @Override
    public void getUpdatePointsFailed(String error) {
    }

}
