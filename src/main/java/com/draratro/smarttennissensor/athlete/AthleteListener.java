/*
 * Receives the events Athlete relays: each method matches one private on* method there, gets its
 * arguments unchanged, and is called only while this object is Athlete's listener.
 */
package com.draratro.smarttennissensor.athlete;

public interface AthleteListener {
    void impactDetected(Athlete.RawData left, Athlete.RawData right);
    void motionDetected(Athlete.RawData data);

    /**
     * Receives the byte array passed to Athlete.onSendData as is.
     */
    void sendData(byte[] data);
    void connectResult(int err);

    void sensorStartResult(int err);
    void sensorInfo(Athlete.SensorInfo info);
    void sensorVersion(Athlete.SensorVersion version);
    void sensorStatus(Athlete.SensorStatus status);

    void syncInfo(Athlete.SyncInfo info);
    void syncStartResult(int err);
    void syncProgress(int total, int success);
    void syncFinished();
    void syncError(int cmdId, int err);

    void fwUpdateResult(int cmdId, int err);
    void deleteDataResult(int err);

    void sensorNotification(int id);

    void identify(int err);
}
