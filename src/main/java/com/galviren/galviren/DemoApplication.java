/*
 * One static boolean that setAlive writes and isAlive reads; it starts false in every new process.
 */
package com.galviren.galviren;

/**
 * Process-wide flag telling whether the app's screens were started in this process (set by the
 * start and login screens, cleared when the user leaves with the back key).
 */
public class DemoApplication {

	private static boolean sAlive = false;

	public static void setAlive(boolean inAlive) {
		sAlive = inAlive;
	}

	public static boolean isAlive() {
		return sAlive;
	}
}
