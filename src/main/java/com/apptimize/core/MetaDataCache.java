/*
 * Lets experiment code wait briefly for the selected variation while it loads from the database.
 * The constructor starts a 500 ms timer and posts a task that loads the variation. Either
 * onMetaDataReady or the timer firing sets timer to null and signals. waitForSelectedVariation
 * blocks while timer is non-null, for at most 400 ms per call, then returns whatever variation is
 * held. The lock guards timer, selectedVariation and the condition.
 */
package com.apptimize.core;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds meta-data for the experiment runner.
 * 
 * This is a meta-data cache between the experiment running code and the database.
 */
public final class MetaDataCache {
	/**
	 * Creates a new, empty MetaDataCache and schedules loading the selected
	 * variation from the database.
	 */
	public MetaDataCache(PosterConfig source, DbManager dbManager) {
		this.source = source;
		// The timer is started before the load is posted, so a load that finishes first is never
		// followed by a fresh timer that keeps waiters blocked.
		restartTimeout();
		MetaDataCache cache = this;
		dbManager.post(new DbManager.DbTask() {
			@Override
			public final void execute(ApptimizeDatabase database) {
				cache.onMetaDataReady(database);
			}
		});
	}

	/**
	 * Resets the timeout.
	 */
	public final void restartTimeout() {
		lock.lock();
		try {
			if(timer != null) {
				timer.cancel();
			}
			Timer newTimer;
			MetaDataCache cache = this;
			timer = newTimer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public final void run() {
					cache.lock.lock();
					try {
						// Only the current timer acts; a stale task from a timer that was already
						// replaced or cleared does nothing.
						if(cache.timer == newTimer) {
							newTimer.cancel();
							cache.timer = null;
							cache.condition.signal();
						}
					} finally {
						cache.lock.unlock();
					}
				}
			}, TIMEOUT_MS);
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Waits up to METADATA_TIMEOUT_MS for the selected variation; returns null
	 * if there isn't a variation currently being shown
	 */
	public final ApptimizeDatabase.SelectedVariation waitForSelectedVariation() {		
		lock.lock();
		try {
			long start = System.currentTimeMillis();
			while(timer != null) {
				long now = System.currentTimeMillis();
				if(now < start) {
					Log.w(
							"ApptimizeMetaDataCache",
							"Start time is greater than now. We must have " +
							"gone back in time. Returning null."
					);
					break;
				}
				
				// This is the time left of the 400 ms budget, waited in slices of maxWaitMs. With
				// start 1000 and now 1150 it is 250, capped to 10, so the loop rechecks timer
				// every 10 ms.
				long waitTime = METADATA_TIMEOUT_MS - now + start;
				if(waitTime > 0) {
					waitTime = Math.min(maxWaitMs, waitTime);
					Log.d("ApptimizeMetaDataCache", "Blocking for " + waitTime + "ms in the hope that we'll soon have the meta-data. ");
					try {
						// signal() wakes only one waiter; any others see the cleared timer at the
						// end of their next slice.
						condition.await(waitTime, TimeUnit.MILLISECONDS);
					} catch(InterruptedException ex) {
						Log.i("ApptimizeMetaDataCache", "Received interrupted exception: " + ex);
						Thread.currentThread().interrupt();
					}
				} else {
					Log.w(
							"ApptimizeMetaDataCache",
							"Timed out while trying to get "
									+ "the selected variation. Returning null."
					);
					break;
				}
			}
			// This is null when nothing is stored or when the load did not finish in time.
			return selectedVariation;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Handles the event that the meta-data is ready.
	 */
	public final void onMetaDataReady(ApptimizeDatabase database) {
		ApptimizeDatabase.SelectedVariation v;
		ApptimizeDatabase.DatabaseTransaction trans = database.startTransaction();
		try {
			v = trans.getSelectedVariation();
			trans.commit();
		} finally {
			trans.endTransaction();
		}
		
		// The database read happens before the lock is taken, so the lock is never held during
		// database I/O.
		lock.lock();
		try {
			selectedVariation = v;
			if(timer != null) {
				timer.cancel();
				timer = null;
			}
			condition.signal();
		} finally {
			lock.unlock();
		}
	}

	private static final long TIMEOUT_MS = 500;
	private static final long METADATA_TIMEOUT_MS = 400;

	private Lock lock = new ReentrantLock();
	private Condition condition = lock.newCondition();
	private long maxWaitMs = 10;
	private ApptimizeDatabase.SelectedVariation selectedVariation = null;
	private Timer timer = null;
	private final PosterConfig source;
}
