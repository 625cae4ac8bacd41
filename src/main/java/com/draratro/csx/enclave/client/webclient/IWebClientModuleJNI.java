/*
 * Binds WebClient's Java calls to native code. Each static native method takes the native
 * WebClient handle first, followed by the request ID or send arguments that WebClient passes
 * through unchanged. The static initializer runs once, on first use of the class, and must succeed
 * before any native method here can be reached; a failed native setup makes class initialization
 * fail. sendIS and sendMB are the two send variants, for stream bodies and byte-array bodies.
 */
package com.draratro.csx.enclave.client.webclient;

import com.draratro.csx.enclave.proguard.Keep;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

@Keep
class IWebClientModuleJNI
{
    /**
     * Instance of {@link String} class object used as tag for logging.
     */
    private static final String logTag = IWebClientModuleJNI.class.getSimpleName();

    /**
     * Initializes the native WebClient system before the use of api.
     */
    static
    {
        // Invokes a no-op listener once before native initialization.
        HashMap<String, String> mapp = new HashMap<String, String>();
        RequestId requestId = new RequestId();
        ErrorDetail errorDetail = new ErrorDetail();

        IWebClientListener listener = new IWebClientListener()
        {
            @Override
            public void onFinished(final RequestId requestId, final int httpStatus, final ErrorDetail errorDetails,
                                   final Object userData, final boolean[] cancelFlag)
            {
            }

            @Override
            public void onHeaderReceived(final RequestId requestId, final int httpStatus,
                                         final Map<String, String> headerDataMap, final Object userData)
            {
            }

            @Override
            public void onDataReceived(final RequestId requestId, final byte[] receivedData, final Object userData)
            {
            }

        };
        // The call passes a null cancelFlag and the empty map as userData; the anonymous listener
        // ignores every argument, so nothing is recorded.
        listener.onFinished(requestId, 0, errorDetail, mapp, null);

        // initialize interface
        if (!initializeWebClientSystem())
        {
            // Thrown from a static initializer, this reaches the first caller as
            // ExceptionInInitializerError, and later uses of the class fail with
            // NoClassDefFoundError.
            throw new RuntimeException("Failed to initialize WebClient system.");
        }
    }

    final static native void cancel(long handle, RequestId requestId);

    final static native void disposeWebClient(long handle);

    /**
     * Private: only the static initializer above calls it.
     */
    private final static native boolean initializeWebClientSystem();

    final static native boolean isCancelled(long handle, RequestId requestId);

    final static native boolean isFinished(long handle, RequestId requestId);

    final static native void release(long handle, RequestId requestId);

    final static native int sendIS(long handle, String method, String url, Map<String, String> headers,
                                   java.io.InputStream body, IWebClientListener listener, Object userData,
                                   RequestId requestId);

    final static native int sendMB(long handle, String method, String url, Map<String, String> headers,
                                   byte[] body, IWebClientListener listener, Object userData, RequestId requestId);

    final static native boolean waitForFinished(long handle, RequestId requestId);

    final static native boolean waitForFinished(long handle, RequestId requestId, int timeoutMs);
}
