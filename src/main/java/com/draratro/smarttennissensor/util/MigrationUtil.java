/*
 * Clears the stored sync state after a data migration on upgrade, but only when an account key is
 * saved, so a fresh install with no account leaves the data access layer untouched.
 */
package com.draratro.smarttennissensor.util;

import android.content.Context;

import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;

/**
 * Steps of the data migration on upgrade.
 */
public final class MigrationUtil {
    private MigrationUtil() {
    }

    /**
     * Resets the sync state after the user data was migrated, so the next server sync uploads
     * all of it again. Without a signed-in account (a fresh install) there is nothing to reset.
     */
    public static void resetState(Context context) {
        if (AppPreferences.getStringPref(context, AppPreferences.PreferenceKey.AccountKey, null) == null) {
            return;
        }
        DataAccessManager.getInstance(context).clearSyncState();
    }
}
