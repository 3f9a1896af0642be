package com.selvotra.fooding;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.apptimize.core.ApptimizeDatabase;
import com.apptimize.standin.StandInServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** Shared by the game's tests: Unity's messages, waiting with a deadline, the billing host's part. */
public final class TestSupport {

	/** The arguments of the messages that Unity's object got through method, oldest first. */
	public static List<String> unityMessages(String object, String method) {
		List<String> arguments = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			String[] parts = item.msg.split(" \\| ", 3);
			if (parts[0].equals(object) && parts[1].equals(method)) {
				arguments.add(parts[2]);
			}
		}
		return arguments;
	}

	/** Runs the main looper until the condition holds; fails after 15 s. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	/** The host's part: Play's billing stand-in answers bindService. */
	public static StandInBillingService registerBilling(Map<String, String> catalogue) {
		Application application = RuntimeEnvironment.getApplication();
		StandInBillingService service = new StandInBillingService(application, catalogue);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), service);
		return service;
	}

	/** The host's part: Apptimize's replacement service, with the metadata URL setting pointed at it. */
	public static StandInServer startApptimizeService(int port) throws IOException {
		StandInServer server = new StandInServer(port, new File("stubs/apptimize-meta-data.json"));
		System.setProperty("apptimize.metadataUrl", server.getMetaDataUrl());
		return server;
	}

	/** Reads Apptimize's database in a transaction of its own. */
	public static <T> T readApptimize(Function<ApptimizeDatabase.DatabaseTransaction, T> read) {
		ApptimizeDatabase.DatabaseTransaction transaction =
				new ApptimizeDatabase(RuntimeEnvironment.getApplication(), ApptimizeDatabase.StorageMode.OnFlash).startTransaction();
		try {
			return read.apply(transaction);
		} finally {
			transaction.endTransaction();
		}
	}

	/** The data of each result Apptimize has not posted yet, oldest first. */
	public static List<JSONObject> pendingResults() {
		List<JSONObject> results = new ArrayList<JSONObject>();
		for (ApptimizeDatabase.PendingResult result :
				new ApptimizeDatabase(RuntimeEnvironment.getApplication(), ApptimizeDatabase.StorageMode.OnFlash).getPendingResults()) {
			results.add(result.data);
		}
		return results;
	}

	/**
	 * Starts the game against the replacement service and waits until Apptimize holds the selected
	 * variation. A goal is recorded on Apptimize's database thread after the meta-data, so once it
	 * is there the selection is in memory too.
	 */
	public static ApptimizeDatabase.SelectedVariation awaitSelection(MainActivity activity) throws InterruptedException {
		waitFor("the meta-data", () -> readApptimize(transaction -> transaction.getSelectedVariation()) != null);
		activity.mApptimizeManager.reportGoal("PurchasedFreezeDrop");
		waitFor("the goal", () -> pendingResults().stream().anyMatch(result -> result.optLong("goalId") == 83));
		return readApptimize(transaction -> transaction.getSelectedVariation());
	}
}
