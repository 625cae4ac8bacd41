/*
 * Describes one recorded video clip as a timed record. Start and end times come from TimedRecord;
 * the video's path, size, duration, id and timestamp live in a VideoData that most accessors
 * delegate to; and the thumbnail path and delay offset are kept here. Instances travel between
 * components as a Parcel. They persist as a JSON file in the current meta directory, written by
 * saveToFile through toJson and read back by loadFromFile through the JSON constructor, tagged
 * with a format version and the type "LiveModeVideo".
 */
package com.draratro.smarttennissensor.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.AppPaths;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoEvent extends TimedRecord
    implements Parcelable, VideoFile
{
    /**
     * Required by Parcelable; rebuilds events through the private Parcel constructor.
     */
    public static final Creator<VideoEvent> CREATOR = new Creator<VideoEvent>() {

        @Override
		public VideoEvent createFromParcel(Parcel in)
        {
            return new VideoEvent(in);
        }

        @Override
		public VideoEvent[] newArray(int size)
        {
            return new VideoEvent[size];
        }
    };
    private VideoData data;
    private String thumbPath;
    private int delayOffset;

    public VideoEvent()
    {
        data = new VideoData();
        thumbPath = null;
        delayOffset = 0;
    }

    /**
     * Must read in the order writeToParcel writes: the superclass fields, then thumbPath, then
     * delayOffset, then the VideoData.
     */
    private VideoEvent(Parcel in)
    {
        super(in);
        thumbPath = in.readString();
        delayOffset = in.readInt();
        data = new VideoData(in);
    }

    /**
     * Every key is required, and a missing or mistyped one throws JSONException. Because toJson
     * stores only file names, paths loaded this way are bare names such as "clip.mp4", not full
     * paths.
     */
    public VideoEvent(JSONObject jsonObject) throws JSONException
    {
        data = new VideoData();
        thumbPath = null;
        delayOffset = 0;
        setStartTime(jsonObject.getLong("starttime"));
        setEndTime(jsonObject.getLong("endtime"));
        setLabel(jsonObject.getString("sensorid"));
        setDelayOffset(jsonObject.getInt("delayoffset"));
        setFilePath(jsonObject.getString("filepath"));
        setThumbPath(jsonObject.getString("thumbpath"));
        setDuration(jsonObject.getLong("duration"));
        setVideoHeight(jsonObject.getInt("videoheight"));
        setVideoWidth(jsonObject.getInt("videowidth"));
    }

    /**
     * Returns null when the path is null, the file does not exist, reading fails, the JSON is
     * malformed or lacks "version" or "type", or the type is not "LiveModeVideo". Errors are
     * swallowed rather than thrown.
     */
    public static VideoEvent loadFromFile(String path)
    {
        VideoEvent event = null;
        if(path != null)
        {
            File file = new File(path);
            if(file.exists())
            {
                // Reads the whole file into memory in 4096-byte chunks before parsing.
                byte buffer[] = new byte[4096];
                FileInputStream fileInputStream = null;
                ByteArrayOutputStream byteArrayOutputStream = null;
                try
                {
                    fileInputStream = new FileInputStream(file);
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    do
                    {
                        int readCount;
                        if((readCount = fileInputStream.read(buffer)) <= -1)
                            break;
                        byteArrayOutputStream.write(buffer, 0, readCount);
                    } while(true);
                    // Decodes the bytes with the platform default charset.
                    JSONObject jsonObject = new JSONObject(new String(byteArrayOutputStream.toByteArray()));
                    String format = jsonObject.getString("version");
                    String type = jsonObject.getString("type");
                    AppLogger.logDebug("VideoRecEvent", (new StringBuilder()).append("type:").append(type).append(" format version:").append(format).toString());
                    if(type.equals("LiveModeVideo"))
                        event = new VideoEvent(jsonObject);
                }
                catch(FileNotFoundException fileNotFoundException) { }
                catch(IOException ioException) { }
                catch(JSONException jsonException) { }
                finally
                {
                    if(fileInputStream != null)
                        try
                        {
                            fileInputStream.close();
                        }
                        catch(IOException ioException1) { }
                    if(byteArrayOutputStream != null)
                        try
                        {
                            byteArrayOutputStream.close();
                        }
                        catch(IOException ioException2) { }
                }
            }
        }
        return event;
    }

	/**
	 * Swaps the video file's last extension for .json under the current meta directory. For
	 * example, "clip.mp4" becomes the meta dir plus "/clip.json", and a name with no dot after its
	 * first character, such as "clip", becomes "clip.json".
	 */
	public String getJsonPath(Context context) {
		int lastDotPos = data.getFilePath().lastIndexOf(".");
		// ".~~"の部分を削除する。
		String filePath2 = ((lastDotPos > 0) ? data.getFilePath().substring(0, lastDotPos) : data.getFilePath()) +
				".json";
		return AppPaths.getCurrentMetaDir(context) + "/" + filePath2;
	}

    /**
     * Delegates to VideoData rather than to the inherited start and end times.
     */
    @Override
    @Deprecated
    public long getTimestamp()
    {
        return data.getTimestamp();
    }

    public void setVideoHeight(int videoHeight)
    {
        data.setVideoHeight(videoHeight);
    }

    /**
     * Writes only when no file exists yet at getJsonPath, so an existing file is never
     * overwritten; parent directories are created first. Failures are printed, not thrown, so
     * callers cannot tell whether the write happened.
     */
    public void saveToFile(Context context)
    {
        try
        {
            JSONObject jsonObject = toJson();
            jsonObject.put("version", "1.0.0");
            jsonObject.put("type", "LiveModeVideo");
            File file = new File(getJsonPath(context));
            if(!file.exists())
            {
                file.getParentFile().mkdirs();
                BufferedWriter output = null;
                try
                {
                    output = new BufferedWriter(new FileWriter(file));
                    output.write(jsonObject.toString());
                }
                catch(IOException ioException)
                {
                    if(output != null)
                        try
                        {
                            output.close();
                        }
                        catch(IOException ioException1)
                        {
                            ioException1.printStackTrace();
                        }
                }
                finally
                {
                    if(output != null)
                        try
                        {
                            output.close();
                        }
                        catch(IOException ioException2)
                        {
                            ioException2.printStackTrace();
                        }
                }
            }
        }
        catch(JSONException jsonException)
        {
            jsonException.printStackTrace();
        }
    }

    public void setFilePath(String filePath)
    {
        data.setFilePath(filePath);
    }

    @Override
    public String getFilePath()
    {
        return data.getFilePath();
    }

    public void setVideoFileId(long videoFileId)
    {
        data.setVideoFileId(videoFileId);
    }

    @Override
    public long getVideoFileId()
    {
        return data.getVideoFileId();
    }

    /**
     * Returns the video file path, which toJson uses to derive the stored file name.
     */
    @Override
	public String getLabel()
    {
        return data.getFilePath();
    }

    public void setVideoWidth(int videoWidth)
    {
        data.setVideoWidth(videoWidth);
    }

    @Override
	public int getVideoHeight()
    {
        return data.getVideoHeight();
    }

    public void setDelayOffset(int delayOffset)
    {
        this.delayOffset = delayOffset;
    }

    public void setTimestamp(long timestamp)
    {
        data.setTimestamp(timestamp);
    }

    /**
     * Returns 0 because the parceled data holds no file descriptors.
     */
    @Override
	public int describeContents()
    {
        return 0;
    }

    @Override
	public int getVideoWidth()
    {
        return data.getVideoWidth();
    }

    public void setDuration(long duration)
    {
        data.setDuration(duration);
    }

    public void setThumbPath(String thumbPath)
    {
        this.thumbPath = thumbPath;
    }

    public String getThumbPath()
    {
        return thumbPath;
    }

    public int getDelayOffset()
    {
        return delayOffset;
    }

    /**
     * Stores only the last path segment of the video and thumbnail paths. The thumbnail path must
     * be set, since File rejects null with a NullPointerException. The sensor id is taken from
     * getLabel2.
     */
    public JSONObject toJson()
        throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        File videoFile = new File(getLabel());
        File thumbFile = new File(getThumbPath());
        jsonObject.put("starttime", getStartTime());
        jsonObject.put("endtime", getEndTime());
        jsonObject.put("sensorid", getLabel2());
        jsonObject.put("delayoffset", getDelayOffset());
        jsonObject.put("filepath", videoFile.getName());
        jsonObject.put("thumbpath", thumbFile.getName());
        jsonObject.put("duration", getDuration());
        jsonObject.put("videoheight", getVideoHeight());
        jsonObject.put("videowidth", getVideoWidth());
        return jsonObject;
    }

    @Override
	public long getDuration()
    {
        return data.getDuration();
    }

    /**
     * Writes in the order the Parcel constructor reads, so changing one order requires changing
     * the other.
     */
    @Override
	public void writeToParcel(Parcel out, int flags)
    {
        super.writeToParcel(out, flags);
        out.writeString(thumbPath);
        out.writeInt(delayOffset);
        data.writeToParcel(out, flags);
    }

}
