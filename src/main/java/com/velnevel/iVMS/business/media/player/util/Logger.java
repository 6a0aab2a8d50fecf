/*
 * Thin wrappers over android.util.Log: debug uses the caller's tag, while error always logs under
 * Player with the throwable's message and stack trace.
 */
package com.velnevel.iVMS.business.media.player.util;

import android.util.Log;

/**
 * 播放器日志
 */
public class Logger {
    private static final String TAG = "Player";

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(Throwable e) {
        Log.e(TAG, e.getMessage(), e);
    }
}
