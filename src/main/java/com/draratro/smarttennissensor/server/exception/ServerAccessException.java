/*
 * Wraps server-access failures in a Parcelable exception that pairs a Cause (root cause, carrying
 * an error code string, a message resource and, for some entries, the library ResultCode it
 * mirrors) with a Reason (where the failure happened, carrying a numeric code). The static
 * checkStatusCode methods run a raw execute-library result and its JSON through ResponseParser and
 * throw only when the parsed status is not Success, leaving the Reason as UNDEFINED. Callers can
 * then fill in the Reason once with setReason. The exception renders a user-facing text with
 * buildDisplayMessage and a compact "cause-reason" code with getErrorCode. It crosses Android
 * component boundaries by writing the message, cause name and reason name to a Parcel in that
 * order, and the Parcel constructor reads them back in the same order.
 */
package com.draratro.smarttennissensor.server.exception;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.csx.response.ResponseParser;
import com.draratro.csx.execute.api.result.ResultCode;
import com.draratro.csx.execute.ExecuteStatus;
import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AriakeApplication;
import com.draratro.smarttennissensor.util.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバアクセス時の例外クラス.
 * 
 * 根本原因(Cause)と発生箇所(Reason)で管理する
 *
 */
public class ServerAccessException extends Exception implements Parcelable {

    /** 根本原因 */
    private Cause cause = Cause.OTHER;

    /** 発生箇所 */
    private Reason reason = Reason.UNDEFINED;

    /**
     * Builds an exception from a library ResultCode by looking it up in the Cause table. For
     * example, ResultCode.SessionExpired yields Cause.SessionExpired, whose code is Sv505. The
     * Reason is taken as given, and UNDEFINED can be replaced later through setReason.
     */
    public ServerAccessException(String message, Reason reason, ResultCode libraryError) {
        super(message);
        this.reason = reason;
        // The cause comes from the library code alone; a ResultCode that no Cause lists gives OTHER.
        this.cause = Cause.fromLibraryError(libraryError);
    }

    /**
     * Used when the failure has no library code behind it, such as a JSON parse failure mapped to
     * JSON_FORMAT_ERROR, so the Cause is supplied directly.
     */
    public ServerAccessException(String message, Reason reason, Cause cause) {
        super(message);
        this.cause = cause;
        this.reason = reason;
    }

    /**
     * Reads must follow the order of writeToParcel: message, then cause name, then reason name.
     * Enum valueOf throws IllegalArgumentException if a stored name no longer matches a constant,
     * so renaming a Cause or Reason constant breaks parcels written under the old name.
     */
    public ServerAccessException(Parcel in) {
        super(in.readString());
        this.cause = Cause.valueOf(in.readString());
        this.reason = Reason.valueOf(in.readString());
    }

    /**
     * executeライブラリの戻り値をチェックして、エラーの場合のみ例外を発行する.
     * 
     * @param result executeライブラリの戻り値
     * @param message エラーメッセージ
     * @throws ServerAccessException エラー発生時に発行する例外クラス
     */
    public static void checkStatusCode(int result, String message) throws ServerAccessException {
        // Delegates with a null JSON object, which the three-argument version replaces with an
        // empty JSONObject before parsing.
        checkStatusCode(result, message, null);
    }

    /**
     * executeライブラリの戻り値をチェックして、エラーの場合のみ例外を発行する.
     * 
     * @param result executeライブラリの戻り値
     * @param message エラーメッセージ
     * @param json レスポンスのJSONデータ
     * @throws ServerAccessException エラー発生時に発行する例外クラス
     */
    public static void checkStatusCode(int result, String message, JSONObject json)
            throws ServerAccessException {
        // Logs the raw result before parsing, so the value is recorded even when parsing throws.
        AppLogger.logDebug("ServerAccessException", "called checkStatusCode, result : " + result);

        ExecuteStatus status = null;
        // Substitutes an empty object so ResponseParser always receives a non-null JSON argument,
        // whichever overload was called.
        if (json == null) {
            json = new JSONObject();
        }
        try {
            // ResponseParser combines the numeric result and the response JSON into an
            // ExecuteStatus. A JSONException here is turned into a ServerAccessException with
            // Cause JSON_FORMAT_ERROR instead of escaping as a checked JSON error.
            status = ResponseParser.parse(result, json);
        } catch (JSONException e) {
            // The Reason stays UNDEFINED because this method does not know the call site; the
            // caller is expected to tag it with setReason.
            throw new ServerAccessException(message, Reason.UNDEFINED, Cause.JSON_FORMAT_ERROR);
        }
        ResultCode errCode = status.getStatusCode();
        // Success is the only status that returns normally. Any other status becomes a Cause
        // through fromLibraryError, falling back to OTHER for codes that no Cause lists.
        if (errCode != ResultCode.Success) {
            throw new ServerAccessException(message, Reason.UNDEFINED, errCode);
        }
    }

    /**
     * Builds the user-facing text from three parts: the localized message for the Cause, a
     * newline, then the error code in parentheses. For example, NetworkError raised during
     * Auth_SignIn shows the common_network_error_msg text followed by "(Sv101-102)". Debug builds
     * append the Cause and Reason names on two further lines.
     */
    public String buildDisplayMessage(Context context) {
        StringBuilder builder = new StringBuilder();
        builder.append(context.getString(cause.getMessageResId()));
        builder.append("\n");
        builder.append("(");
        builder.append(getErrorCode());
        builder.append(")");
        // デバッグ時は詳細情報も表示する
        if (AriakeApplication.DEBUG) {
            builder.append("\n");
            builder.append("Cause:");
            builder.append(cause.name());
            builder.append("\n");
            builder.append("Reason:");
            builder.append(reason.name());
        }
        return builder.toString();
    }

    /**
     * 発生箇所を設定する.
     * 
     * 既に設定されている場合は何もしない
     * @param reason 発生箇所
     */
    public void setReason(Reason reason) {
        // Only an unset or UNDEFINED reason is overwritten, so the first specific Reason wins. If
        // a lower layer already set Auth_SignIn, a later call with Sync_All leaves Auth_SignIn in
        // place. A null field is also treated as unset here.
        if (this.reason == null || this.reason == Reason.UNDEFINED) {
            this.reason = reason;
        }
    }

    public boolean isSessionExpired() {
        // Enum constants are singletons, so equals here behaves like an identity check. Callers
        // can use this to tell session expiry apart from other failures.
        return this.cause.equals(Cause.SessionExpired);
    }

    public String getErrorCode() {
        // Joins the Cause code and the Reason code with a hyphen. For example, SessionExpired
        // during Sync_All gives "Sv505-301", and an untagged JSON error gives "Ap107-999".
        return this.cause.getCode() + "-" + this.reason.getCode();
    }

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        // The parcel carries only strings and no file descriptors, so no content flags are
        // reported.
        return 0;
    }

    @Override
    public String toString() {
        // Reports only the enum names, not the message text, which stays available through
        // getMessage.
        return "Cause : " + cause.name() + " , Reason : " + reason.name();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is a contract with the Parcel constructor; reordering these three writes, or
        // inserting a new field, must be mirrored there.
        dest.writeString(this.getMessage());
        dest.writeString(this.cause.name());
        dest.writeString(this.reason.name());
    }

    /** Parcelable.Creator. */
    public static final Parcelable.Creator<ServerAccessException> CREATOR =
            new Parcelable.Creator<ServerAccessException>() {

                @Override
                public ServerAccessException createFromParcel(Parcel in) {
                    // Delegates to the Parcel constructor, so both share one read order.
                    return new ServerAccessException(in);
                }

                @Override
                public ServerAccessException[] newArray(int size) {
                    // Returns an empty array of the requested size, as Parcel needs when
                    // unmarshalling arrays of this type.
                    return new ServerAccessException[size];
                }
            };

    /**
     * 根本原因.
     */
    public enum Cause {

    /** ネットワーク不安定系. 101 - */
    /** ネットワーク不安定系.101 */
    NetworkError("Sv101", R.string.common_network_error_msg, ResultCode.NetworkError),
    /** ネットワーク不安定系.102 */
    SocketTimeout("Sv102", R.string.common_server_error_etc_msg, ResultCode.SocketTimeout),

    /** サーバ問題系. 201 - */
    /** サーバ問題系.201 */
    InternalServerError("Sv201", R.string.common_server_error_etc_msg,
            ResultCode.InternalServerError),
    /** サーバ問題系.202 */
    UnderMaintenance("Sv202", R.string.common_server_error_msg, ResultCode.UnderMaintenance),
    /** サーバ問題系.203 */
    ServerOverloaded("Sv203", R.string.common_server_error_msg, ResultCode.ServerOverloaded),
    /** サーバ問題系.204 */
    TemporaryServerError("Sv204", R.string.common_server_error_etc_msg,
            ResultCode.TemporaryServerError),
    /** サーバ問題系.205 */
    RequestTimeout("Sv205", R.string.common_server_error_etc_msg, ResultCode.RequestTimeout),

    /** リクエスト問題系. 301 - */
    /** リクエスト問題系.301 */
    InvalidReqParam("Sv301", R.string.common_server_error_etc_msg, ResultCode.InvalidReqParam),
    /** リクエスト問題系.302 */
    InvalidReqBody("Sv302", R.string.common_server_error_etc_msg, ResultCode.InvalidReqBody),
    /** リクエスト問題系.303 */
    InvalidRequest("Sv303", R.string.common_server_error_etc_msg, ResultCode.InvalidRequest),
    /** リクエスト問題系.304 */
    MethodNotAllowed("Sv304", R.string.common_server_error_etc_msg, ResultCode.MethodNotAllowed),
    /** リクエスト問題系.305 */
    NotSupported("Sv305", R.string.common_server_error_etc_msg, ResultCode.NotSupported),
    /** リクエスト問題系.306 */
    RequestTooLarge("Sv306", R.string.common_server_error_etc_msg, ResultCode.RequestTooLarge),
    /** リクエスト問題系.307 */
    ExceedServerUsn("Sv307", R.string.common_server_error_etc_msg, ResultCode.ExceedServerUsn),

    /** クライアント問題系. 401 - */
    /** クライアント問題系.401 */
    NotAccessibleResource("Sv401", R.string.common_server_error_etc_msg,
            ResultCode.NotAccessibleResource),
    /** クライアント問題系.402 */
    CalInvalidParam("Sv402", R.string.common_server_error_etc_msg, ResultCode.CalInvalidParam),
    /** クライアント問題系.403 */
    CalStateError("Sv403", R.string.common_server_error_etc_msg, ResultCode.CalStateError),
    /** クライアント問題系.404 */
    ComponentNotFound("Sv404", R.string.common_server_error_etc_msg,
            ResultCode.ComponentNotFound),
    /** クライアント問題系.405 */
    UnknownClientError("Sv405", R.string.common_server_error_etc_msg,
            ResultCode.UnknownClientError),
    /** クライアント問題系.406 */
    SslServerCertificate("Sv406", R.string.common_ssl_error_msg,
            ResultCode.SslServerCertificate),
    /** クライアント問題系.407 */
    CalUnknownError("Sv407", R.string.common_server_error_etc_msg,
            ResultCode.CalUnknownError),
    /** クライアント問題系.408 */
    UndefinedErrorCodeFound("Sv408", R.string.common_server_error_etc_msg,
            ResultCode.UndefinedErrorCodeFound),
    /** クライアント問題系.409 */
    UnknownError("Sv409", R.string.common_server_error_etc_msg, ResultCode.UnknownError),
    /** クライアント問題系.410 */
    NotModified("Sv410", R.string.common_server_error_etc_msg, ResultCode.NotModified),

    /** ライブラリ固有エラー系. 501 - */
    /** ライブラリ固有エラー系.501 */
    AuthenticationFailed("Sv501", R.string.common_token_exfire_error_msg,
            ResultCode.AuthenticationFailed),
    /** ログイン済み */
    AlreadyLoggedIn("Sv502", R.string.common_server_error_etc_msg,
            ResultCode.AlreadyLoggedIn),
    /** ユーザ削除中のため、アクセスが失敗する */
    UserDeleting("Sv503", R.string.common_server_error_etc_msg,
            ResultCode.UserDeleting),
    /** 未認証 */
    NotAuthenticated("Sv504", R.string.common_token_exfire_error_msg,
            ResultCode.NotAuthenticated),
    /**
     * isSessionExpired checks for this constant.
     */
    SessionExpired("Sv505", R.string.common_token_exfire_error_msg, ResultCode.SessionExpired),
    /**
     * Maps ResultCode.InvalidApiKey to code Sv506 with the generic server message.
     */
    InvalidApiKey("Sv506", R.string.common_server_error_etc_msg, ResultCode.InvalidApiKey),

    /** リポジトリ固有エラー系. 601 - */
    /** リポジトリ固有エラー系.601 */
    ObjectIdConflict("Sv601", R.string.common_server_error_etc_msg,
            ResultCode.ObjectIdConflict),
    /** リポジトリ固有エラー系.602 */
    PathNotFound("Sv602", R.string.common_server_error_etc_msg, ResultCode.PathNotFound),
    /** リポジトリ固有エラー系.603 */
    RepositoryModified("Sv603", R.string.common_server_error_etc_msg,
            ResultCode.RepositoryModified),
    /** リポジトリ固有エラー系.604 */
    ObjectModified("Sv604", R.string.common_server_error_etc_msg, ResultCode.ObjectModified),

    /** アプリ固有エラー系. 701 - */
    /** アプリ固有エラー系.701 */
    Cancel("Sv701", R.string.common_server_error_etc_msg, ResultCode.Cancel),
    /** アプリ固有エラー系.702 */
    ApplicationWriteError("Sv702", R.string.common_server_error_etc_msg,
            ResultCode.ApplicationWriteError),
    /** アプリ固有エラー系.703 */
    ApplicationReadError("Sv703", R.string.common_server_error_etc_msg,
            ResultCode.ApplicationReadError),

    /** 接続不可 Error */
    NETWORK_OUTSIDE("Nw101", R.string.common_network_error_msg, null),
    /** 接続不可 Timeout */
    NETWORK_TIMEOUT("Nw102", R.string.common_network_error_msg, null),
    /** 接続不可 */
    NETWORK_ERROR("Nw103", R.string.common_network_error_msg, null),

    /** サーバ障害 HTTPエラー発生 */
    HTTP_ERROR_CLIENTPROTOCOL("Nw104", R.string.common_server_error_etc_msg, null),
    /** サーバ障害 HTTP通信失敗 */
    HTTP_ERROR_IO("Nw105", R.string.common_server_error_etc_msg, null),
    /** サーバ障害 HTTPステータス不正 */
    HTTP_STATUS_INVALID("Nw106", R.string.common_server_error_etc_msg, null),

    /** データ同期失敗 */
    COMMON_SYNC_ERROR("Sy101", R.string.notification_data_sync_failed, null),
    /** Token期限切れ */
    @Deprecated
    TOKEN_EXPIRED("Sy102", R.string.common_token_exfire_error_msg, null),
    /** 想定外のサインイン状態 */
    INVALID_SIGNIN_STATE_ERROR("Sy103", R.string.common_server_error_etc_msg, null),
    /** 同期開始時に最終同期確認のアクセスにより失敗 */
    FAILED_GET_LASTUSN("Sy104", R.string.notification_data_sync_failed, null),
    /** 同期キャンセル */
    SYNC_CANCELED("Sy105", R.string.common_server_error_etc_msg, null),
    /** 同期時にすでに同期が実行済み */
    ALREADY_SYNCING("Sy106", R.string.common_server_error_etc_msg, null),

    /** プロファイル復号失敗 */
    PROFILE_DECRYPT_FAILED("Sy201", R.string.common_server_error_etc_msg, null),
    /** プロパティ情報取得に失敗 */
    FAILED_GET_PROPERTIES_SOURCE("Sy202", R.string.notification_data_sync_failed, null),

    /** セッションID取得失敗 */
    FAILED_GET_SESSION_ID("Sy301", R.string.notification_data_sync_failed, null),
    /** セッション作成失敗 */
    FAILED_CREATE_SESSION("Sy302", R.string.notification_data_sync_failed, null),

    /** SDB削除失敗 */
    FAILED_DELETE_SDB("Sy401", R.string.notification_data_sync_failed, null),

    /** アプリ不具合 */
    COMMON_APP_ERROR("Ap101", R.string.common_server_error_etc_msg, null),
    /** SSLエラー */
    SSL_ERROR("Ap102", R.string.common_ssl_error_msg, null),
    /** SAMコンポーネントの初期化失敗 */
    SAM_INIT_FAIL("Ap103", R.string.common_server_error_etc_msg, null),
    /** ファイルIOエラー */
    FILE_IO_ERROR("Ap104", R.string.common_server_error_etc_msg, null),
    /** ファイルアクセス不可 */
    FILE_ACCESS_ERROR("Ap105", R.string.common_server_error_etc_msg, null),
    /** その他セキュリティエラー */
    GENERAL_SECURITY("Ap106", R.string.common_server_error_etc_msg, null),
    /** JSONフォーマットエラー */
    JSON_FORMAT_ERROR("Ap107", R.string.common_server_error_etc_msg, null),
    /** 遠隔処理コールエラー */
    REMOTE_INVOCATION_ERROR("Ap108", R.string.common_server_error_etc_msg, null),
    /** ユーザ削除失敗 */
    FAILED_DELETE_USER("Ap109", R.string.common_server_error_etc_msg, null),

    /** 想定外のエラー */
    OTHER("Ap201", R.string.common_server_error_etc_msg, null);

        /**
         * The display code shown before the hyphen in getErrorCode. Entries prefixed Sv each carry
         * a ResultCode, while the Nw, Sy and Ap entries carry none.
         */
        private String code;
        /**
         * A string resource id, resolved through Context.getString in buildDisplayMessage.
         */
        private int messageResId;
        /**
         * Null for entries not tied to a library code. Those entries are reached only through the
         * constructor that takes a Cause directly.
         */
        private ResultCode libraryError;

        private Cause(String code, int messageResId, ResultCode libraryError) {
            this.code = code;
            this.messageResId = messageResId;
            this.libraryError = libraryError;
        }

        /**
         * Scans constants in declaration order and returns the first one whose libraryError is
         * identical to the argument. Because the match is by identity, a null argument matches the
         * first entry with a null libraryError, NETWORK_OUTSIDE, before the loop can reach OTHER.
         */
        public static Cause fromLibraryError(ResultCode libraryError) {
            for (Cause cause : Cause.values()) {
                if (cause.getLibraryError() == libraryError) {
                    return cause;
                }
            }
            // No Cause maps this library code.
            return OTHER;
        }

        /**getter*/
        String getCode() {
            // Package-private getters that serve getErrorCode, buildDisplayMessage and
            // fromLibraryError within this class.
            return code;
        }

        /**
         * Compared by reference in fromLibraryError, which works because ResultCode values are
         * enum-like constants.
         */
        ResultCode getLibraryError() {
            return libraryError;
        }

        /**
         * Passed straight to Context.getString, so it must name an existing string resource.
         */
        int getMessageResId() {
            return messageResId;
        }
    }

    /**
     * 発生箇所.
     */
    public enum Reason {

        /** 認証系. 100 - */
        /** ログインURL取得時 */
        Auth_GetSignInUrl(101),
        /** ログイン時 */
        Auth_SignIn(102),
        /** ログイン時にWebブラウザ接続にエラーが発生 */
        Auth_SignIn_WebView(103),
        /** ログアウト時 */
        Auth_SignOut(104),
        /** ログイン状態確認時 */
        Auth_IsSignIn(105),
        /** ユーザー削除時に失敗 */
        Auth_DeleteUser(106),

        /** 情報配信系. 200 - */
        /** マスターラケット取得時 */
        Dist_MasterRacketList(201),
        /** モデル情報取得時 */
        Dist_ModelData(202),
        /** センサファームウェア情報取得時 */
        Dist_SensorFirmware(203),
        /** サーバ情報取得時 */
        Dist_ServerInfo(204),

        /** データ同期系. 300 - */
        /** 全ユーザー情報同期開始時 */
        Sync_All(301),
        /** 全ユーザー情報同期開始時 */
        @Deprecated
        Sync_All_Post(302),
        /** ファイル同期時 */
        Sync_File(303),
        /** SDB(ショットデータ)同期開始時 */
        Sync_ShotData(304),
        /** SDB同期開始時 */
        @Deprecated
        Sync_ShotData_Post(305),
        /** プロファイル同期開始時 */
        Sync_Profile(306),
        /** プロファイル同期開始時(GId取得時) */
        Sync_Profile_getGId(307),
        /** プロファイル同期開始時(ラケットmdlの同期)*/
        Sync_Profile_RacketMdl(308),
        /** プロファイル同期開始時(写真の同期)*/
        Sync_Profile_Photo(309),
        /** DayMeta同期開始時 */
        Sync_DayMeta(310),
        /** DayMeta同期開始時(写真の同期)*/
        Sync_DayMeta_Photo(311),
        /** リモート情報同期開始時(GId取得) */
        Sync_Get_GId(312),
        /** リモート情報同期開始時(NGId取得) */
        Sync_Get_NGId(313),
        /** サインアウト前の同期時 */
        Sync_Pre_Signout(314),
        /** プロファイル同期開始時(背景写真名のみ)*/
        Sync_Profile_BackGround_Photo(316),
        /** リモート プロパティ情報取得*/
        Sync_Get_Propaty_Repository(317),
        /** リモート プロフィール写真取得*/
        Sync_Get_Profile_Photo_Repository(318),

        /** ログ送信系. 400 - */
        /** アクションログ送信時 */
        ActionLog(401),

        /** センサ系. 900 - */
        /** センサー側からのプロフィールの読み込み時 */
        Get_Sen_Profile(901),
        /** センサー側からのユーザシリアル番号の読み込み時 */
        Get_User_Serial(902),

        /** 未定義 */
        UNDEFINED(999);

        /** プロパティ */
        private int code;

        /**
         * コンストラクタ.
         * @param code エラーコード
         */
        private Reason(int code) {
            // Codes are grouped by hundreds per area (authentication, distribution, sync, log,
            // sensor), with UNDEFINED at 999. Each code becomes the part after the hyphen in
            // getErrorCode.
            this.code = code;
        }

        /**
         * エラーコードを利用するために用意.
         * @return エラーコード
         */
        int getCode() {
            // Read by getErrorCode to form the second half of the displayed error code.
            return code;
        }

    }

}
