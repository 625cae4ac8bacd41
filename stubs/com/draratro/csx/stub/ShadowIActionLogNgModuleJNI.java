/*
 * Stand-in for the native methods of com.draratro.csx.enclave.client.actionlog.IActionLogNgModuleJNI
 * (library enclave_wrapper_jni): each action log that arrives is written as one file
 * actionlog-<time>-<n>.json in WebService.actionLogDir().
 */
package com.draratro.csx.stub;

import com.draratro.csx.enclave.client.actionlog.ActionLogNg;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.draratro.csx.enclave.client.actionlog.IActionLogNgModuleJNI", isInAndroidSdk = false)
public class ShadowIActionLogNgModuleJNI {

    @Implementation
    protected static int ActionLogNg_addActionLog(long handle, ActionLogNg self, String actionLog) {
        try {
            new JSONObject(actionLog);
            WebService.writeActionLog(actionLog);
        } catch (JSONException | NullPointerException e) {
            return WebService.BAD_PARAM;
        } catch (IOException e) {
            return WebService.FAILED;
        }
        return WebService.OK;
    }
}
