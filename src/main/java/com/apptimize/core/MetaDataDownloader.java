package com.apptimize.core;

import android.util.Log;

/**
 * Class for downloading meta-data.
 * 
 * This is the class that schedules downloads of new meta-data.
 */
public final class MetaDataDownloader {
	
	/**
	 * Sets up the downloader.
	 */
	public MetaDataDownloader(DbManager source, ApiClient fetcher, MetaDataProcessor processor, String url) {
		this.source = source;
		this.fetcher = fetcher;
		this.processor = processor;
		this.url = url;
	}
	
	/**
	 * Download new meta-data
	 */
	public final void download() {
		// check to see if we're currently downloading
		synchronized(this) {
			// Only one download runs at a time. DownloadCallback clears the flag on error or 304,
			// and MetaDataProcessingTask clears it after processing.
			if(downloading) {
				Log.d("ApptimizeMetaDataDownloader", "Already downloading url " + url + "; skipping.");
				return;
			} else {
				downloading = true;
			}
		}

		// load the last ETag from the database
		ETagLoader task = new ETagLoader(this);
		// The ETag is read on the DbManager task thread, not on the caller's thread.
		source.post(task);
	}
	
	final DbManager source;
	final ApiClient fetcher;
	final MetaDataProcessor processor;
	final String url;
	boolean downloading;
}
