/*
 * Camera2 form of CameraInfo: adds the string camera id that Camera2Recorder passes to
 * CameraManager, and the sensor orientation it combines with display rotation to orient
 * recordings.
 */
package com.draratro.smarttennissensor.camera2;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
final class Camera2Info extends CameraInfo {
    private String cameraId = null;
    private int sensorOrientation;

    Camera2Info(Facing facing, String id) {
        super(facing);
        this.cameraId = id;
    }

    void setSensorOrientation(int orientation){
        this.sensorOrientation = orientation;
    }

    public String getCameraId() {
        return cameraId;
    }

    int getSensorOrientation(){
        return this.sensorOrientation;
    }
}
