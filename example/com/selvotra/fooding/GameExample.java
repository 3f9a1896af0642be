/*
 * Runs MainActivity under Robolectric from creation through resume, with a local experiment
 * service and two store prices registered first. It then calls billing, experiments, login, user
 * data, a wall post, refresh, a purchase and a goal in the order the game's scripts would. Several
 * steps wait for a reply before going on: the loaded prices, or a message that reached the Unity
 * side. Pausing the activity comes last, so that the experiment results can reach the service
 * before it is stopped.
 */
package com.selvotra.fooding;

import static com.selvotra.fooding.TestSupport.unityMessages;
import static com.selvotra.fooding.TestSupport.waitFor;

import com.apptimize.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintStream;
import java.util.Map;

/**
 * The start command: plays the host's part (Unity, the Play store, Apptimize's service) and makes
 * the calls the game's scripts make. It prints every message Unity gets and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	@Test
	public void play() throws Exception {
		// Only Unity's info lines pass, and the "I/" prefix is cut off, so "I/Unity: done" prints
		// as "Unity: done".
		ShadowLog.stream = new PrintStream(System.out, true) {
			@Override
			public void println(String line) {
				if (line.startsWith("I/Unity: ")) {
					super.println(line.substring("I/".length()));
				}
			}
		};
		StandInServer apptimize = TestSupport.startApptimizeService(0);
		TestSupport.registerBilling(Map.of("freeze_drops", "$0.99", "freeze_drops_10", "$4.99"));

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		MainActivity game = controller.get();
		// This must come before any use of mBillingManager, which stays null until this call.
		game.startBilling(new String[] {"freeze_drops", "freeze_drops_10"}, "YOUR_BILLING_KEY");
		waitFor("the prices", () -> game.mBillingManager.getSkuInfoLoaded());
		System.out.println("Price of freeze_drops_10: " + game.mBillingManager.getSkuPrice("freeze_drops_10"));

		game.mApptimizeManager.startExperiments();
		game.mFacebookInterface.login();
		game.mFacebookInterface.requestUserData();
		waitFor("the user data", () -> !unityMessages(FacebookInterface.UNITY_OBJECT_NAME, "FacebookResponseComplete").isEmpty());
		game.mFacebookInterface.postToWall("I froze them all", "Level 12 in Fooding", "https://game.example", "https://game.example/icon.png", "Fooding");
		waitFor("the post", () -> !unityMessages(FacebookInterface.UNITY_OBJECT_NAME, "FacebookPostComplete").isEmpty());
		game.mTapjoyManager.refresh();
		game.mBillingManager.purchaseSku("freeze_drops");
		game.mApptimizeManager.reportGoal("PurchasedFreezeDrop");

		// Apptimize posts its results once every activity has been paused for 2 s.
		controller.pause();
		// Both conditions must hold: the service has received results and nothing is left pending
		// on the device, so stop() does not cut a post short.
		waitFor("Apptimize's results", () -> !apptimize.getResults().isEmpty() && TestSupport.pendingResults().isEmpty());
		apptimize.stop();
	}
}
