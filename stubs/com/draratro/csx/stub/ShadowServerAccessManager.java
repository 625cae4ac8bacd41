/*
 * Stand-in part for enclave_wrapper_jni: no members. Naming
 * com.draratro.smarttennissensor.server.ServerAccessManager here makes Robolectric instrument it, so
 * its System.loadLibrary of the absent library is skipped; its methods run as written.
 */
package com.draratro.csx.stub;

import org.robolectric.annotation.Implements;

@Implements(className = "com.draratro.smarttennissensor.server.ServerAccessManager", isInAndroidSdk = false)
public class ShadowServerAccessManager {
}
