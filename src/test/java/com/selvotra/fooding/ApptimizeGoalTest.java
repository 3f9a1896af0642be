/*
 * Reports two goal names to the game's ApptimizeManager and checks that only PurchasedFreezeDrop
 * leaves a pending result, carrying goalId 83.
 */
package com.selvotra.fooding;

import static com.selvotra.fooding.TestSupport.pendingResults;
import static com.selvotra.fooding.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.apptimize.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApptimizeGoalTest {

	@Test
	public void onlyPurchasedFreezeDropRecordsGoal83() throws Exception {
		StandInServer server = TestSupport.startApptimizeService(0);
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
			// A name with no goal behind it must record nothing.
			activity.mApptimizeManager.reportGoal("PurchasedSomethingElse");
			activity.mApptimizeManager.reportGoal("PurchasedFreezeDrop");
			// Results are stored in call order, so a goal for the first name would come first.
			waitFor("the goal", () -> !pendingResults().isEmpty());
			List<JSONObject> results = pendingResults();
			// Exactly one result, so the first name added nothing, and its goalId is 83.
			assertEquals(1, results.size());
			assertEquals(83, results.get(0).getLong("goalId"));
		} finally {
			server.stop();
		}
	}
}
