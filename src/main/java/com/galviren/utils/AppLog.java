package com.galviren.utils;

import android.util.Log;

/**
 * 引擎层日志，转给 android.util.Log；msg 可为 null。
 */
public class AppLog {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
