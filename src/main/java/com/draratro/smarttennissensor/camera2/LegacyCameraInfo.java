package com.draratro.smarttennissensor.camera2;

import android.hardware.Camera;

import java.util.List;

/**
 * Holds settings for the legacy android.hardware.Camera API; index is the camera number passed to
 * that API.
 */
final class LegacyCameraInfo extends CameraInfo {
    private int index;
    private List<Camera.Size> supportedSizes;
    private String focusMode;
    private boolean autoFocus;
    private String flashMode;
    private String colorEffect;

    LegacyCameraInfo(Facing facing, int index) {
        super(facing);
        this.index = index;
    }

    void setFocusMode(String focusMode) {
        this.focusMode = focusMode;
    }

    void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    void setFlashMode(String flashMode) {
        this.flashMode = flashMode;
    }

    /**
     * The list is stored as given, without copying or sorting.
     */
    void setSupportedSizes(List<Camera.Size> supportedSizes) {
        this.supportedSizes = supportedSizes;
    }

    void setColorEffect(String colorEffect) {
        this.colorEffect = colorEffect;
    }

    public int getIndex() {
        return index;
    }

    List<Camera.Size> getSupportedSizes() {
        return supportedSizes;
    }

    public String getFocusMode() {
        return focusMode;
    }

    public String getFlashMode() {
        return flashMode;
    }

    public String getColorEffect() {
        return colorEffect;
    }

    public boolean isAutoFocus() {
        return autoFocus;
    }
}
