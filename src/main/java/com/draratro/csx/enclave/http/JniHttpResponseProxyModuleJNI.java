/*
 * Native entry points used by JniHttpResponseProxy. Every call except delete takes the raw pointer
 * and the proxy object, and getEntity returns the native-backed stream for writing the response
 * body.
 */
package com.draratro.csx.enclave.http;

import java.io.OutputStream;

public class JniHttpResponseProxyModuleJNI
{
    public final static native OutputStream JniHttpResponseProxy_getEntity(long cPtr, JniHttpResponseProxy proxy);

    public final static native void JniHttpResponseProxy_setStatus(long cPtr, JniHttpResponseProxy proxy, int status);

    public final static native void JniHttpResponseProxy_setHeader(long cPtr, JniHttpResponseProxy proxy, String header);

    public final static native void JniHttpResponseProxy_setContentLength(long cPtr, JniHttpResponseProxy proxy, int length);

    public final static native void delete_JniHttpResponseProxy(long cPtr);
}
