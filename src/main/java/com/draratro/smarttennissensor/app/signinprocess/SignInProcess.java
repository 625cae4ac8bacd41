/*
 * The base for every sign-in kind. execute runs the subclass's doSignIn, records info and
 * userSession through DataAccessManager.onSignIn, then calls SecureUtilHolder.getOrCreate for the
 * user id. userSession stays null unless doSignIn sets it, and if doSignIn throws, neither later
 * step runs.
 */
package com.draratro.smarttennissensor.app.signinprocess;

import android.content.Context;

import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.util.SecureUtilHolder;

public abstract class SignInProcess {
    protected Context context;
    protected SignInInfo info;
    /**
     * Only the promotion and migration processes set this in doSignIn; for the others onSignIn
     * receives null.
     */
    protected PlayerProfile userSession;

    SignInProcess(Context context, SignInInfo info) {
        this.context = context;
        this.info = info;
    }

    abstract protected void doSignIn() throws ServerAccessException;

    private void saveSignInInfo() {
        DataAccessManager dataAccessManager = DataAccessManager.getInstance(context);
        dataAccessManager.onSignIn(info, userSession);
    }

    public void execute() throws ServerAccessException {
        doSignIn();
        saveSignInInfo();
        SecureUtilHolder.getOrCreate("2.0.0", info.getUserId());
    }
}
