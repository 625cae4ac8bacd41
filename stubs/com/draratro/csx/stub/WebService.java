/*
 * Stand-in for the web service and its native client library enclave_wrapper_jni.
 * State and files shared by the Shadow*ModuleJNI classes of this package.
 */
package com.draratro.csx.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service's data are files under {@link #root()} (system property "webservice.dir", default
 * "stubs/webservice"): accounts/&lt;name&gt;/account.json (the application property),
 * accounts/&lt;name&gt;/&lt;REST path&gt;.json (GET replies) and
 * distribution/&lt;service&gt;/&lt;blob&gt;/&lt;file&gt; with &lt;file&gt;.meta.json.
 * Action logs are written to {@link #actionLogDir()}.
 */
public final class WebService {

    /** Status codes of the library: success, bad parameter, not available, general failure. */
    static final int OK = 0;
    static final int BAD_PARAM = 0x0C010105;
    static final int NOT_AVAILABLE = 0x0C010107;
    static final int FAILED = 0x0C010109;

    /** Settings given to EnclaveWrapper.init (STORAGE_PATH, DISTRIBUTION_CACHE_DIR...). */
    static JSONObject config = new JSONObject();

    private static int logCount = 0;

    private WebService() {
    }

    public static File root() {
        return new File(System.getProperty("webservice.dir", "stubs/webservice"));
    }

    public static File actionLogDir() {
        return new File(System.getProperty("webservice.actionlog.dir",
                new File(System.getProperty("java.io.tmpdir"), "webservice-actionlog").getPath()));
    }

    /** A reply {"error_code": code} as the service sends it. */
    static String error(String code) {
        return "{\"error_code\":\"" + code + "\"}";
    }

    /** Where the signed-in account name is kept (in the app's storage, as the library does). */
    private static File accountFile() {
        String storage = config.optString("STORAGE_PATH", System.getProperty("java.io.tmpdir"));
        return new File(storage, "webservice-account");
    }

    /** The signed-in account's folder, or null when no one is signed in. */
    static File account() {
        File file = accountFile();
        if (!file.isFile()) {
            return null;
        }
        try {
            return new File(new File(root(), "accounts"), read(file).trim());
        } catch (IOException e) {
            return null;
        }
    }

    static void signIn(String name) throws IOException {
        write(accountFile(), name.getBytes("UTF-8"));
    }

    static void signOut() {
        accountFile().delete();
    }

    static synchronized File writeActionLog(String json) throws IOException {
        File file = new File(actionLogDir(),
                "actionlog-" + System.currentTimeMillis() + "-" + (logCount++) + ".json");
        write(file, json.getBytes("UTF-8"));
        return file;
    }

    /** Folder of a blob of the distribution cache. */
    static File cacheDir(String service, String blob) {
        String cache = config.optString("DISTRIBUTION_CACHE_DIR", System.getProperty("java.io.tmpdir"));
        return new File(new File(cache, service), blob);
    }

    /** A JSON file's text, checked to be a JSON object. */
    static String readJson(File file) throws IOException, JSONException {
        return new JSONObject(read(file)).toString();
    }

    static String read(File file) throws IOException {
        return new String(readBytes(file), "UTF-8");
    }

    static byte[] readBytes(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int length;
            while ((length = is.read(buf)) > -1) {
                os.write(buf, 0, length);
            }
            return os.toByteArray();
        } finally {
            is.close();
        }
    }

    static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream os = new FileOutputStream(file);
        try {
            os.write(data);
        } finally {
            os.close();
        }
    }
}
