/*
 * Runs on the DbManager as the first step of a download: it reads the stored ETag in a
 * transaction, then requests the meta-data with it, passing null if none is stored.
 */
package com.apptimize.core;

/**
 * Loads the ETag.
 */
final class ETagLoader implements DbManager.DbTask {
	final MetaDataDownloader downloader;
	
	ETagLoader(MetaDataDownloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public final void execute(ApptimizeDatabase database) {
		String etag;
		ApptimizeDatabase.DatabaseTransaction trans = database.startTransaction();
		try {
			etag = trans.getLastMetaDataETag();
			trans.commit();
		} finally {
			trans.endTransaction();
		}
		
		// download the url from the network
		downloader.fetcher.getMetadata(downloader.url, etag, new DownloadCallback(this));
	}
}
