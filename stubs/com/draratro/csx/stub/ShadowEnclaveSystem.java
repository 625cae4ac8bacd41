/*
 * Stand-in part for enclave_wrapper_jni: no members. Naming com.draratro.csx.enclave.EnclaveSystem
 * here makes Robolectric instrument it, so its System.loadLibrary of the absent library is skipped;
 * its methods run as written, over ShadowEnclaveSystemModuleJNI.
 */
package com.draratro.csx.stub;

import org.robolectric.annotation.Implements;

@Implements(className = "com.draratro.csx.enclave.EnclaveSystem", isInAndroidSdk = false)
public class ShadowEnclaveSystem {
}
