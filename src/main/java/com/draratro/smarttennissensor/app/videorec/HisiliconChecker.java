/*
 * Decides whether the device's board platform property follows the "hi" plus four integer
 * characters pattern. It runs the getprop command to read the property and then checks the
 * returned text.
 */
package com.draratro.smarttennissensor.app.videorec;

import com.draratro.smarttennissensor.util.AppLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Hisilicon系ではないかチェックするクラス.
 *
 *
 */
public class HisiliconChecker {
    /**
     * システムプロパティを取得します.
     *
     * @param name 項目
     * @return プロパティ値
     */
    private static String getSystemProperty(String name) {
        String ret = null;
        Process p = null;
        BufferedReader reader = null;
        try {
            // Runs getprop as a separate process. The process is waited on in the finally block
            // after its output reader is closed.
            p = Runtime.getRuntime().exec("/system/bin/getprop " + name);
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // Only the first output line is used. An IOException or output with no lines returns
            // null.
            ret = reader.readLine();

        } catch (IOException e) {

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (p != null) {
                try {
                    p.waitFor();
                } catch (InterruptedException e) {
                }
            }
        }
        return ret;
    }

    /**
     * ボード名を取得し、HiSiliconかをチェックします.
     *
     * @return HiSiliconならtrue
     */
    public static boolean isHisilicon() {
        String g_devName = getSystemProperty("ro.board.platform");
        return matchesHisilicon(g_devName);
    }

    /**
     * 文字列がHiSiliconかを判定します.
     *
     * @param boardPlatform 文字列
     * @return NG機種ならtrue
     * <HiSilicon機のボード名の規則>
     * ro.board.platform = hixxxx で 第3〜6桁目が整数値で表現できる。
     */
    private static boolean matchesHisilicon(String boardPlatform) {

        boolean isHisilicon = false;

        if (boardPlatform == null) {
            AppLogger.logError("IgnoreDeviceList", "boardPlatform is null.");
        } else if (boardPlatform.length() == 6 && boardPlatform.startsWith("hi")) {
            String xx = boardPlatform.substring(2, 6);
            try {
                Integer.parseInt(xx);
                isHisilicon = true;
            } catch (NumberFormatException e) {
                // Non-numeric characters end the check here with false, so the log line below is
                // skipped.
                return isHisilicon;
            }
            AppLogger.logError("IgnoreDeviceList", boardPlatform + "is made in Hisilicon.");
        }
        return isHisilicon;
    }
}
