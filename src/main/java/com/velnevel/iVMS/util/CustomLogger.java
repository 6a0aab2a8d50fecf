/*
 * Passes debug and info messages straight to android.util.Log under the caller's tag.
 */
package com.velnevel.iVMS.util;

import android.util.Log;

/**
 * 应用日志
 */
public class CustomLogger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
