/*
 * Marks a moment with an id, a timestamp and an integer type, and moves the three values through a
 * Parcel.
 */
package com.draratro.smarttennissensor.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class Tag implements Parcelable {
    private long tagId = 0;
    private long timestamp = 0;
    private int type = 0;

    public Tag() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them: tagId, then timestamp, then type.
     * The constructor is private, so parcels are turned back into tags only through CREATOR.
     */
    private Tag(Parcel in) {
        tagId = in.readLong();
        timestamp = in.readLong();
        type = in.readInt();
    }

    public long getTagId() {
        return tagId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Tag> CREATOR = new Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel source) {
            return new Tag(source);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };

    public int getType() {
        return type;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(tagId);
        dest.writeLong(timestamp);
        dest.writeInt(type);
    }
}
