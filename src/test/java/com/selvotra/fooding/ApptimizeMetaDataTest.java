/*
 * Checks the meta-data download end to end against a StandInServer. The first resume must store a
 * selected variation, a checkin URL derived from the server's address, an ETag and a last-updated
 * time. A second download, built by hand over a flash DbManager and pointed at the same URL, must
 * log a 304 and leave the time and the selection unchanged.
 */
package com.selvotra.fooding;

import static com.selvotra.fooding.TestSupport.readApptimize;
import static com.selvotra.fooding.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.apptimize.core.ApiClient;
import com.apptimize.core.ApptimizeDatabase;
import com.apptimize.core.DbManager;
import com.apptimize.core.JsonReader;
import com.apptimize.core.MetaDataCache;
import com.apptimize.core.MetaDataDownloader;
import com.apptimize.core.MetaDataProcessor;
import com.apptimize.core.PosterConfig;
import com.apptimize.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ApptimizeMetaDataTest {

	@Test
	public void firstResumeDownloadsTheMetaDataAndTheNextDownloadIsNotModified() throws Exception {
		StandInServer server = TestSupport.startApptimizeService(0);
		try {
			Robolectric.buildActivity(MainActivity.class).create().start().resume();
			waitFor("the meta-data", () -> readApptimize(transaction -> transaction.getSelectedVariation()) != null);
			ApptimizeDatabase.SelectedVariation selected = readApptimize(transaction -> transaction.getSelectedVariation());
			// -1 is the baseline; 1 to 4 are the variations.
			assertTrue(Arrays.asList(-1, 1, 2, 3, 4).contains(selected.methodNumber));
			Application application = RuntimeEnvironment.getApplication();
			ApptimizeDatabase database = new ApptimizeDatabase(application, ApptimizeDatabase.StorageMode.OnFlash);
			// The expected checkin URL is the meta-data URL with METADATA_PREFIX replaced by
			// CHECKIN_PATH.
			assertEquals(server.getMetaDataUrl().replace(StandInServer.METADATA_PREFIX, StandInServer.CHECKIN_PATH), database.getPrimaryCheckinUrl());
			// An ETag must be stored after the first download; the second download below expects a
			// not-modified answer.
			assertNotNull(readApptimize(transaction -> transaction.getLastMetaDataETag()));
			// Kept so the next check can show the 304 left the timestamp untouched.
			Long updated = readApptimize(transaction -> transaction.getMetaDataLastUpdated());

			DbManager dbManager = new DbManager(application, ApptimizeDatabase.StorageMode.OnFlash);
			// Builds the downloader and its processor from the same kinds of parts as
			// MetaDataProcessorTest, but with the cache on flash, so it reads what the first
			// download stored.
			new MetaDataDownloader(dbManager, new ApiClient(application, "YOUR_APPTIMIZE_APP_KEY", new JsonReader()),
					new MetaDataProcessor(new MetaDataCache(new PosterConfig(), dbManager), new Random()), server.getMetaDataUrl()).download();
			waitFor("the 304", () -> ShadowLog.getLogsForTag("ApptimizeMetaDataDownloader").stream()
					.anyMatch(item -> item.msg.equals("Received a 304 response; nothing changed.")));
			// Neither the update time nor the selected variation may change after a 304.
			assertEquals(updated, readApptimize(transaction -> transaction.getMetaDataLastUpdated()));
			assertEquals(selected.variationId, readApptimize(transaction -> transaction.getSelectedVariation()).variationId);
		} finally {
			server.stop();
		}
	}
}
