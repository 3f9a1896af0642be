/*
 * Finishes a meta-data fetch started by ETagLoader. On success it hands the response to a
 * MetaDataProcessingTask on the downloader's DbManager, which clears the downloading flag
 * afterwards. On an error or a 304 it clears the flag here, so download() can run again.
 */
package com.apptimize.core;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Callback for a download.
 */
final class DownloadCallback implements ApiClient.ApiCallback {
	private ETagLoader loader;
	
	DownloadCallback(ETagLoader loader) {
		this.loader = loader;
	}

	@Override
	public final void onSuccess(JSONObject o, HttpResponse response) {
		// queue the task of processing the data
		loader.downloader.source.post(new MetaDataProcessingTask(loader.downloader, o, response));
	}

	@Override
	public final void onError() {
		// This is the same monitor that download() uses to test and set the flag.
		synchronized(loader.downloader) {
			loader.downloader.downloading = false;
		}
		Log.w("ApptimizeMetaDataDownloader", "Problem while downloading new Apptimize meta-data");
	}

	@Override
	public final void onNotModified() {
		synchronized(loader.downloader) {
			loader.downloader.downloading = false;
		}
		Log.i("ApptimizeMetaDataDownloader", "Received a 304 response; nothing changed.");
	}	
}
