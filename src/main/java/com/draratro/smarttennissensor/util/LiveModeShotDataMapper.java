/*
 * Packs one live-mode shot result into a Wearable data item. Callers fill a ShotData2, and
 * buildShotDataRequest copies each field under a fixed key at the path /LIVEMODE_SHOTDATA, then
 * returns the request for the caller to send.
 */
package com.draratro.smarttennissensor.util;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;

/**
 * Live mode Shot data changes to datamap
 */

public class LiveModeShotDataMapper {

    public static class ShotData2 {
        public Integer swingType;
        public Integer swingColor;
        public String swingSpeed;
        public String ballSpeed;
        public String spin;
        public Float shotDegrees;
        public Integer impactPoint;
        public String speedUnit;
    }

    public static PutDataMapRequest buildShotDataRequest(ShotData2 data) {

        PutDataMapRequest putDataMapRequest = PutDataMapRequest
                .create("/LIVEMODE_SHOTDATA");
        DataMap dm = putDataMapRequest.getDataMap();
        // swingType, swingColor, shotDegrees and impactPoint are auto-unboxed here and below, so a
        // null in any of them throws NullPointerException.
        dm.putInt("SWING_TYPE", data.swingType);
        dm.putInt("SWING_COLOR", data.swingColor);
        dm.putString("SWING_SPEED", data.swingSpeed);
        dm.putString("BALL_SPEED", data.ballSpeed);
        dm.putString("SPIN", data.spin);
        // The reading side must use this key exactly as spelled.
        dm.putFloat("SHOT_DEGRESS", data.shotDegrees);
        dm.putInt("SHOT_IMPACT_POINT", data.impactPoint);
        dm.putString("SPEED_UNIT", data.speedUnit);
        return putDataMapRequest;
    }
}
