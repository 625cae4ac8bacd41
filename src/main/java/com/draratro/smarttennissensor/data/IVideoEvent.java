/*
 * Describes one video clip: its file path, pixel size, duration and a start/end window with an
 * optional memo. The VideoEvent constructors copy these from a record and set hasEventData, while
 * the path-only constructor probes the file with MediaMetadataRetriever and leaves startTime,
 * endTime and memo at 0, 0 and null. The Parcel constructor and writeToParcel must keep the same
 * field order, and both skip endTime and memo when hasEventData is false.
 */
package com.draratro.smarttennissensor.data;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.smarttennissensor.util.AppPaths;

import java.io.File;

public class IVideoEvent implements Parcelable {
    /**
     * True when built from a VideoEvent; it also decides whether endTime and memo are present in
     * the parcel.
     */
    private final boolean hasEventData;
    private final String path;
    /**
     * Fixed at construction. For event-backed clips it is endTime minus startTime; for probed
     * files it is the metadata duration in milliseconds. Later setStartTime/setEndTime calls
     * change getLength but not this value.
     */
    private final long duration;
    private final int width;
    private final int height;
    private long startTime;
    private long endTime;
    private String memo;

    public static final Creator<IVideoEvent> CREATOR = new Creator<IVideoEvent>() {
        @Override
        public IVideoEvent createFromParcel(Parcel source) {
            return new IVideoEvent(source);
        }

        @Override
        public IVideoEvent[] newArray(int size) {
            return new IVideoEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public IVideoEvent(Context context, VideoEvent ve) {
        hasEventData = true;
        // The movie directory and the record's file path are joined with no separator added, so
        // one of them must supply it.
        path = AppPaths.getCurrentMovieDir(context) + ve.getFilePath();
        width = ve.getVideoWidth();
        height = ve.getVideoHeight();
        startTime = ve.getStartTime();
        endTime = ve.getEndTime();
        // For example, a start of 5000 and an end of 12000 give a duration of 7000.
        duration = endTime - startTime;
        memo = ve.getLabel2();
    }

    /**
     * 映像ファイルに直接アクセスして情報を取得するケース
     *
     * @param path 映像ファイルパス
     */
    public IVideoEvent(String path) {
        File pathFile = new File(path);
        if (!pathFile.exists()) {
            throw new IllegalArgumentException("no exists:" + path);
        }

        hasEventData = false;
        this.path = path;

        MediaMetadataRetriever r = null;
        try {
            r = new MediaMetadataRetriever();
            r.setDataSource(path);

            // 回転
            String sr = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            boolean isRotate = false;
            if (null != sr) {
                // Rotations of 90 or 270 leave a remainder and mark the clip as turned. A
                // 1920x1080 stream tagged 90 is therefore reported as 1080 wide and 1920 high. A
                // missing rotation key counts as unrotated.
                isRotate = (Integer.parseInt(sr)) % 180 != 0;
            }

            String sWidth = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String sHeight = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String sDuration = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            // All three keys are required, so an existing file without video dimensions or
            // duration is rejected. A non-numeric value throws NumberFormatException instead.
            if (null != sWidth && null != sHeight && null != sDuration) {
                int width = Integer.parseInt(sWidth);
                int height = Integer.parseInt(sHeight);
                this.width = isRotate ? height : width;
                this.height = isRotate ? width : height;
                this.duration = Long.parseLong(sDuration);
            } else {
                throw new IllegalArgumentException("cannot be played:" + path);
            }
        } finally {
            if (null != r) {
                try {
                    r.release();
                } catch (java.io.IOException e) {
                    // nothing left to release
                }
            }
        }
    }

    public IVideoEvent(String baseDir, VideoEvent ve) {
        hasEventData = true;
        // Same as the Context constructor except that the movie directory is baseDir plus
        // "Movie/", so baseDir must end with a separator; "/data/app/" and "clip.mp4" give
        // "/data/app/Movie/clip.mp4".
        path = baseDir + "Movie/" + ve.getFilePath();
        width = ve.getVideoWidth();
        height = ve.getVideoHeight();
        startTime = ve.getStartTime();
        endTime = ve.getEndTime();
        duration = endTime - startTime;
        memo = ve.getLabel2();
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean hasEventData() {
        return hasEventData;
    }

    public String getPath() {
        return path;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getDuration() {
        return duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Recomputed on each call from the current window, unlike getDuration. Probed files return 0
     * unless the window setters were called.
     */
    public long getLength() {
        return endTime - startTime;
    }


    public String getMemo() {
        return memo;
    }


    private IVideoEvent(Parcel in) {
        boolean[] hasEventDataArray = new boolean[1];
        // The flag is read first because it decides whether endTime and memo follow; when it is
        // false they stay 0 and null.
        in.readBooleanArray(hasEventDataArray);
        hasEventData = hasEventDataArray[0];
        path = in.readString();
        width = in.readInt();
        height = in.readInt();
        duration = in.readLong();
        startTime = in.readLong();
        if (hasEventData) {
            endTime = in.readLong();
            memo = in.readString();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBooleanArray(new boolean[]{hasEventData});
        dest.writeString(path);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(duration);
        dest.writeLong(startTime);
        if (hasEventData) {
            dest.writeLong(endTime);
            dest.writeString(memo);
        }
    }
}
