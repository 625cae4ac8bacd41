/*
 * Sends debug, info and warn messages to Android's log and, when enabled, to a tab-separated file
 * writer, with each level gated by a constant flag. Each level method first calls the synchronized
 * writeToFile and then passes the same tag and message to Log. The static fileLogEnabled and
 * logWriter fields are shared state that writeToFile reads under the class lock.
 */
package com.a.logging;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志记录
 */
public final class Logger2 {
    /**
     * This compares two fixed literals, so as written it is false, every level flag below is false
     * too, and debug, info and warn do nothing.
     */
    public static final boolean isDebugBuild = "release".equals("debug");
    private static final boolean debugEnabled = isDebugBuild;
    private static final boolean infoEnabled = isDebugBuild;
    private static final boolean errorEnabled = isDebugBuild;
    private static final boolean warnEnabled = isDebugBuild;
    /**
     * File output needs both this flag to be true and logWriter to be non-null; if either is
     * missing, writeToFile returns without writing.
     */
    private static boolean fileLogEnabled = false;
    private static OutputStreamWriter logWriter = null;

    public static void debug(String tag, String message) {
        if (debugEnabled) {
            // The file line is written before the logcat call, so a failed file write still
            // reaches Log.d.
            writeToFile("D", tag, message);
            Log.d(tag, message);
        }
    }

    /**
     * It is synchronized on the class so that lines from concurrent callers do not interleave in
     * the shared writer.
     */
    private static synchronized void writeToFile(String level, String tag, String message) {
        if (!fileLogEnabled || logWriter == null) {
            return;
        }
        try {
            // A new formatter is built on every call, which gives month-day and time to the
            // millisecond in the default locale.
            String timestamp = new SimpleDateFormat(
                    "MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
            // Each entry is one newline-terminated line of four tab-separated fields: timestamp,
            // one-letter level, tag and message.
            logWriter.write(timestamp + "\t" + level + "\t" + tag + "\t" + message + "\n");
            // Each line is flushed right away rather than held in the writer's buffer.
            logWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void info(String tag, String message) {
        if (infoEnabled) {
            writeToFile("I", tag, message);
            Log.i(tag, message);
        }
    }

    public static void warn(String tag, String message) {
        if (warnEnabled) {
            writeToFile("W", tag, message);
            Log.w(tag, message);
        }
    }
}
