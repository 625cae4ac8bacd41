package com.draratro.csx.model.action;

import com.draratro.csx.model.Constraint;

/**
 * Device identity for an action request.
 */
public class DeviceInfo {
    private String deviceId = null;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * The device ID is required and must match this pattern, which allows 1 to 255 characters.
     */
    @Constraint(required = true, pattern = "^[0-9a-zA-Z-_]{1,255}$")
    public String getDeviceId() {
        return this.deviceId;
    }

}
