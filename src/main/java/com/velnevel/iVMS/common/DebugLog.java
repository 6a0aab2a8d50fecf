/*
 * Appends time-stamped lines to debug.log in the app's external files directory while the option
 * is on. writeLog opens the file in append mode for each line and closes it in finally, so nothing
 * stays open between calls. The method is synchronized, which also lets only one thread at a time
 * use the shared SimpleDateFormat, whose state changes while it formats.
 */
package com.velnevel.iVMS.common;

import com.velnevel.iVMS.app.CustomApplication;
import com.velnevel.iVMS.common.config.debug.DebugOption;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 调试日志：PRINT_APP_LOG_TO_SDCARD 打开时逐行追加到外部存储的 debug.log
 */
public class DebugLog {
    private static DebugLog instance = null;

    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static synchronized DebugLog getInstance() {
        if (instance == null) {
            instance = new DebugLog();
        }
        return instance;
    }

    public synchronized void writeLog(String msg) {
        if (!DebugOption.PRINT_APP_LOG_TO_SDCARD.isEnabled()) {
            return;
        }
        File dir = CustomApplication.getInstance().getExternalFilesDir(null);
        // getExternalFilesDir gives null when shared storage is unavailable; the line is then
        // dropped.
        if (dir == null) {
            return;
        }
        try {
            FileWriter writer = new FileWriter(new File(dir, "debug.log"), true);
            try {
                writer.write(format.format(new Date()) + " " + msg + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            // A failed write loses only this line, and the caller is not told.
            e.printStackTrace();
        }
    }
}
