// Stand-in for the Facebook SDK 3.x (a sign-in service; not rebuilt here): a Graph answer's JSON.
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {

	private final JSONObject mInnerJSONObject;

	public GraphObject(JSONObject innerJSONObject) {
		mInnerJSONObject = innerJSONObject;
	}

	public JSONObject getInnerJSONObject() {
		return mInnerJSONObject;
	}
}
