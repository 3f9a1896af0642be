/*
 * Tests ApiClient against a local test service that is started before each test and stopped after
 * it. One test checks that a posted result keeps a character outside Latin-1. The other checks
 * that a post still completes while a metadata request hangs on a socket that never answers. Each
 * callback completes a future with a short string, so a test can wait up to 10 s for one outcome.
 */
package com.apptimize.core;

import static org.junit.Assert.assertEquals;

import com.apptimize.standin.StandInServer;
import com.selvotra.fooding.TestSupport;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

	private StandInServer mServer;
	private ApiClient mClient;

	@Before
	public void start() throws Exception {
		mServer = TestSupport.startApptimizeService(0);
		mClient = new ApiClient(RuntimeEnvironment.getApplication(), "YOUR_APPTIMIZE_APP_KEY", new JsonReader());
	}

	@After
	public void stop() {
		mServer.stop();
	}

	/** Calls back with "ok" and the result's status, "error" or "not modified". */
	private static ApiClient.ApiCallback callback(CompletableFuture<String> outcome) {
		return new ApiClient.ApiCallback() {
			@Override
			public void onNotModified() {
				outcome.complete("not modified");
			}

			@Override
			public void onError() {
				outcome.complete("error");
			}

			@Override
			public void onSuccess(JSONObject result, HttpResponse response) {
				outcome.complete("ok " + result.optString("status"));
			}
		};
	}

	/** Posts one result with the given name to the service and waits for the outcome. */
	private String postResult(String name) throws Exception {
		Map<String, Object> arguments = new HashMap<String, Object>();
		// The body is {"results":[{"timestamp":1,"data":{"name":name}}]}, and "ok ok" means
		// onSuccess was called with status "ok".
		arguments.put("results", new JSONArray().put(new JSONObject().put("timestamp", 1).put("data", new JSONObject().put("name", name))));
		CompletableFuture<String> outcome = new CompletableFuture<String>();
		mClient.postJson("http://127.0.0.1:" + mServer.getPort() + StandInServer.CHECKIN_PATH, "results", arguments, callback(outcome));
		return outcome.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void textOutsideLatin1ArrivesAsPosted() throws Exception {
		// The euro sign lies outside Latin-1, so a wrong charset anywhere on the way would change
		// the stored name.
		assertEquals("ok ok", postResult("5 \u20ac"));
		assertEquals("5 \u20ac", mServer.getResults().get(0).getJSONObject("data").getString("name"));
	}

	@Test
	public void aPostGoesThroughWhileAMetaDataFetchWaitsForItsAnswer() throws Exception {
		// The socket has a backlog of one and never writes anything back, so the metadata request
		// waits with no answer.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			mClient.getMetadata("http://127.0.0.1:" + silent.getLocalPort() + "/", null, callback(new CompletableFuture<String>()));
			// Accepting the connection and holding it open keeps the fetch in progress while the
			// post runs.
			try (Socket waiting = silent.accept()) {
				assertEquals("ok ok", postResult("goal"));
			}
		}
	}
}
