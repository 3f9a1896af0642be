/*
 * Batches pending result rows held in the database and uploads them as JSON to a check-in URL.
 * Each record method writes its row through the DbManager queue and then calls requestPost, which
 * marks rows pending and arms a one-shot Timer. When that timer fires, or finishPost is called,
 * doPost reads the pending rows, posts them and reacts to the outcome. The four flags under the
 * instance lock form a small state machine: pending means rows may be waiting, timer is the armed
 * delay, posting means one upload is in flight, and repostNeeded asks for another upload right
 * after the current one. At most one upload is in flight at a time.
 */
package com.apptimize.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles asynchronous posting of variation shown, goals reached, and baseline shown data.
 *
 */
public class LogPoster {
  /**
   * Queue for database work; doPost and the record methods do their database reads and writes
   * inside tasks posted to it.
   */
  final DbManager dispatcher;
  final ApiClient poster;
  private final PosterConfig config;
  /**
   * Used here only to pick which check-in URL receives an upload.
   */
  final Random random;
  boolean pending = false; // true when results are waiting to be posted
  Timer timer = null; // only used during the "pending" state
  boolean posting = false; // true while a post is in progress
  boolean repostNeeded = false; // set when a post is requested while posting

  public LogPoster(DbManager dispatcher, ApiClient poster, PosterConfig config, Random random) {
    this.dispatcher = dispatcher;
    this.poster = poster;
    this.config = config;
    this.random = random;
  }

  /**
   * Called from the record tasks after a row is stored. A call while already pending does nothing,
   * so a burst of records shares one timer and one upload.
   */
  private void requestPost() {
    // can get called any time
    synchronized (this) {
      if (!pending) {
        pending = true;
        if (timer == null)
          startTimer();
      }
      // otherwise ignore
    }
  }

  /**
   * Re-enters the instance lock, so callers may already hold it. Callers check timer == null
   * first; the asserts state that precondition and that no repost is queued. When the 120000 ms
   * delay ends, the task discards the timer and starts doPost only if rows are still pending and
   * no upload is running.
   */
  final void startTimer() {
    // once the timer starts, we must at least one pending request already!
    synchronized (this) {
      assert(!repostNeeded);
      assert(timer == null);

      timer = new Timer();
      // Cancelling the Timer from its own task lets its background thread end once this one-shot
      // task returns.
      final Timer firedTimer = timer;
      final LogPoster logPoster = this;
      long delay = 120000;
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          synchronized (logPoster) {
            assert timer != null;
            firedTimer.cancel();
            timer = null;
            if (!pending)
              return; // tricky... somebody successfully put while we were waiting for the timer to fire
            if (posting)
              return; // a post is already in progress
            posting = true;
          }
          // doPost is called after the lock is released; it only queues a database task.
          logPoster.doPost();
        }
      }, delay);
    }
  }

  // Requests that the pending results be posted.
  public final void flush() {
    // Only marks rows pending and arms the timer, so the upload waits for the delay; finishPost
    // posts at once instead.
    requestPost();
  }

  /**
   * With nothing pending this returns. During an upload it sets repostNeeded so the finishing path
   * chains another doPost. Otherwise it cancels any armed timer and posts immediately.
   */
  public final void finishPost() {
    synchronized (this)
    {
      if (!pending)
        return;

      if (posting) {
        repostNeeded = true;
        return;
      }

      if (timer != null) {
        timer.cancel();
        timer = null;
      }
      posting = true;
    }
    doPost();
  }

  /**
   * The caller must have set posting to true under the lock; the completion paths assert it. The
   * work runs as a DbTask and the HTTP outcome arrives later through ApiClient callbacks, so this
   * returns before anything is sent.
   */
  final void doPost() {
    final LogPoster logPoster = this;
    this.dispatcher.post(new DbManager.DbTask() {
      @Override
      public void execute(ApptimizeDatabase db) {
        try {
          synchronized (logPoster) {
            // pending is cleared before the rows are read, so a record stored during this upload
            // sets it again and is picked up by the next cycle.
            pending = false;
          }

          ArrayList<ApptimizeDatabase.PendingResult> pendingResults = db.getPendingResults();
          // An empty table ends the cycle without a request. If a repost was asked for and rows
          // became pending meanwhile, the armed timer is dropped and doPost runs again.
          if (pendingResults.size() == 0) {
            synchronized (logPoster) {
              assert(posting);
              if (!repostNeeded) {
                posting = false;
                if (pending && (timer == null))
                  startTimer();
                return;
              }
              repostNeeded = false;
              if (!pending) {
                posting = false;
                return;
              }
              if (timer != null)
                timer.cancel();
              timer = null;
            }
            doPost();
            return;
          }
          // The last entry read is remembered so a successful upload deletes by its id, bounding
          // the deletion to what this post read.
          final ApptimizeDatabase.PendingResult lastResult = pendingResults.get(pendingResults.size() - 1);
          JSONArray resultsJson = new JSONArray();
          for (ApptimizeDatabase.PendingResult result : pendingResults) {
            JSONObject dataJson = new JSONObject();
            try {
              dataJson.put("timestamp", result.timestamp);
              dataJson.put("data", result.data);
            } catch (JSONException e) {
              Log.e("ApptimizePoster", "Could not properly encode the Apptimize logs into JSON for upload to the server; discarding.");
              // A row that cannot be encoded is left out of the upload; the rest of the batch is
              // still sent.
              continue;
            }
            resultsJson.put(dataJson);
          }

          // Load balance primary and backup urls, sending results to a randomly selected one
          String url = db.getPrimaryCheckinUrl();
          List<String> backupUrls = db.getBackupCheckinUrls();
          // An empty backup list is treated like no backup list, so nextInt is never called with
          // zero.
          if (backupUrls != null && backupUrls.size() == 0) backupUrls = null;
          if (url != null && backupUrls != null) {
            // Example: a primary plus two backups gives nextInt(3). A 0 keeps the primary, 1 and 2
            // pick backupUrls index 0 and 1, so each URL gets a third of the uploads.
            int selectedUrlIdx = random.nextInt(backupUrls.size() + 1); // +1 for primary url
            if (selectedUrlIdx != 0)
              url = backupUrls.get(selectedUrlIdx - 1); // -1 to offset primary url at index 0
          } else if (backupUrls != null) {
            int selectedUrlIdx = random.nextInt(backupUrls.size());
            url = backupUrls.get(selectedUrlIdx);
          }

          // With no URL the rows stay stored; pending is set true again so the timer path retries
          // after the delay.
          if (url == null) {
            Log.e("ApptimizePoster", "No URLS to post to.");
            synchronized (logPoster) {
              assert(posting);
              pending = true; // "successfully failed"?
              if (!repostNeeded) {
                posting = false;
                if (pending && (timer == null))
                  startTimer();
                return;
              }
              repostNeeded = false;
              if (!pending)
                return;
              if (timer != null)
                timer.cancel();
              timer = null;
            }
            doPost();
            return;
          }

          HashMap<String, Object> params = new HashMap<>();
          params.put("results", resultsJson);
          params.put("guid", poster.getGuid());
          poster.postJson(url, "results", params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject responseJson, HttpResponse response) {
              // Only a status of ok counts as success. optString yields an empty string when the
              // key is absent, which falls into the failure branch.
              String status = responseJson.optString("status");
              if ("ok".equals(status)) {
                // Deleting the sent rows goes through the dispatcher like the other database
                // access here, and the flags are settled only after the delete.
                logPoster.dispatcher.post(new DbManager.DbTask(){
                  @Override
                  public void execute(ApptimizeDatabase db) {
                    db.deletePendingResultsUpTo(lastResult.id);

                    synchronized (logPoster) {
                      assert(posting);
                      if (!repostNeeded) {
                        posting = false;
                        if (pending && (timer == null))
                          startTimer();
                        return;
                      }
                      repostNeeded = false;
                      if (!pending) {
                        posting = false;
                        return;
                      }
                      if (timer != null)
                        timer.cancel();
                      timer = null;
                    }
                    doPost();
                  }
                });
              } else {
                // A non-ok status keeps every row and marks them pending again, so the same rows
                // are resent after the next delay or by a queued repost.
                Log.e("ApptimizePoster", "Failed to send the Apptimize logs to the server.");
                synchronized (logPoster) {
                  assert(posting);
                  pending = true; // "successfully failed"?
                  if (!repostNeeded) {
                    posting = false;
                    if (pending && (timer == null))
                      startTimer();
                    return;
                  }
                  repostNeeded = false;
                  if (!pending)
                    return;
                  if (timer != null)
                    timer.cancel();
                  timer = null;
                }
                doPost();
              }
            }

            @Override
            public void onError() {
              // A transport failure is handled the same way as a rejected status.
              Log.e("ApptimizePoster", "Failed to send the Apptimize logs to the server.");
              synchronized (logPoster) {
                assert(posting);
                pending = true; // "successfully failed"?
                if (!repostNeeded) {
                  posting = false;
                  if (pending && (timer == null))
                    startTimer();
                  return;
                }
                repostNeeded = false;
                if (!pending)
                  return;
                if (timer != null)
                  timer.cancel();
                timer = null;
              }
              doPost();
            }

            @Override
            public void onNotModified() {
              // not expecting this at all
              Log.e("ApptimizePoster", "Received an unexpected code 304.");
              synchronized (logPoster) {
                assert(posting);
                pending = true; // "successfully failed"?
                if (!repostNeeded) {
                  posting = false;
                  if (pending && (timer == null))
                    startTimer();
                  return;
                }
                repostNeeded = false;
                if (!pending)
                  return;
                if (timer != null)
                  timer.cancel();
                timer = null;
              }
              doPost();
            }
          });
        } catch (RuntimeException ex) {
          // A RuntimeException from reading, encoding or starting the request lands here. Rows
          // stay stored, and either posting is cleared with a retry timer armed or another doPost
          // is chained.
          Log.e("ApptimizePoster", "Unexpected runtime exception while trying to post.", ex);
          synchronized (logPoster) {
            assert(posting);
            pending = true; // "successfully failed"?
            if (!repostNeeded) {
              posting = false;
              if (pending && (timer == null))
                startTimer();
              return;
            }
            repostNeeded = false;
            if (!pending)
              return;
            if (timer != null)
              timer.cancel();
            timer = null;
          }
          doPost();
          return;
        }
      }
    });
  }

  /**
   * The row is stored inside a database task, and requestPost is called from that same task. It
   * therefore runs only after the write, so the next doPost reads the row.
   */
  public final void recordVariation(final ApptimizeDatabase.SelectedVariation variation) {
    final LogPoster logPoster = this;
    this.dispatcher.post(new DbManager.DbTask() {
      @Override
      public void execute(ApptimizeDatabase db) {
        db.recordVariationShown(variation);
        logPoster.requestPost();
      }
    });
  }

  public final void recordGoalReached(final long goalId) {
    final LogPoster logPoster = this;
    this.dispatcher.post(new DbManager.DbTask() {
      @Override
      public void execute(ApptimizeDatabase db) {
        db.recordGoalReached(goalId);
        logPoster.requestPost();
      }
    });
  }

  public final void recordExperiment(final long experimentId) {
    final LogPoster logPoster = this;
    this.dispatcher.post(new DbManager.DbTask() {
      @Override
      public void execute(ApptimizeDatabase db) {
        db.recordBaselineShown(experimentId);
        logPoster.requestPost();
      }
    });
  }

  /**
   * Code and message go to recordNotification unchanged; PosterProxy.post passes a null message
   * here.
   */
  public final void recordError(final Integer code, final String message) {
    final LogPoster logPoster = this;
    this.dispatcher.post(new DbManager.DbTask() {
      @Override
      public void execute(ApptimizeDatabase db) {
        db.recordNotification(code, message);
        logPoster.requestPost();
      }
    });
  }
}
