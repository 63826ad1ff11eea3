/*
 * Robolectric shadow for ActivityManager: when the base shadow has no running-process list, this
 * app's package and pid are returned as the only process, and memory queries get one empty
 * Debug.MemoryInfo per pid.
 */
package com.galviren.galviren;

import android.app.ActivityManager;
import android.os.Debug;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.Collections;
import java.util.List;

/** The host as a device: the process list always holds this app, and memory figures are answered. */
@Implements(ActivityManager.class)
public class DeviceActivityManager extends ShadowActivityManager {

	@Implementation
	protected List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
		List<ActivityManager.RunningAppProcessInfo> vList = super.getRunningAppProcesses();
		// A null list from the base shadow is replaced, so callers always get a list.
		return vList != null ? vList : Collections.singletonList(new ActivityManager.RunningAppProcessInfo(
				RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), null));
	}

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] inPids) {
		// The result has the same length as inPids; an empty array gives an empty result.
		Debug.MemoryInfo[] vInfo = new Debug.MemoryInfo[inPids.length];
		for (int i = 0; i < vInfo.length; i++)
			vInfo[i] = new Debug.MemoryInfo();
		return vInfo;
	}
}
