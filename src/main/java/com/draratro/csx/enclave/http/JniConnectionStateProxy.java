/*
 * Java view of a native connection-state object addressed by nativePtr. isCancelled forwards the
 * pointer and this proxy to native code. delete, which finalize also runs, frees the native object
 * only when the proxy owns it.
 */
package com.draratro.csx.enclave.http;

import com.draratro.csx.enclave.proguard.Keep;

/**
 * For anonymous connection state.
 *
 */
@Keep
public class JniConnectionStateProxy implements IConnectionState
{
    private long nativePtr;

    protected boolean owned;

    @Keep
    protected JniConnectionStateProxy(long cPtr, boolean cMemoryOwn)
    {
        owned = cMemoryOwn;
        nativePtr = cPtr;
    }

    @Keep
    protected static long getCPtr(JniConnectionStateProxy obj)
    {
        return (obj == null) ? 0 : obj.nativePtr;
    }

    @Override
    public boolean isCancelled()
    {
        return JniConnectionStateProxyModuleJNI.JniConnectionStateProxy_isCancelled(nativePtr, this);
    }

    @Keep
    public synchronized void delete()
    {
        if (nativePtr != 0)
        {
            if (owned)
            {
                // Cleared before the native delete so a repeated delete, including the one from
                // finalize, never frees the same object twice.
                owned = false;
                JniConnectionStateProxyModuleJNI.delete_JniConnectionStateProxy(nativePtr);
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
