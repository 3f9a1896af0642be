// Stand-in for the Tapjoy SDK (an ad service; not rebuilt here): the answers TapjoyConnect gives.
package com.tapjoy;

public interface TapjoyAwardPointsNotifier {

	void getAwardPointsResponse(String currencyName, int pointTotal);

	void getAwardPointsResponseFailed(String error);
}
