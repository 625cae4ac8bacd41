package com.draratro.csx.enclave.http;

import com.draratro.csx.enclave.proguard.Keep;

import java.io.InputStream;

/**
 * An interface of accepted HTTP request information.<br>
 *
 */
@Keep
public interface IHttpRequest
{
    /**
     * Gets an accepted request method.
     *
     * @return Method string.
     */
    public String getMethod();

    /**
     * Gets an accepted request URL.
     *
     * @return URL string.
     */
    public String getUrl();

    /**
     * Gets an accepted request body.
     *
     * @return {@link InputStream} refers to accepted request body.
     */
    public InputStream getBody();
}
