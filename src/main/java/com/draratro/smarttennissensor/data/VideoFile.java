/*
 * Read-only view of a stored video file: path, start time, label, duration, frame size and row id,
 * exposed through getters only.
 */
package com.draratro.smarttennissensor.data;

/**
 * A video file as stored in the VideoFiles table.
 */
public interface VideoFile {

    public String getFilePath();

    public long getTimestamp();

    public String getLabel();

    public long getDuration();

    public int getVideoWidth();

    public int getVideoHeight();

    /** -1 when the file has no VideoFiles row. */
    public long getVideoFileId();
}
