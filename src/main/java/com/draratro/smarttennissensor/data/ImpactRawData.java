/*
 * Carries one impact's raw sensor samples across a Parcel as a sample count followed by the float
 * array.
 */
package com.draratro.smarttennissensor.data;

import android.os.Parcel;
import android.os.Parcelable;

public final class ImpactRawData implements Parcelable {
    private float[] samples;
    private int count;

    public static final Creator<ImpactRawData> CREATOR = new Creator<ImpactRawData>() {
        @Override
        public ImpactRawData createFromParcel(Parcel source) {
            return new ImpactRawData(source);
        }

        @Override
        public ImpactRawData[] newArray(int size) {
            return new ImpactRawData[size];
        }
    };

    public ImpactRawData() {
    }

    public ImpactRawData(Parcel in) {
        readFromParcel(in);
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The count is read first and sizes the array that readFloatArray fills. The count written
     * must therefore equal samples.length or reading fails, so callers must keep setCount and
     * setSamples consistent.
     */
    public void readFromParcel(Parcel in) {
        count = in.readInt();
        samples = new float[count];
        in.readFloatArray(samples);
    }

    public void setSamples(float[] samples) {
        this.samples = samples;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(count);
        dest.writeFloatArray(samples);
    }
}
