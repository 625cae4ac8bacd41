/*
 * Builds JPEG thumbnails for video files and writes them into a directory the caller gives,
 * returning the written path or null. createThumbnail asks the platform for a mini-kind video
 * thumbnail. createThumbnailAtTime extracts a frame at a chosen millisecond through
 * MediaMetadataRetriever, after checking the time against the video's duration. Both name the
 * output after the video's base name with a .jpg extension and hand the bitmap to saveJpeg.
 */
package com.draratro.smarttennissensor.view.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.draratro.smarttennissensor.util.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbnailHelper {

    private static String logTag = "ThumbnailUtil";

    @SuppressWarnings("unused")
    private final int kindImage = 0;
    @SuppressWarnings("unused")
    private final int kindVideo = 1;
    @SuppressWarnings("unused")
    private final int kindUnknown = -1;
    @SuppressWarnings("unused")
    private final String imageMimeType = "image/jpeg";
    @SuppressWarnings("unused")
    private final String videoMimeType = "video/mp4";

    private Context context;
    /**
     * Built once per helper from the same context.
     */
    private BitmapUtil store;

    public ThumbnailHelper(Context context) {
        this.context = context;
        store = new BitmapUtil(this.context);
    }

    private String getBaseName(String filename) {
        File file = new File(filename);
        String baseName;
        // The extension starts at the last dot, but a name whose only dot is its first character
        // is kept whole: "clip.mp4" gives "clip", "a.b.mp4" gives "a.b", and ".hidden" stays
        // ".hidden".
        int extensionIdx = file.getName().lastIndexOf('.');
        if (extensionIdx == -1)
            baseName = file.getName();
        else if (extensionIdx == 0)
            baseName = file.getName();
        else
            baseName = file.getName().substring(0, extensionIdx);
        return baseName;
    }

    private boolean saveJpeg(Bitmap bitmap, String tOutFilePath) {
        // Becomes true only when opening, compressing and closing all finish without an exception;
        // quality 100 is the highest JPEG setting.
        boolean status = false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tOutFilePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            status = true;
        } catch (Exception e) {
            AppLogger.logError(logTag, "saveJpgImage:" + e);
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                // ignored
            }
        }
        return status;
    }

    public String createThumbnail(String videoPath, String thumbnailPath) {
        Bitmap thumbBitmap = ThumbnailUtils.createVideoThumbnail(videoPath,
                MediaStore.Images.Thumbnails.MINI_KIND);
        if (thumbBitmap != null) {
            String baseName = getBaseName(videoPath);
            // Plain string concatenation, so thumbnailPath must end with a separator; the timed
            // variant joins its parts with File instead.
            String thumbPath = thumbnailPath + baseName + ".jpg";
            boolean result = saveJpeg(thumbBitmap, thumbPath);
            if (result) {
                return thumbPath;
            }
        } else {
            AppLogger.logError(logTag, "thumbnail create failed.");
        }
        return null;
    }

    /**
     * timeMills is in milliseconds and must be between 0 and the video duration inclusive.
     * Any failure returns null.
     */
    public String createThumbnailAtTime(String videoPath, String thumbnailDir, long timeMills) {
        String thumbnailPath = null;
        if (timeMills < 0) {
            AppLogger.logError(logTag, "The specified time is less than zero.");
            return thumbnailPath;
        }

        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(videoPath);

            // The duration metadata is in milliseconds. A missing or non-numeric value makes
            // parseInt throw, and the RuntimeException handler turns that into a null result.
            int duration = Integer.parseInt(
                    mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION));
            if (timeMills > duration) {
                AppLogger.logError(logTag, "The specified time is over than duration.");
                return thumbnailPath;
            }

            // getFrameAtTime expects microseconds
            long time = 1000 * timeMills;
            // E.g. 2500 ms becomes 2,500,000 microseconds.
            Bitmap thumbBitmap = mmr.getFrameAtTime(time);
            if (thumbBitmap != null) {
                String baseName = getBaseName(videoPath);
                // The file name ignores the requested time, so repeated calls for one video into
                // the same directory overwrite a single file.
                File thumbnailFile = new File(thumbnailDir, baseName + ".jpg");
                boolean result = saveJpeg(thumbBitmap, thumbnailFile.getAbsolutePath());
                if (result) {
                    thumbnailPath = thumbnailFile.getAbsolutePath();
                }
            } else {
                AppLogger.logError(logTag, "thumbnail create failed." + time);
            }

        } catch (RuntimeException e) {
            AppLogger.logError(logTag, "createThumbnailAtTime:" + e);
            thumbnailPath = null;
        } finally {
            // Runs on every path once the retriever exists, including the early return for a time
            // past the duration.
            if (mmr != null) {
                try {
                    mmr.release();
                } catch (IOException e) {
                    AppLogger.logError(logTag, "retriever release failed.");
                }
            }
        }

        return thumbnailPath;
    }

}
