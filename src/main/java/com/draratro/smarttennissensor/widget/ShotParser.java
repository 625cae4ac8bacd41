/*
 * Rebuilds a live-mode shot from a DataMap by reading each field under the key it was written
 * with. The nested ShotData2 adds no members of its own.
 */
package com.draratro.smarttennissensor.widget;

import com.google.android.gms.wearable.DataMap;
import com.draratro.smarttennissensor.util.LiveModeShotDataMapper;

/**
 * Reads the live-mode shot that util/LiveModeShotDataMapper writes to /LIVEMODE_SHOTDATA.
 */
public class ShotParser {

    public static class ShotData2 extends LiveModeShotDataMapper.ShotData2 {
    }

    public static ShotData2 parse(DataMap dm) {
        ShotData2 data = new ShotData2();
        data.swingType = dm.getInt("SWING_TYPE");
        data.swingColor = dm.getInt("SWING_COLOR");
        data.swingSpeed = dm.getString("SWING_SPEED");
        data.ballSpeed = dm.getString("BALL_SPEED");
        data.spin = dm.getString("SPIN");
        // The key is read as SHOT_DEGRESS, and it must match the writer's spelling exactly for the
        // value to be found.
        data.shotDegrees = dm.getFloat("SHOT_DEGRESS");
        data.impactPoint = dm.getInt("SHOT_IMPACT_POINT");
        data.speedUnit = dm.getString("SPEED_UNIT");
        return data;
    }
}
