/*
 * Immutable request value built from native code: method, URL and body are stored once in the
 * constructor and returned as given.
 */
package com.draratro.csx.enclave.http;

import com.draratro.csx.enclave.io.JniInputStreamProxy;
import com.draratro.csx.enclave.proguard.Keep;

import java.io.InputStream;

/**
 * Implementation of {@link IHttpRequest} which accepts all required data from JNI.
 *
 */
@Keep
public class JniHttpRequest implements IHttpRequest
{
    private final String method;
    private final String url;
    private final JniInputStreamProxy body;

    @Keep
    public JniHttpRequest(String method, String url, JniInputStreamProxy body)
    {
        this.method = method;
        this.url = url;
        this.body = body;
    }

    @Override
    public String getMethod()
    {
        return method;
    }

    @Override
    public String getUrl()
    {
        return url;
    }

    @Override
    public InputStream getBody()
    {
        // The JniInputStreamProxy is returned as a plain InputStream; every call hands back the
        // same stream object, so successive reads share one position.
        return body;
    }
}
