/*
 * Process-wide holder for one screen-dim wake lock, created and taken on acquire and let go on
 * release. The instance, context and lock all live in static fields.
 */
package com.galviren.pub;

import android.content.Context;
import android.os.PowerManager;

import com.galviren.utils.L;

public class ScreenManager {
    private static ScreenManager mInstance = null;
    private static Context mcontext;
    private static PowerManager powerManager = null;
    private static PowerManager.WakeLock wakeLock = null;

    /**
     * Only the first caller's context is kept; contexts from later calls are ignored.
     */
    public static ScreenManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ScreenManager();
            mcontext = context;

        }

        return mInstance;
    }

    // 申请设备电源锁  
    public void acquireWakeLock() {
        // A second acquire while a lock exists does nothing, so acquire calls do not nest.
        if (wakeLock == null) {
            L.d("hxh", "Acquiring wake lock");

            PowerManager pm = (PowerManager) mcontext.getSystemService(
                    Context.POWER_SERVICE);

            wakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK, mcontext.getClass()
                            .getCanonicalName());

            wakeLock.acquire();
        }

    }

    // 释放设备电源锁  
    public void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            L.d("hxh", "Acquiring wake lock                 release");
            wakeLock.release();
            // Cleared so that the next acquire creates and takes a fresh lock.
            wakeLock = null;
        }
    }

}
