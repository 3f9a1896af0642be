/*
 * Applies one meta-data document to the database in a single transaction. It checks the schema and
 * sequence number, stores the check-in URLs and ETag, validates baselines and variations, and
 * keeps or re-selects the variation by weighted random choice. The cache is told the meta-data is
 * ready only after commit and endTransaction. Documents rejected by the sequence-number rules
 * return early, so they reach neither commit nor the notification. Malformed JSON surfaces as
 * MetaDataException.
 */
package com.apptimize.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes JSON meta-data, saves it in the database, and then selects and saves the selected variation. This is also responsible for saving the meta-data
 * time.
 *
 */
public final class MetaDataProcessor {
  /**
   * Signals meta-data that was read but is unusable: wrong schema, a null URL, a wrong entry type,
   * or JSON that did not match the expected shape.
   */
  @SuppressWarnings("serial")
  static final class MetaDataException extends Exception {
    public MetaDataException(String reason) {
      super(reason);
    }
  }

  private MetaDataCache metaDataCache;
  private Random random;

  public MetaDataProcessor(MetaDataCache metaDataCache, Random random) {
    this.metaDataCache = metaDataCache;
    this.random = random;
  }

  public final void process(ApptimizeDatabase db, JSONObject json, HttpResponse response) throws MetaDataException {
    Log.v("ApptimizeMetaDataProcessor", "Processing meta-data: " + json.toString());
    ApptimizeDatabase.DatabaseTransaction tran = db.startTransaction();
    try {
      // getInt throws JSONException when schemaVersion is missing, and the catch below converts it
      // to MetaDataException.
      int schemaVersion = json.getInt("schemaVersion");
      if (schemaVersion != 1)
        throw new MetaDataException("Schema version mismatch: " + schemaVersion + " != 1");

      Integer sequenceNumber = null;
      // A missing key and an explicit JSON null are both treated as no sequence number.
      if (json.has("sequenceNumber") && !json.isNull("sequenceNumber")) {
        sequenceNumber = json.optInt("sequenceNumber");
      }

      // With nothing stored yet any document is accepted. Once a number is stored, a new document
      // must carry a strictly larger one. Example: with 7 stored, an incoming 8 is applied, while
      // 7, 6 or an absent number is ignored.
      Integer lastSequenceNumber = tran.getLastMetaDataSequenceNumber();
      if (lastSequenceNumber == null) {
        Log.d("ApptimizeMetaDataProcessor", "Last sequence number is null, so we'll accept this.");

        if (sequenceNumber != null) {
          tran.setLastMetaDataSequenceNumber(sequenceNumber);
        }
      } else {
        if (sequenceNumber == null) {
          Log.w("ApptimizeMetaDataProcessor", "Meta data sequence number is null (even though we had seen a non-null previously); ignoring.");
          // Returning here skips commit; endTransaction still runs in finally, and onMetaDataReady
          // is not reached.
          return;
        }
        if (sequenceNumber < lastSequenceNumber) {
          Log.w("ApptimizeMetaDataProcessor", "Meta data sequence number is less than the previous; ignoring.");
          return;
        }
        if (sequenceNumber.intValue() == lastSequenceNumber.intValue()) {
          Log.w("ApptimizeMetaDataProcessor", "Meta data sequence number is equal to the previous (but we didn't get a 304 code...?); ignoring.");
          return;
        }

        tran.setLastMetaDataSequenceNumber(sequenceNumber);
      }

      // Embedded meta-data passes null, leaving the stored ETag untouched. A response without an
      // ETag header clears it.
      if (response != null) {
        Header e = response.getLastHeader("ETag");
        tran.setLastMetaDataETag(e == null ? null : e.getValue());
      }

      // checkin data
      JSONObject checkinData = json.getJSONObject("checkinData");
      String primaryUrl = checkinData.getString("primaryUrl");
      if (primaryUrl == null)
        throw new MetaDataException("Primary url is null");
      JSONArray backupUrlsArray = checkinData.getJSONArray("backupUrls");
      ArrayList<String> backupUrls = new ArrayList<String>();
      for (int x = 0; x < backupUrlsArray.length(); ++x) {
        String backupUrl = backupUrlsArray.getString(x);
        if (backupUrl == null)
          throw new MetaDataException("A backup url is null");
        backupUrls.add(backupUrl);
      }
      // Backup URLs keep their JSON order, and LogPoster later picks among them by index.
      tran.saveCheckinUrls(primaryUrl, backupUrls);

      // check for existing selected variation
      ApptimizeDatabase.SelectedVariation selected = tran.getSelectedVariation();
      if (selected == null)
        Log.d("ApptimizeMetaDataProcessor", "selectedVariation is null, thus this is the first time we've downloaded meta-data.");

      // validate the baselines; they are blocked below when a new variation is selected
      JSONArray baselines = json.getJSONArray("baselines");
      // This pass only checks each baseline's type and that both ids parse; a missing id throws
      // and aborts the whole document.
      for (int x = 0; x < baselines.length(); x++) {
        JSONObject baseline = baselines.getJSONObject(x);
        String type = baseline.getString("type");
        if (!"programmatic".equals(type))
          throw new MetaDataException("Expected type of programmatic");

        long experimentId = baseline.getLong("experimentId");
        long variationId = baseline.getLong("variationId");
      }
      // The baseline-only weight seeds the total, so it takes the top slice of the random range
      // after all variation weights.
      double totalWeight = json.getDouble("onlyBaselinesWeight");
      JSONArray variations = json.getJSONArray("variations");
      boolean stillSelected = false;
      for (int x = 0; x < variations.length(); x++) {
        JSONObject variation = variations.getJSONObject(x);
        String type = variation.getString("type");
        if (!"programmatic".equals(type))
          throw new MetaDataException("Expected type of programmatic");

        long experimentId = variation.getLong("experimentId");
        long variationId = variation.getLong("variationId");
        double weight = variation.getDouble("weight");
        JSONObject data = variation.getJSONObject("data");
        int methodNumber = data.getInt("methodNumber");
        totalWeight += weight;

        // The existing choice is kept only if a variation with the same experiment, variation and
        // method number is still offered.
        if ((selected != null) && (selected.experimentId == experimentId) && (selected.variationId == variationId) && (selected.methodNumber == methodNumber)) {
          stillSelected = true;
        }
      }

      // select and persist a new variation if necessary/needed
      if (!stillSelected) {
        // Example: baseline weight 2 and variations weighted 1 and 1 give a total of 4. A random
        // value of 0.5 picks the first variation and 1.5 the second. 3.2 passes every cumulative
        // sum, so the -1 defaults are saved as baseline-only. A total of zero yields 0, which no
        // cumulative sum exceeds.
        double randomValue = random.nextDouble() * totalWeight;
        double cumulativeWeight = 0.0;
        long selectedExperiment = -1;
        long selectedVariation = -1;
        int selectedMethodNumber = -1;
        boolean blocked = false;
        for (int x = 0; x < variations.length(); x++) {
          JSONObject variation = variations.getJSONObject(x);
          cumulativeWeight += variation.getDouble("weight");
          if (cumulativeWeight > randomValue) {
            selectedExperiment = variation.getLong("experimentId");

            // A blocked experiment is not replaced by another draw; the selection falls back to
            // baseline-only with all three values at -1.
            if (tran.isExperimentBlocked(selectedExperiment)) {
              Log.d("ApptimizeMetaDataProcessor", "Experiment " + selectedExperiment + " was on the blocked list; sticking with only baselines for now.");
              selectedExperiment = -1;
              blocked = true;
              break;
            }

            selectedVariation = variation.getLong("variationId");
            selectedMethodNumber = variation.getJSONObject("data").getInt("methodNumber");
            Log.i("ApptimizeMetaDataProcessor", "Selected variation " + selectedMethodNumber + " of experiment " + selectedExperiment + " to run.");
            break;
          }
        }

        if ((selectedExperiment == -1) && !blocked) {
          Log.d("ApptimizeMetaDataProcessor", "Selected only baseline variants for now.");
        }
        // Saved even when nothing was chosen, recording a baseline-only selection.
        tran.saveSelectedVariation(selectedExperiment, selectedVariation, selectedMethodNumber);

        // block all of the baseline experiments for the future
        JSONArray blockBaselines = json.getJSONArray("baselines");
        for (int x = 0; x < blockBaselines.length(); ++x) {
          JSONObject baseline = blockBaselines.getJSONObject(x);
          long experimentId = baseline.getLong("experimentId");
          tran.blockExperiment(experimentId);
        }
      } else {
        Log.d("ApptimizeMetaDataProcessor", "Found selected variation, so not selecting a new one.");
      }

      // don't forget to mark that we've downloaded meta-data!
      tran.setMetaDataLastUpdated(System.currentTimeMillis());

      // don't forget to commit before the finally block!
      tran.commit();
    } catch (JSONException ex) {
      // A JSONException from any get call is logged with detail and rethrown as MetaDataException,
      // so callers handle one checked type.
      Log.d("ApptimizeMetaDataProcessor", "Problem with meta-data JSON.", ex);
      throw new MetaDataException("Meta-data did not follow the expected format.");
    } finally {
      tran.endTransaction();
    }

    // Reached only after a committed document; the cache is notified outside the transaction.
    metaDataCache.onMetaDataReady(db);
  }
}
