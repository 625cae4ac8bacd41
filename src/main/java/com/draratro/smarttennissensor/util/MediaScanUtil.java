/*
 * Keeps the system media index in step with files the app creates, renames or deletes. A file's
 * extension, taken after its last dot, is mapped to a MIME type, and only jpg, mp4 and csv files
 * are handed to the media scanner. A rename first removes the old path's entry from the external
 * files table and then scans the new path. A deletion only removes the entry and does no extension
 * check.
 */
package com.draratro.smarttennissensor.util;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * メディアスキャン機能のユーティリティクラス
 */
public class MediaScanUtil {
    /**
     * 拡張子からMIMEタイプに変換するためのenum
     */
    private enum MediaType {
        /**
         * fromExtension matches exactly and is case-sensitive, so "JPG" or "jpeg" finds no type
         * and the file is skipped.
         */
        JPG("jpg", "image/*"),
        MP4("mp4", "video/*"),
        CSV("csv", "text/csv");

        String extension;
        String mimeType;

        MediaType(String extension, String mime) {
            this.extension = extension;
            this.mimeType = mime;
        }

        /**
         * 拡張子情報からMediaTypeに変換する。
         * @param extension 拡張子("jpg", "mp4"など.なし)
         * @return MediaType、なければnull
         */
        public static MediaType fromExtension(String extension) {
            for(MediaType type : MediaType.values()) {
                if(type.extension.equals(extension)) {
                    return type;
                }
            }
            // This is also the result for a null extension, since equals(null) is false for every
            // constant.
            return null;
        }
    }

    /**
     * MEDIA SCAN実行完了時のリスナー
     */
    private static MediaScannerConnection.OnScanCompletedListener scanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
        // Shared by every scan; it only logs the completed path.
        @Override
        public void onScanCompleted(String path, Uri uri) {
            AppLogger.logDebug("MediaScanUtil", "[onScanCompleted] path=" + path);
        }
    };

    /**
     * ファイルパスから拡張子部分を取り出すメソッド
     * @param filePath ファイルパス
     * @return 拡張子（"."なし）、なければnull
     */
    private static String getFileExtension(String filePath) {
        AppLogger.logDebug("MediaScanUtil", "[getFileExtension] path=" + filePath);
        String targetExtensionStr = null;
        // Splitting on dots keeps the last piece, so "/x/clip.mp4" gives "mp4". A dot only in a
        // folder name, as in "/x.y/clip", gives "y/clip", which matches no type.
        if(filePath != null && filePath.contains(".")) {
            String splitList[] = filePath.split("\\.");
            if(splitList.length > 0) {
                targetExtensionStr = splitList[splitList.length - 1];
            }
        }
        return targetExtensionStr;
    }

    /**
     * 作成したファイルのMEDIA SCANを行うメソッド
     * @param context
     * @param filePath
     */
    public static void scanFile(Context context, String filePath) {
        AppLogger.logDebug("MediaScanUtil", "[scanFile] filePath=" + filePath);
        String targetExtensionStr = getFileExtension(filePath);
        MediaType type = MediaType.fromExtension(targetExtensionStr);
        if (type != null) {
            // The scanner receives one path with its MIME type, and the shared listener runs when
            // the scan finishes.
            String[] mimeType = {type.mimeType};
            MediaScannerConnection.scanFile(
                    context,
                    new String[]{filePath},
                    mimeType,
                    scanCompletedListener);
        } else {
            AppLogger.logDebug("MediaScanUtil", "[scanFile] non-target extension:" + targetExtensionStr);
        }
    }

    /**
     * ファイル名を変更したファイルのMEDIA SCANを行うメソッド
     * @param context
     * @param fileNameBefore
     * @param fileNameAfter
     */
    public static void scanRename(Context context, String fileNameBefore, String fileNameAfter) {
        AppLogger.logDebug("MediaScanUtil", "[scanRename] sourcePath=" + fileNameBefore + ", destPath=" + fileNameAfter);
        // Only the new name's extension decides whether anything happens; with an unknown
        // extension the old entry also stays in the index.
        String targetExtensionStr = getFileExtension(fileNameAfter);
        MediaType type = MediaType.fromExtension(targetExtensionStr);
        if (type != null) {
            // Media Scan実施
            // 動作としては先にmedia scanのDBから対象コンテンツを削除して、その後にscan再実行する
            ContentResolver contentResolver = context.getContentResolver();
            // The old path is matched against the DATA column of the external files table, so it
            // must be the exact absolute path the entry was indexed under.
            contentResolver.delete(MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns.DATA + "=?", new String[]{fileNameBefore});

            // 再度Media Scanを行う
            String[] mimeType = {type.mimeType};
            MediaScannerConnection.scanFile(
                    context,
                    new String[]{fileNameAfter},
                    mimeType,
                    scanCompletedListener);
        } else {
            AppLogger.logDebug("MediaScanUtil", "[scanRename] non-target extension:" + targetExtensionStr);
        }
    }

    public static void scanDelete(Context context, String filePath) {
        AppLogger.logDebug("MediaScanUtil", "[scanDelete] filePath=" + filePath);
        ContentResolver contentResolver = context.getContentResolver();
        // Removes the index row for this exact path, whatever its extension; the file itself is
        // not touched here.
        contentResolver.delete(MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns.DATA + "=?", new String[]{filePath});
    }
}
