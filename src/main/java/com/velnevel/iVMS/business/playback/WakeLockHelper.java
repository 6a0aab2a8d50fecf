/*
 * Holds one app-wide screen-bright wake lock, created on the first acquire and reused afterwards.
 */
package com.velnevel.iVMS.business.playback;

import android.content.Context;
import android.os.PowerManager;

import com.velnevel.iVMS.app.CustomApplication;

/**
 * 播放时保持屏幕常亮
 */
public class WakeLockHelper {
    private static PowerManager.WakeLock wakeLock = null;

    @SuppressWarnings("deprecation")
    static synchronized void acquire() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) CustomApplication.getInstance()
                    .getSystemService(Context.POWER_SERVICE);
            // ON_AFTER_RELEASE keeps the screen on for a short while after the lock is released.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE, "video-client:play");
            // The lock is not reference counted, so one release undoes any number of acquire
            // calls.
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    public static synchronized boolean isHeld() {
        return wakeLock != null && wakeLock.isHeld();
    }

    public static synchronized void release() {
        // Releases only a lock that exists and is held, so a release before any acquire, or a
        // second release, does nothing.
        if (isHeld()) {
            wakeLock.release();
        }
    }
}
