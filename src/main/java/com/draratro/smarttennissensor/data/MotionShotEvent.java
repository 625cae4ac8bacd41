/*
 * Stores a motion-shot clip record as a small JSON sidecar file and restores it. loadFromFile
 * reads the whole file, checks the "type" field and hands the object to the JSON constructor.
 * saveToFile builds the object with toJson, adds the version and type fields and writes it under
 * the motion-shot metadata directory, using a name derived from the clip's file path. Timing and
 * label fields come from TimedRecord, and filePath is appended after them in the parcel.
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

public final class MotionShotEvent extends TimedRecord implements Parcelable {
    private String filePath = null;

    private MotionShotEvent(Parcel in) {
        super(in);
        filePath = in.readString();
    }

    public MotionShotEvent() {
    }

    public MotionShotEvent(JSONObject json) throws JSONException {
        // A shot is a single instant, so the same "time" value becomes both start and end; a
        // missing key throws JSONException.
        setStartTime(json.getLong("time"));
        setEndTime(json.getLong("time"));
        setLabel(json.getString("sensorid"));
        setFilePath(json.getString("filepath"));
    }

    /**
     * Returns null for a null name, a missing file, unreadable or malformed JSON, a missing
     * "version" or "type" key, or any type other than "MotionShot". These failures are swallowed
     * rather than thrown.
     */
    public static MotionShotEvent loadFromFile(String fileName) {
        MotionShotEvent motionShotEvent = null;
        if (fileName != null) {
            File f = new File(fileName);

            if (f.exists()) {
                byte[] buffer = new byte[4096];
                FileInputStream is = null;
                ByteArrayOutputStream os = null;
                int size;

                try {
                    is = new FileInputStream(f);
                    os = new ByteArrayOutputStream();

                    while ((size = is.read(buffer)) > -1) {
                        os.write(buffer, 0, size);
                    }

                    // The bytes are decoded with the platform default charset.
                    JSONObject jsonRoot = new JSONObject(new String(os.toByteArray()));
                    String formatVersion = jsonRoot.getString("version");
                    String formatType = jsonRoot.getString("type");
                    AppLogger.logDebug("MotionShotEvent", "type:" + formatType + " format version:" + formatVersion);
                    if (formatType.equals("MotionShot")) {
                        motionShotEvent = new MotionShotEvent(jsonRoot);
                    }
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                } catch (JSONException e) {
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
        }
        return motionShotEvent;
    }

    public String getJsonPath(Context context) {
        int i = getFilePath().lastIndexOf(".");
        // Only the last extension is replaced: "shot_01.mp4" becomes "shot_01.json" and "a.b.mp4"
        // becomes "a.b.json". A name with no dot, or only a leading dot such as ".mp4", just gets
        // ".json" appended.
        String jsonFileName = (i > 0 ? getFilePath().substring(0, i) : getFilePath()) + ".json";
        return AppPaths.getCurrentMotionShotMetaDir(context) + "/" + jsonFileName;
    }

    public void saveToFile(Context context) {
        try {
            JSONObject motionShotJson = toJson();
            motionShotJson.put("version", "1.0.0");
            motionShotJson.put("type", "MotionShot");

            File jsonFile = new File(getJsonPath(context));
            // An existing sidecar is never overwritten, so saving twice keeps the first content;
            // write errors are silently dropped.
            if (!jsonFile.exists()) {
                jsonFile.getParentFile().mkdirs();
                BufferedWriter bw = null;
                try {
                    bw = new BufferedWriter(new FileWriter(jsonFile));
                    bw.write(motionShotJson.toString());
                } catch (IOException e) {
                } finally {
                    if (bw != null) {
                        try {
                            bw.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MotionShotEvent> CREATOR = new Creator<MotionShotEvent>() {
        @Override
        public MotionShotEvent createFromParcel(Parcel source) {
            return new MotionShotEvent(source);
        }

        @Override
        public MotionShotEvent[] newArray(int size) {
            return new MotionShotEvent[size];
        }
    };

    public String getFilePath() {
        return filePath;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Only the clip's bare file name is stored, so any directory in filePath is lost on a
        // save/load round trip.
        File movieFile = new File(getFilePath());
        json.put("time", getStartTime());
        json.put("sensorid", getLabel2());
        json.put("filepath", movieFile.getName());

        return json;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields go first because the private Parcel constructor calls super(in) before
        // reading filePath.
        super.writeToParcel(dest, flags);
        dest.writeString(filePath);
    }
}
