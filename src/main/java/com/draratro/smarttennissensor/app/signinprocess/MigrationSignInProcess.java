/*
 * Loads into userSession the profile stored under the key that SecureUtilHolder.getOrCreate
 * returns for the account name, writes a fixed user serial to preferences, then runs
 * ReSignInProcess's serial check. execute later passes userSession to onSignIn.
 */
package com.draratro.smarttennissensor.app.signinprocess;

import android.content.Context;

import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.util.SecureUtilHolder;

public final class MigrationSignInProcess extends ReSignInProcess {
    public MigrationSignInProcess(Context context, SignInInfo info) {
        super(context, info);
    }

    @Override
    protected void doSignIn() {
        DataAccessManager dataAccessManager = DataAccessManager.getInstance(context);
        userSession = dataAccessManager.getProfileByKey(SecureUtilHolder.getOrCreate("1.0.0", info.getAccountName()));
        String uuid = "1111111111111"; // migration user special uuid
        // This is written before super.doSignIn, so ReSignInProcess compares info's user serial
        // against this value and clears the sync state if they differ.
        AppPreferences.putStringPref(context, AppPreferences.PreferenceKey.UserSerial, uuid);
        super.doSignIn();
    }
}
