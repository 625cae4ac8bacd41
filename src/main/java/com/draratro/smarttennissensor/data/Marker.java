/*
 * Mutable record of an id, a RacketModel category, a label and a timestamp, each set through its
 * own setter. id starts at -1 and timestamp at 0 until a setter replaces them.
 */
package com.draratro.smarttennissensor.data;

public final class Marker {

    /**
     * -1 lets callers tell an id that was never assigned from a real one.
     */
    private long id = -1;
    private RacketModel category = null;
    private String label = null;
    private long timestamp = 0;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCategory(RacketModel category) {
        this.category = category;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public RacketModel getCategory() {
        return category;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

}
