/*
 * Holds one snapshot of a sensor's identity, battery, storage, error flags, stored record and
 * account, and carries it between processes as a Parcelable. Classes in this package fill the
 * package-private fields directly, and everything else reads them through the getters.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order. Each
 * nullable object has an int marker in front of it, so a mismatch in either method would shift
 * every later field.
 */
package com.draratro.smarttennissensor.service;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.smarttennissensor.data.MatchInfo;

/**
 * What the service knows about the connected sensor: the device, Athlete's info, version and status,
 * the stored sensor record (racket assignment) and the account it syncs into.
 */
public final class SensorInfo implements Parcelable {
    /**
     * Null when no device is known; it is parceled behind a 1/0 presence marker so the reader
     * knows whether device data follows.
     */
    BluetoothDevice device;
    String udid;
    int storageSize;
    String modelName;
    String firmwareVersion;
    String region;
    String racketModelVersion;
    int battery;
    int charge;
    int storage;
    int batteryStatus;
    int errorCode;
    int dataCount;
    boolean idle;
    boolean disabled;
    MatchInfo matchInfo;
    String account;

    /**
     * Empty instance for code in this package to fill field by field: numbers start at 0, flags at
     * false and references at null.
     */
    SensorInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; a new field must go in at the
     * same position in both methods.
     */
    private SensorInfo(Parcel in) {
        device = in.readInt() != 0 ? BluetoothDevice.CREATOR.createFromParcel(in) : null;
        udid = in.readString();
        storageSize = in.readInt();
        modelName = in.readString();
        firmwareVersion = in.readString();
        region = in.readString();
        racketModelVersion = in.readString();
        battery = in.readInt();
        charge = in.readInt();
        storage = in.readInt();
        batteryStatus = in.readInt();
        errorCode = in.readInt();
        dataCount = in.readInt();
        idle = in.readInt() != 0;
        disabled = in.readInt() != 0;
        // Rebuilt through the MatchInfo Parcel constructor, so this relies on
        // MatchInfo.writeToParcel using the matching layout.
        matchInfo = in.readInt() != 0 ? new MatchInfo(in) : null;
        account = in.readString();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The stored sensor record (udid, model, address, racket id), or null for a sensor not registered. */
    public MatchInfo getMatchInfo() {
        return matchInfo;
    }

    /** The stored record, or a new one (id -1) for this sensor, to register it. */
    public MatchInfo toMatchInfo() {
        // The stored instance itself is returned, not a copy, so changes made by the caller also
        // change this object's record.
        if (matchInfo != null) {
            return matchInfo;
        }
        // With no stored record, a new one is built from udid, modelName and the device address
        // (null when there is no device). Start and end come from two separate clock reads, so the
        // end can be a millisecond later.
        MatchInfo info = new MatchInfo();
        info.setTitle(udid);
        info.setSubtitle(modelName);
        info.setSummary(device != null ? device.getAddress() : null);
        info.setStartTime(System.currentTimeMillis());
        info.setEndTime(System.currentTimeMillis());
        return info;
    }

    /** 0-100. */
    public int getBatteryLevel() {
        return battery;
    }

    /** 1 = charging. */
    public int getChargingState() {
        return charge;
    }

    /** 0 = ok, otherwise the sensor reported low or no battery. */
    public int getBatteryStatus() {
        return batteryStatus;
    }

    /** Used storage in percent. */
    public int getStorageLevel() {
        return storage;
    }

    /**
     * True at exactly 100 and also for any reported value above it.
     */
    public boolean isStorageFull() {
        return storage >= 100;
    }

    public int getTotalMemory() {
        return storageSize;
    }

    public int getFreeMemory() {
        // Scales the total by the unused percentage, multiplying first so that integer division
        // drops only the final fraction. For example, storageSize 1000 with storage 25 gives 1000
        // * 75 / 100 = 750.
        return storageSize * (100 - storage) / 100;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /** The sensor reported a firmware error. */
    public boolean isDisabled() {
        return disabled;
    }

    public boolean isIdle() {
        return idle;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAccount() {
        return account;
    }

    /** Shots waiting in the sensor memory. */
    public int getDataCount() {
        return dataCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags value is passed on unchanged to the nested device and record writers.
        if (device != null) {
            dest.writeInt(1);
            device.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        dest.writeString(udid);
        dest.writeInt(storageSize);
        dest.writeString(modelName);
        dest.writeString(firmwareVersion);
        dest.writeString(region);
        dest.writeString(racketModelVersion);
        dest.writeInt(battery);
        dest.writeInt(charge);
        dest.writeInt(storage);
        dest.writeInt(batteryStatus);
        dest.writeInt(errorCode);
        dest.writeInt(dataCount);
        // Booleans travel as ints, 1 for true and 0 for false, and the constructor treats any
        // non-zero value as true.
        dest.writeInt(idle ? 1 : 0);
        dest.writeInt(disabled ? 1 : 0);
        if (matchInfo != null) {
            dest.writeInt(1);
            matchInfo.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        dest.writeString(account);
    }

    /**
     * Needed by the Parcelable contract; SensorStateListener's receiving side uses it to rebuild a
     * SensorInfo from the incoming parcel.
     */
    public static final Creator<SensorInfo> CREATOR = new Creator<SensorInfo>() {
        @Override
        public SensorInfo createFromParcel(Parcel source) {
            return new SensorInfo(source);
        }

        @Override
        public SensorInfo[] newArray(int size) {
            return new SensorInfo[size];
        }
    };
}
