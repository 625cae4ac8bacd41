/*
 * Callback contract for requests started through IWebClient.send: header, body-chunk and
 * completion notifications each carry the request ID and the caller's userData.
 */
package com.draratro.csx.enclave.client.webclient;

import com.draratro.csx.enclave.proguard.Keep;

import java.util.Map;

@Keep
public interface IWebClientListener
{
    @Keep
    public void onDataReceived(RequestId requestId, byte[] resultData, Object userData);

    /**
     * cancelFlag is an array the callee can write into; IWebClientModuleJNI passes null here once.
     */
    @Keep
    public void onFinished(RequestId requestId, int httpStatusCode, ErrorDetail errorDetails, Object userData,
                                  boolean[] cancelFlag);

    @Keep
    public void onHeaderReceived(RequestId requestId, int httpStatusCode, Map<String, String> narrowedHeader,
                                 Object userData);
}
