// Stand-in for Facebook's Graph servers (a sign-in service; not rebuilt here): a small in-memory
// store. Signing in puts the user at "me" with empty "me/friends" and "me/feed" lists; GET answers
// what is stored at a path, POST appends its parameters to a path's list. Only tokens issued by a
// sign-in and not cleared since are accepted.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class Graph {

	private static final Map<String, Object> sNodes = new HashMap<String, Object>();
	private static final Set<String> sTokens = new HashSet<String>();
	private static int sLastId = 1000;

	static synchronized void signIn(String token) {
		sTokens.add(token);
		if (!sNodes.containsKey("me")) {
			sNodes.put("me", object("id", nextId(), "name", "Stand-in User"));
			sNodes.put("me/friends", new JSONArray());
			sNodes.put("me/feed", new JSONArray());
		}
	}

	static synchronized void signOut(String token) {
		sTokens.remove(token);
	}

	static synchronized Response answer(Session session, String path, HttpMethod method, Bundle parameters) {
		if (session == null || !session.isOpened() || !sTokens.contains(session.getAccessToken())) {
			return error("An active access token must be used to query " + path);
		}
		Object node = sNodes.get(path);
		if (node == null) {
			return error("Unknown path: " + path);
		}
		if (method != HttpMethod.POST) {
			return new Response(new GraphObject(node instanceof JSONArray ? object("data", node) : (JSONObject) node), null);
		}
		if (!(node instanceof JSONArray)) {
			return error("Cannot post to " + path);
		}
		String id = nextId();
		JSONObject item = object("id", id);
		for (String key : parameters == null ? new HashSet<String>() : parameters.keySet()) {
			put(item, key, parameters.get(key));
		}
		((JSONArray) node).put(item);
		return new Response(new GraphObject(object("id", id)), null);
	}

	private static Response error(String message) {
		return new Response(null, new FacebookRequestError(message));
	}

	private static String nextId() {
		return String.valueOf(++sLastId);
	}

	private static JSONObject object(Object... keysAndValues) {
		JSONObject object = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			put(object, (String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return object;
	}

	private static void put(JSONObject object, String key, Object value) {
		try {
			object.put(key, value);
		} catch (JSONException exception) {
			throw new IllegalArgumentException(exception);
		}
	}
}
