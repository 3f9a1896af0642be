/*
 * Runs on the DbManager with a downloaded meta-data document and its HTTP response, and passes
 * both to the downloader's processor. A MetaDataException is logged, not rethrown. The finally
 * block clears the downloading flag whatever the outcome, so the next download() is not skipped.
 */
package com.apptimize.core;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Task for processing newly downloaded meta-data
 */
final class MetaDataProcessingTask implements DbManager.DbTask {
	private MetaDataDownloader owner;
	private JSONObject object;
	private HttpResponse response;
	
	MetaDataProcessingTask(MetaDataDownloader owner, JSONObject object, HttpResponse response) {
		this.owner = owner;
		this.object = object;
		this.response = response;
	}

	@Override
	public final void execute(ApptimizeDatabase database) {
		try {
			owner.processor.process(database, object, response);
		} catch(MetaDataProcessor.MetaDataException ex) {
			Log.w("ApptimizeMetaDataDownloader", "Problem while processing newly downloaded "
					+ "Apptimize meta-data.", ex);
		} finally {
			// This uses the downloader's own monitor, matching the check-and-set in download().
			synchronized(owner) {
				owner.downloading = false;
			}
		}
	}
}
