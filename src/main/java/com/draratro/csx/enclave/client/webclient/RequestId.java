package com.draratro.csx.enclave.client.webclient;

import com.draratro.csx.enclave.proguard.Keep;

/**
 * Request ID Data
 */
@Keep
public class RequestId
{
    /**
     * Invalid value for raw request ID.
     */
    @Keep
    public static final long INVALID_RAW_REQUEST_ID = 0;

    /**
     * Raw request ID.
     */
    @Keep
    private long m_rawRequestId;

    /**
     * Constructor.
     */
    @Keep
    public RequestId()
    {
        // Every new holder starts invalid until native send stores a real ID in it.
        m_rawRequestId = RequestId.INVALID_RAW_REQUEST_ID;
    }

    /**
     * Checks whether a raw request ID differs from the invalid one.
     *
     * @return true if the raw request ID is not the invalid one.
     */
    @Keep
    public boolean isValid()
    {
        // Zero is the only invalid value; any other raw ID counts as valid.
        return (!(m_rawRequestId == RequestId.INVALID_RAW_REQUEST_ID));
    }

    /**
     * Returns request ID as a string.
     *
     * @return A String that represents the value of this object.
     */
    @Override
    @Keep
    public String toString()
    {
        // Prints the raw number, so an unset ID shows as "0".
        return String.valueOf(m_rawRequestId);
    }
}
