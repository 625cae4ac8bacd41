/*
 * Sends app log messages to the platform log and, optionally, to a text file, with the debug, info
 * and error levels each gated by the application's DEBUG flag. Each level method calls writeLog
 * first and then the matching Log call, so a line reaches the file only while file logging is on
 * and a writer is open. The intended order is openLogFile with a directory, then any logging, then
 * closeLogFile. The writer is shared static state, guarded by the class lock that the synchronized
 * methods share.
 */
package com.draratro.smarttennissensor.util;

import android.util.Log;

import com.draratro.smarttennissensor.app.AriakeApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AppLogger {
    /**
     * Each level flag is fixed when the class loads, so a build with DEBUG off drops debug, info
     * and error output from both the file and the platform log.
     */
    private static final boolean debugEnabled = AriakeApplication.DEBUG;
    private static final boolean infoEnabled = AriakeApplication.DEBUG;
    private static final boolean errorEnabled = AriakeApplication.DEBUG;

    // ログファイルへの出力有無
    private static boolean fileLogEnabled = false;

    /**
     * Shared writer for the current log file; it is null until openLogFile succeeds and again
     * after closeLogFile.
     */
    private static OutputStreamWriter logWriter = null;

    /**
     * アプリ(TAGが"ariake")のデバッグログをアプリログファイルと標準ログに出力する
     *
     * @param message 出力したいログメッセージ
     */
    public static void logDebug(String message) {
        // Delegates to the two-argument form with the fixed default tag, so the same level gate
        // applies.
        logDebug("ariake", message);
    }

    /**
     * 指定したTAGで情報ログをアプリログファイルと標準ログに出力する
     *
     * @param tag TAG
     * @param message 出力したいログメッセージ
     */
    public static void logInfo(String tag, String message) {
        if (infoEnabled) {
            writeLog("I", tag, message);
            Log.i(tag, message);
        }
    }

    /**
     * 指定したTAGでエラーログをアプリログファイルと標準ログに出力する
     *
     * @param tag　TAG
     * @param message　ログメッセージ
     */
    public static void logError(String tag, String message) {
        if (errorEnabled) {
            writeLog("E", tag, message);
            Log.e(tag, message);
        }
    }

    /**
     * アプリ(TAGが"ariake")のエラーログをアプリログファイルと標準ログに出力する
     *
     * @param message 出力したいログメッセージ
     */
    public static void logError(String message) {
        logError("ariake", message);
    }

    /**
     * 指定したTAGでデバッグログをアプリログファイルと標準ログに出力する
     *
     * @param tag TAG
     * @param message 出力したいログメッセージ
     */
    public static void logDebug(String tag, String message) {
        if (debugEnabled) {
            writeLog("D", tag, message);
            Log.d(tag, message);
        }
    }

    /**
     * ログファイルへのテキスト書き出しSynchronizedメソッド（ログファイルの書き込み競合防止のため）
     *
     * @param level 書き込むログのレベル
     * @param tag 書き込むログのタグ
     * @param message 書き込むログメッセージ
     */
    synchronized private static void writeLog(String level, String tag, String message) {
        // Returns quietly when file logging is off or no file is open, so a call made before
        // openLogFile reaches only the platform log. Each line is a month-day time stamp with
        // milliseconds, then the level, tag and message, separated by tabs.
        if (fileLogEnabled && logWriter != null) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());
                String appLogString = "";
                appLogString += dateFormat.format(new Date());
                appLogString += "\t";
                appLogString += level;
                appLogString += "\t";
                appLogString += tag;
                appLogString += "\t";
                appLogString += message;
                appLogString += "\n";
                logWriter.write(appLogString);
                // Flushing after every line keeps the file current even if the process ends
                // without closeLogFile.
                logWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * アプリログファイルの出力先をオープンする
     *
     * @param filePath ディレクトリパス
     */
    synchronized public static void openLogFile(String filePath) {
        if (fileLogEnabled) {
            try {
                // ディレクトリがない場合は作成する
                new File(filePath).mkdirs();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                // The directory and the seconds time stamp are joined directly, so filePath must
                // end with a separator: a directory "x/log/" gives "x/log/" + stamp + "log.txt".
                String fileName = filePath + dateFormat.format(new Date()) + "log.txt";
                logWriter = new OutputStreamWriter(new FileOutputStream(fileName));
            } catch (FileNotFoundException e) {
                // ログファイルを開けない場合は何もしない
            }
        }
    }

    /**
     * アプリログファイルをクローズする
     */
    synchronized public static void closeLogFile() {
        if ((fileLogEnabled) && (logWriter != null)) {
            try {
                // Clearing the writer after close makes later writeLog calls skip the file.
                logWriter.close();
                logWriter = null;
            } catch (IOException e) {
                // クローズに失敗しても何もしない
            }
        }
    }
}
