/*
 * Collects per-session totals: total duration, shot count and the time of the last shot, each
 * starting at zero.
 */
package com.draratro.smarttennissensor.data;

import java.io.Serializable;

/**
 * Serializable with no declared serialVersionUID, so Java derives one from the class shape.
 */
public final class Summary implements Serializable {
    private long totalDuration = 0;
    private int shotCount = 0;
    private long lastShotTime = 0;

    public int getShotCount() {
        return shotCount;
    }

    public void setShotCount(int shotCount) {
        this.shotCount = shotCount;
    }

    public void setTotalDuration(long duration) {
        totalDuration = duration;
    }

    public void setLastShotTime(long lastShotTime) {
        this.lastShotTime = lastShotTime;
    }

    public long getLastShotTime() {
        return lastShotTime;
    }
}
