/*
 * Checks that LogPoster keeps posting after pauses pile up. Each round records a goal and calls
 * finishPost twice while the database thread is held busy. The first round runs with the service
 * up and the second with it stopped. A later finishPost must still deliver a result once the
 * service is back on the same port.
 */
package com.apptimize.core;

import static com.selvotra.fooding.TestSupport.waitFor;

import android.app.Application;

import com.apptimize.standin.StandInServer;
import com.selvotra.fooding.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LogPosterTest {

	private DbManager mDbManager;
	private LogPoster mPoster;

	/** Records a goal, then pauses twice while the database thread is busy, so the second pause finds the first post queued. */
	private void finishPostTwiceWhileQueued(long goalId) throws InterruptedException {
		CountDownLatch busy = new CountDownLatch(1);
		CompletableFuture<Void> release = new CompletableFuture<Void>();
		mPoster.recordGoalReached(goalId);
		// Holds the database thread until release completes, so both finishPost calls are made
		// while it is busy.
		mDbManager.post(database -> {
			busy.countDown();
			release.join();
		});
		busy.await(10, TimeUnit.SECONDS);
		mPoster.finishPost();
		mPoster.finishPost();
		release.complete(null);
	}

	private void waitUntilPostingEnds() throws InterruptedException {
		waitFor("the post to end", () -> {
			synchronized (mPoster) {
				// Reads posting under the poster's own lock.
				return !mPoster.posting;
			}
		});
	}

	@Test
	public void aSecondPauseWhileAPostIsQueuedLeavesLaterPostsGoing() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		StandInServer server = TestSupport.startApptimizeService(0);
		int port = server.getPort();
		ApptimizeDatabase.DatabaseTransaction transaction = new ApptimizeDatabase(application, ApptimizeDatabase.StorageMode.OnFlash).startTransaction();
		// Points check-ins at the local service only, with no further URLs.
		transaction.saveCheckinUrls("http://127.0.0.1:" + port + StandInServer.CHECKIN_PATH, new ArrayList<String>());
		transaction.commit();
		transaction.endTransaction();
		mDbManager = new DbManager(application, ApptimizeDatabase.StorageMode.OnFlash);
		mPoster = new LogPoster(mDbManager, new ApiClient(application, "YOUR_APPTIMIZE_APP_KEY", new JsonReader()), new PosterConfig(), new Random());
		try {
			finishPostTwiceWhileQueued(81);
			StandInServer firstServer = server;
			waitFor("the post", () -> firstServer.getResults().size() == 1);
			waitUntilPostingEnds();

			// Stopped so that the post for goal 82 fails.
			server.stop();
			finishPostTwiceWhileQueued(82);
			waitUntilPostingEnds();
			// Restarted on the same port, so the stored check-in URL reaches the new server.
			server = TestSupport.startApptimizeService(port);
			mPoster.finishPost();
			StandInServer laterServer = server;
			waitFor("the post after the failed one", () -> laterServer.getResults().size() == 1);
		} finally {
			server.stop();
		}
	}
}
