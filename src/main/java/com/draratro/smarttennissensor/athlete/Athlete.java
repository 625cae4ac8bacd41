/*
 * Bridges Java to the native "athlete" library: static native methods send commands and analysis
 * requests, and the nested classes are plain public-field holders passed in both directions.
 * Events come back through the private static on* methods, each of which forwards its arguments
 * unchanged to the one AthleteListener stored by setListener. No Java code in this class calls
 * those on* methods. With no listener set, every event is dropped silently, so a listener set
 * later never sees earlier events.
 */
package com.draratro.smarttennissensor.athlete;

import com.draratro.smarttennissensor.util.AppLogger;

public class Athlete {
    static {
        System.loadLibrary("athlete");
    }

    /**
     * Shared by all callers because it is static; setListener replaces it, and null disables
     * delivery.
     */
    private static AthleteListener mListener = null;

    static public native String GetVersion();
    static public native int Initialize(String version, RacketParam racket, PlayerParam player);
    static public native void Finalize();
    static public native int SetRacketParam(RacketParam param);
    static public native int SetPlayerParam(PlayerParam param);
    static public native int Connect(long interval);
    static public native int SetRecvData(byte[] data, int size);
    static public native int SensorStart();
    static public native int SensorStop();
    static public native int GetSensorInfo();
    static public native int GetSensorVersion();
    static public native int GetSensorStatus();
    static public native int GetSyncInfo();
    static public native int SyncStart(int sportType, int deviceId);
    static public native int SyncStop();
    static public native int FwUpdateCancel();
    static public native int FwUpdateSend(FwUpdateData data);
    static public native int DeleteData(int targetDay, int endDay);
    static public native int RequestIdentify();
    /**
     * Takes the same left and right RawData pair that onImpactDetected hands to the listener, and
     * returns an AnalyzeResult.
     */
    static public native AnalyzeResult Analyze(RawData left, RawData right);

    /**
     * These nested classes carry no logic; their fields keep Java defaults (0, 0.0f or null) until
     * something sets them.
     */
    static public class PlayerParam {
        public int handDominance;
    }

    static public class RacketParam {
        public String racketModelPath;
    }

    static public class SensorInfo {
        public String udid;
        public int storageSize;
    }

    static public class SensorVersion {
        public String modelName;
        public String fwVersion;
        public String region;
    }

    static public class SensorStatus {
        public long rtc;
        public int temperature;
        public int battery;
        public int charge;
        public int storage;
        public float voltage;
    }

    static public class SyncInfo {
        public int totalCount;
    }

    static public class FwUpdateData {
        public int index;
        public byte[] data;
        public int leftSize;
        public int size;
    }

    static public class RawData {
        public long timeMS;
        public int numSamples;
        public int channels;
        public int samplingRate;
        public float[] samples;
        public float[] features;
    }

    static public class AnalyzeResult {
        public long timeMS;
        public int type;
        public int point;
        public float[] impactProb;
        public float[] swingProb;
        public float swingSpeed;
        public float hitballSpeed;
        public float spin;
        public float energy;
    }

    /**
     * Replaces any earlier listener rather than adding a second one; passing null stops all
     * forwarding.
     */
    static public void setListener(AthleteListener listener) {
        mListener = listener;
    }

    /**
     * Each on* relay forwards only when a listener is set; with none, the event is discarded, not
     * queued.
     */
    private static void onImpactDetected(RawData left, RawData right) {
        if (mListener != null) {
            mListener.impactDetected(left, right);
        }
    }

    private static void onMotionDetected(RawData data) {
        if (mListener != null) {
            mListener.motionDetected(data);
        }
    }

    /**
     * Debug logs bracket the listener call, so a missing Leave line shows that the listener's
     * sendData did not return.
     */
    private static void onSendData(byte[] data) {
        AppLogger.logDebug("Athlete", "Enter onSendData()");
        if (mListener != null) {
            AppLogger.logDebug("Athlete", "Enter mListener.OnSendData()");
            mListener.sendData(data);
            AppLogger.logDebug("Athlete", "Leave mListener.OnSendData()");
        }
        AppLogger.logDebug("Athlete", "Leave onSendData()");
    }

    /**
     * Error codes in this and the other result relays are passed through unchanged; nothing in
     * this class checks or maps them.
     */
    private static void onConnectResult(int err) {
        if (mListener != null) {
            mListener.connectResult(err);
        }
    }

    private static void onSensorStartResult(int err) {
        if (mListener != null) {
            mListener.sensorStartResult(err);
        }
    }

    private static void onSensorInfo(SensorInfo info) {
        if (mListener != null) {
            mListener.sensorInfo(info);
        }
    }

    private static void onSensorVersion(SensorVersion version) {
        if (mListener != null) {
            mListener.sensorVersion(version);
        }
    }

    private static void onSensorStatus(SensorStatus status) {
        if (mListener != null) {
            mListener.sensorStatus(status);
        }
    }

    private static void onSyncInfo(SyncInfo info) {
        if (mListener != null) {
            mListener.syncInfo(info);
        }
    }

    private static void onSyncStartResult(int err) {
        if (mListener != null) {
            mListener.syncStartResult(err);
        }
    }

    /**
     * Passes totalCount and successCount in that order, matching the listener's
     * syncProgress(total, success).
     */
    private static void onSyncProgress(int totalCount, int successCount) {
        if (mListener != null) {
            mListener.syncProgress(totalCount, successCount);
        }
    }

    private static void onSyncFinished() {
        if (mListener != null) {
            mListener.syncFinished();
        }
    }

    private static void onSyncError(int cmdId, int err) {
        if (mListener != null) {
            mListener.syncError(cmdId, err);
        }
    }

    private static void onFwUpdateResult(int cmdId, int err) {
        if (mListener != null) {
            mListener.fwUpdateResult(cmdId, err);
        }
    }

    private static void onDeleteDataResult(int err) {
        if (mListener != null) {
            mListener.deleteDataResult(err);
        }
    }

    private static void onSensorNotification(int id) {
        if (mListener != null) {
            mListener.sensorNotification(id);
        }
    }

    /**
     * Logged like onSendData, so a listener identify call that does not return is visible in the
     * log.
     */
    private static void onIdentify(int err) {
        AppLogger.logDebug("Athlete", "Enter onIdentify()");
        if (mListener != null) {
            AppLogger.logDebug("Athlete", "Enter mListener.OnIdentify()");
            mListener.identify(err);
            AppLogger.logDebug("Athlete", "Leave mListener.OnIdentify()");
        }
        AppLogger.logDebug("Athlete", "Leave onIdentify()");
    }
}
