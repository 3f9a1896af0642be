/*
 * Talks to the HTTP service: sendRequest builds each request with shared headers and hands it to
 * an AsyncValue, which executes it on its own thread, and the outcome reaches the caller through
 * an ApiCallback on that thread. postJson wraps a command and its arguments in a JSON envelope and
 * accepts only a 200 response carrying a "result" object. getMetadata issues a GET that may return
 * 304, a 200 whose body the JsonReader parses, or an error. The constructor fixes the app key, the
 * bundle version and a per-install GUID kept in shared preferences.
 */
package com.apptimize.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {

    /**
     * Backed by a pooling connection manager, so requests running on separate delivery threads can
     * share this one client.
     */
    private final HttpClient http;

    /**
     * Supplies the rid query value that makes successive metadata URLs differ.
     */
    private final Random     random;

    private final String     appKey;

    /**
     * The app's versionName, or "UNKNOWN" when the package lookup fails; sent as X-Bundle-Version
     * on every request.
     */
    private String           bundleVersion;

    private String           guid;

    private final JsonReader metadataParser;

    public ApiClient(Context context, String appKey, JsonReader metadataParser) {
        this.http = new DefaultHttpClient(new PoolingClientConnectionManager());
        this.random = new Random();
        this.appKey = appKey;
        this.metadataParser = metadataParser;
        try {
            bundleVersion =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            bundleVersion = "UNKNOWN";
            Log.e("ApptimizeApiClient", "Could not get bundle version", exception);
        }
        // The preferences file name is "apptimize" followed by the package name, so each app keeps
        // its own GUID.
        SharedPreferences prefs =
                context.getSharedPreferences(
                    "apptimize" + context.getPackageName(),
                    Context.MODE_PRIVATE);
        guid = prefs.getString("fakeGUID", null);
        if (guid == null) {
            // generate a random GUID once and keep it in the preferences
            guid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("fakeGUID", guid);
            // commit writes synchronously, so the GUID is stored before the constructor returns
            // and is reused on later launches.
            editor.commit();
        }
    }

    public final String getGuid() {
        // the locally generated GUID
        return guid;
    }

    /**
     * Builds either a POST carrying the JSON body or a GET, adds the common headers and passes the
     * request to then, whose deliver starts the thread that executes it; a non-null eTag becomes
     * If-None-Match so the server can answer 304.
     */
    private void sendRequest(
        final String url,
        boolean doPost,
        JSONObject json,
        String eTag,
        final AsyncValue<HttpRequestBase> then) {
        final HttpUriRequest request;
        if (doPost) {
            final StringEntity body;
            try {
                body = new StringEntity(json.toString(), "application/json", "UTF-8");
            } catch (UnsupportedEncodingException exception) {
                Log.e(
                    "ApptimizeApiClient",
                    "Could not encode the JSON payload and attach it to the request: "
                        + json.toString(),
                    exception);
                // Returning here means then is never delivered, so the caller's callback receives
                // no call for this request.
                return;
            }
            request = new HttpPost(url);
            ((HttpEntityEnclosingRequestBase) request).setEntity(body);
        } else {
            request = new HttpGet(url);
        }
        // The same headers go on POST and GET alike, Content-Type included.
        request.addHeader("X-API-Version", "1");
        request.addHeader("X-App-Key", appKey);
        request.addHeader("X-Bundle-Version", bundleVersion);
        request.addHeader("X-Platform", "Android");
        request.addHeader("Content-Type", "application/json; charset=UTF-8");
        if (eTag != null) {
            request.addHeader("If-None-Match", eTag);
        }
        then.deliver((HttpRequestBase) request);
    }

    /**
     * Null arguments become an empty map, so a command "logs" with no arguments is sent as
     * {"schemaVersion":1,"type":"logs","data":{}}.
     */
    public final void postJson(
        String baseUrl,
        final String command,
        Map<String, ?> arguments,
        final ApiCallback callback) {
        JSONObject json = new JSONObject();
        if (arguments == null) {
            arguments = new HashMap<String, Object>();
        }
        try {
            json.put("schemaVersion", 1);
            json.put("type", command);
            json.put("data", new JSONObject(arguments));
        } catch (JSONException exception) {
            Log.e(
                "ApptimizeApiClient",
                "Calling " + command + " with args '" + arguments.toString() + "' failed.",
                exception);
            // This failure is reported synchronously on the calling thread, before any delivery
            // thread is started.
            callback.onError();
            return;
        }
        Log.d("ApptimizeApiClient", "Posting to " + baseUrl);
        final ApiClient apiClient = this;
        sendRequest(
            baseUrl,
            true,
            json,
            null,
            new AsyncValue<HttpRequestBase>(new AsyncValue.DeliveryHandler<HttpRequestBase>() {
                @Override
                public final void handle(final HttpRequestBase request) {
                    HttpResponse response;
                    int statusCode;
                    String body;
                    try {
                        // Runs on the AsyncValue's delivery thread; any failure while executing,
                        // reading or decoding the body as UTF-8 ends in onError.
                        response = apiClient.http.execute(request);
                        HttpEntity entity = response.getEntity();
                        body = new String(ActivityTracker.readAll(entity.getContent()), "UTF-8");
                        statusCode = response.getStatusLine().getStatusCode();
                    } catch (Exception exception) {
                        Log.w("ApptimizeApiClient", "Apptimize http request failed", exception);
                        callback.onError();
                        return;
                    }
                    // A 200 counts as success only if the body parses as JSON and holds a "result"
                    // object; a 200 without one falls through to the error path below.
                    if (statusCode == 200) {
                        JSONObject jsonResponse = null;
                        try {
                            jsonResponse = new JSONObject(body);
                        } catch (JSONException exception) {
                            // handled below as an error response
                        }
                        JSONObject result =
                                jsonResponse == null ? null : jsonResponse.optJSONObject("result");
                        if (result != null) {
                            callback.onSuccess(result, response);
                            return;
                        }
                    }
                    // For an error body such as {"errorMessage":"bad key"} the message is logged,
                    // while a body that is not JSON or lacks errorMessage is logged raw with its
                    // status code; either way the callback then gets onError.
                    try {
                        JSONObject jsonError = new JSONObject(body);
                        Log.e("ApptimizeApiClient", "Received error while sending logs to Apptimize: "+jsonError.getString("errorMessage"));
                    } catch (Exception e) {
                        Log.d(
                                "ApptimizeApiClient",
                                "Unabled to process response with status code " + statusCode
                                        + ": "
                                        + body);
                    }
                    callback.onError();
                }
            }));
    }

    public final void getMetadata(
        String prefix,
        String eTag,
        final ApiCallback callback) {
        final ApiClient apiClient = this;
        sendRequest(
            prefix + appKey + "?rid=" + random.nextInt(),
            false,
            null,
            eTag,
            new AsyncValue<HttpRequestBase>(new AsyncValue.DeliveryHandler<HttpRequestBase>() {
                @Override
                public final void handle(HttpRequestBase request) {
                    HttpResponse response;
                    HttpEntity entity;
                    JSONObject jsonResponse;
                    try {
                        response = apiClient.http.execute(request);
                        entity = response.getEntity();
                        int statusCode = response.getStatusLine().getStatusCode();
                        // 304 means the server's copy still matches eTag, so the body is not read.
                        if (statusCode == 304) {
                            Log.d("ApptimizeApiClient", "Nothing has changed in the meta-data.");
                            callback.onNotModified();
                            return;
                        }
                        if (statusCode != 200) {
                            Log.w("ApptimizeApiClient", "Non-200 response: " + statusCode);
                            // Consuming the entity releases the connection back to the pool before
                            // onError is called.
                            EntityUtils.consume(entity);
                            callback.onError();
                            return;
                        }
                        // The parser reads straight from the response stream; a
                        // JsonReaderException from it goes to the first catch below and any other
                        // exception to the second.
                        jsonResponse = apiClient.metadataParser.read(entity.getContent());
                    } catch (JsonReader.JsonReaderException exception) {
                        Log.d("ApptimizeApiClient", "Problem processing the signed message.", exception);
                        callback.onError();
                        return;
                    } catch (Exception exception) {
                        Log.w(
                            "ApptimizeApiClient",
                            "Unhandled apptimize exception while processing metadata",
                            exception);
                        callback.onError();
                        return;
                    }
                    try {
                        callback.onSuccess(jsonResponse, response);
                    } catch (Exception exception) {
                        // keep callback failures from escaping the delivery thread
                        Log.w("ApptimizeApiClient", "Unexpected exception; ignoring.", exception);
                    }
                }
            }));
    }

    /**
     * Receives the outcomes of postJson and getMetadata. onNotModified comes only from
     * getMetadata's 304 path, and calls made after a request has started run on its delivery
     * thread.
     */
    public static interface ApiCallback {

        public void onNotModified();

        public void onError();

        public void onSuccess(JSONObject result, HttpResponse response);

    }

}
