package com.draratro.csx.execute;

import com.draratro.csx.execute.api.result.ResultCode;

/**
 * Processing response status. Response doesn't include error code is regarded as having "Success" status.
 */
public final class ExecuteStatus {

    /**
     * Null until a status is set; parseInto always sets one, starting from Success.
     */
    protected ResultCode statusCode = null;

    /**
     * Seconds to wait before the next request; zero when the reply gave no retry_after.
     */
    protected long retryAfter = 0;

    /**
     * Get resulting status code
     *
     * @return Response result status
     */
    public ResultCode getStatusCode() {
        return statusCode;
    }

    /**
     * Set next request time.
     *
     * @param interval The awaiting time duration (second)
     * @return ExecuteStatus object(allow chain call)
     */
    public ExecuteStatus setRetryAfter(final long interval) {
        this.retryAfter = interval;
        return this;
    }

    /**
     * Set resulting status code
     *
     * @param status Response result status
     * @return ExecuteStatus object(allow chain call)
     */
    public ExecuteStatus setStatusCode(final ResultCode status) {
        this.statusCode = status;
        return this;
    }

    @Override
    public String toString() {
        // Shows both fields, so a null status code prints as "null".
        return "ExecuteStatus [statusCode=" + statusCode + ", retryAfter="
                + retryAfter + "]";
    }

}
