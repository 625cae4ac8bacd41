/*
 * Signs in a guest by deleting that user's directory, recreating it empty and calling
 * AccountHelper.initServer with true. SignInProcess.execute runs this before saving the sign-in
 * info.
 */
package com.draratro.smarttennissensor.app.signinprocess;

import android.content.Context;

import com.draratro.smarttennissensor.server.AccountHelper;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.util.AppPaths;

import java.io.File;

public class GuestSignInProcess extends SignInProcess {
    GuestSignInProcess(Context context, SignInInfo info) {
        super(context, info);
    }

    @Override
    protected void doSignIn() throws ServerAccessException {
        // Deleting before mkdirs leaves the guest with an empty directory whether or not one
        // existed.
        AppPaths.deleteRecursively(AppPaths.getUserDir(context, info.getUserId()));
        new File(AppPaths.getUserDir(context, info.getUserId())).mkdirs();
        AccountHelper.initServer(context, true);
    }
}
