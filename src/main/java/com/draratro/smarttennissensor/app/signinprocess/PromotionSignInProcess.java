/*
 * Loads into userSession the profile stored under SecureUtilHolder.getForAccount's key, so
 * execute's onSignIn call receives it. The inherited doSignIn adds nothing.
 */
package com.draratro.smarttennissensor.app.signinprocess;

import android.content.Context;

import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.util.SecureUtilHolder;

public final class PromotionSignInProcess extends NormalSignInProcess {
    PromotionSignInProcess(Context context, SignInInfo info) {
        super(context, info);
    }

    @Override
    protected void doSignIn() throws ServerAccessException {
        DataAccessManager dataAccessManager = DataAccessManager.getInstance(context);
        userSession = dataAccessManager.getProfileByKey(SecureUtilHolder.getForAccount(context));
        super.doSignIn();
    }
}
