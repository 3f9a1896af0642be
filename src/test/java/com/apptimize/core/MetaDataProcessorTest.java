/*
 * Checks MetaDataProcessor directly against an ApptimizeDatabase kept on flash. Each test builds
 * meta-data from the JSON file under stubs, sets a chosen sequence number and checkin URL, and
 * feeds it to process. It then reads back the checkin URL, the stored sequence number or the
 * selected variation. setUp makes a new processor for each test; its cache sits on an in-memory
 * DbManager, while readApptimize opens the flash database that process writes to.
 */
package com.apptimize.core;

import static com.selvotra.fooding.TestSupport.readApptimize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MetaDataProcessorTest {

	private ApptimizeDatabase mDatabase;
	private MetaDataProcessor mProcessor;

	@Before
	public void setUp() {
		Application application = RuntimeEnvironment.getApplication();
		mDatabase = new ApptimizeDatabase(application, ApptimizeDatabase.StorageMode.OnFlash);
		mProcessor = new MetaDataProcessor(new MetaDataCache(new PosterConfig(), new DbManager(application, ApptimizeDatabase.StorageMode.InMemory)), new Random());
	}

	/** The replacement service's meta-data with this sequence number (null: none) and checkin URL. */
	private static JSONObject metaData(Integer sequenceNumber, String checkinUrl) throws Exception {
		// The file is read again on each call, so every test edits its own copy; the path is
		// relative to the working directory.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/apptimize-meta-data.json")), "UTF-8"));
		// Removing the field first means a null argument leaves no sequence number at all, rather
		// than whatever the file holds.
		json.remove("sequenceNumber");
		if (sequenceNumber != null) {
			json.put("sequenceNumber", sequenceNumber);
		}
		json.getJSONObject("checkinData").put("primaryUrl", checkinUrl);
		return json;
	}

	@Test
	public void onlyAHigherSequenceNumberReplacesStoredMetaData() throws Exception {
		// With nothing stored yet, meta-data without a sequence number is still applied but
		// records no number.
		mProcessor.process(mDatabase, metaData(null, "none stored"), null);
		assertEquals("none stored", mDatabase.getPrimaryCheckinUrl());
		assertNull(readApptimize(transaction -> transaction.getLastMetaDataSequenceNumber()));

		// Trace: 5 is stored; 3 is lower and 5 is not higher, so both are ignored; a missing
		// number is ignored once one is stored, so "five" and 5 remain.
		mProcessor.process(mDatabase, metaData(5, "five"), null);
		mProcessor.process(mDatabase, metaData(3, "lower"), null);
		mProcessor.process(mDatabase, metaData(5, "equal"), null);
		mProcessor.process(mDatabase, metaData(null, "missing"), null);
		assertEquals("five", mDatabase.getPrimaryCheckinUrl());
		assertEquals(Integer.valueOf(5), readApptimize(transaction -> transaction.getLastMetaDataSequenceNumber()));
	}

	@Test
	public void otherSchemaVersionsAreRejected() throws Exception {
		try {
			// put returns the same object, so the call chains; a schemaVersion of 2 must throw
			// MetaDataException before anything is written, which leaves the checkin URL null.
			mProcessor.process(mDatabase, metaData(1, "two").put("schemaVersion", 2), null);
			fail();
		} catch (MetaDataProcessor.MetaDataException expected) {
			assertNull(mDatabase.getPrimaryCheckinUrl());
		}
	}

	@Test
	public void drawingABlockedExperimentFallsBackToBaselines() throws Exception {
		JSONObject first = metaData(1, "first").put("onlyBaselinesWeight", 0);
		mProcessor.process(mDatabase, first, null);
		// With onlyBaselinesWeight at 0, the first meta-data must select a variation of experiment
		// 106.
		assertEquals(106, readApptimize(transaction -> transaction.getSelectedVariation()).experimentId);

		// New variations of experiment 106, whose baseline the first meta-data blocked.
		JSONObject second = metaData(2, "second").put("onlyBaselinesWeight", 0);
		JSONArray variations = second.getJSONArray("variations");
		for (int i = 0; i < variations.length(); i++) {
			// Gives every variation a new id (2000, 2001, ...), so none matches what the first
			// meta-data stored.
			variations.getJSONObject(i).put("variationId", 2000 + i);
		}
		mProcessor.process(mDatabase, second, null);
		ApptimizeDatabase.SelectedVariation selected = readApptimize(transaction -> transaction.getSelectedVariation());
		// Both fields at -1 are the baseline fallback that the test name describes.
		assertEquals(-1, selected.experimentId);
		assertEquals(-1, selected.methodNumber);
	}
}
