/*
 * Stand-in for the native methods of
 * com.draratro.csx.enclave.client.user.authentication.IUserAuthenticationNgModuleJNI
 * (library enclave_wrapper_jni): sign-in. The sign-in page is the local file signin.html under
 * WebService.root(); it returns to the redirect URL with "account=<name>", and signIn(100, ..)
 * signs in the account that query names if accounts/<name>/ exists. No password is checked.
 */
package com.draratro.csx.stub;

import com.draratro.csx.enclave.client.user.authentication.UserAuthenticationNg;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.draratro.csx.enclave.client.user.authentication.IUserAuthenticationNgModuleJNI",
        isInAndroidSdk = false)
public class ShadowIUserAuthenticationNgModuleJNI {

    /** authType 100 with the redirect's query; other types are not served. */
    @Implementation
    protected static int UserAuthenticationNg_signIn(long handle, UserAuthenticationNg self, int authType,
            String clientId, String query, String[] res) {
        // clientId is ignored here; only the account named in the query decides the sign-in.
        if (authType != 100) {
            res[0] = WebService.error("NotSupported");
            return WebService.FAILED;
        }
        String name = queryValue(query, "account");
        if (name == null || name.length() == 0 || name.contains("/")
                || !new File(new File(WebService.root(), "accounts"), name).isDirectory()) {
            res[0] = WebService.error("AuthenticationFailed");
            return WebService.FAILED;
        }
        try {
            WebService.signIn(name);
        } catch (IOException e) {
            res[0] = WebService.error("ApplicationWriteError");
            return WebService.FAILED;
        }
        return WebService.OK;
    }

    /** url[0] = file URL of signin.html with the redirect URL as "redirect_uri". */
    @Implementation
    protected static int UserAuthenticationNg_createSignInUrl(long handle, UserAuthenticationNg self,
            String provider, String redirectUrl, String[] url, String[] res) {
        File page = new File(WebService.root(), "signin.html");
        if (redirectUrl == null || !page.isFile()) {
            res[0] = WebService.error("InvalidReqParam");
            return WebService.BAD_PARAM;
        }
        try {
            url[0] = page.getAbsoluteFile().toURI() + "?redirect_uri=" + URLEncoder.encode(redirectUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return WebService.FAILED;
        }
        return WebService.OK;
    }

    @Implementation
    protected static int UserAuthenticationNg_signOut(long handle, UserAuthenticationNg self, String[] res) {
        if (WebService.account() == null) {
            res[0] = WebService.error("NotAuthenticated");
            return WebService.FAILED;
        }
        WebService.signOut();
        return WebService.OK;
    }

    @Implementation
    protected static int UserAuthenticationNg_isSignedIn(long handle, UserAuthenticationNg self,
            boolean[] signedIn, String[] res) {
        signedIn[0] = WebService.account() != null;
        return WebService.OK;
    }

    private static String queryValue(String query, String key) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
