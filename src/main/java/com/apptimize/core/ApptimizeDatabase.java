package com.apptimize.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides an interface to the SQL database.
 */
public final class ApptimizeDatabase extends SQLiteOpenHelper {

	/**
	 * Creates an ApptimizeDatabase on an Android context.
	 * @param context Android context
	 * @param storageMode Either OnFlash or InMemory; InMemory is emulated with a
	 * temporary database whose tables are recreated on every construction.
	 */
	public ApptimizeDatabase(Context context, StorageMode storageMode) {
		// On flash the file is "apptimize.db"; otherwise the name "tmp" is used, so in-memory mode
		// is still a file on disk whose contents are discarded below.
		super(
				context,
				storageMode == StorageMode.OnFlash ?
						"apptimize.db" : "tmp",
				null,
				DATABASE_VERSION
		);

		// Running onUpgrade from version 0 drops and recreates every table, so each construction
		// in InMemory mode starts with empty tables. The handle is closed at once; every later
		// call opens its own.
		if(storageMode == StorageMode.InMemory) {
			Log.w("ApptimizeDatabase", "Emulating an in memory database...this is not pretty.");
			SQLiteDatabase db = getWritableDatabase();
			try {
				onUpgrade(db, 0, DATABASE_VERSION);
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Records a result that is pending upload.
	 */
	public static final class PendingResult {
		/**
		 * The rowid from pendingResults, used as the cutoff for deletePendingResultsUpTo.
		 */
		public long id;
		/**
		 * Seconds since the epoch, since insertPendingResult divides milliseconds by 1000.
		 */
		public long timestamp;
		public JSONObject data;
		public PendingResult(long _id, long _ts, JSONObject _data) {
			id = _id;
			timestamp = _ts;
			data = _data;
		}
	}

	/**
	 * Specifies a storage option for the database
	 */
	public enum StorageMode {
		/**
		 * In memory is emulated with a temporary database that is wiped
		 * when it is opened.
		 */
		InMemory,

		/**
		 * Flash mode means the database is up on disk
		 */
		OnFlash
	}

	/**
	 * Contains the data for a selected variation (experiment ID, variation ID, and method number).
	 */
	public static final class SelectedVariation {
		/**
		 * Picks the method ExperimentRunner runs: 0 is the baseline, 1 to 9 are variation1 to
		 * variation9.
		 */
		public long experimentId;
		public long variationId;
		public int methodNumber;
	}

	/**
	 * Enforces proper usage of the database transaction.
	 */
	public final class DatabaseTransaction {
		/**
		 * Set to null by endTransaction, so any method called after that throws
		 * NullPointerException.
		 */
		private SQLiteDatabase database;

		/**
		 * Each transaction opens its own writable handle. If beginTransaction fails, the handle is
		 * closed before rethrowing. Callers must call endTransaction in a finally block, as
		 * MetaDataCache and ETagLoader do.
		 */
		public DatabaseTransaction() {
			database = getWritableDatabase();
			try {
				database.beginTransaction();
			} catch (RuntimeException ex) {
				database.close();
				throw ex;
			}
		}

		/**
		 * Commits the transaction.
		 */
		public final void commit() {
			// Only marks the transaction as successful; the commit happens in endTransaction,
			// which rolls back if this was not called.
			database.setTransactionSuccessful();
		}

		/**
		 * Ends the transaction.
		 */
		public final void endTransaction() {
			try {
				// The handle is closed and cleared even if ending the transaction throws.
				database.endTransaction();
			} finally {
				database.close();
				database = null;
			}
		}

		/**
		 * Stores the ETag for the last downloaded meta-data file.
		 */
		public final void setLastMetaDataETag(String etag) {
			ApptimizeDatabase.putValue(database, "lastMetaDataETag", etag);
		}

		/**
		 * Gets the ETag for the last downloaded meta-data file.
		 */
		public final String getLastMetaDataETag() {
			return ApptimizeDatabase.selectValue(database, "lastMetaDataETag");
		}

		/**
		 * Gets the last meta-data sequence number.
		 */
		public final Integer getLastMetaDataSequenceNumber() {
			// selectValue returns null for a missing key and Integer.valueOf(null) throws
			// NumberFormatException, so an absent or non-numeric value yields null.
			try {
				return Integer.valueOf(
						ApptimizeDatabase.selectValue(database, "lastMetaDataSequenceNumber")
				);
			} catch(NumberFormatException ex) {
				return null;
			}
		}

		/**
		 * Sets the last meta-data sequence number.
		 */
		public final void setLastMetaDataSequenceNumber(int sn) {
			ApptimizeDatabase.putValue(database, "lastMetaDataSequenceNumber", "" + sn);
		}

		/**
		 * Saves the checkin URL and backup URLs.
		 * @param url Checkin URL.
		 * @param backupURLs List of backup checkin URLs.
		 */
		public final void saveCheckinUrls(String url, List<String> backupURLs) {
			// A null list is stored as an empty array, so getBackupCheckinUrls later returns an
			// empty list. A null url makes putValue throw.
			JSONArray array = new JSONArray();

			if(backupURLs != null) {
				for(String backupURL : backupURLs) {
					array.put(backupURL);
				}
			}

			ApptimizeDatabase.putValue(database, "primaryCheckinUrl", url);
			ApptimizeDatabase.putValue(database, "backupCheckinUrls", array.toString());
		}

		/**
		 * Gets the selected variation.
		 */
		public final SelectedVariation getSelectedVariation() {
			// All three keys must parse; if any is missing, null is returned rather than a partly
			// filled object.
			SelectedVariation v = new SelectedVariation();
			try {
				v.experimentId = Long.valueOf(ApptimizeDatabase.selectValue(database, "currentExperimentId"));
				v.variationId = Long.valueOf(ApptimizeDatabase.selectValue(database, "currentVariationId"));
				v.methodNumber = Integer.valueOf(ApptimizeDatabase.selectValue(database, "currentMethodNumber"));
			} catch(NumberFormatException ex) {
				Log.d("ApptimizeDatabase", "No selected variation yet; returning null.");
				return null;
			}
			return v;
		}

		/**
		 * Sets the selected variation.
		 */
		public final void saveSelectedVariation(long experimentId, long variationId, int methodNumber) {
			// Three separate rows; the enclosing transaction keeps them consistent with each
			// other.
			ApptimizeDatabase.putValue(database, "currentExperimentId", "" + experimentId);
			ApptimizeDatabase.putValue(database, "currentVariationId", "" + variationId);
			ApptimizeDatabase.putValue(database, "currentMethodNumber", "" + methodNumber);
		}

		/**
		 * Gets when the meta-data was last updated.
		 */
		public final Long getMetaDataLastUpdated() {
			try {
				return Long.valueOf(ApptimizeDatabase.selectValue(database, "metaDataLastUpdated"));
			} catch(NumberFormatException ex) {
				return null;
			}
		}

		/**
		 * Sets when the meta-data was last updated.
		 */
		public final void setMetaDataLastUpdated(long lastUpdated) {
			ApptimizeDatabase.putValue(database, "metaDataLastUpdated", "" + lastUpdated);
		}

		/**
		 * Checks if an experiment is blocked.
		 */
		public final boolean isExperimentBlocked(long experimentId) {
			// Rows are markers only; any match means blocked.
			String[] selectionArgs = { "" + experimentId };
			Cursor c = database.rawQuery(
					"SELECT * FROM blockedExperiments WHERE experimentId = ?",
					selectionArgs
			);

			try {
				c.moveToFirst();
				return !c.isAfterLast();
			} finally {
				c.close();
			}
		}

		/**
		 * Records an experiment as blocked.
		 */
		public final void blockExperiment(long experimentId) {
			// The ON CONFLICT IGNORE key makes blocking an already blocked experiment a no-op.
			database.execSQL(
					"INSERT INTO blockedExperiments (experimentId) VALUES (?)",
					new Object[] { experimentId }
			);
		}
	}

	/**
	 * Inserts a value.
	 */
	private static void putValue(SQLiteDatabase db, String k, String v) {
		// Both columns are NOT NULL; null is rejected here before reaching SQL.
		if(k == null) { throw new NullPointerException(); }
		if(v == null) { throw new NullPointerException(); }
		// k is declared PRIMARY KEY ON CONFLICT REPLACE, so this insert overwrites any existing
		// value for the key.
		db.execSQL(
				"INSERT INTO keyvals (k, v) VALUES (?, ?)",
				new Object[] { k, v }
		);
	}

	/**
	 * Selects a value.
	 */
	private static String selectValue(SQLiteDatabase db, String k) {
		Cursor c = db.rawQuery("SELECT v FROM keyvals WHERE k = ?", new String[] { k });
		try {
			c.moveToFirst();
			// A missing key gives null, which the callers above rely on.
			return c.isAfterLast() ? null : c.getString(0);
		} finally {
			c.close();
		}
	}

	/**
	 * Inserts a new pending result.
	 */
	private void insertPendingResult(JSONObject o) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			// The timestamp is stored in whole seconds.
			db.execSQL(
					"INSERT INTO pendingResults (timestamp, data) VALUES (?, ?)",
					new Object[] {
							System.currentTimeMillis() / 1000,
							o.toString()
					}
			);
		} finally {
			db.close();
		}
	}

	/**
	 * Records that a variation is shown.
	 */
	public final void recordVariationShown(SelectedVariation variation) {
		JSONObject o = new JSONObject();
		try {
			o.put("type", "variationShown");
			o.put("experimentId", variation.experimentId);
			o.put("variationId", variation.variationId);
			o.put("methodNumber", variation.methodNumber);
		} catch(JSONException ex) {
			Log.e("ApptimizeDatabase", "JSON encoding error.", ex);
			return;
		}

		insertPendingResult(o);
	}

	/**
	 * Records the baseline.
	 */
	public final void recordBaselineShown(long experimentId) {
		JSONObject o = new JSONObject();
		try {
			o.put("type", "baselineShown");
			o.put("experimentId", experimentId);
		} catch(JSONException ex) {
			Log.e("ApptimizeDatabase", "JSON encoding error.", ex);
			return;
		}

		insertPendingResult(o);
	}

	/**
	 * Records an error notification.
	 */
	public final void recordNotification(int id, String description) {
		JSONObject o = new JSONObject();
		try {
			o.put("type", "notification");
			o.put("code", id);
			o.put("details", description);
		} catch(JSONException ex) {
			Log.e("ApptimizeDatabase", "JSON encoding error.", ex);
			return;
		}

		insertPendingResult(o);
	}

	/**
	 * Records a goal reached.
	 */
	public final void recordGoalReached(long goalId) {
		JSONObject o = new JSONObject();
		try {
			o.put("type", "goalReached");
			o.put("goalId", goalId);
		} catch(JSONException ex) {
			Log.e("ApptimizeDatabase", "JSON encoding error.", ex);
			return;
		}

		insertPendingResult(o);
	}

	/**
	 * Gets the list of pending results.
	 */
	public final ArrayList<PendingResult> getPendingResults() {
		// Rows come back in rowid order, so the id of the last element is a cutoff that covers
		// every returned result.
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = null;
		try {
			String[] selectionArgs = { };

			ArrayList<PendingResult> results = new ArrayList<PendingResult>();
			c = db.rawQuery(
					"SELECT rowid, timestamp, data FROM pendingResults ORDER BY rowid",
					selectionArgs
			);

			c.moveToFirst();
			while(!c.isAfterLast()) {
				long rowid = c.getLong(0);
				long stamp = c.getLong(1);
				JSONObject data;
				try {
					// A row whose data does not parse is skipped but not deleted. It is removed
					// only when a later cutoff passes its rowid.
					data = new JSONObject(c.getString(2));
				} catch(JSONException ex) {

					Log.w("ApptimizeDatabase", "Could not serialize to JSON: " + c.getString(2));
					c.moveToNext(); // skip this result
					continue;
				}
				results.add(new PendingResult(rowid, stamp, data));
				c.moveToNext();
			}

			return results;
		} finally {
			if(c != null) { c.close(); }
			db.close();
		}
	}

	/**
	 * Deletes all pending results up to a certain row ID.
	 */
	public final void deletePendingResultsUpTo(long rowID) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			// The cutoff is inclusive. If rows 1 to 5 were read and row 6 was added during upload,
			// passing 5 keeps row 6.
			db.execSQL(
					"DELETE FROM pendingResults WHERE rowid <= ?",
					new Object[] { rowID }
			);
		} finally {
			db.close();
		}
	}

	/**
	 * Gets the primary checkin url
	 */
	public final String getPrimaryCheckinUrl() {
		SQLiteDatabase db = getWritableDatabase();

		try {
			return ApptimizeDatabase.selectValue(db, "primaryCheckinUrl");
		} finally {
			db.close();
		}
	}

	/**
	 * Gets the list of backup checkin urls
	 * @return List of backup checkin urls
	 */
	public final List<String> getBackupCheckinUrls() {
		SQLiteDatabase db = getWritableDatabase();

		try {
			String json = ApptimizeDatabase.selectValue(db, "backupCheckinUrls");

			if(json == null) {
				Log.w("ApptimizeDatabase", "backupCheckinUrls is null; returning empty list");
				return new ArrayList<String>();
			}

			// Malformed JSON is logged below and the method falls through to an empty list.
			JSONArray array = new JSONArray(json);

			List<String> results = new ArrayList<String>();
			for(int i = 0; i < array.length(); ++i) {
				results.add(array.getString(i));
			}

			return results;
		} catch (JSONException e) {
			Log.e("ApptimizeDatabase", "Could not parse the json of backupCheckinUrls");
		} finally {
			db.close();
		}

		return new ArrayList<String>();
	}

	/**
	 * Sets up the tables for the new database.
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {
		// The conflict clauses give keyvals upsert behaviour and keep blockedExperiments free of
		// duplicates.
		db.execSQL("CREATE TABLE IF NOT EXISTS keyvals " +
				"(k TEXT NOT NULL PRIMARY KEY ON CONFLICT REPLACE, v TEXT NOT NULL)");
		db.execSQL("CREATE TABLE IF NOT EXISTS blockedExperiments " +
				"(experimentId INTEGER NOT NULL PRIMARY KEY ON CONFLICT IGNORE)");
		db.execSQL("CREATE TABLE IF NOT EXISTS pendingResults " +
				"(timestamp INTEGER NOT NULL, data TEXT NOT NULL)");
	}

	/**
	 * Upgrades the database.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("ApptimizeDatabase",
				"Upgrading database from version " + oldVersion + " to " + newVersion
						+ ", which will destroy all old data");
		// Any version change wipes all data, including pending results not yet uploaded; nothing
		// is migrated.
		db.execSQL("DROP TABLE IF EXISTS keyvals");
		db.execSQL("DROP TABLE IF EXISTS blockedExperiments");
		db.execSQL("DROP TABLE IF EXISTS pendingResults");
		onCreate(db);
	}

	/**
	 * Starts a transaction.
	 */
	public final DatabaseTransaction startTransaction() {
		return new DatabaseTransaction();
	}

	/**
	 * Raising this runs onUpgrade on existing installs, which drops every table.
	 */
	private static final int DATABASE_VERSION = 3;
}
