package com.draratro.csx.enclave.client.webclient;

import com.draratro.csx.enclave.proguard.Keep;

/**
 * WebClient Errors Data
 *
 */
@Keep
public class ErrorDetail
{
    /**
     * Constructor.
     */
    @Keep
    public ErrorDetail()
    {
    }
}
