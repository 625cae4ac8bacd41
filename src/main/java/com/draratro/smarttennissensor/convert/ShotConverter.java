/*
 * Converts a list of ShotData2 records into a new list of ShotData objects, one for each input
 * element in the same order, by copying fifteen values from getters to setters.
 */
package com.draratro.smarttennissensor.convert;

import com.draratro.smarttennissensor.data.ShotData;
import com.draratro.smarttennissensor.data2.ShotData2;

import java.util.ArrayList;
import java.util.List;

public class ShotConverter {

    public static ArrayList<ShotData> toShotDataList(List<ShotData2> shotDataList2) {
        ArrayList<ShotData> shotDataList = new ArrayList<>();

        // Null or empty input returns null, not an empty list, so callers must handle null.
        if (shotDataList2 == null || shotDataList2.size() == 0) {
            return null;
        }

        for (ShotData2 shotData2 : shotDataList2) {
            ShotData shotData = new ShotData();

            // Each setter takes its value from the getter on the same line, and the property names
            // on the two sides differ, so the pairings must be traced line by line rather than
            // matched by name.
            shotData.setHitballSpeed(shotData2.getImpactY());
            shotData.setImpactEnergy(shotData2.getImpactX());
            shotData.setRacketModel(shotData2.getStrokeType());
            shotData.setRacketSerial(shotData2.getBallSpin());
            shotData.setSensorType(shotData2.getCourtSide());
            shotData.setSensorModel(shotData2.getRacketFace());
            shotData.setSensorSerial(shotData2.getBallZone());
            shotData.setSpin(shotData2.getImpactZ());
            shotData.setImpactProbability(shotData2.getSpeed());
            shotData.setSwingId(shotData2.getShotIndex());
            shotData.setSwingProbability(shotData2.getPower());
            shotData.setUdid(shotData2.getSwingDirection());
            shotData.setImpactId(shotData2.getTimestamp());
            shotData.setImpactPoint(shotData2.getSwingCount());
            shotData.setSwingSpeed(shotData2.getPeakForce());

            shotDataList.add(shotData);
        }

        return shotDataList;
    }
}
