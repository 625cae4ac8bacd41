/*
 * Java view of a native HTTP response object. Status, headers, content length and the body stream
 * are all delegated to native calls that receive nativePtr and this proxy. Ownership follows the
 * constructor flag, and delete, also run by finalize, releases the native side at most once and
 * then zeroes the pointer.
 */
package com.draratro.csx.enclave.http;

import com.draratro.csx.enclave.proguard.Keep;

import java.io.OutputStream;

/**
 * For anonymous httpResponse.
 *
 */
@Keep
public class JniHttpResponseProxy implements IHttpResponse
{
    private long nativePtr;

    protected boolean owned;

    @Keep
    protected JniHttpResponseProxy(long cPtr, boolean cMemoryOwn)
    {
        owned = cMemoryOwn;
        nativePtr = cPtr;
    }

    @Keep
    protected static long getCPtr(JniHttpResponseProxy obj)
    {
        // A null proxy maps to pointer 0.
        return (obj == null) ? 0 : obj.nativePtr;
    }

    @Override
    public OutputStream getEntity()
    {
        return JniHttpResponseProxyModuleJNI.JniHttpResponseProxy_getEntity(nativePtr, this);
    }

    @Override
    public void setStatus(int code)
    {
        JniHttpResponseProxyModuleJNI.JniHttpResponseProxy_setStatus(nativePtr, this, code);
    }

    @Override
    public void setHeader(String header)
    {
        JniHttpResponseProxyModuleJNI.JniHttpResponseProxy_setHeader(nativePtr, this, header);
    }

    @Override
    public void setContentLength(int length)
    {
        JniHttpResponseProxyModuleJNI.JniHttpResponseProxy_setContentLength(nativePtr, this, length);
    }

    @Keep
    public synchronized void delete()
    {
        if (nativePtr != 0)
        {
            if (owned)
            {
                // Reset before the native delete so later delete or finalize calls skip it.
                owned = false;
                JniHttpResponseProxyModuleJNI.delete_JniHttpResponseProxy(nativePtr);
            }
            nativePtr = 0;
        }
    }

    @Override
    @Keep
    protected void finalize()
    {
        delete();
    }
}
