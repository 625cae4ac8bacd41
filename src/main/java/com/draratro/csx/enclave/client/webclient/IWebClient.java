package com.draratro.csx.enclave.client.webclient;

import com.draratro.csx.enclave.proguard.Keep;

import java.io.InputStream;
import java.util.Map;

/**
 * An interface of WebClient module.<br>
 */
@Keep
public interface IWebClient
{
    /**
     * Cancels a specified on-going request.
     *
     * @param requestId
     *            An ID of target request to cancel.
     */
    @Keep
    public void cancel(RequestId requestId);

    /**
     * Checks whether cancellation of a specified request is completed or not.
     *
     * @param requestId
     *            An ID of target request to check.
     *
     * @return True if specified request is canceled, otherwise false.
     */
    @Keep
    public boolean isCancelled(RequestId requestId);

    /**
     * Checks whether a specified request is already finished or not.
     *
     * @param requestId
     *            An ID of target request to check.
     *
     * @return True if specified request is already finished, otherwise false.
     */
    @Keep
    public boolean isFinished(RequestId requestId);

    /**
     * Releases a specified request ID.
     *
     * @param requestId
     *            An ID of target request to release.
     */
    @Keep
    public void release(RequestId requestId);

    /**
     * Sends HTTP/HTTPS request with a request body based on stream source.
     *
     * @param httpMethod
     *            A method signature used in the HTTP request method, such as "GET" or "POST".
     * @param requestUri
     *            A URL of the resource you wish to send.
     * @param headerMap
     *            A key-value mapped data of HTTP headers you wish to send, or NULL if not used.
     * @param inputData
     *            A stream of HTTP request body you wish to send.
     * @param listener
     *            A listener receiving response headers, response body data and the finish of the request.
     * @param userData
     *            This is optional data passed back to the listener.
     * @param requestId
     *            Holder which will contain the request ID assigned to the HTTP request initiated by this method.
     *
     * @return The result code of the request.
     */
    @Keep
    public int send(String httpMethod, String requestUri, Map<String, String> headerMap, InputStream inputData,
                    IWebClientListener listener, Object userData, RequestId requestId);

    /**
     * Sends HTTP/HTTPS request with a request body based on memory source.
     *
     * @param httpMethod
     *            A method signature used in the HTTP request method, such as "GET" or "POST".
     * @param requestUri
     *            A URL of the resource you wish to send.
     * @param headerMap
     *            A key-value mapped data of HTTP headers you wish to send, or NULL if not used.
     * @param inputData
     *            A memory block of HTTP request body you wish to send.
     * @param listener
     *            A listener receiving response headers, response body data and the finish of the request.
     * @param userData
     *            This is optional data passed back to the listener.
     * @param requestId
     *            Holder which will contain the request ID assigned to the HTTP request initiated by this method.
     *
     * @return The result code of the request.
     */
    @Keep
    public int send(String httpMethod, String requestUri, Map<String, String> headerMap, byte[] inputData,
                    IWebClientListener listener, Object userData, RequestId requestId);

    /**
     * Waits a specified request is finished.
     *
     * @param requestId
     *            An ID of target request to finish.
     *
     * @return True if succeeded, otherwise false.
     */
    @Keep
    public boolean waitForFinished(RequestId requestId);

    /**
     * Waits a specified request is finished in a specified time.
     *
     * @param requestId
     *            An ID of target request to finish.
     * @param ms
     *            Timeout to finish the target request.
     *
     * @return True if succeeded, otherwise false.
     */
    @Keep
    public boolean waitForFinished(RequestId requestId, int ms);
}
