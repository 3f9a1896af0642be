// Stand-in for the Tapjoy SDK (an ad service; not rebuilt here): the answers TapjoyConnect gives.
package com.tapjoy;

public interface TapjoySpendPointsNotifier {

	void getSpendPointsResponse(String currencyName, int pointTotal);

	void getSpendPointsResponseFailed(String error);
}
