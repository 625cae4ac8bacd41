/*
 * Chooses the SignInProcess subclass from the info's account type and sign-in type, and returns
 * null for any pair it does not handle. For example, SEN with ReSignIn gives ReSignInProcess,
 * Guest with ReSignIn gives null, and External_Token always gives null. Callers have to check for
 * null before calling execute.
 */
package com.draratro.smarttennissensor.app.signinprocess;

import android.content.Context;

import com.draratro.smarttennissensor.server.AccountHelper;
import com.draratro.smarttennissensor.util.AppLogger;

public class SignInProcessFactory {
    public static SignInProcess create(Context context, SignInInfo info) {
        SignInProcess process = null;

        final AccountHelper.AccountType accountType = info.getAccountType();
        AppLogger.logDebug("SignInProcessFactory",
                "[newInstance] accountType :  " + accountType.name());
        final SignInInfo.SignInType signInType = info.getSignInType();
        AppLogger.logDebug("SignInProcessFactory",
                "[newInstance] signInType :  " + signInType.name());

        // SEN handles all five sign-in types, each with its own class.
        if (accountType == AccountHelper.AccountType.SEN) {
            switch (signInType) {
                case NormalSignIn:
                    process = new NormalSignInProcess(context, info);
                    break;
                case UserSwitching:
                    process = new UserSwitchingProcess(context, info);
                    break;
                case ReSignIn:
                    process = new ReSignInProcess(context, info);
                    break;
                case PromotionToUser:
                    process = new PromotionSignInProcess(context, info);
                    break;
                case MigrationUserFromDay4:
                    process = new MigrationSignInProcess(context, info);
                    break;
                default:
                    break;
            }
        } else if (accountType == AccountHelper.AccountType.Guest){
            switch (signInType) {
                case NormalSignIn:
                    process = new GuestSignInProcess(context, info);
                    break;
                case UserSwitching:
                    process = new GuestSwitchingProcess(context, info);
                    break;
                default:
                    break;
            }
        } else if (accountType == AccountHelper.AccountType.External_Token){
            // No case is listed, so this branch always leaves process null.
            switch (signInType) {
                default:
                    break;
            }
        }
        // A null result is logged as an error, but it is still returned to the caller.
        if ((process != null)) {
            AppLogger.logDebug("SignInProcessFactory",
                "[SignInProcess] process=" + process.getClass());
        } else {
            AppLogger.logError("SignInProcessFactory",
                "[SignInProcess] process=null");
        }
        return process;
    }
}
