package com.draratro.csx.enclave.http;

import com.draratro.csx.enclave.proguard.Keep;

/**
 * {@link IConnectionState} is an interface to provide the connection state of current accepting HTTP request.
 *
 */
@Keep
public interface IConnectionState
{
    /**
     * Checks whether current request is cancelled or not.<br>
     *
     * @return <code>true</code> if current request is cancelled, otherwise <code>false</code>.
     */
    public boolean isCancelled();
}
