/*
 * Reads both fields of the reply JSON at construction, so a malformed reply fails right there with
 * JSONException.
 */
package com.draratro.smarttennissensor.server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of GET /user/serial: {"gid": ..., "user_serial": ...}; "gid" may be absent.
 */
public class UserSerialInfo {
    private final String gid;
    private final String userSerial;

    public UserSerialInfo(JSONObject json) throws JSONException {
        // isNull is true for both a missing key and a JSON null, so either gives a null gid. A
        // missing user_serial, by contrast, makes getString throw.
        gid = json.isNull("gid") ? null : json.getString("gid");
        userSerial = json.getString("user_serial");
    }

    public String getGid() {
        return gid;
    }

    public String getUserSerial() {
        return userSerial;
    }

    @Override
    public String toString() {
        return "gid=" + gid + ", userSerial=" + userSerial;
    }
}
