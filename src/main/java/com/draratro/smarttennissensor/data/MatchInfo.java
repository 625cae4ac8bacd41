/*
 * Mutable description of a match: id, title, subtitle, summary, start and end times, and notes. A
 * Parcel constructor and writeToParcel copy it through a Parcel and must mirror each other
 * exactly. Because a Parcel carries no field names, any new field has to be added at the same
 * place on both sides. toString uses only the title, subtitle and summary.
 */
package com.draratro.smarttennissensor.data;

import android.os.Parcel;

public final class MatchInfo {

    /**
     * -1 stands for an id not yet set; the no-argument constructor keeps it.
     */
    private long id = -1;
    private String title = null;
    private String subtitle = null;
    private String summary = null;
    private long startTime = 0;
    private long endTime = 0;
    private String notes = null;

    public MatchInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, with endTime last after notes. A mismatch
     * in order or type reads values into the wrong fields.
     */
    public MatchInfo(Parcel in) {
        id = in.readLong();
        title = in.readString();
        subtitle = in.readString();
        summary = in.readString();
        startTime = in.readLong();
        notes = in.readString();
        endTime = in.readLong();

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.id);
        out.writeString(this.title);
        out.writeString(this.subtitle);
        out.writeString(this.summary);
        // notes sits between startTime and endTime here, matching the Parcel constructor.
        out.writeLong(this.startTime);
        out.writeString(this.notes);
        out.writeLong(this.endTime);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getSummary() {
        return summary;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getNotes() {
        return notes;
    }

    @Override
    public String toString() {
        String matchInfo = new String();

        // Null fields appear as the text "null". For example, a title of "Final" with nothing else
        // set gives "Final null null".
        matchInfo = title + " " + subtitle + " " + summary;
        return matchInfo;
    }

}
