// Stand-in for com.google.android.gms.wearable.Asset (Play Services Wearable, not available here):
// a blob carried in a DataMap; the loopback hands over the bytes themselves.
package com.google.android.gms.wearable;

public class Asset {
    private final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] data) {
        return new Asset(data);
    }

    public byte[] getData() {
        return data;
    }
}
