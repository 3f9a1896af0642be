// Stand-in for Apptimize's meta-data and results service: a small working replacement on
// 127.0.0.1. GET <METADATA_PREFIX><app key> answers the meta-data file it was started with, where
// "{server}" stands for this server's own address, with an ETag made from that content and 304
// when If-None-Match matches it. POST CHECKIN_PATH takes a results upload, keeps and prints the
// results and answers status ok. Anything else gets an error status with an errorMessage.
package com.apptimize.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class StandInServer {

	public static final String METADATA_PREFIX = "/api/metadata/v1/";
	public static final String CHECKIN_PATH = "/checkin";

	private final HttpServer mServer;
	private final String mAddress;
	private final byte[] mMetaData;
	private final String mETag;
	private final List<JSONObject> mResults = new ArrayList<JSONObject>();

	public StandInServer(int port, File metaDataFile) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mAddress = "http://127.0.0.1:" + mServer.getAddress().getPort();
		mMetaData = new String(Files.readAllBytes(metaDataFile.toPath()), StandardCharsets.UTF_8)
				.replace("{server}", mAddress).getBytes(StandardCharsets.UTF_8);
		try {
			StringBuilder tag = new StringBuilder("\"");
			for (byte b : MessageDigest.getInstance("SHA-1").digest(mMetaData)) {
				tag.append(String.format("%02x", b));
			}
			mETag = tag.append('"').toString();
		} catch (NoSuchAlgorithmException exception) {
			throw new IllegalStateException(exception);
		}
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** The URL prefix that Apptimize.metadataUrls takes (the system property apptimize.metadataUrl). */
	public String getMetaDataUrl() {
		return mAddress + METADATA_PREFIX;
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** Every result received so far, oldest first. */
	public synchronized List<JSONObject> getResults() {
		return new ArrayList<JSONObject>(mResults);
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		try {
			if ("GET".equals(method) && path.startsWith(METADATA_PREFIX) && path.length() > METADATA_PREFIX.length()) {
				if (mETag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
					exchange.sendResponseHeaders(304, -1);
					return;
				}
				exchange.getResponseHeaders().set("ETag", mETag);
				send(exchange, 200, mMetaData);
			} else if ("POST".equals(method) && CHECKIN_PATH.equals(path)) {
				JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				if (body.getInt("schemaVersion") != 1 || !"results".equals(body.getString("type"))) {
					sendError(exchange, 400, "Expected schema version 1 and type results");
					return;
				}
				JSONArray results = body.getJSONObject("data").getJSONArray("results");
				synchronized (this) {
					for (int i = 0; i < results.length(); i++) {
						mResults.add(results.getJSONObject(i));
					}
				}
				System.out.println("Apptimize stand-in received results: " + results);
				send(exchange, 200, "{\"result\":{\"status\":\"ok\"}}".getBytes(StandardCharsets.UTF_8));
			} else {
				sendError(exchange, 404, "No such resource: " + method + " " + path);
			}
		} catch (JSONException exception) {
			sendError(exchange, 400, "Malformed request: " + exception.getMessage());
		} finally {
			exchange.close();
		}
	}

	private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
		try {
			send(exchange, status, new JSONObject().put("errorMessage", message).toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException exception) {
			throw new IOException(exception);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(body);
		}
	}

	/** Runs by hand: StandInServer PORT META-DATA-FILE. */
	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Apptimize stand-in: meta-data at " + server.getMetaDataUrl() + "<app key>, results at "
				+ server.mAddress + CHECKIN_PATH);
	}
}
