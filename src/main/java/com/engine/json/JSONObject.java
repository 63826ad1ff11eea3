/*
 * Every method delegates to the wrapped mObject and turns org.json.JSONException into the checked
 * engine JSONException with the same message. Nested objects and arrays are wrapped in engine
 * types when read. put unwraps engine values when written, so the underlying tree holds org.json
 * nodes. toString therefore serializes nested values as real JSON.
 */
package com.engine.json;

/**
 * The engine's JSON object: the framework's org.json object underneath, its errors turned into
 * the engine's JSONException and its nested objects and arrays wrapped.
 */
public class JSONObject {

	/**
	 * Package-visible so that put can reach the raw object inside another engine JSONObject passed
	 * as a value.
	 */
	org.json.JSONObject mObject;

	public JSONObject() {
		mObject = new org.json.JSONObject();
	}

	public JSONObject(String inText) throws JSONException {
		try {
			mObject = new org.json.JSONObject(inText);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	/**
	 * Wraps an existing node without copying it, so a change made through a nested wrapper also
	 * shows in the parent object.
	 */
	JSONObject(org.json.JSONObject inObject) {
		mObject = inObject;
	}

	public JSONObject put(String inName, Object inValue) throws JSONException {
		try {
			// Without unwrapping, org.json would store the wrapper itself, which it does not treat
			// as a nested JSON object or array.
			if (inValue instanceof JSONObject) {
				inValue = ((JSONObject) inValue).mObject;
			} else if (inValue instanceof JSONArray) {
				inValue = ((JSONArray) inValue).mArray;
			}
			mObject.put(inName, inValue);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
		return this;
	}

	/**
	 * The primitive overloads box their value and go through put(String, Object), so the same
	 * unwrapping and error conversion apply.
	 */
	public JSONObject put(String inName, int inValue) throws JSONException {
		return put(inName, Integer.valueOf(inValue));
	}

	public JSONObject put(String inName, long inValue) throws JSONException {
		return put(inName, Long.valueOf(inValue));
	}

	/**
	 * org.json rejects NaN and infinite doubles, and that rejection surfaces here as the engine
	 * JSONException.
	 */
	public JSONObject put(String inName, double inValue) throws JSONException {
		return put(inName, Double.valueOf(inValue));
	}

	public boolean has(String inName) {
		return mObject.has(inName);
	}

	/**
	 * Returns the removed value as org.json holds it (not wrapped), or null when the key is
	 * absent.
	 */
	public Object remove(String inName) {
		return mObject.remove(inName);
	}

	public String getString(String inName) throws JSONException {
		try {
			// org.json coerces non-string values; a stored number 5 comes back as "5". A missing
			// key or a null value throws.
			return mObject.getString(inName);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public long getLong(String inName) throws JSONException {
		try {
			return mObject.getLong(inName);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public int getInt(String inName) throws JSONException {
		try {
			// Numbers and numeric strings are coerced: "12" gives 12 and 3.7 gives 3. Any other
			// type throws.
			return mObject.getInt(inName);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public double getDouble(String inName) throws JSONException {
		try {
			return mObject.getDouble(inName);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public JSONObject getJSONObject(String inName) throws JSONException {
		try {
			// Each call wraps a new JSONObject around the same nested node.
			return new JSONObject(mObject.getJSONObject(inName));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public JSONArray getJSONArray(String inName) throws JSONException {
		try {
			return new JSONArray(mObject.getJSONArray(inName));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	@Override
	public String toString() {
		// Compact JSON text; TransportNetwork posts exactly this as the request body.
		return mObject.toString();
	}
}
