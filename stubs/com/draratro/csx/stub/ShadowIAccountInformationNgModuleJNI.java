/*
 * Stand-in for the native methods of
 * com.draratro.csx.enclave.client.account.information.IAccountInformationNgModuleJNI
 * (library enclave_wrapper_jni): the application property ({"ngid", "serial"}) of the signed-in
 * account, read from accounts/<name>/account.json under WebService.root().
 */
package com.draratro.csx.stub;

import com.draratro.csx.enclave.client.account.information.AccountInformationNg;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.draratro.csx.enclave.client.account.information.IAccountInformationNgModuleJNI",
        isInAndroidSdk = false)
public class ShadowIAccountInformationNgModuleJNI {

    @Implementation
    protected static int AccountInformationNg_getApplicationProperty(long handle, AccountInformationNg self,
            String[] property, String[] error) {
        File account = WebService.account();
        if (account == null) {
            error[0] = WebService.error("NotAuthenticated");
            return WebService.FAILED;
        }
        try {
            property[0] = WebService.readJson(new File(account, "account.json"));
        } catch (IOException | JSONException e) {
            error[0] = WebService.error("ApplicationReadError");
            return WebService.FAILED;
        }
        return WebService.OK;
    }
}
