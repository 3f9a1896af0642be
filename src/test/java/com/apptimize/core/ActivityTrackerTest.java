/*
 * Uses two Robolectric activities to check that the tracker reports the first resume, reports
 * nothing when a pause is followed at once by another resume, and reports the final pause no
 * sooner than two seconds later.
 */
package com.apptimize.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {

	@Test
	public void switchingActivitiesReportsNothingAndTheLastPauseReportsAfterTwoSeconds() throws Exception {
		final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
		ActivityTracker tracker = new ActivityTracker(new PosterProxy(), new PosterConfig());
		tracker.setListener(new ActivityTracker.ActivityListener(null) {
			@Override
			public void onAllResumed() {
				reports.add("resumed");
			}

			@Override
			public void onAllPaused() {
				reports.add("paused");
			}
		});
		Activity first = Robolectric.buildActivity(Activity.class).get();
		Activity second = Robolectric.buildActivity(Activity.class).get();

		tracker.onActivityResumed(first);
		// The second activity resumes right after this pause, so no "paused" report may fall
		// between them.
		tracker.onActivityPaused(first);
		tracker.onActivityResumed(second);
		long pausedAt = System.currentTimeMillis();
		tracker.onActivityPaused(second);
		long deadline = pausedAt + 10000;
		// Polls for up to 10 s for both reports; the exact list check below then also catches any
		// extra report.
		while (reports.size() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertEquals(List.of("resumed", "paused"), reports);
		assertTrue(System.currentTimeMillis() - pausedAt >= 2000);
	}
}
