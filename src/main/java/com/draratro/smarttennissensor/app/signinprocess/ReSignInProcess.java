/*
 * Clears the sync state when the user serial stored in preferences differs from the one in the
 * sign-in info.
 */
package com.draratro.smarttennissensor.app.signinprocess;

import android.content.Context;

import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;

public class ReSignInProcess extends SignInProcess {
    ReSignInProcess(Context context, SignInInfo info) {
        super(context, info);
    }

    @Override
    protected void doSignIn() {
        String preUserSerial = AppPreferences.getStringPref(context,
                AppPreferences.PreferenceKey.UserSerial, null);
        // With no stored serial nothing is cleared. info.getUserSerial must be non-null when a
        // serial is stored, or equals throws a NullPointerException.
        if (preUserSerial != null && !info.getUserSerial().equals(preUserSerial)) {
            // The stored user serial differs, so the sync state is cleared.
            DataAccessManager dataAccessManager = DataAccessManager.getInstance(context);
            dataAccessManager.clearSyncState();
        }
    }
}
