/*
 * Records and checks acceptance of the license agreement by storing the agreed version number in
 * preferences and comparing it with a fixed current version.
 */
package com.draratro.smarttennissensor.util;

import android.content.Context;

import com.draratro.smarttennissensor.app.AppPreferences;

public final class EulaUtil {
    /**
     * EULA同意済みのバージョンを保存する
     */
    public static void setAgreed(Context context) {
        AppPreferences.putIntPref(context, AppPreferences.PreferenceKey.AgreedEulaVersion, CURRENT_VERSION);
    }

    /**
     * EULA同意済みかチェックする。
     * @param context Context
     * @return 同意済みのバージョンが現在のバージョン以上の場合、true、それ以外はfalse
     */
    public static boolean isAgreed(Context context) {
        int currentVersion = CURRENT_VERSION;
        // A missing preference reads as 0 and fails the check. Raising CURRENT_VERSION from 2 to 3
        // makes a stored 2 fail until setAgreed runs again.
        int agreed = AppPreferences.getIntPref(context, AppPreferences.PreferenceKey.AgreedEulaVersion, 0);
        return (agreed >= currentVersion);
    }

    /**
     * 現在のEULAバージョン
     */
    private static final int CURRENT_VERSION = 2;
}
