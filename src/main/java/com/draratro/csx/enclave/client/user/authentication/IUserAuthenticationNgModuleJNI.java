/*
 * Native entry points for user authentication. Each status method takes the native address and its
 * Java wrapper, returns an integer, and writes a string into its last String[] argument.
 * isSignedIn also fills a boolean array.
 */
package com.draratro.csx.enclave.client.user.authentication;

public class IUserAuthenticationNgModuleJNI {
  public final static native int UserAuthenticationNg_signIn(long jarg1,
      UserAuthenticationNg jarg1_, int jarg2, String jarg3, String jarg4, String[] jarg5);

  public final static native int UserAuthenticationNg_createSignInUrl(long jarg1,
      UserAuthenticationNg jarg1_, String jarg2, String jarg3, String[] jarg4, String[] jarg5);

  public final static native int UserAuthenticationNg_signOut(long jarg1,
      UserAuthenticationNg jarg1_, String[] jarg2);

  public final static native int UserAuthenticationNg_isSignedIn(long jarg1,
      UserAuthenticationNg jarg1_, boolean[] jarg2, String[] jarg3);

  public final static native void delete_UserAuthenticationNg(long jarg1);
}
