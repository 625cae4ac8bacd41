/*
 * One test feeds ResponseParser.parse pairs of a numeric status and a reply body and checks which
 * ResultCode it picks.
 */
package com.draratro.csx.response;

import static org.junit.Assert.assertEquals;

import com.draratro.csx.execute.api.result.ResultCode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Library status and server error_code to ResultCode, which ServerAccessException turns into its Cause. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResponseParserTest {

    @Test
    public void parse_errorCodeOfReplyWinsOverStatus() throws Exception {
        // A zero status with an empty body is success.
        assertEquals(ResultCode.Success, ResponseParser.parse(0, new JSONObject()).getStatusCode());
        // A known error_code decides the code, so the status passed alongside it does not matter.
        assertEquals(ResultCode.PathNotFound,
                ResponseParser.parse(0x0C010109, new JSONObject("{\"error_code\":\"PathNotFound\"}")).getStatusCode());
        // An error_code that names no ResultCode gives UndefinedErrorCodeFound, even with a zero
        // status.
        assertEquals(ResultCode.UndefinedErrorCodeFound,
                ResponseParser.parse(0, new JSONObject("{\"error_code\":\"E999\"}")).getStatusCode());
        // With no error_code, the status alone decides.
        assertEquals(ResultCode.CalInvalidParam, ResponseParser.parse(0x0C010105, new JSONObject()).getStatusCode());
        // A status matching no code gives UnknownError.
        assertEquals(ResultCode.UnknownError, ResponseParser.parse(-1, new JSONObject()).getStatusCode());
    }
}
