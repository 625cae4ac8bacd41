/*
 * Runs the app's server traffic through one shared native enclave client: sign-in, sign-out,
 * account and serial lookups, content downloads, and fire-and-forget action-log reports. Every
 * server method first calls ensureInitialized, which builds a JSON config, starts EnclaveSystem,
 * creates and registers a wrapper, and stores it in enclave before marking the state INITIALIZED.
 * shutdown undoes these steps in reverse and returns the state to UNINITIALIZE, so the next call
 * rebuilds everything. Failures come back as ServerAccessException, and each public method stamps
 * its own Reason on the exception before rethrowing it. Report uploads run on their own threads
 * and only log failures.
 */
package com.draratro.smarttennissensor.server;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import com.draratro.csx.execute.RequestManager;
import com.draratro.csx.response.Constants;
import com.draratro.csx.enclave.EnclaveSystem;
import com.draratro.csx.enclave.client.EnclaveClient;
import com.draratro.csx.enclave.client.IEnclaveWrapper;
import com.draratro.csx.enclave.client.account.information.IAccountInformationNg;
import com.draratro.csx.enclave.client.user.authentication.IUserAuthenticationNg;
import com.draratro.csx.enclave.client.report.item.ReportItem;
import com.draratro.smarttennissensor.app.AriakeApplication;
import com.draratro.smarttennissensor.app.AppPreferences;
import com.draratro.smarttennissensor.app.AppPreferences.PreferenceKey;
import com.draratro.smarttennissensor.app.signinprocess.SignInInfo;
import com.draratro.smarttennissensor.data.Country;
import com.draratro.smarttennissensor.data.PlayerProfile;
import com.draratro.smarttennissensor.dataaccess.DataAccessManager;
import com.draratro.smarttennissensor.server.actionlog.ActionLogApi;
import com.draratro.smarttennissensor.server.api.Distribution;
import com.draratro.smarttennissensor.server.api.DistributionApi;
import com.draratro.smarttennissensor.server.api.DistributionInfo;
import com.draratro.smarttennissensor.server.api.MakerList;
import com.draratro.smarttennissensor.server.api.Notice;
import com.draratro.smarttennissensor.server.api.Summary2;
import com.draratro.smarttennissensor.server.api.VersionUtil;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;
import com.draratro.smarttennissensor.util.AppPaths;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.CoppaUtil;
import com.draratro.smarttennissensor.util.EulaUtil;
import com.draratro.smarttennissensor.util.NetworkUtil;
import com.draratro.smarttennissensor.util.NotificationHelper;
import com.draratro.smarttennissensor.util.SensorNotifier;
import com.draratro.smarttennissensor.util.ServerNotifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton whose lifecycle is driven by the state field; callers never initialize it
 * directly, because each server-facing method does it lazily.
 */
public final class ServerAccessManager {
    /**
     * UNINITIALIZE is both the starting value and the value shutdown restores; ensureInitialized
     * does its work only while the state is UNINITIALIZE.
     */
    private enum State {
        UNINITIALIZE, INITIALIZED,
    }

    private static final String TAG = "ServerAccessManager";

    /**
     * Resolved once when the class loads; Enum.valueOf throws IllegalArgumentException if
     * ServerEnv has no constant with this exact name. Its URLs, app id and signing key feed the
     * enclave config and every DistributionApi instance.
     */
    private final static ServerEnv environment = ServerEnv.valueOf("PROD_ENV");
    /**
     * Read only by isDebugTokenMode and the debug branch of signIn; because it is a final null,
     * the debug sign-in path requires it to be non-null before it can be taken.
     */
    private final String externalToken = null;

    /**
     * Guarded by the synchronized getInstance.
     */
    private static ServerAccessManager instance = null;

    private Context context;
    /**
     * Written by ensureInitialized, shutdown and signOut; the first two are synchronized on this
     * instance, which serializes initialization across the report threads.
     */
    private State state = State.UNINITIALIZE;

    /**
     * Null before initialization and after shutdown; ensureInitialized also sets it briefly on
     * failure so that shutdown can tear down the half-built wrapper.
     */
    private IEnclaveWrapper enclave;

    static {
        // Loads the JNI library when the class loads, before any enclave call can run; if the
        // library is missing, the JVM throws UnsatisfiedLinkError from class initialization.
        System.loadLibrary("enclave_wrapper_jni");
    }

    private ServerAccessManager(final Context context) {
        super();
        this.context = context;
    }

    /**
     * The context passed on the first call is kept for the life of the process, and contexts
     * passed on later calls are ignored.
     */
    public static synchronized ServerAccessManager getInstance(final Context context) {
        if (instance == null) {
            instance = new ServerAccessManager(context);
        }
        return instance;
    }

    /**
     * Shared sender for every upload* helper: it builds nothing itself and just ships the prepared
     * items through ActionLogApi on a new thread, so callers never block on the network.
     */
    private void uploadActionReport(final List<ReportItem> reportItems) {
        AppLogger.logDebug(TAG, "[uploadActionReport] called.");
        // Reports are sent only when CoppaUtil reports the Confirmed state; in any other state the
        // items are dropped without a log.
        if (CoppaUtil.checkCoppaTarget(context) == CoppaUtil.CoppaState.Confirmed) {
            // One thread per report; ensureInitialized is synchronized, so concurrent report
            // threads wait for a single initialization instead of racing it.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ensureInitialized();
                        final ActionLogApi sa = ActionLogApi.getInstance(context, enclave);
                        sa.report(reportItems);
                    } catch (Exception e) {
                        AppLogger.logError(TAG, "failed uploadActionReport");
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Idempotent lazy setup: when the state is INITIALIZED it returns at once, and otherwise it
     * performs the full sequence in order. A successful pass leaves enclave non-null, the
     * RequestManager wired to the wrapper's web client, and the state INITIALIZED.
     */
    private synchronized void ensureInitialized() throws ServerAccessException {
        if (State.UNINITIALIZE.equals(state)) {
            // Clears any leftover enclave and stops RequestManager before rebuilding, so a retry
            // after a failed attempt starts from a clean slate.
            shutdown();
            // The base URL goes into the shared Constants.limits map rather than the JSON config,
            // so RequestManager sees the environment's server URL.
            Constants.limits.put("baseUrl", environment.serverUrl);
            final JSONObject config = new JSONObject();
            try {
                config.put("COUNTRY_CODE", createCountryCodeConfig());
                config.put("STORAGE_PATH", AppPaths.getDataDir(context));
                config.put("DISTRIBUTION_URL", environment.contentsUrl);
                config.put("DISTRIBUTION_CERTIFICATE_URL", environment.certificateUrl);
                config.put("DISTRIBUTION_CACHE_DIR", AppPaths.getScaCacheDir(context));
                config.put("AUTO_REGISTER", "false");
                config.put("HTTP_TIMEOUT", 30000);
                config.put("SSL_CRL_CHECK", "check_all");
                AppLogger.logDebug(TAG, "Enclave System Config:" + config.toString(2));
            } catch (JSONException e) {
                throw new ServerAccessException(e.getMessage(), ServerAccessException.Reason.UNDEFINED,
                                                ServerAccessException.Cause.JSON_FORMAT_ERROR);
            }

            // initialize EnclaveSystem
            int result = EnclaveSystem.initialize(config, context);
            // A non-success status throws here, before any wrapper exists, so no cleanup is needed
            // at this point.
            ServerAccessException.checkStatusCode(result, "EnclaveSystem.initializeInstance() failed.");

            // create wrapper.
            final IEnclaveWrapper wrapper = EnclaveClient.create(environment.appId);
            // A null wrapper means creation failed; EnclaveSystem is shut down directly because
            // shutdown only tears down the system when enclave is non-null.
            if (wrapper == null) {
                EnclaveSystem.shutdown();
                throw new ServerAccessException("EnclaveClientLibraryNg.createWrapper() failed.",
                                                ServerAccessException.Reason.UNDEFINED,
                                                ServerAccessException.Cause.SAM_INIT_FAIL);
            }
            // Each step below depends on the previous one succeeding; a failed status throws, and
            // the wrapper and the enclave system are then torn down before rethrowing.
            try {
                result = wrapper.init(config, this);
                ServerAccessException.checkStatusCode(result, "failed wrapper.init().");

                // initialize EnclaveWrapper.
                wrapper.setApiKey(environment.signingKey);
                result = wrapper.registerApplication();
                ServerAccessException.checkStatusCode(result, "failed wrapper.registerApplication().");
            } catch (ServerAccessException e) {
                // Assigning the failed wrapper first makes shutdown call exit, destroy it and shut
                // down EnclaveSystem, instead of leaking the native objects.
                enclave = wrapper;
                shutdown();
                throw e;
            }

            enclave = wrapper;
            // RequestManager must receive the wrapper's web client before any request goes out;
            // shutdown stops RequestManager again.
            RequestManager.getInstance().setWebClient(wrapper.getWebClient());

            // Set last, so a throw anywhere above leaves the state UNINITIALIZE and the next call
            // retries from the start.
            state = State.INITIALIZED;
        }
    }

    /**
     * Builds the COUNTRY_CODE value as locale country, "-A-", then the app version name; for
     * example, country "JP" with version "2.3.0" gives "JP-A-2.3.0". If the package lookup fails,
     * the trailing version is missing, for example "JP-A-", and only an error is logged.
     */
    private String createCountryCodeConfig() {
        final StringBuilder ret = new StringBuilder();

        ret.append(context.getResources().getConfiguration().locale.getCountry());
        ret.append("-");
        ret.append("A");
        ret.append("-");

        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // versionName comes from the installed package info; GET_ACTIVITIES adds nothing that
            // is read here.
            ret.append(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.logError(TAG, "[createCountryCodeConfig] failed get versionName");
        }

        AppLogger.logDebug(TAG, "[createCountryCodeConfig] ret=" + ret.toString());
        return ret.toString();
    }

    /**
     * Reverses ensureInitialized: it stops RequestManager, then, if a wrapper exists, exits it,
     * destroys it and shuts down EnclaveSystem. It always ends with enclave null and the state
     * UNINITIALIZE.
     */
    private synchronized void shutdown() {
        try {
            // An interrupt while waiting for RequestManager to stop is ignored, so the teardown
            // below still runs.
            RequestManager.getInstance().stop();
        } catch (InterruptedException ignore) {
        }
        // EnclaveSystem is shut down only together with a live wrapper; the null-wrapper case in
        // ensureInitialized shuts the system down by itself.
        if (enclave != null) {
            enclave.exit();
            EnclaveClient.destroy(enclave);
            EnclaveSystem.shutdown();
        }
        enclave = null;
        state = State.UNINITIALIZE;
    }

    /**
     * Asks the distribution service for firmware info for the given package and versions; any
     * ServerAccessException, including one from initialization, is tagged Dist_SensorFirmware
     * before rethrowing.
     */
    public Notice getSensorFirmware(final String packageId, final String pfiVersion, final String fwVersion) throws ServerAccessException {
        Notice ret = null;

        try {
            ensureInitialized();
            final DistributionApi api = new DistributionApi(context, enclave, environment);
            ret = api.getSensorFirmware2(packageId, pfiVersion, fwVersion);
        } catch (ServerAccessException e) {
            e.setReason(ServerAccessException.Reason.Dist_SensorFirmware);
            throw e;
        }
        return ret;
    }

    /**
     * Produces a sign-in URL for the email, first signing out any existing session so the URL
     * starts a fresh sign-in. Returns null when the enclave offers no IUserAuthenticationNg API.
     */
    public String getSignInUrl(final String email) throws ServerAccessException {
        // The null check happens before any network or enclave work, so a null email fails fast
        // with NullPointerException rather than ServerAccessException.
        if (email == null) {
            throw new NullPointerException();
        }
        String signInUrl = null;
        try {
            NetworkUtil.assertNetworkConnected(context);
            ensureInitialized();
            IUserAuthenticationNg authentication = enclave.getApi(IUserAuthenticationNg.class);
            if (authentication != null) {
                // The enclave APIs return values through one-element arrays: the int return value
                // is a status code, and element 0 holds the output.
                boolean[] isSignedIn = new boolean[1];
                AppLogger.logDebug(TAG, "[getSignInURL] isSignedIn:result=" + authentication.isSignedIn(isSignedIn, new JSONObject[1]));
                // The results of isSignedIn and signOut are only logged and never checked, so a
                // failed sign-out still leads on to creating the URL.
                if (isSignedIn[0]) {
                    AppLogger.logDebug(TAG, "[getSignInURL] already signed in");
                    AppLogger.logDebug(TAG, "[getSignInURL] signOut:result=" + authentication.signOut(new JSONObject[1]));
                }
                String[] url = new String[1];
                JSONObject[] result = new JSONObject[1];
                // Only this status is checked; when it fails, the server's JSON result is attached
                // to the thrown exception.
                int ret = authentication.createSignInUrl("sen", email, url, result);
                ServerAccessException.checkStatusCode(ret, "failed getSignInURL", result[0]);
                AppLogger.logDebug(TAG, "signIn Url:" + url[0]);

                signInUrl = url[0];
            }
        } catch (ServerAccessException e) {
            e.setReason(ServerAccessException.Reason.Auth_GetSignInUrl);
            AppLogger.logError(TAG, e.getMessage() + ", " + e.toString());
            throw e;
        }
        return signInUrl;
    }


    /**
     * Sends the duration divided by 1000 using integer division, so 125400 is reported as "125"
     * and anything under 1000 as "0".
     */
    public void uploadDuration(long musicDuration) {
        List<ReportItem> reportItems = new ArrayList<ReportItem>();
        reportItems.add(ActionLogApi.createReportInfo("duration", String.valueOf(musicDuration / 1000)));
        uploadActionReport(reportItems);
    }

    /**
     * Reports a SaveProfile event with the profile fields; profile must be non-null, and so must
     * its hand and gender values, because their labels are read directly.
     */
    public void uploadProfile(PlayerProfile profile) {
        List<ReportItem> reportItems = new ArrayList<ReportItem>();
        reportItems.add(ActionLogApi.createReportInfo("id", "SaveProfile"));
        reportItems.add(ActionLogApi.createReportInfo("results", "OK"));

        // Each field becomes its own report item, in the order shown; the birth year is turned
        // into a string.
        reportItems.add(ActionLogApi.createReportInfo("birth_year", String.valueOf(profile.getBirthYear())));
        reportItems.add(ActionLogApi.createReportInfo("country", profile.getCountryCode()));
        reportItems.add(ActionLogApi.createReportInfo("dominant_hand", profile.getDominantHand().getLabel()));
        reportItems.add(ActionLogApi.createReportInfo("gender", profile.getGender().getLabel()));
        reportItems.add(ActionLogApi.createReportInfo("local_code", profile.getAreaCode()));

        uploadActionReport(reportItems);
    }

    /**
     * Maps the disconnect reason's code, flag and reason to the state, result and factor keys.
     */
    public void uploadActionState(ActionLogApi.DisconnectReason disconnectReason) {
        List<ReportItem> reportItems = new ArrayList<ReportItem>();
        reportItems.add(ActionLogApi.createReportInfo("state", disconnectReason.getCode()));
        reportItems.add(ActionLogApi.createReportInfo("result", disconnectReason.getFlag()));
        reportItems.add(ActionLogApi.createReportInfo("factor", disconnectReason.getReason()));
        uploadActionReport(reportItems);
    }

    /**
     * The current key takes the level, and the previous key takes the status of the same
     * SensorState.
     */
    public void uploadStateChange(ActionLogApi.SensorState alarmState) {
        List<ReportItem> reportItems = new ArrayList<ReportItem>();
        reportItems.add(ActionLogApi.createReportInfo("stateType", alarmState.getCategory()));
        reportItems.add(ActionLogApi.createReportInfo("current", alarmState.getLevel()));
        reportItems.add(ActionLogApi.createReportInfo("previous", alarmState.getStatus()));

        uploadActionReport(reportItems);
    }

    /**
     * Sends the two values as given under current and previous keys; nulls are passed straight to
     * createReportInfo.
     */
    public void uploadCurrentPrevious(String current, String previous) {
        List<ReportItem> reportItems = new ArrayList<ReportItem>();
        reportItems.add(ActionLogApi.createReportInfo("current", current));
        reportItems.add(ActionLogApi.createReportInfo("previous", previous));

        uploadActionReport(reportItems);
    }

    /**
     * Same as uploadCurrentPrevious, plus one report item whose key and value are chosen by the
     * caller.
     */
    public void uploadCurrentPreviousKey(String current, String previous, String key, String value) {
        List<ReportItem> reportItems = new ArrayList<ReportItem>();
        reportItems.add(ActionLogApi.createReportInfo("current", current));
        reportItems.add(ActionLogApi.createReportInfo("previous", previous));
        reportItems.add(ActionLogApi.createReportInfo(key, value));

        uploadActionReport(reportItems);
    }

    /**
     * True only in a DEBUG build, outside PROD_ENV, and with a non-null externalToken; all three
     * conditions must hold.
     */
    public boolean isDebugTokenMode() {
        if (AriakeApplication.DEBUG && !ServerEnv.PROD_ENV.equals(environment) && externalToken != null) {
            return true;
        }
        return false;
    }

    /**
     * Signs in, then works out how this account relates to the user previously stored on the
     * device. The SignInInfo returned carries that type, the MD5 hex of the ngid, and the gid and
     * serial from getUserSerial. Returns null if MD5 is unavailable.
     */
    public SignInInfo signIn(String deviceId) throws ServerAccessException {
        SignInInfo signInResult = null;
        try {
            NetworkUtil.assertNetworkConnected(context);
            ensureInitialized();

            final IUserAuthenticationNg authentication = enclave.getApi(IUserAuthenticationNg.class);
            JSONObject[] result = new JSONObject[1];

            int ret;
            // When the enclave has no authentication API, the status is set to -1 so that
            // checkStatusCode below reports it as a failure.
            if (authentication != null) {
                // The debug branch wraps the external token in an access_token JSON string; the
                // normal branch sends the device id.
                if (isDebugTokenMode()) {
                    AppLogger.logError(TAG, "External Token Mode!!");
                    ret = authentication.signIn(101, "Debug", "{\"access_token\":\"AriakeAnd" + externalToken + "\"}", result);
                } else {
                    ret = authentication.signIn(100, "sen", deviceId, result);
                }
            } else {
                ret = -1;
            }

            ServerAccessException.checkStatusCode(ret, "failed signIn", result[0]);

            // Both lookups run after the sign-in has succeeded, and each makes its own server
            // call; either one can throw and abort the sign-in result.
            String ngid = getNgId();
            UserSerialInfo userSerialInfo = getUserSerial();

            // The stored user id is this hash, so later comparisons match it against the saved
            // PreferencesUserId.
            final String userId = AppPaths.md5Hex(ngid);
            AppLogger.logDebug(TAG, "USER ID(Hash):" + userId);

            // UserSwitching is the fallback when none of the checks below match. The checks run in
            // order and the first match wins: no stored user, then promotion from a guest, then
            // the same user again, then a stored id equal to the hashed gid.
            SignInInfo.SignInType signInType = SignInInfo.SignInType.UserSwitching;
            final String prevUserId = AppPreferences.getStringPref(context, PreferenceKey.PreferencesUserId, null);
            final String guestUserId = AppPreferences.getStringPref(context, PreferenceKey.GuestIdHash, null);
            // The gid is hashed the same way as the ngid so that it can be compared with the
            // stored user-id hash; a null gid skips the migration check.
            String prevUidHash = userSerialInfo.getGid();
            if (prevUidHash != null) {
                prevUidHash = AppPaths.md5Hex(prevUidHash);
            }

            if (prevUserId == null) { // 新規サインイン
                signInType = SignInInfo.SignInType.NormalSignIn;
            } else if (AccountHelper.isGuest(context) && prevUserId.equals(guestUserId)) { // 同じユーザが新規サインイン ゲストから
                signInType = SignInInfo.SignInType.PromotionToUser;
            } else if (userId.equals(prevUserId)) {
                signInType = SignInInfo.SignInType.ReSignIn;
            } else if (prevUidHash != null && prevUserId.equals(prevUidHash)) {
                signInType = SignInInfo.SignInType.MigrationUserFromDay4;
            }

            // The raw gid, not its hash, is passed to SignInInfo together with the serial.
            signInResult = SignInInfo.createSen(signInType, userId, userSerialInfo.getGid(), userSerialInfo.getUserSerial());

        } catch (NoSuchAlgorithmException e) {
            // Only MD5 being unavailable reaches here; the method then returns null instead of
            // throwing.
            e.printStackTrace();
        } catch (ServerAccessException e) {
            e.setReason(ServerAccessException.Reason.Auth_SignIn);
            AppLogger.logError(TAG, e.getMessage() + ", " + e.toString());
            throw e;
        }

        return signInResult;
    }

    /**
     * Signs out only when the enclave reports an active session; a failed isSignedIn or signOut
     * status throws with Reason Auth_SignOut.
     */
    public void signOut() throws ServerAccessException {

        try {
            ensureInitialized();
            final IUserAuthenticationNg authentication = enclave.getApi(IUserAuthenticationNg.class);

            boolean[] isSignedIn = new boolean[1];
            JSONObject[] result = new JSONObject[1];

            // The authentication API is used without a null check, unlike in signIn and
            // getSignInUrl.
            int ret = authentication.isSignedIn(isSignedIn, result);
            ServerAccessException.checkStatusCode(ret, "failed isSignedIn", result[0]);
            if (isSignedIn[0]) {
                result = new JSONObject[1];
                ret = authentication.signOut(result);
                AppLogger.logDebug(TAG, "signOut. result:" + ret);
                ServerAccessException.checkStatusCode(ret, "failed signOut", result[0]);
                // The enclave stays initialized after sign-out, so later calls reuse the same
                // wrapper without rebuilding it.
                state = State.INITIALIZED;
            }
        } catch (ServerAccessException e) {
            e.setReason(ServerAccessException.Reason.Auth_SignOut);
            AppLogger.logError(TAG, e.getMessage() + ", " + e.toString());
            throw e;
        }
    }

    //アクションレポート

    public void uploadStateTypeChange(String stateType, String current, String previous) {
        // Sends the state type with its current and previous values under fixed keys.
        List<ReportItem> reportItems = new ArrayList<>();

        reportItems.add(ActionLogApi.createReportInfo("stateType", stateType));
        reportItems.add(ActionLogApi.createReportInfo("current", current));
        reportItems.add(ActionLogApi.createReportInfo("previous", previous));

        uploadActionReport(reportItems);
    }

    /**
     * Keeps one local SFRF file per racket model up to date. It reads the local version from the
     * file name, asks the server with that version, and, if the server's version is newer, copies
     * the downloaded file into place and deletes the old and temporary files. Returns the server's
     * Summary2.
     */
    public Summary2 getRacketModelData3(String modelId) throws ServerAccessException {
        Summary2 ret = null;

        AppLogger.logDebug(TAG, "getRacketModelData(), modelId : " + modelId);

        // check local SFRF version.
        final String sfrfDirPath = AppPaths.getSfrfUserDir(context, modelId);
        final File sfrfDir = new File(sfrfDirPath);
        // "0.0.0" is sent when the directory is missing or empty, so any server version counts as
        // newer.
        String localSfrfVersion = "0.0.0";
        // File.list returns null when the directory does not exist or cannot be read.
        if (sfrfDir.list() != null) {
            List<String> sfrfList = Arrays.asList(sfrfDir.list());
            if (sfrfList != null && !sfrfList.isEmpty()) {
                // The version is taken from the last name in the listing, which assumes the
                // directory holds only the current file.
                localSfrfVersion = sfrfList.get(sfrfList.size() - 1);
                // Removes the ".sfrf" suffix: "1.2.0.sfrf" becomes "1.2.0". A name shorter than
                // the suffix would make substring throw.
                localSfrfVersion = localSfrfVersion.substring(0, localSfrfVersion.length() - ".sfrf".length());
            }
        }

        // download sfrf from server.
        try {
            ensureInitialized();
            final DistributionApi api = new DistributionApi(context, enclave, environment);
            // As used below, ret.message holds the server's version and ret.link holds the path of
            // the downloaded file.
            ret = api.getRacketModelData2(modelId, localSfrfVersion);

            // download succeed. move the file into SFRF directory.
            if (VersionUtil.isVersionLower(localSfrfVersion, ret.message)) {
                // 4 KB copy buffer.
                byte[] buf = new byte[1024 * 4];
                int length = 0;
                InputStream is = null;
                OutputStream os = null;
                try {
                    // Creates the model directory on first download; the result is not checked,
                    // and opening the output stream fails if the directory is still missing.
                    sfrfDir.mkdirs();

                    is = new FileInputStream(ret.link);
                    // The new file is named after the server's version, so the next call reads
                    // that version from the listing.
                    os = new FileOutputStream(new File(sfrfDir, ret.message + ".sfrf"));
                    // read returns -1 at end of stream, and every non-negative count is written.
                    while (true) {
                        length = is.read(buf);
                        if (length > -1) {
                            os.write(buf, 0, length);
                        } else {
                            break;
                        }
                    }
                } catch (IOException e) {
                    // A copy failure throws before the old and temporary files are deleted, so the
                    // previous local version stays in place.
                    throw new ServerAccessException("failed getRacketModeldata", ServerAccessException.Reason.Dist_ModelData, ServerAccessException.Cause.FILE_IO_ERROR);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                        }
                    }
                }

                // remove old file.
                File f = new File(sfrfDir, localSfrfVersion + ".sfrf");
                // Deletes the old version only after the new file has been written; with the
                // "0.0.0" default, no such file exists.
                if (f.exists()) {
                    f.delete();
                }

                // remove the temp file.
                f = new File(ret.link);
                // The downloaded temporary file is removed only after a successful copy.
                f.delete();
            }

        } catch (ServerAccessException e) {
            e.setReason(ServerAccessException.Reason.Dist_ModelData);
            throw e;
        }
        return ret;
    }

    /**
     * Dismisses the sensor notification and signs out. The finally block clears the IsSignIn flag
     * and cancels all notifications even when signOut throws, so the local state always ends up
     * signed out.
     */
    public void signOutAndReset() throws ServerAccessException {

        // Notificationを削除
        SensorNotifier mSensorNotifier = new SensorNotifier(context);
        // Runs before any server work, so the notification is removed even if the sign-out fails.
        mSensorNotifier.dismissByCode(1025);

        try {
            signOut();
        } finally {
            // reset flag.
            AppPreferences.putBooleanPref(context, PreferenceKey.IsSignIn, false);
            NotificationHelper.getInstance(context).cancelAllNotifications();
        }
    }

    public void uploadPlayMode(String playMode) {
        List<ReportItem> reportItems = new ArrayList<ReportItem>();
        reportItems.add(ActionLogApi.createReportInfo("event", "tennis"));
        reportItems.add(ActionLogApi.createReportInfo("playMode", playMode));
        uploadActionReport(reportItems);
    }

    /**
     * Reads only the local IsSignIn preference; it makes no server call.
     */
    public boolean isSignedIn() {
        return AppPreferences.getBooleanPref(context, PreferenceKey.IsSignIn, false);
    }

    /**
     * Reads the ngid field from the enclave's application property. A null or missing ngid is
     * treated as an expired session, and a non-string value as a JSON format error; every failure
     * is tagged Sync_Get_NGId.
     */
    public String getNgId() throws ServerAccessException {

        String ret = null;
        try {
            ensureInitialized();
            final IAccountInformationNg services = enclave.getApi(IAccountInformationNg.class);
            JSONObject[] property = new JSONObject[1];
            JSONObject[] result = new JSONObject[1];
            // The status is checked before property[0] is read.
            int ngidStatus = services.getApplicationProperty(property, result);
            ServerAccessException.checkStatusCode(ngidStatus, "failed getApplicationProperty", result[0]);

            // isNull is true both when the key is absent and when it holds JSON null.
            if (property[0].isNull("ngid")) {
                throw new ServerAccessException("get ngid failed.", ServerAccessException.Reason.Sync_Get_NGId,
                                                ServerAccessException.Cause.SessionExpired);
            }
            try {
                // getString would also fail on a missing key, but that case is already handled by
                // the isNull check above.
                ret = property[0].getString("ngid");
            } catch (JSONException e) {
                throw new ServerAccessException("get ngid failed.", ServerAccessException.Reason.Sync_Get_NGId,
                                                ServerAccessException.Cause.JSON_FORMAT_ERROR);
            }
        } catch (ServerAccessException e) {
            e.setReason(ServerAccessException.Reason.Sync_Get_NGId);
            AppLogger.logError(TAG, e.getMessage() + ", " + e.toString());
            throw e;

        }
        return ret;
    }

    public void uploadSaveResult(String profile) {
        List<ReportItem> reportItems = new ArrayList<ReportItem>();
        reportItems.add(ActionLogApi.createReportInfo("id", profile));
        reportItems.add(ActionLogApi.createReportInfo("results", "OK"));
        uploadActionReport(reportItems);
    }

    /**
     * Makes sure the master racket list exists locally and is current. If the stored version is
     * older than the version bundled with the app, it first loads the bundled asset; it then asks
     * the server for anything newer than the stored version and saves the result when one is
     * returned.
     */
    public MakerList updateMasterRacketList2() throws ServerAccessException {

        MakerList ret = null;

        AppLogger.logDebug(TAG, "called updateMasterRacketList()");

        // get local MasterRacketList info.
        final String currentVersion = "1.0.52";
        // "0.0.0" on first run, so the bundled list is always loaded once before the first server
        // call.
        String currentVersionP3 = AppPreferences.getStringPref(context, PreferenceKey.PreferencesMasterRacketListVersionFor3G, "0.0.0");
        // For example, with "0.0.0" stored and "1.0.52" bundled, the asset is loaded; once
        // "1.0.52" or later is stored, this block is skipped.
        if (VersionUtil.isVersionLower(currentVersionP3, currentVersion)) { // check local first.
            final AssetManager assetManager = context.getAssets();
            InputStream is = null;
            ByteArrayOutputStream os = null;
            try {
                byte[] buf = new byte[1024 * 4];
                is = assetManager.open("racket/list.json");
                // The whole asset is read into memory before it is parsed as UTF-8 JSON.
                os = new ByteArrayOutputStream();
                int length = 0;
                while (true) {
                    length = is.read(buf);
                    // The loop stops on a 0 return as well as on -1.
                    if (length > 0) {
                        os.write(buf, 0, length);
                    } else {
                        break;
                    }
                }
                String vstring = os.toString("UTF-8");
                JSONObject json = new JSONObject(vstring);
                // The bundled list is given the bundled version string and 0 as its second
                // argument.
                ret = new MakerList(currentVersion, 0, json);

                // After a successful load, the stored version is raised, so the server request
                // below asks only for changes after the bundled version.
                if (ret != null) {
                    DataAccessManager.getInstance(context).saveMasterRacketList(ret);
                    AppPreferences.putStringPref(context, PreferenceKey.PreferencesMasterRacketListVersionFor3G, currentVersion);
                    currentVersionP3 = currentVersion;
                }
            } catch (JSONException e) {
                throw new ServerAccessException("Local MasterRacketList JSON Parse Error.", ServerAccessException.Reason.Dist_MasterRacketList, ServerAccessException.Cause.JSON_FORMAT_ERROR);
            } catch (IOException e) {
                throw new ServerAccessException("Local MasterRacketList File Access Error.", ServerAccessException.Reason.Dist_MasterRacketList, ServerAccessException.Cause.FILE_IO_ERROR);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // update master racket list from server.
        try {
            ensureInitialized();
            final DistributionApi api = new DistributionApi(context, enclave, environment);
            // The server call sees the version as updated by the local step, so it does not
            // re-send what the asset already provided.
            ret = api.getMasterRacketList3(currentVersionP3);

            // save the data, if needed.
            if (ret != null) {
                // A null result is not saved; ret then stays null, and that null is returned even
                // when the bundled list was loaded above.
                DataAccessManager.getInstance(context).saveMasterRacketList(ret);
            }
        } catch (ServerAccessException e) {
            e.setReason(ServerAccessException.Reason.Dist_MasterRacketList);
            throw e;
        }
        return ret;
    }

    public void uploadTarget(String plan) {
        List<ReportItem> reportItems = new ArrayList<ReportItem>();
        reportItems.add(ActionLogApi.createReportInfo("target", plan));
        uploadActionReport(reportItems);
    }

    /**
     * Fetches server notices for the user's country and shows them as notifications. It runs only
     * for a signed-in user who has agreed to the EULA and finished setup, and otherwise returns
     * null.
     */
    public List<Distribution> updateServerInfo() throws ServerAccessException {
        List<Distribution> ret = null;

        // SetupUncompletedFlag defaults to false, so only an explicit true blocks the fetch.
        final boolean isSignInSetupUncompleted = AppPreferences.getBooleanPref(context, PreferenceKey.SetupUncompletedFlag, false);
        if (EulaUtil.isAgreed(context) && isSignedIn() && !isSignInSetupUncompleted) {
            // get profile.
            final PlayerProfile profile = DataAccessManager.getInstance(context).getProfile();
            // With no saved profile the method returns null without any server call.
            if (profile != null) {
                // create server request parameter.
                final String serviceCode;

                // get shipTo.
                final String shipTo = profile.getCountryCode();
                // A non-empty profile country is mapped to its three-letter code; an empty country
                // sends an empty service code.
                if (!shipTo.isEmpty()) {
                    serviceCode = Country.fromCode(shipTo).code3;
                    // A country whose three-letter code is empty stops here with a null result.
                    if (true == serviceCode.isEmpty()) {
                        return ret;
                    }
                } else
                    serviceCode = "";

                // The service code used for the last successful fetch; null before any fetch.
                final String localServiceCode = AppPreferences.getStringPref(context, PreferenceKey.PrefernecesserverInfoCountry, null);
                // A changed country invalidates the cached notices: the version returns to "0.0.0"
                // so the server sends everything, the notify id resets to -1, and the unread flag
                // is raised.
                if (!serviceCode.equals(localServiceCode)) {
                    // update service code.
                    // reset all preferences.
                    AppPreferences.putStringPref(context, PreferenceKey.PreferencesServerInfoVersion, "0.0.0");
                    AppPreferences.putStringPref(context, PreferenceKey.PrefernecesserverInfoCountry, null);
                    AppPreferences.putIntPref(context, PreferenceKey.PreferencesLastServerNotifyID, -1);
                    AppPreferences.putBooleanPref(context, PreferenceKey.PreferencesHasUnreadNotification, true);

                    AriakeApplication.clearInformationItemList();
                }

                // Read after the reset above, so a country change always requests from "0.0.0".
                final String currentVersion = AppPreferences.getStringPref(context, PreferenceKey.PreferencesServerInfoVersion, "0.0.0");
                try {
                    NetworkUtil.assertNetworkConnected(context);
                    ensureInitialized();
                    final DistributionApi api = new DistributionApi(context, enclave, environment);
                    DistributionInfo distributionInfo = api.getInformation2(serviceCode, currentVersion);
                    // Version and country are stored only when the server returns info, so a
                    // failed or empty fetch keeps the old cache keys.
                    if (distributionInfo != null) {
                        AppPreferences.putStringPref(context, PreferenceKey.PreferencesServerInfoVersion, distributionInfo.version);
                        AppPreferences.putStringPref(context, PreferenceKey.PrefernecesserverInfoCountry, serviceCode);

                        // The returned list is saved on the application and shown as notifications
                        // before it is returned.
                        ret = distributionInfo.infoList;
                        AriakeApplication.saveInformationItemList(ret);

                        ServerNotifier mServerNotifier = new ServerNotifier(context);
                        mServerNotifier.showServerNotifications(ret);
                    }

                } catch (ServerAccessException e) {
                    // Server errors are tagged Dist_ServerInfo and rethrown; any other exception
                    // is swallowed, and whatever ret holds at that point is returned.
                    e.setReason(ServerAccessException.Reason.Dist_ServerInfo);
                    throw e;
                } catch (Exception e) {
                }

            }
        }

        // Null unless the server returned info for this request.
        return ret;
    }

    public void uploadConnectedUdid(String deviceId) {
        List<ReportItem> reportItems = new ArrayList<ReportItem>();
        reportItems.add(ActionLogApi.createReportInfo("connectedUDID", deviceId));
        uploadActionReport(reportItems);
    }

    /**
     * Returns the environment's info URL; no enclave initialization is needed.
     */
    public String getServerHost() {
        return environment.getInfoUrl();
    }

    public void uploadRacketSelection(String racketId) {
        List<ReportItem> reportItems = new ArrayList<ReportItem>();
        reportItems.add(ActionLogApi.createReportInfo("id", "SelectRacket"));
        reportItems.add(ActionLogApi.createReportInfo("results", "OK"));
        reportItems.add(ActionLogApi.createReportInfo("racket_id", racketId));
        uploadActionReport(reportItems);
    }

    /** Downloads the sample data set and returns the path of its zip. */
    public String getSampleData() throws ServerAccessException {
        // Unlike the other distribution methods, this one does not change the Reason of a
        // ServerAccessException.
        ensureInitialized();
        return new DistributionApi(context, enclave, environment).getSampleData2();
    }

    /**
     * Returns the environment's sample-data URL, with no server call.
     */
    public String getServerPath() {
        return environment.getSampleDataUrl();
    }

    /**
     * Reports a BGPictureEdit event with the given photo id; uploadCustomBackground calls it with
     * "Custom".
     */
    public void uploadPhotoEdit(String photoId) {
        List<ReportItem> reportItems = new ArrayList<ReportItem>(3);
        reportItems.add(ActionLogApi.createReportInfo("id", "BGPictureEdit"));
        reportItems.add(ActionLogApi.createReportInfo("results", "OK"));
        reportItems.add(ActionLogApi.createReportInfo("photo_id", photoId));
        uploadActionReport(reportItems);
    }

    /**
     * Skipped in the FT_DEVREL_ENV environment, where null is returned.
     */
    public BirthDate getSenProfile2() throws ServerAccessException {
        // Reads the country code and date of birth from the profile endpoint and returns them as a
        // BirthDate, or null when the server returns no JSON body.
        AppLogger.logDebug(TAG, "called getSenProfile()");
        BirthDate senProfile = null;

        // Compared by reference, which is correct for enum constants.
        if (environment != ServerEnv.FT_DEVREL_ENV) {

            /* create request */
            JSONObject body = new JSONObject();
            JSONObject[] responseJson = new JSONObject[1];
            // This call sits outside the try block below, so an initialization failure keeps its
            // original Reason instead of Get_Sen_Profile.
            ensureInitialized();
            // An empty JSON object is sent as the body of the GET request.
            int result = enclave.execServerApi("GET", "/user/sen/profile", body, responseJson);

            /* check result */
            try {
                // The status is checked before the response is read; a failure attaches the
                // response JSON to the exception.
                ServerAccessException.checkStatusCode(result, "faild getSenProfile", responseJson[0]);
            } catch (ServerAccessException e) {
                e.setReason(ServerAccessException.Reason.Get_Sen_Profile);
                AppLogger.logError(TAG, e.getMessage() + ", " + e.toString());
                throw e;
            }

            /* create object */

            if (responseJson[0] != null) {
                JSONObject sensor_link = responseJson[0];

                try {
                    String SenCountry = sensor_link.getString("country_code");
                    AppLogger.logDebug(TAG, "SenCountry : " + SenCountry);
                    String senDateOfBirth = sensor_link.getString("date_of_birth");
                    AppLogger.logDebug(TAG, "senDateOfBirth : " + senDateOfBirth);
                    // Both keys are required; a missing key raises JSONException, which becomes a
                    // JSON_FORMAT_ERROR.
                    senProfile = new BirthDate(senDateOfBirth, SenCountry);

                    AppLogger.logDebug(TAG, "SenProfile : " + senProfile.toString());
                } catch (JSONException e) {
                    throw new ServerAccessException("faild getSenProfile", ServerAccessException.Reason.Get_Sen_Profile,
                                                    ServerAccessException.Cause.JSON_FORMAT_ERROR);
                }
            }
        }
        return senProfile;
    }

    /**
     * Requires a network connection. It calls /user/serial and wraps the response in
     * UserSerialInfo; every failure, including initialization errors, is tagged Get_User_Serial.
     */
    public UserSerialInfo getUserSerial() throws ServerAccessException {

        try {
            NetworkUtil.assertNetworkConnected(context);
            ensureInitialized();

            JSONObject body = new JSONObject();	// empty request body
            JSONObject[] responceJson = new JSONObject[1];
            // The response arrives in responceJson[0], and the int return value is the status.
            int result = enclave.execServerApi("GET", "/user/serial", body, responceJson);
            AppLogger.logDebug(TAG, "getUserSerial result:" + result);
            ServerAccessException.checkStatusCode(result, "failed getUserSerial", responceJson[0]);
            try {
                AppLogger.logDebug(TAG, "/user/serial responceJson:" + responceJson[0].toString());
                // The UserSerialInfo constructor parses the JSON and throws JSONException when the
                // format does not match.
                UserSerialInfo userSerialInfo = new UserSerialInfo(responceJson[0]);
                AppLogger.logDebug(TAG, "getUserSerial response:" + userSerialInfo);
                return userSerialInfo;
            } catch (JSONException e) {
                throw new ServerAccessException("invalid json format.", ServerAccessException.Reason.Get_User_Serial,
                                                ServerAccessException.Cause.JSON_FORMAT_ERROR);
            }
        } catch (ServerAccessException e) {
            e.setReason(ServerAccessException.Reason.Get_User_Serial);
            throw e;
        }
    }

    /**
     * Same gating and threading as uploadActionReport, but it calls ActionLogApi.launch instead of
     * sending report items.
     */
    public void uploadLaunchAction() {
        AppLogger.logDebug(TAG, "[uploadLaunchAction] called.");
        // Sends nothing unless CoppaUtil reports the Confirmed state.
        if (CoppaUtil.checkCoppaTarget(context) == CoppaUtil.CoppaState.Confirmed) {
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ensureInitialized();
                        final ActionLogApi aapi = ActionLogApi.getInstance(context, enclave);
                        aapi.launch();
                    } catch (Exception e) {
                        AppLogger.logError(TAG, "failed uploadLaunchAction");
                    }
                }
            });
            th.start();
        }
    }

    /**
     * The shareType value is always a single space; no share type is passed in.
     */
    public void uploadShareType() {
        List<ReportItem> reportItems = new ArrayList<ReportItem>();
        reportItems.add(ActionLogApi.createReportInfo("shareType", " "));
        uploadActionReport(reportItems);
    }

    public void uploadPromotedToUser() {
        List<ReportItem> reportItems = new ArrayList<ReportItem>(1);
        reportItems.add(ActionLogApi.createReportInfo("id", "PromotedToUser"));
        uploadActionReport(reportItems);
    }

    /**
     * Reports the stored callout setting only when it is 1, 2 or 3, sending it as the same digit.
     */
    public void uploadCalloutMode() {
        int callout = AppPreferences.getIntPref(context, PreferenceKey.PreferencesCallout, 0);

        String report = null;
        // Any other value, including the default 0, leaves report null.
        switch (callout) {
            case 1:
                report = "1";
                break;
            case 2:
                report = "2";
                break;
            case 3:
                report = "3";
                break;
        }

        // Nothing is uploaded when report is null.
        if (report != null) {
            List<ReportItem> reportItems = new ArrayList<ReportItem>(1);
            reportItems.add(ActionLogApi.createReportInfo("callOutMode", report));
            uploadActionReport(reportItems);
        }
    }

    public void uploadSwitchToFrontCamera() {
        List<ReportItem> reportItems = new ArrayList<ReportItem>(1);
        reportItems.add(ActionLogApi.createReportInfo("switchToFrontCamera", "true"));
        uploadActionReport(reportItems);
    }

    public void uploadShotDataExport() {
        List<ReportItem> reportItems = new ArrayList<ReportItem>(1);
        reportItems.add(ActionLogApi.createReportInfo("id", "ShotDataExport"));
        uploadActionReport(reportItems);
    }

    /**
     * Sends the same report as uploadPhotoEdit with the fixed photo id "Custom".
     */
    public void uploadCustomBackground() {
        uploadPhotoEdit("Custom");
    }
}
