/*
 * Wraps an org.json array so that elements come back as the engine's JSONObject and errors come
 * back as the engine's checked JSONException.
 */
package com.engine.json;

/**
 * The engine's JSON array over the framework's org.json array.
 */
public class JSONArray {

	org.json.JSONArray mArray;

	/**
	 * Package-private; JSONObject.getJSONArray builds one around the array it already holds, with
	 * no copy.
	 */
	JSONArray(org.json.JSONArray inArray) {
		mArray = inArray;
	}

	public int length() {
		return mArray.length();
	}

	public JSONObject getJSONObject(int inIndex) throws JSONException {
		try {
			return new JSONObject(mArray.getJSONObject(inIndex));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}
}
