/*
 * Follows the posting of pending Apptimize results across pauses. The first pause must post the
 * goal recorded by awaitSelection. With the server stopped, a new goal must stay pending after a
 * logged failure. A server restarted on the same port must then receive it on the next pause.
 */
package com.selvotra.fooding;

import static com.selvotra.fooding.TestSupport.pendingResults;
import static com.selvotra.fooding.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.apptimize.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApptimizeResultsTest {

	@Test
	public void pausedResultsArePostedAndKeptWhenThePostFails() throws Exception {
		StandInServer server = TestSupport.startApptimizeService(0);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
		TestSupport.awaitSelection(controller.get());
		controller.pause();
		// The lambda needs an effectively final copy, because server is reassigned below.
		StandInServer runningServer = server;
		// A post counts as done only when the server holds the result and nothing is left pending
		// locally.
		waitFor("the post", () -> runningServer.getResults().size() == 1 && pendingResults().isEmpty());
		assertEquals(83, server.getResults().get(0).getJSONObject("data").getLong("goalId"));

		// With the server stopped, the next post must fail.
		server.stop();
		controller.resume();
		controller.get().mApptimizeManager.reportGoal("PurchasedFreezeDrop");
		waitFor("the goal", () -> pendingResults().size() == 1);
		controller.pause();
		waitFor("the failed post", () -> ShadowLog.getLogsForTag("ApptimizePoster").stream()
				.anyMatch(item -> item.msg.equals("Failed to send the Apptimize logs to the server.")));
		// A failed post keeps the result pending.
		assertEquals(1, pendingResults().size());

		// Reuses the stopped server's port, so the address the running game already holds reaches
		// the new server.
		server = TestSupport.startApptimizeService(server.getPort());
		try {
			controller.resume();
			controller.pause();
			StandInServer restartedServer = server;
			// The new server's own list holds only the kept result, which brings its count to one.
			waitFor("the later post", () -> restartedServer.getResults().size() == 1 && pendingResults().isEmpty());
		} finally {
			server.stop();
		}
	}
}
