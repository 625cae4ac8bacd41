/*
 * Package-private, mutable holder of a video file's path, duration, start time, frame size and
 * VideoFiles row id. The Parcel constructor and writeToParcel let it travel inside a parcelable
 * owner. Because a Parcel carries no field names, both must handle the same six fields in the same
 * order. Defaults are a null path, zero numbers and a row id of -1.
 */
package com.draratro.smarttennissensor.data;

import android.os.Parcel;

/**
 * The file part of a VideoEvent: path, duration, start time, size and VideoFiles row id.
 */
final class VideoData {

    private String filePath = null;
    private long duration = 0;
    private long timestamp = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * -1 until a VideoFiles row id is set.
     */
    private long videoFileId = -1;

    VideoData() {
    }

    /** Reads the fields in the order writeToParcel writes them. */
    VideoData(Parcel in) {
        filePath = in.readString();
        duration = in.readLong();
        timestamp = in.readLong();
        videoWidth = in.readInt();
        videoHeight = in.readInt();
        videoFileId = in.readLong();
    }

    /**
     * The order and types here must match the Parcel constructor exactly. Adding or moving a field
     * on one side only would shift every later read.
     */
    void writeToParcel(Parcel out, int flags) {
        out.writeString(filePath);
        out.writeLong(duration);
        out.writeLong(timestamp);
        out.writeInt(videoWidth);
        out.writeInt(videoHeight);
        out.writeLong(videoFileId);
    }

    String getFilePath() {
        return filePath;
    }

    void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    long getDuration() {
        return duration;
    }

    void setDuration(long duration) {
        this.duration = duration;
    }

    long getTimestamp() {
        return timestamp;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    int getVideoWidth() {
        return videoWidth;
    }

    void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    int getVideoHeight() {
        return videoHeight;
    }

    void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    long getVideoFileId() {
        return videoFileId;
    }

    void setVideoFileId(long videoFileId) {
        this.videoFileId = videoFileId;
    }
}
