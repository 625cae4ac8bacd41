/*
 * Abstract base for records with an id, a start and end time, a label and an integer kind.
 * Subclasses copy these through a Parcel using the protected constructor and writeToParcel. Both
 * sides use the order id, startTime, endTime, label, kind. A subclass that parcels extra fields
 * must call both at the same relative position.
 */
package com.draratro.smarttennissensor.data;

import android.os.Parcel;

public abstract class TimedRecord {

    private long id = 0;
    private long startTime = 0;
    private long endTime = 0;
    private String label = null;
    /**
     * kind defaults to 1, not 0, for a record whose kind was never set.
     */
    private int kind = 1;


    public TimedRecord() {
    }

    protected TimedRecord(Parcel in) {
        id = in.readLong();
        startTime = in.readLong();
        endTime = in.readLong();
        label = in.readString();
        kind = in.readInt();
    }

    public long getId() {
        return id;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Returns the same label that setLabel stores and the Parcel constructor reads.
     */
    public String getLabel2() {
        return label;
    }

    public int getKind() {
        return kind;
    }

    protected void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.id);
        out.writeLong(this.startTime);
        out.writeLong(this.endTime);
        out.writeString(this.label);
        out.writeInt(this.kind);
    }

}
