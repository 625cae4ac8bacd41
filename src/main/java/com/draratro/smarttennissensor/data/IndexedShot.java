/*
 * Pairs one ShotData with a timestamp and an index. All three are set once in the constructor and
 * have no setters, so the pairing cannot be replaced afterwards.
 */
package com.draratro.smarttennissensor.data;

public class IndexedShot {

    private ShotData shot;
    private long timestamp;
    private int index;

    public IndexedShot(ShotData shot, long timestamp, int index) {
        this.shot = shot;
        this.timestamp = timestamp;
        this.index = index;
    }

    public ShotData getShot() {
        return shot;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getIndex() {
        return index;
    }

}
