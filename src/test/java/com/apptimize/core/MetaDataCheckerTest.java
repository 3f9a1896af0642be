/*
 * Runs MetaDataChecker four times with a stored last-updated time set relative to now. For each
 * time it checks the log line written and whether a download started. The downloader points at a
 * path the service doesn't serve, so each case begins from the same stored state apart from the
 * time set.
 */
package com.apptimize.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.apptimize.standin.StandInServer;
import com.selvotra.fooding.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MetaDataCheckerTest {

	/**
	 * One hour in milliseconds: 3,600,000.
	 */
	private static final long HOUR = 60 * 60 * 1000;

	@Test
	public void metaDataAgeDecidesWhetherToDownload() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		StandInServer server = TestSupport.startApptimizeService(0);
		try {
			ApptimizeDatabase database = new ApptimizeDatabase(application, ApptimizeDatabase.StorageMode.OnFlash);
			DbManager dbManager = new DbManager(application, ApptimizeDatabase.StorageMode.OnFlash);
			MetaDataCache cache = new MetaDataCache(new PosterConfig(), dbManager);
			MetaDataProcessor processor = new MetaDataProcessor(cache, new Random());
			ApiClient apiClient = new ApiClient(application, "YOUR_APPTIMIZE_APP_KEY", new JsonReader());
			// Each row holds the offset from now, the expected start of the log message and
			// whether a download is expected. One hour old counts as up to date, 3 h passes the
			// soft age limit, 8 h the hard one, and 1 h ahead counts as more than 10 s in the
			// future.
			Object[][] cases = {
				{-1 * HOUR, "The metaDataLastUpdated seems up to date.", false},
				{-3 * HOUR, "The metaDataLastUpdated time is more than the soft max age limit.", true},
				{-8 * HOUR, "The metaDataLastUpdated time is more than the hard max age limit;", true},
				{HOUR, "The metaDataLastUpdated time is more than 10 seconds in the future;", true},
			};
			for (Object[] age : cases) {
				ApptimizeDatabase.DatabaseTransaction transaction = database.startTransaction();
				transaction.setMetaDataLastUpdated(System.currentTimeMillis() + (Long) age[0]);
				transaction.commit();
				transaction.endTransaction();
				// A path the service doesn't serve, so a download changes nothing stored.
				MetaDataDownloader downloader = new MetaDataDownloader(dbManager, apiClient, processor, server.getMetaDataUrl() + "none/");
				// The constructor alone starts the check, so the object isn't kept.
				new MetaDataChecker(dbManager, cache, new MetaDataDownloader[] {downloader}, new Random(), processor, new MetaDataResources(application));
				CountDownLatch checked = new CountDownLatch(1);
				// Waits up to 10 s for a posted task to run before the logs are read.
				dbManager.post(db -> checked.countDown());
				checked.await(10, TimeUnit.SECONDS);

				List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ApptimizeMetaDataLastUpdatedChecker");
				// Only the latest entry is checked, since earlier cases logged under the same tag.
				assertTrue(logs.get(logs.size() - 1).msg.startsWith((String) age[1]));
				assertEquals(age[2], downloader.downloading);
			}
		} finally {
			server.stop();
		}
	}
}
