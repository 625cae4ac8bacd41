/*
 * Writes a crash report file when an uncaught exception reaches this handler, then passes the
 * exception on to the default handler that was in place earlier. The report is written only in
 * DEBUG builds. It holds a time stamp, the app version, heap and system memory figures, device
 * build fields, and the exception's cause, message and stack frames. The previous handler is read
 * by a field initializer, so it is whatever default was set when this object was constructed, not
 * when it was installed.
 */
package com.draratro.smarttennissensor.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.draratro.smarttennissensor.app.AriakeApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    // レポートファイルの出力先
    private String reportDir;
    // 呼出元のコンテキスト
    private Context context;
    // レポート作成中か通知する
    private boolean reporting = false;
    // デフォルトのハンドラ
    private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Construction fixes the report directory and the earlier default handler; the context is used
     * later for the package version and memory information.
     */
    public CrashReportHandler(Context context, String reportDir) {
        this.context = context;
        this.reportDir = reportDir;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The flag is set on the first call, so any later uncaught exception on this instance,
        // including one raised during reporting, returns at once without writing a report or
        // calling the default handler.
        if (reporting) return;
        reporting = true;
        // DEBUG の場合のみレポートを出力する
        if (AriakeApplication.DEBUG) {
            OutputStreamWriter outputStreamWriter = null;
            try {
                // ディレクトリがない場合は作成する
                new File(reportDir).mkdirs();
                // ファイル名を生成する
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                // reportDir is joined directly to the seconds time stamp, so it must end with a
                // separator.
                String exceptionFileName = reportDir + dateFormat.format(new Date()) + "_ErrReport.txt";
                outputStreamWriter = new OutputStreamWriter(new FileOutputStream(exceptionFileName));
                dateFormat = new SimpleDateFormat("yyyy MM-dd HH:mm:ss.SSS", Locale.getDefault());
                String reportString = String.format("[Error Report] [%s]\n", dateFormat.format(new Date()));
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                reportString += "Application Version:" + pi.versionName + "\n";
                // Sizes are bytes divided by 1024 with integer division. For example, a total of
                // 8388608 bytes with 2097152 free reports Total 8192KB, Free 2048KB and Used
                // 6144KB.
                reportString += String.format("Runtime Memory: Total: %dKB Free: %dKB Used: %dKB\n", Runtime.getRuntime().totalMemory()/1024, Runtime.getRuntime().freeMemory() / 1024, (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024);
                ActivityManager.MemoryInfo activityManagerMemoryInfo = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(activityManagerMemoryInfo);
                reportString += String.format("AvailMem: %dKB LowMemory: %b Threshold:%dKB \n", activityManagerMemoryInfo.availMem / 1024, activityManagerMemoryInfo.lowMemory, activityManagerMemoryInfo.threshold / 1024);
                reportString += "\n[Device]\n";
                reportString += "Manufacturer:" + Build.MANUFACTURER + "\n";
                reportString += "Device:" + Build.DEVICE + "\n";
                reportString += "Hardware:" + Build.HARDWARE + "\n";
                reportString += "Model:" + Build.MODEL + "\n";
                reportString += "Product:" + Build.PRODUCT + "\n";
                reportString += "Type:" + Build.TYPE + "\n";
                reportString += "Android SDK Ver:" + Build.VERSION.SDK_INT + "\n";
                reportString += "\n[Trace]\n";
                // The cause, if any, is written before the top-level message. Each frame of the
                // top-level exception is written as class, method and line number separated by
                // spaces; the cause's own frames are not included.
                StackTraceElement[] stackTraceElements = throwable.getStackTrace();
                Throwable cause = throwable.getCause();
                if(cause != null) {
                    reportString += cause.toString() + "\n";
                }
                reportString += throwable.getMessage() + "\n";
                for (StackTraceElement stackTraceElement : stackTraceElements) {
                    reportString += stackTraceElement.getClassName();
                    reportString += " " + stackTraceElement.getMethodName();
                    reportString += " " + stackTraceElement.getLineNumber() + "\n";
                }
                outputStreamWriter.write(reportString);
                outputStreamWriter.flush();
                outputStreamWriter.close();
            } catch (Exception e) {
                // Any failure while building or writing the report, such as a missing package
                // entry, is printed and ignored, so the default handler below still runs.
                e.printStackTrace();
            } finally {
                if(outputStreamWriter != null) {
                    try {
                        outputStreamWriter.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        // デフォルトのハンドラを実行
        defaultHandler.uncaughtException(thread, throwable);
    }
}
