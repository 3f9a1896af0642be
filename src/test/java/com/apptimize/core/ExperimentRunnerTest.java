/*
 * Stores a selected variation in the on-flash database, then builds an ExperimentRunner over a new
 * DbManager. It runs an experiment that implements only baseline and variation1. Each test checks
 * which method ran and the pending results the runner wrote. Those results are read back, after
 * the database queue drains, as strings of the form "type experimentId code details".
 */
package com.apptimize.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExperimentRunnerTest {

	private final List<String> mRan = new ArrayList<String>();
	private final ApptimizeExperiment mExperiment = new ApptimizeExperiment() {
		@Override
		public void baseline() {
			mRan.add("baseline");
		}

		@Override
		public void variation1() {
			mRan.add("variation1");
		}
	};
	private ApptimizeDatabase mDatabase;
	private DbManager mDbManager;

	/** A runner whose stored selection is the given one, loaded before it runs anything. */
	private ExperimentRunner runner(long experimentId, int methodNumber) throws InterruptedException {
		Application application = RuntimeEnvironment.getApplication();
		mDatabase = new ApptimizeDatabase(application, ApptimizeDatabase.StorageMode.OnFlash);
		ApptimizeDatabase.DatabaseTransaction transaction = mDatabase.startTransaction();
		// The variation id is derived from the other two numbers: experiment 106 with method 5
		// gives 1065.
		transaction.saveSelectedVariation(experimentId, experimentId * 10 + methodNumber, methodNumber);
		transaction.commit();
		transaction.endTransaction();
		mDbManager = new DbManager(application, ApptimizeDatabase.StorageMode.OnFlash);
		MetaDataCache cache = new MetaDataCache(new PosterConfig(), mDbManager);
		LogPoster poster = new LogPoster(mDbManager, new ApiClient(application, "YOUR_APPTIMIZE_APP_KEY", new JsonReader()), new PosterConfig(), new Random());
		ExperimentRunner runner = new ExperimentRunner(new ActivityTracker(new PosterProxy(), new PosterConfig()), poster, cache, null);
		// Waits so the runner's DbManager has loaded the stored selection before runExperiment is
		// called.
		drainDatabaseTasks();
		return runner;
	}

	private void drainDatabaseTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// Posts a no-op task and waits up to 10 s for it to run, which the tests use as the point
		// where earlier database work has finished.
		mDbManager.post(database -> done.countDown());
		done.await(10, TimeUnit.SECONDS);
	}

	private List<String> results() throws InterruptedException {
		drainDatabaseTasks();
		List<String> results = new ArrayList<String>();
		for (ApptimizeDatabase.PendingResult result : mDatabase.getPendingResults()) {
			JSONObject data = result.data;
			// Fields that are absent print as empty or 0, which is what optString, optLong and
			// optInt return.
			results.add(data.optString("type") + " " + data.optLong("experimentId") + " " + data.optInt("code") + " " + data.optString("details"));
		}
		return results;
	}

	@Test
	public void anotherExperimentsSelectionRunsTheBaseline() throws Exception {
		// The stored selection belongs to 107, so 106 falls back to baseline and logs
		// baselineShown with code 0 and empty details.
		assertNull(runner(107, 1).runExperiment(106, mExperiment));
		assertEquals(List.of("baseline"), mRan);
		assertEquals(List.of("baselineShown 106 0 "), results());
	}

	@Test
	public void aVariationNotImplementedRecordsError12AndRunsTheBaseline() throws Exception {
		// Method 5 has no body in this experiment. So variationShown is logged, then a
		// notification with code 12 naming the experiment and method, and then baseline runs.
		assertNull(runner(106, 5).runExperiment(106, mExperiment));
		assertEquals(List.of("baseline"), mRan);
		assertEquals(List.of("variationShown 106 0 ", "notification 0 12 {\"experimentId\":106,\"methodNumber\":5}"), results());
	}
}
