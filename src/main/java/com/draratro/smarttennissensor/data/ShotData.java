/*
 * Holds the measurements for one racket shot and builds them from a JSON response or a Parcel.
 * parseShots walks body.timelines, each timeline's segments and each segment's shots, building one
 * ShotData per shot through the JSON constructor and stamping it with the timeline's engine
 * version. setSwingId also derives swingType, so swingType is set only through that method or the
 * parcel. readFromParcel and writeToParcel must list the same fields in the same order.
 */
package com.draratro.smarttennissensor.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShotData implements Parcelable {
    /**
     * Stays -1 until setTimestamp is called; the JSON constructor does not set it.
     */
    private long timestamp = -1;
    private long impactId = 0;
    private int impactPoint = 0;
    private float impactProbability = 0;
    private double impactEnergy = 0;
    private double hitballSpeed = 0;
    private double spin = 0;
    private double swingSpeed = 0;
    private int swingId = 0;
    private int swingType = 0;
    private float swingProbability = 0.0f;
    /**
     * Default 0; set only through setIndex or the parcel.
     */
    private int index = 0;
    private String racketModel = null;
    private String racketSerial = null;
    private String udid = null;
    private String sensorType = null;
    private String sensorModel = null;
    private String sensorSerial = null;
    private String engineVersion = null;

    public ShotData() {

    }

    public ShotData(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Fills every field except timestamp, index and engineVersion. A missing key or wrong type
     * throws JSONException, so no object is returned.
     */
    public ShotData(JSONObject shotJson) throws JSONException {
        setHitballSpeed(shotJson.getDouble("hitballSpeed"));
        setImpactEnergy(shotJson.getDouble("impactEnergy"));
        // racketId must hold at least two underscore-separated parts and sensorId at least three,
        // or an ArrayIndexOutOfBoundsException escapes. For example, "RK1_0042" gives model "RK1"
        // and serial "0042"; extra parts are ignored.
        String[] racketIds = shotJson.getString("racketId").split("_");
        setRacketModel(racketIds[0]);
        setRacketSerial(racketIds[1]);
        String[] sensorIds = shotJson.getString("sensorId").split("_");
        setSensorType(sensorIds[0]);
        setSensorModel(sensorIds[1]);
        setSensorSerial(sensorIds[2]);
        setSpin(shotJson.getDouble("spin"));
        // The probabilities are read as strings and parsed, so a non-numeric value throws
        // NumberFormatException.
        setImpactProbability(Float.valueOf(shotJson.getString("impactProbability")));
        // setSwingId runs here, so swingType is derived from the JSON swingID at the same time.
        setSwingId(shotJson.getInt("swingID"));
        setSwingProbability(Float.valueOf(shotJson.getString("swingProbability")));
        setUdid(shotJson.getString("udid"));
        setImpactId(shotJson.getLong("impactID"));
        setImpactPoint(shotJson.getInt("impactPoint"));
        setSwingSpeed(shotJson.getDouble("swingSpeed"));
    }

    /**
     * Returns an empty list when the arrays are present but empty.
     */
    public static List<ShotData> parseShots(JSONObject cgjson) throws JSONException {
        // A null argument is rejected up front with InvalidParameterException rather than a
        // JSONException.
        if (cgjson == null) {
            throw new InvalidParameterException();
        }

        List<ShotData> shots = new ArrayList<>();
        JSONObject body = cgjson.getJSONObject("body");

        // The array layout is tried first. Any JSONException inside it switches to the
        // single-object layout below, and shots already added by the first pass stay in the list.
        try {
            JSONArray timelineArray = body.getJSONArray("timelines");

            for (int i = 0; i < timelineArray.length(); i++) {
                JSONObject tml = timelineArray.getJSONObject(i);
                JSONObject activity = tml.getJSONObject("activity");
                String engineVersion = activity.getString("engine");
                // Drops the first 11 characters (the length of "Athlete ver " minus one) and keeps
                // everything from index 11. An engine string shorter than 11 characters throws
                // StringIndexOutOfBoundsException.
                engineVersion = engineVersion.substring("Athlete ver ".length() - 1);
                JSONArray segArray = tml.getJSONArray("segments");

                for (int j = 0; j < segArray.length(); j++) {
                    JSONObject seg = segArray.getJSONObject(j);
                    JSONArray shotArray = seg.getJSONArray("shots");
                    int shotLength = shotArray.length();
                    for (int k = 0; k < shotLength; k++) {
                        JSONObject shot = shotArray.getJSONObject(k);
                        ShotData data = new ShotData(shot);
                        // Every shot in a timeline gets that timeline's engine version, since the
                        // per-shot constructor does not read one.
                        data.setEngineVersion(engineVersion);
                        shots.add(data);
                    }
                }
            }
        } catch (JSONException e) {
            // timelinesやsegmentsが配列でなくオブジェクトの形式の場合
            JSONObject timelines = body.getJSONObject("timelines");
            // If this fallback also fails, for example because timelines is an array, its
            // JSONException propagates to the caller.
            JSONObject activity = timelines.getJSONObject("activity");
            String engineVersion = activity.getString("engine");
            engineVersion = engineVersion.substring("Athlete ver ".length() - 1);

            JSONObject segments = timelines.getJSONObject("segments");
            // In this layout there is one timeline with one segments object, and its shots array
            // is read directly.
            JSONArray shotArray = segments.getJSONArray("shots");

            int shotLength = shotArray.length();

            for (int k = 0; k < shotLength; k++) {
                JSONObject shot = shotArray.getJSONObject(k);
                ShotData data = new ShotData(shot);
                data.setEngineVersion(engineVersion);
                shots.add(data);
            }
        }
        return shots;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setHitballSpeed(double hitballSpeed) {
        this.hitballSpeed = hitballSpeed;
    }

    public void setImpactProbability(float impactProbability) {
        this.impactProbability = impactProbability;
    }

    public void setImpactPoint(int impactPoint) {
        this.impactPoint = impactPoint;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, ending with
     * swingProbability; adding a field means changing both methods together.
     */
    public void readFromParcel(Parcel in) {
        timestamp = in.readLong();
        impactId = in.readLong();
        impactPoint = in.readInt();
        impactProbability = in.readFloat();
        impactEnergy = in.readDouble();
        hitballSpeed = in.readDouble();
        spin = in.readDouble();
        swingSpeed = in.readDouble();
        swingId = in.readInt();
        swingType = in.readInt();
        index = in.readInt();
        racketModel = in.readString();
        racketSerial = in.readString();
        udid = in.readString();
        sensorType = in.readString();
        sensorModel = in.readString();
        sensorSerial = in.readString();
        engineVersion = in.readString();
        swingProbability = in.readFloat();
    }

    public void setRacketModel(String racketModel) {
        this.racketModel = racketModel;
    }

    public long getImpactId() {
        return impactId;
    }

    public void setSpin(double spin) {
        this.spin = spin;
    }

    public void setSwingProbability(float swingProbability) {
        this.swingProbability = swingProbability;
    }

    public void setSwingId(int swingId) {
        this.swingId = swingId;
        // スイングIDからスイング種別へ変換
        switch (this.swingId) {
            case 0:
                swingType = 0;
                break;
            case 1:
                swingType = 1;
                break;
            case 2:
                swingType = 2;
                break;
            // Ids 3 and 4 share swing type 3, which shifts every later id down by one: 5 becomes 4
            // and 8 becomes 7.
            case 3:
            case 4:
                swingType = 3;
                break;
            case 5:
                swingType = 4;
                break;
            case 6:
                swingType = 5;
                break;
            case 7:
                swingType = 6;
                break;
            case 8:
                swingType = 7;
                break;
            // Any other id, including negatives and 9 or more, maps to 8.
            default:
                swingType = 8;
        }
    }

    public void setImpactId(long impactId) {
        this.impactId = impactId;
    }

    public void setRacketSerial(String racketSerial) {
        this.racketSerial = racketSerial;
    }

    public int getImpactPoint() {
        return impactPoint;
    }

    public void setImpactEnergy(double impactEnergy) {
        this.impactEnergy = impactEnergy;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public float getImpactProbability() {
        return impactProbability;
    }

    public void setSwingSpeed(double swingSpeed) {
        this.swingSpeed = swingSpeed;
    }

    public void setSensorType(String sensorType) {
        this.sensorType = sensorType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ShotData> CREATOR = new Creator<ShotData>() {
        @Override
        public ShotData createFromParcel(Parcel source) {
            return new ShotData(source);
        }

        @Override
        public ShotData[] newArray(int size) {
            return new ShotData[size];
        }
    };

    public double getHitballSpeed() {
        return hitballSpeed;
    }

    public void setSensorModel(String sensorModel) {
        this.sensorModel = sensorModel;
    }

    public double getSpin() {
        return spin;
    }

    public void setSensorSerial(String sensorSerial) {
        this.sensorSerial = sensorSerial;
    }

    public double getImpactEnergy() {
        return impactEnergy;
    }

    public void setEngineVersion(String engineVersion) {
        this.engineVersion = engineVersion;
    }

    public int getSwingId() {
        return swingId;
    }

    public int getSwingType() {
        return swingType;
    }

    public double getSwingSpeed() {
        return swingSpeed;
    }

    public int getIndex() {
        return index;
    }

    public String getRacketModel() {
        return racketModel;
    }

    public String getRacketSerial() {
        return racketSerial;
    }

    public String getUdid() {
        return udid;
    }

    public String getSensorType() {
        return sensorType;
    }

    public String getSensorModel() {
        return sensorModel;
    }

    public String getSensorSerial() {
        return sensorSerial;
    }

    public String getEngineVersion() {
        return engineVersion;
    }

    public float getSwingProbability() {
        return swingProbability;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeLong(impactId);
        dest.writeInt(impactPoint);
        dest.writeFloat(impactProbability);
        dest.writeDouble(impactEnergy);
        dest.writeDouble(hitballSpeed);
        dest.writeDouble(spin);
        dest.writeDouble(swingSpeed);
        // swingType is written alongside swingId rather than recomputed, so the unparcelled object
        // keeps whatever pair the sender held.
        dest.writeInt(swingId);
        dest.writeInt(swingType);
        dest.writeInt(index);
        dest.writeString(racketModel);
        dest.writeString(racketSerial);
        dest.writeString(udid);
        dest.writeString(sensorType);
        dest.writeString(sensorModel);
        dest.writeString(sensorSerial);
        dest.writeString(engineVersion);
        dest.writeFloat(swingProbability);
    }
}
