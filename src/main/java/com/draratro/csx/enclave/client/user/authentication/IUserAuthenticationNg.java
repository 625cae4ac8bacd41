/*
 * Contract for sign-in, sign-out, sign-in URL creation and sign-in state checks; each returns an
 * integer status with JSON details.
 */
package com.draratro.csx.enclave.client.user.authentication;

import com.draratro.csx.enclave.client.Api;

import org.json.JSONObject;

public interface IUserAuthenticationNg extends Api {
  int signIn(int authType, String clientId, String clientSecret, JSONObject[] res);

  int createSignInUrl(String redirectUrl, String urlScheme, String[] scopes, JSONObject[] res);

  int signOut(JSONObject[] res);

  int isSignedIn(boolean[] result, JSONObject[] res);
}
