/*
 * Stand-in for the native methods of com.draratro.csx.enclave.EnclaveSystemModuleJNI
 * (library enclave_wrapper_jni): bringing the client system up and down.
 */
package com.draratro.csx.stub;

import android.content.Context;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.draratro.csx.enclave.EnclaveSystemModuleJNI", isInAndroidSdk = false)
public class ShadowEnclaveSystemModuleJNI {

    @Implementation
    protected static int EnclaveSystem_initialize(JSONObject config, Context context) {
        return config == null ? WebService.BAD_PARAM : WebService.OK;
    }

    @Implementation
    protected static int EnclaveSystem_finalize() {
        return WebService.OK;
    }
}
