/*
 * Reads and writes the watch's integer settings in the default SharedPreferences, using each
 * SettingKey constant's name as the stored key.
 */
package com.draratro.smarttennissensor.wear;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The watch app's settings, kept in its SharedPreferences under the key's name.
 */
public class SettingsStore {

    public enum SettingKey {
        /** Swing type whose shots make the watch vibrate; -1 = all. */
        PreferencesVibrationSwingTypeSetting,
    }

    public static int getInt(Context context, SettingKey key, int defaultValue) {
        // The key is the enum constant's name, so renaming a constant loses its saved value.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key.name(), defaultValue);
    }

    public static void setInt(Context context, SettingKey key, int value) {
        // apply() writes asynchronously, but a getInt right after it already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key.name(), value).apply();
    }
}
