package com.draratro.csx.enclave.client.webclient;

import android.util.Log;

import com.draratro.csx.enclave.proguard.Keep;

import java.io.InputStream;
import java.util.Map;

/**
 * Facility class of WebClient class.
 */
@Keep
public class WebClient implements IWebClient
{
    /**
     * Instance of {@link String} class object used as tag for logging.
     */
    private static final String logTag = WebClient.class.getSimpleName();

    /**
     * Native object handle of WebClient instance.
     */
    private long objectHandle;

    /**
     * Whether this instance owns the native object.
     */
    private boolean ownsHandle;

    /**
     * Constructor.
     */
    public WebClient(final long wcObjectHandle, final boolean wcOwnsHandle)
    {
        // Initialize
        this.objectHandle = 0;
        // Fields stay zeroed if validation below throws, so a half-built object never owns a
        // handle.
        this.ownsHandle = false;

        // Constructor
        Log.d(logTag, "constructor()");

        // Validates parameters.
        if (0 == wcObjectHandle)
        {
            // A zero handle is rejected because every native call uses 0 to mean "no object".
            throw new RuntimeException("Failed to create a WebClient.");
        }

        // Sets parameters.
        objectHandle = wcObjectHandle;
        ownsHandle = wcOwnsHandle;
    }

    /**
     * Releases the native object.
     */
    protected void dispose2()
    {
        // Safe to call twice: after the first call the handle is 0 and the body is skipped.
        Log.d(logTag, "dispose()");

        // Destroys native object.
        if (0 != objectHandle)
        {
            // Deletes native object.
            if (true == ownsHandle)
            {
                IWebClientModuleJNI.disposeWebClient(objectHandle);
            }

            // Resets parameters.
            objectHandle = 0;
            ownsHandle = false;
        }
    }

    /**
     * Check the validity of a given request ID.
     *
     * @param requestId
     *            The request ID to check.
     */
    protected void checkRequestId(final RequestId requestId)
    {
        // Null and the invalid raw ID 0 are both rejected before any native call.
        if ((null == requestId) || (false == requestId.isValid()))
        {
            throw new IllegalStateException("RequestId is invalid.");
        }
    }

    /**
     * Check the validity of a given handle.
     */
    protected void checkHandle()
    {
        if (0 == objectHandle)
        {
            throw new IllegalStateException("ObjectHandle is invalid.");
        }
    }

    @Override
    public void cancel(final RequestId requestId)
    {
        Log.d(logTag, "cancel()");

        // Check handle validity
        checkHandle();

        // The request ID is not checked here, unlike isCancelled and isFinished.
        IWebClientModuleJNI.cancel(objectHandle, requestId);
    }

    @Override
    protected void finalize() throws Throwable
    {
        Log.d(logTag, "finalize()");

        try
        {
            // Native memory is freed on garbage collection if dispose2 was never called.
            dispose2();

        }
        finally
        {
            super.finalize();
        }
    }

    @Override
    public boolean isCancelled(final RequestId requestId)
    {
        Log.d(logTag, "isCancelled()");

        // Check handle validity
        checkHandle();
        checkRequestId(requestId);

        return IWebClientModuleJNI.isCancelled(objectHandle, requestId);
    }

    @Override
    public boolean isFinished(final RequestId requestId)
    {
        Log.d(logTag, "isFinished()");

        // Check handle validity
        checkHandle();
        checkRequestId(requestId);

        return IWebClientModuleJNI.isFinished(objectHandle, requestId);
    }

    @Override
    public void release(final RequestId requestId)
    {
        Log.d(logTag, "release()");

        // Check handle validity
        checkHandle();

        // Release silently ignores null or unset IDs instead of throwing.
        if ((null != requestId) && (true == requestId.isValid()))
        {
            // Valid
        }
        else
        {
            // Invalid. Stop calling native method and simply return.
            return;
        }

        IWebClientModuleJNI.release(objectHandle, requestId);
    }

    @Override
    public int send(final String requestMethod, final String requestUri, final Map<String, String> requestHeader,
                    final InputStream inStream, final IWebClientListener statusListener, final Object userData,
                    final RequestId requestIdHolder)
    {
        Log.d(logTag, "sendRequest(inputStream)");

        // Check handle validity
        checkHandle();

        // requestIdHolder is not validated here, because the native call fills it in.
        return IWebClientModuleJNI.sendIS(objectHandle, requestMethod, requestUri, requestHeader, inStream,
                                          statusListener, userData, requestIdHolder);
    }

    @Override
    public int send(final String requestMethod, final String requestUri, final Map<String, String> requestHeader,
                    final byte[] inData, final IWebClientListener statusListener, final Object userData,
                    final RequestId requestIdHolder)
    {
        Log.d(logTag, "sendRequest(memoryBlock)");

        // Check handle validity
        checkHandle();

        return IWebClientModuleJNI.sendMB(objectHandle, requestMethod, requestUri, requestHeader, inData, statusListener,
                                          userData, requestIdHolder);
    }

    @Override
    public boolean waitForFinished(final RequestId requestId)
    {
        Log.d(logTag, "waitForFinished()");

        // Check handle validity
        checkHandle();
        checkRequestId(requestId);

        return IWebClientModuleJNI.waitForFinished(objectHandle, requestId);
    }

    @Override
    public boolean waitForFinished(final RequestId requestId, final int ms)
    {
        Log.d(logTag, "waitForFinished(timeout)");

        // Check handle validity
        checkHandle();
        checkRequestId(requestId);

        // ms is passed to native code unchanged as the timeout.
        return IWebClientModuleJNI.waitForFinished(objectHandle, requestId, ms);
    }
}
