/*
 * Offers sign-in, sign-in URL creation, sign-out and sign-in state queries backed by a native
 * object whose address every call passes along. Each method gives native code a fresh one-slot
 * String array and returns the native status. In a finally block it then parses any string written
 * there into a JSONObject in the caller's res[0], so res needs at least one slot. Unparseable text
 * yields null, and no text leaves res[0] as it was. isSignedIn's flag is written by native code
 * into the caller's array.
 */
package com.draratro.csx.enclave.client.user.authentication;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAuthenticationNg implements IUserAuthenticationNg {
  private long nativePtr;
  protected boolean owned;

  public UserAuthenticationNg(long cPtr, boolean cOwn) {
    owned = cOwn;
    nativePtr = cPtr;
  }

  /**
   * The parameter names differ from the interface's clientId and clientSecret; both values go to
   * native code unchanged and in the same order.
   */
  @Override
  public int signIn(int authType, String foreignToken, String foreignTokenSecret,
      JSONObject[] res) {
    // unwrap output parameter
    String[] res_casted = new String[1];

    try {
      return IUserAuthenticationNgModuleJNI.UserAuthenticationNg_signIn(nativePtr, this, authType,
          foreignToken, foreignTokenSecret, res_casted);
    } finally {
      // wrap output parameter
      if (res_casted[0] != null) {
        try {
          res[0] = new JSONObject(res_casted[0]);
        } catch (JSONException e) {
          res[0] = null;
        }
      }
    }
  }

  @Override
  public int createSignInUrl(String redirectUrl, String mode, String[] scopes, JSONObject[] res) {
    // unwrap output parameter
    String[] res_casted = new String[1];

    try {
      return IUserAuthenticationNgModuleJNI.UserAuthenticationNg_createSignInUrl(nativePtr, this,
          redirectUrl, mode, scopes, res_casted);
    } finally {
      // wrap output parameter
      if (res_casted[0] != null) {
        try {
          res[0] = new JSONObject(res_casted[0]);
        } catch (JSONException e) {
          res[0] = null;
        }
      }
    }
  }

  @Override
  public int signOut(JSONObject[] res) {
    // unwrap output parameter
    String[] res_casted = new String[1];

    try {
      return IUserAuthenticationNgModuleJNI.UserAuthenticationNg_signOut(nativePtr, this,
          res_casted);
    } finally {
      // wrap output parameter
      if (res_casted[0] != null) {
        try {
          res[0] = new JSONObject(res_casted[0]);
        } catch (JSONException e) {
          res[0] = null;
        }
      }
    }
  }

  @Override
  public int isSignedIn(boolean[] isSignedIn, JSONObject[] res) {
    // unwrap output parameter
    String[] res_casted = new String[1];

    try {
      return IUserAuthenticationNgModuleJNI.UserAuthenticationNg_isSignedIn(nativePtr, this,
          isSignedIn, res_casted);
    } finally {
      // wrap output parameter
      if (res_casted[0] != null) {
        try {
          res[0] = new JSONObject(res_casted[0]);
        } catch (JSONException e) {
          res[0] = null;
        }
      }
    }
  }

  /**
   * Synchronized so two threads cannot both free the native object. Clearing owned before the
   * delete call and zeroing the address make later calls no-ops.
   */
  public synchronized void release() {
    if (nativePtr != 0) {
      if (owned) {
        owned = false;
        IUserAuthenticationNgModuleJNI.delete_UserAuthenticationNg(nativePtr);
      }
      nativePtr = 0;
    }
  }

  @Override
  protected void finalize() {
    release();
  }
}
