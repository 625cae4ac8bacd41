package com.draratro.csx.enclave.http;

import com.draratro.csx.enclave.proguard.Keep;

import java.io.OutputStream;

/**
 * An interface to support for responding accepted HTTP request.<br>
 *
 */
@Keep
public interface IHttpResponse
{
    /**
     * Gets an output stream to make response.
     *
     * @return {@link OutputStream} refers to response body which implementation can write data into.
     */
    public OutputStream getEntity();

    /**
     * Sets response status code.
     *
     * @param code
     *            setting HTTP status code to be sent.
     */
    public void setStatus(int code);

    /**
     * Sets a response header.
     *
     * @param header
     *            HTTP header string to set, formatted like "HeaderName: Value".
     */
    public void setHeader(String header);

    /**
     * Sets payload length to respond.
     *
     * @param length
     *            Payload length in bytes.
     */
    public void setContentLength(int length);
}
