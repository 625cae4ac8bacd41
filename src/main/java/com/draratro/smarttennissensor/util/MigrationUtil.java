package com.draratro.smarttennissensor.util;

import android.content.Context;

import com.draratro.smarttennissensor.dataaccess.DataAccessManager;

/**
 * Steps of the data migration on upgrade.
 */
public final class MigrationUtil {
    private MigrationUtil() {
    }

    /**
     * Resets the sync state after the user data was migrated, so the next server sync uploads
     * all of it again.
     */
    public static void resetState(Context context) {
        DataAccessManager.getInstance(context).clearSyncState();
    }
}
