/*
 * Wraps one private SharedPreferences file, named after the application package plus
 * "_preferences", behind typed static getters and setters keyed by the PreferenceKey enum. Each
 * enum constant carries the key string that is actually stored and a resettable flag.
 * clearResettableKeys walks every constant and removes those whose flag is set, leaving the rest
 * in place. Every single-value write opens a fresh editor and commits it synchronously before
 * returning. saveSignInInfo instead batches all sign-in values into one editor and one commit, and
 * reads the stored guest hash before its own GuestIdHash write is committed.
 */
package com.draratro.smarttennissensor.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.draratro.smarttennissensor.app.signinprocess.SignInInfo;
import com.draratro.smarttennissensor.server.AccountHelper;
import com.draratro.smarttennissensor.util.AppPaths;
import com.draratro.smarttennissensor.util.SecureUtil;
import com.draratro.smarttennissensor.util.SecureUtilHolder;

import java.security.NoSuchAlgorithmException;

/**
 * アプリの設定情報（SharedPreferences）を保持するクラス
 */
public class AppPreferences {

    /**
     * 設定項目を提供するenum
     * <p/>
     * 「resettable」プロパティがtrueの項目は clearResettableKeys で消去される
     */
    public enum PreferenceKey {
        // カメラ設定
        @Deprecated
        PreferencesCameraSetting("key_CameraSetting", true),
        // Xtrackカメラ設定
        @Deprecated
        PreferencesXtrackCameraSetting("key_XtrackCameraSetting", false),
        // フロントカメラ設定
        @Deprecated
        PreferencesFrontCameraSetting("key_FrontCameraSetting", true),
        // カメラの向き設定
        @Deprecated
        PreferencesCameraFaceSetting("key_CameraFaceSetting", true),
        // Duid
        PreferencesDuid("Key_Duid", true),
        // ユーザーID
        PreferencesUserId("Key_UserId", false),
        // 移行用のユーザーIDのHash
        Migration_UserId_Hash("Key_Migration_UserId_Hash", true),
        // センサーカテゴリ
        PreferencesSensorCategory("Key_SensorCategory", true),
        // センサバージョン
        PreferencesSensorVer("Key_SensorVer", true),
        // フェイスブック
        PreferencesFaceBook("Key_FaceBook", true),
        // ログアウト
        PreferencesLogOut("Key_LogOut", true),
        // ラケットの割り当て
        PreferencesAssignRacket("Key_AssignRacket", true),
        // 速度の単位
        PreferencesUnitOfSpeed("Key_UnitOfSpeed", true),
        // サーバ連携を行うか
        PreferencesServerSync("Key_ServerSync", true),
        // 音を出すか
        PreferencesSound("Key_Sound", true),
        // コール内容
        PreferencesCallout("Key_Callout", false),
        // FW更新
        PreferencesFwUpdate("Key_FwUpdate", true),
        // Xtrackのライブラリバージョン
        PreferencesXtrackLibVer("Key_XtrackLibVer", false),
        // キャリブレーションプレビューサイズ(Width)
        PreferencesCalibPrevieWidth("Key_CalibPrevieWidth", true),
        // キャリブレーションプレビューサイズ(scale)
        PreferencesCalibScale("Key_CalibScale", true),
        /*--- ▽プロファイルデータ ▽---*/
        PreferencesNickName("Key_NickName", true),// ニックネーム
        /**
         * Like the nickname above, every profile entry down to the tennis level is resettable, so
         * clearResettableKeys wipes the whole stored profile.
         */
        PreferencesPhotoPath("Key_PhotoPath", true),// 写真
        PreferencesBackgroundPhotoPath("Key_BackgroundPhotoPath", true),// 背景写真
        PreferencesGender("Key_Gender", true),// 性別
        PreferencesBirthYear("Key_BirthYear", true),// 生年月日 年
        PreferencesBirthMonth("Key_BirthMonth", true),// 生年月日 月
        PreferencesBirthDay("Key_BirthDay", true),// 生年月日 日
        PreferencesHegiht("Key_Hegiht", true),// 身長
        PreferencesWeight("Key_Weight", true),// 体重
        PreferencesDominantArms("Key_DominantArms", true),// 利き腕
        PreferencesAreaOfResidenceCode("Key_AreaOfResidenceCode", true),// 居住地
        @Deprecated
        PreferencesTennisLevel("Key_TennisLevel", true),// レベル
        /*--- △プロファイルデータ △ ---*/
        PreferencesLatestVersion("Key_LatestVersion", true),
        /**
         * Resettable, so after a reset the getters return whatever default their caller passes in.
         */
        PreferencesLocalKeepThresholdSensingData(
                "Key_LocalKeepThresholdSensingData", true),
        /*--- マスタラケット情報 ---*/
        PreferencesMasterRacketList("Key_MasterRacketList", false), // マスタラケットIDのリスト
        PreferencesConfVersion("Key_ConfVersion", true),
        // ラケットモデル情報のバージョン
        PreferencesRacketModelVersion("Key_RacketModelVersion", false),
        /* DB同期日時 */
        PreferencesShotDataLastSyncDate("Key_ShotDataLastSyncDate", true),
        /**
         * Both sync-date keys are resettable, so after clearResettableKeys a reader gets the
         * default it passes rather than an old sync date.
         */
        PreferencesDayMetaLastSyncDate("Key_DayMetaLastSyncDate", true),
        /* 最終更新日時 */
        PreferencesLastModified("Key_LastModified", true),
        PreferencesServeCheckerTips("Key_ServeCheckerTips", true),
        //プッシュ通知のタイムスタンプ
        PreferencesLastServerNotifyDate("Key_ServerNotifyDate", true),
        //プッシュ通知のID
        PreferencesLastServerNotifyID("Key_ServerNotifyID", true),
        //未読通知の有無
        PreferencesHasUnreadNotification("Key_HasUnreadNotification", true),

        // アクセストークンが無効化されたフラグ
        @Deprecated
        PreferencesIsTokenExpired("Key_IsTokenExpired", true),
        // セットアップ完了フラグ
        PreferencesSetupComplete("Key_SetupComplete", false),
        // Restore失敗フラグ
        @Deprecated
        PreferencesRestoreFailed("Key_RestoreFailed", false),

        /**
         * マスタラケットリストのバージョン
         */
        @Deprecated
        PreferencesMasterRacketListVersion("Key_MasterRacketListVersion", true),
        /**
         * マスタラケットリストの取得地域
         */
        @Deprecated
        PreferencesMasterRacketListCountry("Key_MasterRacketListLocale", true),
        // ServerInfoのバージョン
        PreferencesServerInfoVersion("Key_ServerInfoVersion", true),
        // ServerInfoの取得地域
        PrefernecesserverInfoCountry("PrefernecesserverInfoCountry", true),

        /**
         * ServerInfoの取得言語
         */
        @Deprecated
        PreferencesServerInfoLanguage("Key_ServerInfoLanguage", false),

        /**
         * プロフィール情報の更新フラグ
         */
        @Deprecated
        PreferencesProfileIsUpdate("Key_IsProfileIsUpdate", true),

        /**
         * ユーザー情報の暗号化バージョン
         */
        PreferencesProfileEncryptionVersion("Key_ProfileEncryptionVersion", true),

        /**
         * 毎日定期チェックする際のチェック時刻
         */
        PreferencesDailyCheckTime("Key_DailyCheckTime", true),

        /**
         * プリセットモデルデータのバージョン
         */
        @Deprecated
        PreferencesPresetModelDataVersion("Key_PresetModelDataVersion", false),

        /**
         * マスタラケットリストのバージョン
         */
        @Deprecated
        PreferencesMasterRacketListVersionForY("Key_MasterRacketListVersionForY", true),

        /**
         * ビデオファイル管理のバージョン
         */
        PreferencesVideoFileManageVersion("Key_VideoFileManageVersion", true),

        /**
         * モーションショットファイル管理のバージョン
         */
        PreferencesMotionShotFileManageVersion(
                "Key_MotionShotFileManageVersion", true),

        /***
         * キャッシュマネージャのバージョン
         */
        PreferencesCacheManagerVersion("Key_CacheManagerVersion", true),
        // マスタラケットリストのバージョン
        PreferencesMasterRacketListVersionFor3G(
                "Key_MasterRacketListVersionFor3G", true),

        /**
         * プロフィールの単位
         */
        @Deprecated
        PreferencesUnitOfMetric("Key_UnitOfProfile", true),

        /**
         * プロフィール設定（体重）のFLOAT型記録項目
         */
        PreferencesWeightOfFloat("PreferencesWeightOfFloat", true),

        /**
         * プロフィール設定（身長）のFLOAT型記録項目
         */
        PreferencesHeightOfFloat("PreferencesHeightOfFloat", true),

        /**
         * サンプルデータ取り込み
         */
        @Deprecated
        PrefernecesSampleDataLoaded("PrefernecesSampleDataLoaded", false),

        /**
         * サンプルデータのファイル更新日時
         */
        PreferencesSampleDataLastModified("PreferencesSampleDataLastModified",
                false),
        /**
         * 進捗グラフで最後にユーザが選択していたタブの状態を保持する
         */
        PreferencesProgressLastSelectedTab(
                "PreferencesProgressLastSelectedTab", true),
        /**
         * 進捗グラフで最後にユーザーが選択していたショットの状態を保持する
         */
        PreferencesProgressLastSelectedShot(
                "PreferencesProgressLastSelectedShot", true),
        /**
         * 進捗グラフの値
         */
        PreferencesProgressValues("PreferencesProgressValues", true),

        /**
         * COPPA法のチェックを実施したか否か
         */
        @Deprecated
        PreferencesIsCoppa("PreferencesIsCoppa", true),
        /**
         * プレイヤーカード撮影のカメラ設定
         */
        PreferencesPlayerCardCameraSetting(
                "PreferencesPlayerCardCameraSetting", true),

        /**
         * The stored string here is PreferenceFirstShowingTimeline, which differs from the
         * constant name, so any code that reads the file by raw string must use this key string.
         */
        PreferencesFirstShowingTimeline(
                "PreferenceFirstShowingTimeline", true),

        /**
         * 身長の単位
         */
        PreferencesUnitOfHeight(
                "PreferencesUnitOfHeight", true),
        /**
         * 体重の単位
         */
        PreferencesUnitOfWeight(
                "PreferencesUnitOfWeight", true),
        /**
         * カロリーの単位
         */
        PreferencesUnitOfCalorie(
                "PreferencesUnitOfCalorie", true),

        /**
         * アプリVer
         */
        PreferencesAppVersion(
                "PreferencesAppVersion", false),

        /**
         * 現在のVersionCode
         */
        PreferencesVersionCode(
                "PreferencesVersionCode", false),

        /**
         * 進捗グラフ画面　初回利用フラグ
         */
        ProgressCoachFlag(
                "ProgressCoachFlag", true),

        /**
         * FileRepositoryの最終USN
         */
        FileRepositoryLastUSN(
                "FileRepositoryLastUSN", true),
        /**
         * SessionRepositoryの最終USN
         */
        SessionRepositoryLastUSN(
                "SessionRepositoryLastUSN", true),
        /**
         * PropertyRepositoryの最終USN
         */
        PropertyRepositoryLastUSN(
                "PropertyRepositoryLastUSN", true),
        /**
         * SdbRepositoryの最終USN
         */
        SdbRepositoryLastUSN(
                "SdbRepositoryLastUSN", true),
        /**
         * （プロファイル情報用）プロパティの最終USN
         */
        ProfilePropLastUSN(
                "ProfilePropLastUSN", true),
        /**
         * （プロファイル情報用）プロパティの未同期フラグ
         */
        ProfilePropDirtyFlg(
                "ProfilePropDirtyFlg", true),
        /**
         * （プロファイル情報用）写真の最終USN
         */
        ProfilePhotoLastUSN(
                "ProfilePhotoLastUSN", true),
        /**
         * （プロファイル情報用）背景写真の最終USN
         */
        ProfileBackgroundPhotoLastUSN(
                "ProfileBackgroundPhotoLastUSN", true),
        /**
         * （プロファイル情報用）写真ファイルの同期状態
         */
        ProfilePhotoFileSyncStatus(
                "ProfilePhotoFileSyncStatus", true),
        /**
         * （プロファイル情報用）背景写真ファイルの同期状態
         */
        ProfileBackgroundPhotoFileSyncStatus(
                "ProfileBackgroundPhotoFileSyncStatus", true),
        /**
         * SDBの最終アップロードID
         */
        SdbLastUploadId(
                "SdbLastUploadId", true),
        /**
         * Dayの強制同期フラグ
         */
        ForceSyncFlgForDay5_5(
                "ForceSyncFlgForDay5_5", true),
        /**
         * ユーザーがサインインしているかのフラグ
         */
        IsSignIn(
                "IsSignIn", true),
        /**
         * （認証情報）ユーザーID
         */
        AccountKey(
                "AccountKey", true),
        /**
         * （認証情報）ユーザーシリアル
         */
        UserSerial(
                "UserSerial", true),
        /**
         * （認証情報）COPPAチェックフラグ
         */
        CoppaConfirmed(
                "CoppaConfirmed", true),
        /**
         * イベント情報の最終更新日時
         */
        @Deprecated
        EventsLastModified("EventsLastModified", true),
        /**
         * ドロワーへの通知有無のフラグ
         */
        InformDrawerPresenceFlag(
                "InformDrawerPresenceFlag", true),

        /**
         * 同意したEulaのバージョン
         */
        AgreedEulaVersion(
                "AgreedEulaVersion",
                false),

        /**
         * ゲストユーザーのID保存用
         */
        GuestIdHash(
                "GuestIdHash",
                false),
        /**
         * ユーザーの種類保存用
         */
        AccountType(
                "AccountType", true),

        /**
         * ユーザー昇格チェックフラグ
         */
        UserPromotionCheckFlag("UserPromotionCheckFlag",true),

        /**
         * ゲストから通常ユーザーへの移行用のゲストIDのHash
         */
        Migration_GuestId_Hash("Migration_GuestId_Hash",true),

        /**
         * セットアップ未完了フラグ
         */
        SetupUncompletedFlag("SetupUncompletedFlag",false),

        /////////////////////////////////////////////
        // TutorialMark関連
        /////////////////////////////////////////////

        /**
         * タイムラインを開いたかのフラグ
         */
        DayOverviewTimelineOpenFlag("DayOverviewTimelineOpenFlag", false),

        /**
         * ショット選択画面で「今後表示しない」フラグ
         */
        ShotSelectDontShowAgainFlag("ShotSelectDontShowAgainFlag", false),

        /**
         * インパクト調整画面で「今後表示しない」フラグ
         */
        ImpactAdjustDontShowAgainFlag("ImpactAdjustDontShowAgainFlag", false),

        /**
         * ジェスチャヒントで「今後表示しない」フラグ
         */
        GestureHintDontShowAgainFlag("GestureHintDontShowAgainFlag", false),

        /**
         * 再生画面のコーチマークを表示するかどうか
         */
        PlaybackCoachMarkShowFlag("PlaybackCoachMarkShowFlag", false),

        ///////////////////////////////////
        // 最近視聴関連
        ///////////////////////////////////
        /**
         * 最近の視聴リスト
         */
        RecentlyPlayedVideoList("RecentlyPlayedVideoList", true),

        ///////////////////////////////////
        // プレイヤーカード撮影 設定
        ///////////////////////////////////
        /**
         * カメラ(前/後)の設定
         */
        CameraFaceSetting("CameraFaceSetting", true),

        /**
         * フロントカメラのサイズ記録用
         */
        FrontCameraSize("FrontCameraSize", true),

        /**
         * バックカメラのサイズ記録用
         */
        BackCameraSize("BackCameraSize", true);

        /**
         * This string is what is written to the preferences file. Renaming the constant is
         * harmless, but changing this string leaves any value already saved under the old key
         * unreachable.
         */
        private final String keyName;
        /**
         * When true, clearResettableKeys removes this key. When false, the value survives that
         * reset, for example the user id, the setup-complete flag, the agreed EULA version and the
         * guest id hash.
         */
        private final boolean resettable;

        PreferenceKey(String key, boolean canReset) {
            keyName = key;
            resettable = canReset;
        }
    }

    /**
     * 文字列のpreferenceを取得する
     *
     * @param context
     * @param key     キー
     * @param def     デフォルト値
     * @return 文字列の取得結果。該当する設定が無い場合は def が返却される
     */
    public static final String getStringPref(Context context, PreferenceKey key, String def) {
        // Every call resolves the file through getPreferences, which uses only the package name,
        // so any context of this app reaches the same file.
        SharedPreferences pref = getPreferences(context);
        // Returns def when the key is absent. For example, a caller passing "0" gets "0" back on a
        // fresh install or after clearResettableKeys. A key stored under a non-string type makes
        // getString throw ClassCastException.
        return pref.getString(key.keyName, def);
    }

    /**
     * resettable な設定を消去する
     *
     * @param context
     */
    public static final void clearResettableKeys(Context context) {
        // values() yields constants in declaration order. Each removal commits on its own, so a
        // reset performs one synchronous write per resettable key, and an interruption midway
        // leaves the earlier keys removed and the later ones kept.
        for (PreferenceKey key : PreferenceKey.values()) {
            if (key.resettable) {
                removePref(context, key);
            }
        }
    }

    /**
     * preferenceを削除する
     *
     * @param context
     * @param key     キー
     */
    public static final void removePref(Context context, PreferenceKey key) {
        // A new editor per call. Removing a key that is absent leaves the file as it was.
        SharedPreferences.Editor editor = getEditor(context);
        editor.remove(key.keyName);
        // commit runs synchronously on the calling thread and its boolean result is not checked
        // here.
        editor.commit();
    }

    /**
     * サインイン情報を保存する
     *
     * @param context
     * @param info
     * @param token
     */
    public static final void saveSignInInfo(Context context,
                                            SignInInfo info, String token) {
        // All values below go into this one editor and become visible together at the final
        // commit. Reads through getStringPref before then still see the previously committed
        // values.
        SharedPreferences.Editor editor = getEditor(context);

        // UserIdとAccountKeyの両方に値を保存しておく
        editor.putString(PreferenceKey.PreferencesUserId.keyName, info.getUserId());
        // The same id also goes under AccountKey. AccountKey is resettable while PreferencesUserId
        // is not, so after clearResettableKeys only PreferencesUserId still holds it.
        editor.putString(PreferenceKey.AccountKey.keyName, info.getUserId());

        editor.putString(PreferenceKey.UserSerial.keyName, info.getUserSerial());
        // Nothing in this method writes false here; a successful call always marks the user as
        // signed in.
        editor.putBoolean(PreferenceKey.IsSignIn.keyName, true);
        // The account type is stored by enum name, e.g. Guest becomes the string "Guest". A null
        // account type throws NullPointerException here, before anything is committed.
        editor.putString(PreferenceKey.AccountType.keyName, info.getAccountType().name());

        // migration用のUserHashid
        String hashid = null;
        if (info.getAccountName() != null) {
            try {
                // NoSuchAlgorithmException is the only failure caught, and it leaves hashid null
                // just like a missing account name.
                hashid = AppPaths.md5Hex(info.getAccountName());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        // putString with a null value removes the key, so a missing account name or a failed hash
        // clears any earlier migration hash rather than keeping it.
        editor.putString(PreferenceKey.Migration_UserId_Hash.keyName, hashid);

        // The flag is written in both branches, so a promotion flag from an earlier sign-in is
        // always overwritten.
        if (info.isPromotion()) {
            editor.putBoolean(PreferenceKey.UserPromotionCheckFlag.keyName, true);
        } else {
            editor.putBoolean(PreferenceKey.UserPromotionCheckFlag.keyName, false);
        }

        // プロファイルJSON暗号化キーのバージョンを設定
        SecureUtil su = SecureUtilHolder.replace("2.0.0", info.getUserId());
        // The stored version comes from the object that SecureUtilHolder.replace returns for the
        // given version string and user id, not from the literal itself.
        editor.putString(PreferenceKey.PreferencesProfileEncryptionVersion.keyName, su.getVersion());

        // Only for a promotion sign-in. The read goes to the committed file, which still holds the
        // previous guest id, because the GuestIdHash write below is still pending in this editor.
        if (info.getSignInType() == SignInInfo.SignInType.PromotionToUser) {
            // 既にGuestとしてサインインをしていたら、移行用のhashを残す
            String keepHashValue = getStringPref(context,
                    PreferenceKey.GuestIdHash, null);
            // If no guest hash was stored, the read returns null and putString(null) removes the
            // migration guest key.
            editor.putString(PreferenceKey.Migration_GuestId_Hash.keyName, keepHashValue);
        }

        // For a guest account the raw user id is stored under GuestIdHash. That key is not
        // resettable, so it outlasts clearResettableKeys and is available for the next promotion
        // sign-in.
        if (info.getAccountType() == AccountHelper.AccountType.Guest) {
            // ゲストのID
            editor.putString(PreferenceKey.GuestIdHash.keyName, info.getUserId());
        }

        // One commit for the whole batch, so these values are written to the file together.
        editor.commit();
    }

    /**
     * boolean型のpreferenceを取得する
     *
     * @param context
     * @param key     キー
     * @param def     デフォルト値
     * @return boolean型の取得結果。該当する設定が無い場合は def が返却される
     */
    public static final boolean getBooleanPref(Context context, PreferenceKey key, boolean def) {
        SharedPreferences pref = getPreferences(context);
        // Returns def when absent. For example, IsSignIn is resettable, so after
        // clearResettableKeys a read with def false reports not signed in.
        return pref.getBoolean(key.keyName, def);
    }

    /**
     * Preferenceを取得する
     *
     * @param context
     * @return パッケージ名のpreferenceを返却
     */
    private static SharedPreferences getPreferences(final Context context) {
        // The package name plus "_preferences" in private mode is the name Android uses for
        // default shared preferences. Values written here and through
        // PreferenceManager.getDefaultSharedPreferences therefore share one file.
        return context.getSharedPreferences(context.getApplicationContext()
                .getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * 数値(int値)のpreferenceを取得する
     *
     * @param context
     * @param key     キー
     * @param def     デフォルト値
     * @return 数値のpreferenceの取得結果。該当する設定が無い場合は def が返却される
     */
    public static final int getIntPref(Context context, PreferenceKey key, int def) {
        SharedPreferences pref = getPreferences(context);
        // Each key must be read with the type it was written with, or getInt throws
        // ClassCastException. PreferencesCallout, for instance, is read as an int.
        return pref.getInt(key.keyName, def);
    }

    /**
     * 数値(long値)のpreferenceを取得する
     *
     * @param context
     * @param key     キー
     * @param def     デフォルト値
     * @return 数値のpreferenceの取得結果。該当する設定が無い場合は def が返却される。
     */
    public static final long getLongPref(Context context, PreferenceKey key, long def) {
        SharedPreferences pref = getPreferences(context);
        // long and int are distinct stored types, so a value written with putIntPref cannot be
        // read back here.
        return pref.getLong(key.keyName, def);
    }

    /**
     * 数値(int値)のpreferenceを保存する
     *
     * @param context
     * @param key     キー
     * @param value   値
     */
    public static final void putIntPref(Context context, PreferenceKey key, int value) {
        SharedPreferences.Editor editor = getEditor(context);
        // Replaces any previous value stored under the same key name.
        editor.putInt(key.keyName, value);
        editor.commit();
    }

    /**
     * 数値(long値)のpreferenceを保存する
     *
     * @param context
     * @param key     キー
     * @param value   値
     */
    public static final void putLongPref(Context context, PreferenceKey key, long value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(key.keyName, value);
        editor.commit();
    }

    /**
     * 文字列のpreferenceを保存する
     *
     * @param context
     * @param key     キー
     * @param value   値
     */
    public static final void putStringPref(Context context, PreferenceKey key, String value) {
        SharedPreferences.Editor editor = getEditor(context);
        // A null value removes the key instead of storing null.
        editor.putString(key.keyName, value);
        editor.commit();
    }

    /**
     * boolean値のpreferenceを保存する
     *
     * @param context
     * @param key     キー
     * @param value   値
     */
    public static final void putBooleanPref(Context context, PreferenceKey key, boolean value) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(key.keyName, value);
        editor.commit();
    }

    /**
     * Preferenceのエディタ
     *
     * @param context
     * @return エディタ
     */
    private static SharedPreferences.Editor getEditor(Context context) {
        // Each call creates a separate editor. Edits on one editor are not visible through another
        // until committed.
        return getPreferences(context).edit();
    }
}
