/*
 * Stand-in for the native methods of com.draratro.csx.enclave.client.EnclaveClientLibraryNgModuleJNI
 * (library enclave_wrapper_jni): creating and destroying the client wrapper.
 */
package com.draratro.csx.stub;

import com.draratro.csx.enclave.client.IEnclaveWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.draratro.csx.enclave.client.EnclaveClientLibraryNgModuleJNI",
        isInAndroidSdk = false)
public class ShadowEnclaveClientLibraryNgModuleJNI {

    /** One wrapper object stands for the whole service, so every handle is 1; 0 without an app id. */
    @Implementation
    protected static long EnclaveClientLibraryNg_createWrapper(String appId) {
        return appId == null ? 0 : 1;
    }

    @Implementation
    protected static void EnclaveClientLibraryNg_destroyWrapper(long handle, IEnclaveWrapper wrapper) {
    }
}
