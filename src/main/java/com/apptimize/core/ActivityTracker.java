/*
 * Tracks which activities are currently resumed and turns per-activity resume and pause events
 * into two app-wide callbacks on an ActivityListener. onActivityResumed and onActivityPaused
 * update a shared set under the tracker's lock. A pause starts a 2000 ms Timer whose task calls
 * onAllPaused only if the set is still empty, while a resume that arrives first cancels that timer
 * and suppresses onAllResumed. readAll is a static helper that drains an InputStream into a byte
 * array.
 */
package com.apptimize.core;

import android.app.Activity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityTracker {

    /**
     * Reads in 4 KiB chunks until read returns -1, so a 10,000-byte stream takes three writes of
     * 4096, 4096 and 1808 bytes; the stream is closed whether reading succeeds or throws.
     */
    public static byte[] readAll(final InputStream stream) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            final byte[] buffer = new byte[1024 * 4];
            int count = 0;
            while ((count = stream.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            stream.close();
            return output.toByteArray();
        } finally {
            stream.close();
            output.close();
        }
    }

    /**
     * Reacts to the app-wide transitions: on becoming active it runs a metadata check and then
     * flushes stored results, and on going idle it finishes posting.
     */
    public static class ActivityListener {

        final ExperimentRunner services;

        ActivityListener(ExperimentRunner services) {
            this.services = services;
        }

        public void onAllResumed() {
            Log.i("ApptimizeMain", "All activities have resumed.");
            services.metaDataChecker.check(true);
            services.resultStore.flush();
        }

        public void onAllPaused() {
            Log.i("ApptimizeMain", "All activities have paused.");
            services.resultStore.finishPost();
        }

    }

    private HashSet<Activity>   resumedActivities;
    private Timer               idleTimer;
    private ActivityListener    listener;
    private final PosterProxy       eventLog;
    private final PosterConfig      clock;

    public ActivityTracker(PosterProxy eventLog, PosterConfig clock) {
        resumedActivities = new HashSet<Activity>();
        this.eventLog = eventLog;
        this.clock = clock;
    }

    /**
     * Must be called before the first resume or idle timeout, since both paths call the listener
     * without a null check.
     */
    public final void setListener(ActivityListener listener) {
        this.listener = listener;
    }

    public final void onActivityResumed(final Activity activity) {
        int actuallyResumedCount = -1;
        boolean idleTimerRunning = false;
        synchronized (this) {
            if (resumedActivities.contains(activity)) {
                Log.d(
                    "ApptimizeActivityTracker",
                    "onResume called again for " + activity.getClass().getName()
                        + "; ignoring.");
                // event code for a duplicate onResume
                eventLog.post(11);
                return;
            } else {
                resumedActivities.add(activity);
                actuallyResumedCount = resumedActivities.size();
                // A pending timer means a pause happened less than 2000 ms ago and onAllPaused has
                // not fired, so this resume continues the same active period; for example pausing
                // A and then resuming B within that window takes the set from 1 to 0 to 1 entries
                // and triggers no callback.
                idleTimerRunning = idleTimer != null;
                if (idleTimerRunning) {
                    idleTimer.cancel();
                    idleTimer = null;
                }
            }
        }
        // The listener runs outside the synchronized block, so its work does not hold the
        // tracker's lock.
        if (!idleTimerRunning && actuallyResumedCount == 1) {
            listener.onAllResumed();
        }
    }

    public final void onActivityPaused(Activity activity) {
        synchronized (this) {
            if (!resumedActivities.contains(activity)) {
                Log.d(
                    "ApptimizeActivityTracker",
                    "onPause called again for " + activity.getClass().getName()
                        + "; ignoring.");
                // event code for a duplicate onPause
                eventLog.post(10);
            } else {
                resumedActivities.remove(activity);
                final ActivityTracker tracker = this;
                // Each pause replaces any earlier timer, so the 2000 ms idle period is measured
                // from the most recent pause.
                if (idleTimer != null) {
                    idleTimer.cancel();
                }
                idleTimer = new Timer();
                idleTimer.schedule(new TimerTask() {
                    @Override
                    public final void run() {
                        int resumedCount = -1;
                        // Clearing idleTimer under the lock tells a later resume that no timer is
                        // pending, so the next first resume calls onAllResumed again.
                        synchronized (tracker) {
                            tracker.idleTimer = null;
                            resumedCount = tracker.resumedActivities.size();
                        }
                        if (resumedCount == 0) {
                            tracker.listener.onAllPaused();
                        }
                    }
                },
                    2000);
            }
        }
    }
}
