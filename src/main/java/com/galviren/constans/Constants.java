/*
 * Static holder for the application Context obtained from an activity; each call simply stores it
 * again.
 */
package com.galviren.constans;

import android.app.Activity;
import android.content.Context;

/**
 * 应用级初始化，登录流程的各界面启动时调用，可重复调用。
 */
public final class Constants {

	private static Context sAppContext;

	private Constants() {
	}

	/**
	 * 记下应用的 Context，多次调用只保留同一个应用对象。
	 */
	public static void initWithAcitivty(Activity activity) {
		// Stores the application context rather than the activity, so this static field does not
		// keep a finished screen alive.
		sAppContext = activity.getApplicationContext();
	}
}
