package com.selvotra.fooding;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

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
}
