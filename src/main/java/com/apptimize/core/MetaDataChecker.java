/*
 * Decides when meta-data is refreshed, based on the last-updated time stored in the database. The
 * constructor starts a first check that runs every downloader. Each check reads the timestamp in a
 * DbTask. Fresh data only schedules another check in six minutes without downloading. Otherwise
 * the check starts downloads and schedules the next check in 45 seconds. Data past the hard limit,
 * or no data and no embedded copy, also calls restartTimeout on the cache. One Timer is kept at a
 * time, replaced under the instance lock.
 */
package com.apptimize.core;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * This class holds the logic for how often and when we do meta-data updates. It checks when the last update was. If the last update
 * is recent it schedules the next check; otherwise it kicks off a download, and past the hard limit it also blocks new requests
 * while downloading. It also handles loading embedded meta-data for first run.
 *
 */
public final class MetaDataChecker
{
  public MetaDataChecker(DbManager dispatcher, MetaDataCache metaDataCache, MetaDataDownloader[] refreshers, Random random, MetaDataProcessor processor, MetaDataResources resources)
  {
    this.dispatcher = dispatcher;
    this.metaDataCache = metaDataCache;
    this.refreshers = refreshers;
    this.random = random;
    this.processor = processor;
    this.resources = resources;
    // The first check uses fetchAll so every downloader runs once; timer-driven checks pass false.
    // The check itself executes later on the dispatcher.
    this.check(true);
  }
  
  /**
   * Holds the pending re-check. Each scheduling cancels the previous Timer first, so only one
   * re-check and one timer thread exist.
   */
  private Timer timer = null;
  public final void check(final boolean fetchAll)
  {
    final MetaDataChecker checker = this;
    dispatcher.post(new DbManager.DbTask() {
      @Override
      public void execute(ApptimizeDatabase db) {
        try {
          Long metaDataLastUpdated;
          // endTransaction runs in finally even if the read throws.
          ApptimizeDatabase.DatabaseTransaction tran = db.startTransaction();
          try
          {
            metaDataLastUpdated = tran.getMetaDataLastUpdated();
            tran.commit();
          }
          finally
          {
            tran.endTransaction();
          }
          if (metaDataLastUpdated != null)
          {
            long now = System.currentTimeMillis();
            // Example with now at 100,000,000 ms: a stored 70,000,000 is 30,000,000 ms old, past
            // 25,920,000, so it blocks and downloads. A stored 95,000,000 is within 8,640,000 and
            // counts as up to date. 85,000,000 falls between the two and only logs before
            // downloading. A time more than 10000 ms ahead also downloads, without blocking.
            if (metaDataLastUpdated > now + 1000 * 10)
              Log.w("ApptimizeMetaDataLastUpdatedChecker", "The metaDataLastUpdated time is more than 10 seconds in the future; assuming meta-data is very out-dated to be on the safe side.");
            else if (metaDataLastUpdated < now - 25920000L)
            {
              Log.i("ApptimizeMetaDataLastUpdatedChecker", "The metaDataLastUpdated time is more than the hard max age limit; will block new requests briefly while trying to download new meta-data.");
              checker.metaDataCache.restartTimeout();
            }
            else if (metaDataLastUpdated >= now - 8640000L)
            {
              Log.d("ApptimizeMetaDataLastUpdatedChecker", "The metaDataLastUpdated seems up to date.");
              synchronized (checker)
              {
                if (checker.timer != null)
                {
                  checker.timer.cancel();
                  checker.timer = null;
                }
                // Fresh data re-checks in 360,000 ms and returns here without downloading.
                checker.timer = new Timer();
                checker.timer.schedule(new TimerTask() {
                  @Override
                  public void run() {
                    checker.check(false);
                  }
                }, 1000 * 60 * 6);
              }
              return;
            }
            else
              Log.i("ApptimizeMetaDataLastUpdatedChecker", "The metaDataLastUpdated time is more than the soft max age limit.");
          }
          else
          {
            // meta data was never fetched
            boolean success = checker.loadFromResource(db);
            // Loading the embedded copy runs the processor, which stores a last-updated time, so
            // later checks take the timestamp branches. Downloads still run below either way.
            if (success)
              Log.i("ApptimizeMetaDataLastUpdatedChecker", "Loaded meta-data from resource.");
            else
            {
              Log.i("ApptimizeMetaDataLastUpdatedChecker", "The meta-data hasn't yet been downloaded and isn't local; downloading and blocking.");
              checker.metaDataCache.restartTimeout();
            }
          }
          
          if (fetchAll) {
            for (MetaDataDownloader downloader : refreshers) {
              downloader.download();
            }
          } else {
            // Later checks refresh through one downloader chosen at random. With an empty
            // refreshers array nextInt throws IllegalArgumentException, and the catch turns that
            // into a retry in 45 seconds.
            int num = random.nextInt(refreshers.length);
            refreshers[num].download();
          }

          synchronized (checker)
          {
            if (checker.timer != null)
            {
              checker.timer.cancel();
              checker.timer = null;
            }
            // After downloads start, the next check comes in 45,000 ms, sooner than the six-minute
            // interval used when data is fresh.
            checker.timer = new Timer();
            checker.timer.schedule(new TimerTask() {
              @Override
              public void run() {
                checker.check(false);
              }
            }, 1000 * 45);
          }
        } catch (RuntimeException ex) {
          // Any runtime failure, including one from a downloader, is retried on the same 45-second
          // schedule, so checking keeps going.
          Log.e("ApptimizeMetaDataLastUpdatedChecker", "Unexpected exception, so scheduling another check soon", ex);
          synchronized (checker)
          {
            if (checker.timer != null)
            {
              checker.timer.cancel();
              checker.timer = null;
            }
            checker.timer = new Timer();
            checker.timer.schedule(new TimerTask() {
              @Override
              public void run() {
                checker.check(false);
              }
            }, 1000 * 45);
          }
        }
      }
    });
  }
  
  /**
   * Returns true when the asset opened and the processor ran without throwing. A null stream, a
   * read failure, bad JSON or rejected meta-data each log and return false. A null HttpResponse is
   * passed, so no ETag is stored.
   */
  public final boolean loadFromResource(ApptimizeDatabase db)
  {
    try
    {
      InputStream inputStream = resources.open("apptimize/meta-data");
      if (inputStream == null)
      {
       Log.d("ApptimizeMetaDataLastUpdatedChecker", "No meta-data in the resource file.");
       return false;
      }
      else
      {
        JSONObject json = new JsonReader().read(inputStream);
        processor.process(db, json, null);
        return true;
      }
    }
    catch (RuntimeException ex)
    {
      Log.w("ApptimizeMetaDataLastUpdatedChecker", "Unexpected runtime exception while trying to load local meta-data.", ex);
      return false;
    }
    catch (IOException ex)
    {
      Log.w("ApptimizeMetaDataLastUpdatedChecker", "Embedded meta-data resource file could not be read.");
      return false;
    }
    catch (JsonReader.JsonException ex)
    {
      Log.w("ApptimizeMetaDataLastUpdatedChecker", "Embedded meta-data resource file is not valid; ignoring.");
      return false;
    }
    catch (MetaDataProcessor.MetaDataException ex)
    {
      Log.w("ApptimizeMetaDataLastUpdatedChecker", "Embedded meta-data resource file is not valid; ignoring.");
      return false;
    }
  }
  
  private final DbManager dispatcher;
  private final MetaDataCache metaDataCache;
  private final MetaDataDownloader[] refreshers;
  private final Random random;
  private final MetaDataProcessor processor;
  private final MetaDataResources resources;
}
