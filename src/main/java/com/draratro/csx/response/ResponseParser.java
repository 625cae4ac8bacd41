/*
 * Turns a native error code and an optional reply JSON into an ExecuteStatus, where an error_code
 * field in the JSON outranks the numeric code.
 */
package com.draratro.csx.response;

import com.draratro.csx.execute.ExecuteStatus;
import com.draratro.csx.execute.api.result.ResultCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper to parse response
 *
 */
public final class ResponseParser {

    public static ExecuteStatus parse(final int errorCode, final JSONObject json) throws JSONException {
        ExecuteStatus status = new ExecuteStatus();
        return parseInto(status, errorCode, json);
    }

    public static ExecuteStatus parseInto(final ExecuteStatus status, final int errorCode, final JSONObject json)
            throws JSONException {
        // A zero code with no error_code field leaves the status at Success.
        status.setStatusCode(ResultCode.Success);

        // An error code in the reply takes precedence over the given error code
        boolean isErrorCodeParsed = (null != json) ? parseErrorFields(status, json) : false;

        // For example, errorCode 5 with a JSON error_code keeps the JSON's code, while with a null
        // JSON or no such field fromStatusCode(5) applies.
        if ((0 != errorCode) && !isErrorCodeParsed) {
            // Set by the given error code
            status.setStatusCode(ResultCode.fromStatusCode(errorCode));
        }

        return status;
    }

    private static boolean parseErrorFields(final ExecuteStatus status, final JSONObject json) throws JSONException {
        boolean isParsed = false;

        if (json.has("error_code")) {
            status.setStatusCode(ResultCode.fromErrorCode(json.getString("error_code")));
            isParsed = true;
        }

        if (json.has("retry_after")) {
            // This throws JSONException if retry_after isn't numeric, and it doesn't set isParsed.
            long retryAfterSec = json.getLong("retry_after");
            status.setRetryAfter(retryAfterSec);
        }

        return isParsed;
    }
}
