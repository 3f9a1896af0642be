/*
 * Accepts error codes before a LogPoster exists and replays them once one is attached. Until
 * attachPoster runs, post queues each code in a list. attachPoster swaps in the poster, sets the
 * list to null to mark the switch, and sends the queued entries outside the lock. After that, post
 * forwards straight to LogPoster.recordError.
 */
package com.apptimize.core;

import android.util.Log;

import java.util.ArrayList;

/**
 * This class provides a way to record errors when Apptimize hasn't finished initialising.
 *
 */
public class PosterProxy {
  private ArrayList<PendingPost> pending = new ArrayList<>();
  private LogPoster poster = null;

  public final void attachPoster(LogPoster poster) {
    ArrayList<PendingPost> oldPending;
    synchronized (this)
    {
      assert(this.poster == null);
      this.poster = poster;

      // take the queued posts; from now on posts go straight to the poster
      oldPending = this.pending;
      this.pending = null;
    }
    for (PendingPost pending : oldPending)
    {
      try {
        pending.send();
      } catch (RuntimeException ex) {
        poster.recordError(13, ex.getMessage());
        Log.e("ApptimizePosterProxy", "Runtime exception while posting", ex);
      }
    }
  }

  public final void post(int code) {
    synchronized (this) {
      if (pending != null) {
        assert(poster == null);
        pending.add(new PendingPost(code, null));
        return;
      }

      assert (poster != null);
    }

    // Forwarded outside the lock; once pending is null the poster field is set.
    poster.recordError(code, null);
  }

  class PendingPost {
    private int code;
    private String message;

    public PendingPost(int code, String message) {
      this.code = code;
      this.message = message;
    }

    public void send()
    {
      poster.recordError(code, message);
    }
  }
}
