/*
 * Legacy android.hardware.Camera form of CameraInfo: stores an integer camera index plus the
 * sizes, focus mode, scene mode, white balance and smooth-zoom flag gathered for that camera.
 * Values are plain set-and-get; the index is fixed at construction, and the setters are
 * package-private, so only this package fills them.
 */
package com.draratro.smarttennissensor.camera2;

import android.hardware.Camera;

import java.util.List;

final class LegacyCameraInfo extends CameraInfo {
    private int index;
    private List<Camera.Size> supportedSizes;
    private String focusMode;
    private boolean smoothZoomSupported;
    private String sceneMode;
    private String whiteBalance;

    LegacyCameraInfo(Facing facing, int index) {
        super(facing);
        this.index = index;
    }

    void setFocusMode(String focusMode) {
        this.focusMode = focusMode;
    }

    void setSmoothZoomSupported(boolean smoothZoomSupported) {
        this.smoothZoomSupported = smoothZoomSupported;
    }

    void setSceneMode(String sceneMode) {
        this.sceneMode = sceneMode;
    }

    void setSupportedSizes(List<Camera.Size> supportedSizes) {
        this.supportedSizes = supportedSizes;
    }

    void setWhiteBalance(String whiteBalance) {
        this.whiteBalance = whiteBalance;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show through here.
     */
    List<Camera.Size> getSupportedSizes() {
        return supportedSizes;
    }

    public String getFocusMode() {
        return focusMode;
    }

    public String getSceneMode() {
        return sceneMode;
    }

    public String getWhiteBalance() {
        return whiteBalance;
    }

    public boolean isSmoothZoomSupported() {
        return smoothZoomSupported;
    }
}
