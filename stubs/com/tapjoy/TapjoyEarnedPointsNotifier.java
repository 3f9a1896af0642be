// Stand-in for the Tapjoy SDK (an ad service; not rebuilt here): told how many points the user
// earned since the balance was last answered.
package com.tapjoy;

public interface TapjoyEarnedPointsNotifier {

	void earnedTapPoints(int amount);
}
