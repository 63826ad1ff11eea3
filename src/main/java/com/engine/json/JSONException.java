/*
 * Checked exception thrown by the engine's JSON wrappers, carrying the message of the org.json
 * error underneath.
 */
package com.engine.json;

/**
 * Thrown when a JSON text can't be parsed, or a key is missing or of another type.
 */
public class JSONException extends Exception {

	private static final long serialVersionUID = 1L;

	public JSONException(String inMessage) {
		super(inMessage);
	}
}
