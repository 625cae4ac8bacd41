/*
 * Native entry points behind JniConnectionStateProxy, each taking its raw native pointer.
 */
package com.draratro.csx.enclave.http;

public class JniConnectionStateProxyModuleJNI
{
    public final static native boolean JniConnectionStateProxy_isCancelled(long cPtr, JniConnectionStateProxy proxy);

    public final static native void delete_JniConnectionStateProxy(long cPtr);
}
