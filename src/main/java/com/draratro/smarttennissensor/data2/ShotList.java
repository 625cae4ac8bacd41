/*
 * Wraps the list of shots; setShots replaces the list reference, which buildShotList does once
 * with its finished list.
 */
package com.draratro.smarttennissensor.data2;

import java.util.ArrayList;
import java.util.List;

public class ShotList {
    List<ShotData2> shots = new ArrayList<ShotData2>();

    public List<ShotData2> getShots() {
        return shots;
    }

    public void setShots(List<ShotData2> shots) {
        this.shots = shots;
    }
}
