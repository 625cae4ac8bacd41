/*
 * Stand-in for the native methods of com.draratro.csx.enclave.client.IEnclaveWrapperNgModuleJNI
 * (library enclave_wrapper_jni): client lifecycle, sub-APIs and the REST call, which answers
 * GET <path> from accounts/<signed-in account><path>.json under WebService.root().
 */
package com.draratro.csx.stub;

import com.draratro.csx.enclave.client.EnclaveWrapper;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.draratro.csx.enclave.client.IEnclaveWrapperNgModuleJNI", isInAndroidSdk = false)
public class ShadowIEnclaveWrapperNgModuleJNI {

    private static boolean initialized = false;

    @Implementation
    protected static int EnclaveWrapperNg_init(long handle, EnclaveWrapper wrapper, String settings, Object component) {
        try {
            WebService.config = new JSONObject(settings);
        } catch (JSONException | NullPointerException e) {
            return WebService.BAD_PARAM;
        }
        initialized = true;
        return WebService.OK;
    }

    @Implementation
    protected static int EnclaveWrapperNg_setApiKey(long handle, EnclaveWrapper wrapper, String apiKey) {
        // Only a null key is refused; the key's value is neither checked nor kept.
        return apiKey == null ? WebService.BAD_PARAM : WebService.OK;
    }

    @Implementation
    protected static int EnclaveWrapperNg_registerApplication(long handle, EnclaveWrapper wrapper) {
        return initialized ? WebService.OK : WebService.NOT_AVAILABLE;
    }

    @Implementation
    protected static int EnclaveWrapperNg_exit(long handle, EnclaveWrapper wrapper) {
        initialized = false;
        return WebService.OK;
    }

    /**
     * The API handle is the interface id: user authentication (100), action log (101), account
     * information (103) and distribution loader (105) are served; the rest are absent (0).
     */
    @Implementation
    protected static long EnclaveWrapperNg_getApi(long handle, EnclaveWrapper wrapper, int interfaceId) {
        switch (interfaceId) {
            case 100:
            case 101:
            case 103:
            case 105:
                return interfaceId;
            default:
                return 0;
        }
    }

    /** No asynchronous web client: the app only hands it to RequestManager. */
    @Implementation
    protected static long EnclaveWrapperNg_getWebClient(long handle, EnclaveWrapper wrapper) {
        return 0;
    }

    @Implementation
    protected static int EnclaveWrapperNg_execServerApi(long handle, EnclaveWrapper wrapper, String method,
            String path, String body, String[] response) {
        File account = WebService.account();
        if (account == null) {
            response[0] = WebService.error("NotAuthenticated");
            return WebService.FAILED;
        }
        if (!"GET".equals(method)) {
            response[0] = WebService.error("MethodNotAllowed");
            return WebService.FAILED;
        }
        File file = new File(account, path + ".json");
        if (!file.isFile()) {
            response[0] = WebService.error("PathNotFound");
            return WebService.FAILED;
        }
        try {
            response[0] = WebService.readJson(file);
        } catch (IOException | JSONException e) {
            response[0] = WebService.error("InternalServerError");
            return WebService.FAILED;
        }
        return WebService.OK;
    }
}
