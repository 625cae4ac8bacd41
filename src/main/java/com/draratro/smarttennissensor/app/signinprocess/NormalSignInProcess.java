/*
 * Adds no step before execute saves the sign-in info; the subclasses call super.doSignIn after
 * their own work, so any step added here runs last for them.
 */
package com.draratro.smarttennissensor.app.signinprocess;

import android.content.Context;

import com.draratro.smarttennissensor.server.exception.ServerAccessException;

public class NormalSignInProcess extends SignInProcess {
    NormalSignInProcess(Context context, SignInInfo info) {
        super(context, info);
    }

    @Override
    protected void doSignIn() throws ServerAccessException {
        // Do nothing.
    }
}
