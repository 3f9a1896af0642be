/*
 * Starts a StandInServer and the game, waits through awaitSelection until a variation is chosen,
 * then calls startExperiments. It checks the Unity message against the chosen method: a variation
 * must send its one drop count to ExperimentManager, and a baseline must send none.
 */
package com.selvotra.fooding;

import static com.selvotra.fooding.TestSupport.pendingResults;
import static com.selvotra.fooding.TestSupport.unityMessages;
import static com.selvotra.fooding.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.apptimize.core.ApptimizeDatabase;
import com.apptimize.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApptimizeExperimentTest {

	@Test
	public void startExperimentsRunsTheSelectedVariation() throws Exception {
		StandInServer server = TestSupport.startApptimizeService(0);
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
			ApptimizeDatabase.SelectedVariation selected = TestSupport.awaitSelection(activity);
			activity.mApptimizeManager.startExperiments();

			List<String> counts = Arrays.asList("FreezeDropCount6", "FreezeDropCount18", "FreezeDropCount24", "FreezeDropCount50");
			// A methodNumber above 0 means a variation; -1 means the baseline, and each case
			// records a different result type.
			String shown = selected.methodNumber > 0 ? "variationShown" : "baselineShown";
			waitFor(shown, () -> pendingResults().stream().anyMatch(result -> result.optString("type").equals(shown)));
			// Trace: methodNumber 2 expects the single argument counts.get(1),
			// "FreezeDropCount18"; the baseline expects an empty list.
			assertEquals(selected.methodNumber > 0 ? Collections.singletonList(counts.get(selected.methodNumber - 1)) : Collections.emptyList(),
					unityMessages("ExperimentManager", "StartExperiment"));
		} finally {
			// Stopping in finally frees the server even when an assertion fails.
			server.stop();
		}
	}
}
