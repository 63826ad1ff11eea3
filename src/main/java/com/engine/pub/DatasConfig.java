/*
 * Static holder for values shared by the engine and the screens: screen size, device model used as
 * terminal ID, version, storage folder names, SD card presence, the app's visibility state and the
 * square-chat mute map. All fields are plain statics, so readers see whatever was stored last.
 */
package com.engine.pub;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings and state shared by the engine and the screens.
 */
public class DatasConfig {

	private static DatasConfig sDatasConfig = null;

	public static int KEY_INT_SCREENWIDTH;
	public static int KEY_INT_SCREENHEIGHT;
	/**
	 * Read from the device model when the class is loaded.
	 */
	public static String TERM_ID = android.os.Build.MODEL;
	public static String VERSION = "1.0";

	public static final String CLENTNAME = "galviren";
	public static final String IMAGEPATH = "image";
	public static final String IMAGE_TEMP_PATH = "imagetemp";
	public static boolean hasSDCard = false;

	/** 0 none, 1 square chat shown, 2 private chat shown or stopped, 3 in the background */
	public static int APPStatus = 0;
	/** user id -> time (ms) when their square messages were muted */
	public static Map<Long, Long> shieldMap = new HashMap<Long, Long>();

	public static DatasConfig getDatasConfig() {
		if (sDatasConfig == null)
			sDatasConfig = new DatasConfig();
		return sDatasConfig;
	}
}
