// Stand-in for the Tapjoy SDK (an ad service; not rebuilt here): the one logging switch the game
// calls.
package com.tapjoy;

public class TapjoyLog {

	static boolean sEnabled;

	public static void enableLogging(boolean enable) {
		sEnabled = enable;
	}
}
