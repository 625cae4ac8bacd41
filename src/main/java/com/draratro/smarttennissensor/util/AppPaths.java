/*
 * Builds string paths for the app's files from three roots: a folder named after the app on
 * external storage, the app's private data directory, and its cache directory. Most getters append
 * one fixed folder name to another getter's result, so those results end with a slash and callers
 * can add file names directly. Per-user paths sit under a user folder keyed by a user id, either
 * passed in or read from stored preferences for the current user, and most of them return null
 * when that id is null. The class also has helpers for unique random file names, recursive
 * deletion and an MD5 hex digest.
 */
package com.draratro.smarttennissensor.util;

import android.content.Context;
import android.os.Environment;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AriakeApplication;
import com.draratro.smarttennissensor.app.AppPreferences;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 各種ディレクトリパスを定義するクラス
 */
public class AppPaths {

    /**
     * These names are public and not final, so changing one changes every path built from it
     * afterwards.
     */
    public static String eulaFileName = "eula";
    public static String disclaimerFileName = "disclaimer";
    // アプリフォルダ配下のディレクトリ名を定義
    public static String userDirName = "User/";
    public static String pictureDirName = "Picture/";
    public static String userProfilePictureDirName = "UserProfilePicture/";
    public static String userProfileBgPictureDirName = "UserProfileBgPicture/";
    public static String movieDirName = "Movie/";
    public static String metaDirName = "meta/";
    public static String thumbDirName = ".thumb/";
    public static String motionShotDirName = "MotionShot/";
    public static String motionShotImageDirName = "MotionShotImage/";
    public static String dataDirName = "Data/";
    public static String tempDirName = "Temp/";

    /**
     * Sensorの生データのディレクトリを取得するメソッド
     * @param context コンテキスト
     * @return 生データのディレクトリ
     */
    public static String getRawDataDir(Context context) {
        // Sensor raw data lives under the external app folder, separate from the live-mode folder
        // below.
        return getAppDir(context) + "RawData/";
    }

    /***
     * ライブモードで実行されたときの生データ保存ディレクトリを取得する
     *
     * @param context コンテキスト
     * @return　ライブモードに生データ保存ディレクトリ
     */
    public static String getRawDataLiveModeDir(Context context) {
        return getAppDir(context) + "RawData_LiveMode/";
    }

    /**
     * キャッシュファイル保存先のルートディレクトリ。
     *
     * @param context Context
     * @return \data\data\<パッケージ名>\FileCache\
     */
    public static String getFileCacheDir(Context context) {
        // Cache files live in the private data directory, so the Day and Summary folders below sit
        // there too.
        return getDataDir(context) + "FileCache/";
    }

    public static String getDayDir(Context context) {
        return getFileCacheDir(context) + "Day/";
    }

    public static String getSummaryDir(Context context) {
        return getFileCacheDir(context) + "Summary/";
    }

    /**
     * エラーファイルのディレクトリを取得するメソッド
     * DEBUG の場合、外部ストレージにエラーファイルを取得する
     * RELEASE の場合、内部ストレージにエラーログを保存する
     *
     * @param context コンテキスト
     * @return エラーファイルのディレクトリ
     */
    public static String getErrorDir(Context context) {
        String path = "";
        // Debug builds put error files under the external app folder; other builds put them under
        // the private data directory.
        if (AriakeApplication.DEBUG) {
            path = getAppDir(context) + "Error/";
        } else {
            path = getDataDir(context) + "Error/";
        }
        return path;
    }

    /**
     * アプリログファイルの保存先を取得する
     * ただし、DEBUG ON の場合は外部ストレージにディレクトリを戻す
     *
     * @param context Context
     * @return ログディレクトリ、DEBUG OFF の場合は空文字
     */
    public static String getLogDir(Context context) {
        // With DEBUG off the empty string is returned, so callers cannot use the result as a
        // directory in that case.
        String path = "";
        if (AriakeApplication.DEBUG) {
            path = getAppDir(context) + "log/";
        }
        return path;
    }

    /**
     * アプリのルートディレクトリを取得するメソッド
     *
     * @param context コンテキスト
     * @return アプリのルートディレクトリ
     */
    public static String getAppDir(Context context) {
        // Joins the external storage root, the app name string resource and a trailing slash, so a
        // change to that resource moves every external path.
        return Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name) + "/";
    }

    /**
     * 指定したUSCIDのユーザディレクトリを取得するメソッド
     * @param context コンテキスト
     * @param uscId USCID
     * @return ユーザディレクトリ、USCIDがnullの場合はnull
     */
    public static String getUserDir(Context context, String uscId) {
        String dir = null;
        // A null id yields null, and the per-user getters built on this method pass that null
        // through instead of building a path.
        if (uscId != null) {
            dir = getAppDir(context) + userDirName + uscId + "/";
        }
        return dir;
    }

    /**
     * 重複しないファイル名を生成するメソッド
     * @param context コンテキスト
     * @param filePath ディレクトリのパス
     * @param extension 拡張子
     * @return 重複しないファイル名
     */
    public static String createUniqueFileName(Context context, String filePath, String extension) {
        String fileName = null;
        do {
            // Math.random is below 1, so the number falls between 0 and Integer.MAX_VALUE minus 1.
            // %09d pads it to at least nine digits, so 42 becomes "000000042", while values above
            // 999999999 give ten digits.
            int randomNum = (int) (Math.random() * Integer.MAX_VALUE);
            File file = new File(filePath + String.format("%09d", randomNum) + extension);
            // A name is kept only when no file exists at filePath plus that name; otherwise the
            // loop draws again. The returned value is the bare name without filePath.
            if (!file.exists()) {
                fileName = String.format("%09d", randomNum) + extension;
            }
        } while (fileName == null);
        return fileName;
    }

    /**
     * 指定したディレクトリパスを再帰的にすべて削除する。
     * @param path ディレクトリパス
     */
    public static void deleteRecursively(String path) {
        File targetDir = new File(path);
        // A missing path is treated as already deleted.
        if (!targetDir.exists()) {
            return;
        }

        if (targetDir.isDirectory()) {
            // ディレクトリの場合下位のファイルを再帰的に削除
            String[] fileList = targetDir.list();
            // list can return null, and in that case only the directory itself is attempted.
            if (fileList != null) {
                for (String filePath : fileList) {
                    // Children are removed depth first, so each subdirectory has been emptied
                    // before its own delete runs. File.delete results are ignored, so anything
                    // that cannot be removed stays in place without notice.
                    deleteRecursively(path + "/" + filePath);
                }
            }
            // 下位のファイルを削除後、自身（空のディレクトリ）を削除
            targetDir.delete();
        } else {
            // ファイルの場合自身を削除
            targetDir.delete();
        }
    }

    /**
     * 一時ファイルディレクトリを取得する
     * @param context コンテキスト
     * @return 一時ファイルディレクトリ
     */
    public static String getTempDir(Context context) {
        return getAppDir(context) + tempDirName;
    }

    /**
     * 写真保存ディレクトリを取得する
     * @param context コンテキスト
     * @param uscId USCID
     * @return 写真ディレクトリ
     */
    public static String getUserPictureDir(Context context, String uscId) {
        String dir = getUserDir(context, uscId);
        return dir != null ? dir + pictureDirName : null;
    }

    /**
     * MD5を16進数の文字列に変換する
     * @param md ダイジェスト
     * @return 16進数の文字列
     * @throws NoSuchAlgorithmException
     */
    public static String md5Hex(String md) throws NoSuchAlgorithmException {
        // Hashes the bytes of the input string in the platform default charset; the input is plain
        // text, not an existing digest.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(md.getBytes());
        byte[] hash = md5.digest();
        String retHex = new String();
        for (byte bt : hash) {
            // Java bytes are signed, so adding 256 maps a value such as -1 to 255, which prints as
            // "ff".
            int intBt = bt;
            if (intBt < 0) {
                intBt += 256;
            }
            String hexStr = Integer.toHexString(intBt);
            // toHexString drops leading zeros, so a byte of 10 gives "a" and is padded to "0a".
            // The sixteen MD5 bytes therefore give 32 hex characters.
            if (hexStr.length() == 1) {
                hexStr = "0" + hexStr;
            }
            retHex += hexStr;
        }
        return retHex;
    }

    /**
     * 現在ログイン中のUSCIDディレクトリを取得するメソッド
     * @param context コンテキスト
     * @return ユーザディレクトリ
     */
    public static String getCurrentUserDir(Context context) {
        // The current user id is read from stored preferences, with a fixed default passed in for
        // the case where none is stored.
        String uscId = AppPreferences.getStringPref(
                context, AppPreferences.PreferenceKey.PreferencesUserId, "0123456");
        String dir = null;
        if (uscId != null) {
            dir = getAppDir(context) + userDirName + uscId + "/";
        }
        return dir;
    }

    /**
     * ムービーファイルディレクトリを取得するメソッド
     * @param context コンテキスト
     * @param uscId USCID
     * @return ムービーファイルディレクトリ
     */
    public static String getUserMovieDir(Context context, String uscId) {
        String dir = getUserDir(context, uscId);
        return dir != null ? dir + movieDirName : null;
    }

    /**
     * 現在ログイン中のUSCIDの写真保存ディレクトリを取得する
     * @param context コンテキスト
     * @return 写真ディレクトリ
     */
    public static String getCurrentPictureDir(Context context) {
        String dir = getCurrentUserDir(context);
        return dir != null ? dir + pictureDirName : null;
    }

    /**
     * メタ情報ファイルディレクトリを取得するメソッド
     * @param context コンテキスト
     * @param uscId USCID
     * @return メタ情報ディレクトリ
     */
    public static String getUserMetaDir(Context context, String uscId) {
        // The meta and thumbnail folders nest inside the user's movie folder, not directly inside
        // the user folder.
        String dir = getUserMovieDir(context, uscId);
        return dir != null ? dir + metaDirName : null;
    }

    /**
     * 現在ログイン中のUSCIDのムービーファイルディレクトリを取得する
     * @param context コンテキスト
     * @return ムービーファイルディレクトリ
     */
    public static String getCurrentMovieDir(Context context) {
        String dir = getCurrentUserDir(context);
        return dir != null ? dir + movieDirName : null;
    }

    /**
     * サムネイルファイルディレクトリを取得するメソッド
     * @param context コンテキスト
     * @param uscId USCID
     * @return サムネイルファイルディレクトリ
     */
    public static String getUserThumbDir(Context context, String uscId) {
        String dir = getUserMovieDir(context, uscId);
        return dir != null ? dir + thumbDirName : null;
    }

    /**
     * 現在ログイン中のUSCIDのメタ情報ファイルディレクトリを取得する
     * @param context コンテキスト
     * @return メタ情報ファイルディレクトリ
     */
    public static String getCurrentMetaDir(Context context) {
        String dir = getCurrentMovieDir(context);
        return dir != null ? dir + metaDirName : null;
    }

    /**
     * モーションショットディレクトリを取得するメソッド
     * @param context コンテキスト
     * @param uscId USCID
     * @return モーションショットディレクトリ
     */
    public static String getUserMotionShotDir(Context context, String uscId) {
        String dir = getUserDir(context, uscId);
        return dir != null ? dir + motionShotDirName : null;
    }

    /**
     * 現在ログイン中のUSCIDのデータディレクトリを取得する
     * @param context コンテキスト
     * @return データディレクトリ
     */
    public static String getCurrentDataDir(Context context) {
        String dir = getCurrentUserDir(context);
        return dir != null ? dir + dataDirName : null;
    }

    /**
     * モーションショット画像ディレクトリを取得するメソッド
     * @param context コンテキスト
     * @param uscId USCID
     * @return モーションショット画像ディレクトリ
     */
    public static String getUserMotionShotImageDir(Context context, String uscId) {
        String dir = getUserDir(context, uscId);
        return dir != null ? dir + motionShotImageDirName : null;
    }

    /**
     * アプリ固有の一時ディレクトリを取得する
     * @param context コンテキスト
     * @return 一時ディレクトリ
     */
    public static String getCacheTempDir(Context context) {
        // File joins the cache directory and the folder name and drops the trailing slash, so
        // unlike most getters here this result has no final separator.
        return new File(context.getCacheDir(), tempDirName).getPath();
    }

    /**
     * モーションショットのメタ情報ファイルディレクトリを取得する
     * @param context コンテキスト
     * @param uscId USCID
     * @return モーションショットのメタ情報ファイルディレクトリ
     */
    public static String getUserMotionShotMetaDir(Context context, String uscId) {
        // Motion-shot meta folders nest inside their motion-shot folder, parallel to the movie
        // meta folder.
        String dir = getUserMotionShotDir(context, uscId);
        return dir != null ? dir + metaDirName : null;
    }

    /**
     * 現在ログイン中のUSCIDのサムネイルディレクトリを取得する
     * @param context コンテキスト
     * @return サムネイルディレクトリ
     */
    public static String getCurrentThumbDir(Context context) {
        String dir = getCurrentMovieDir(context);
        return dir != null ? dir + thumbDirName : null;
    }

    /**
     * モーションショット画像のメタ情報ファイルディレクトリを取得する
     * @param context コンテキスト
     * @param uscId USCID
     * @return モーションショット画像のメタ情報ファイルディレクトリ
     */
    public static String getUserMotionShotImageMetaDir(Context context, String uscId) {
        String dir = getUserMotionShotImageDir(context, uscId);
        return dir != null ? dir + metaDirName : null;
    }

    /**
     * 現在ログイン中のUSCIDのモーションショットディレクトリを取得する
     * @param context コンテキスト
     * @return モーションショットディレクトリ
     */
    public static String getCurrentMotionShotDir(Context context) {
        String dir = getCurrentUserDir(context);
        return dir != null ? dir + motionShotDirName : null;
    }

    /**
     * プロフィール写真ディレクトリを取得する
     * @param context コンテキスト
     * @param uscId USCID
     * @return プロフィール写真ディレクトリ
     */
    public static String getUserProfilePictureDir(Context context, String uscId) {
        String dir = getUserDir(context, uscId);
        return dir != null ? dir + userProfilePictureDirName : null;
    }

    /**
     * 現在ログイン中のUSCIDのモーションショットのメタ情報ファイルディレクトリを取得する
     * @param context コンテキスト
     * @return モーションショットのメタ情報ファイルディレクトリ
     */
    public static String getCurrentMotionShotMetaDir(Context context) {
        String dir = getCurrentMotionShotDir(context);
        return dir != null ? dir + metaDirName : null;
    }

    /**
     * sfrfユーザディレクトリを取得する
     * @param context コンテキスト
     * @return sfrfユーザディレクトリ
     */
    public static String getSfrfUserDir(Context context, String deviceID) {
        // The sfrf folder is in private data storage and is keyed by the device id as given, not
        // by a user id.
        String sfrfUserDir = getSfrfDir(context) + deviceID + "/";
        return sfrfUserDir;
    }

    /**
     * 現在ログイン中のUSCIDのプロフィール写真ディレクトリを取得する
     * @param context コンテキスト
     * @return プロフィール写真ディレクトリ
     */
    public static String getCurrentProfilePictureDir(Context context) {
        String dir = getCurrentUserDir(context);
        return dir != null ? dir + userProfilePictureDirName : null;
    }

    /**
     * プロフィールTOPの背景写真ディレクトリを取得する
     * @param context コンテキスト
     * @return 背景写真ディレクトリ
     */
    public static String getCurrentProfileBgPictureDir(Context context) {
        String dir = getCurrentUserDir(context);
        return dir != null ? dir + userProfileBgPictureDirName : null;
    }

    public static String getPlayerCardTempDir(Context context) {
            return getCurrentUserDir(context) + "playercardtemp/";
    }

    public static String getPlayerCardDir(Context context) {
        return getCurrentUserDir(context) + "playercard/";
    }

    public static String getSampleDataDir(Context context) {
        // This sample data sits in private storage, while getUserSampleDataDir below points into
        // the external app folder.
        return getDataDir(context) + "SampleData/";
    }

    public static String getSampleDataTempDir(Context context) {
        return getDataDir(context) + "SampleDataTemp/";
    }

    public static String getUserSampleDataDir(Context context) {
        return getAppDir(context) + "SampleData/";
    }

    public static String getDataDir(Context context) {
        // Root of the app's private storage, taken from ApplicationInfo, with a slash added so
        // folder names can be appended.
        return context.getApplicationInfo().dataDir + "/";
    }

    /**
     * SCAキャッシュディレクトリを取得する
     * @param context コンテキスト
     * @return SCAキャッシュディレクトリ
     */
    public static String getScaCacheDir(Context context) {
        return getDataDir(context) + "SCACache/";
    }

    public static String getDistributionLoaderCacheDir(Context context) {
        // Returned as an absolute path without a trailing slash.
        return new File(getDataDir(context), "DistributionLoaderCache").getAbsolutePath();
    }

    public static String getFwDir(Context context) {
        return getDataDir(context) + "fw/";
    }

    public static String getAriakeBinFile(Context context) {
        // Firmware image path inside the private fw folder.
        return getFwDir(context) + "ariake.bin";
    }

    public static String getServerInfoDir(Context context) {
        return getDataDir(context) + "serverInfomation/";
    }

    public static String getServerInformationFile(Context context) {
        return getServerInfoDir(context) + "information2.json";
    }

    public static String getSfrfDir(Context context) {
        return getDataDir(context) + "sfrf/";
    }
}
