/*
 * Process-wide BUHandle, created on the first getBUHandle call and returned on every later one.
 */
package com.engine.pub;

/**
 * The business handle; created once when the app starts.
 */
public class BUHandle {

	private static BUHandle sBUHandle = null;

	public static BUHandle getBUHandle() {
		if (sBUHandle == null)
			sBUHandle = new BUHandle();
		return sBUHandle;
	}
}
