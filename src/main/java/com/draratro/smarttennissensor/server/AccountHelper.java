/*
 * Static helpers over the account state kept in AppPreferences: the account type name, the guest
 * id hash and the signed-in flag. Sign-out takes one of two paths. A guest only clears local
 * state, while every other type goes through ServerAccessManager.signOutAndReset. initServer
 * always attempts the server reset first and clears the local flag even when that reset throws.
 */
package com.draratro.smarttennissensor.server;

import android.content.Context;

import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.AppPreferences.PreferenceKey;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.util.AppPaths;
import com.draratro.smarttennissensor.util.CookieUtil;

import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Account state of this install: guest or server (SEN) account, kept in AppPreferences.
 */
public final class AccountHelper {

    /** Kind of account; stored by name under PreferenceKey.AccountType. */
    public enum AccountType {
        SEN, Guest, External_Token
    }

    private AccountHelper() {
    }

    public static boolean isGuest(Context context) {
        // Compares against the stored enum name. An unset preference reads as null, which never
        // equals "Guest", so the result is false.
        return AccountType.Guest.name().equals(
                AppPreferences.getStringPref(context, PreferenceKey.AccountType, null));
    }

    /**
     * Prepares the guest id (MD5 hex of a random UUID) in GuestIdHash; an existing id is kept.
     */
    public static void createGuestId(Context context) {
        // Generated only when no hash is stored yet, so repeated calls keep the same guest id.
        if (AppPreferences.getStringPref(context, PreferenceKey.GuestIdHash, null) == null) {
            try {
                AppPreferences.putStringPref(context, PreferenceKey.GuestIdHash,
                        AppPaths.md5Hex(UUID.randomUUID().toString()));
            } catch (NoSuchAlgorithmException e) {
                // If MD5 is unavailable, nothing is stored and the preference stays null, so the
                // next call tries again.
                e.printStackTrace();
            }
        }
    }

    /**
     * A guest has no server session, so only the local sign-in state is cleared; other accounts
     * are signed out of the server as well.
     */
    public static void signOut(Context context, AccountType type) throws ServerAccessException {
        if (type == AccountType.Guest) {
            clearAccount(context, false);
        } else {
            // Failures of the server reset propagate to the caller as ServerAccessException.
            ServerAccessManager.getInstance(context).signOutAndReset();
        }
    }

    /**
     * Clears the local sign-in flag, and the web sign-in cookies when clearCookies is set.
     */
    public static void clearAccount(Context context, boolean clearCookies) {
        AppPreferences.putBooleanPref(context, PreferenceKey.IsSignIn, false);
        if (clearCookies) {
            CookieUtil.clearCookies(context);
        }
    }

    /**
     * Ends any server session and clears the local sign-in state.
     */
    public static void initServer(Context context, boolean clearCookies) throws ServerAccessException {
        try {
            ServerAccessManager.getInstance(context).signOutAndReset();
        } finally {
            clearAccount(context, clearCookies);
        }
    }
}
