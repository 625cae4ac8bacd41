// Stand-in for com.google.android.gms.wearable.DataMapItem (Play Services Wearable, not available here):
// a DataItem read as a DataMap.
package com.google.android.gms.wearable;

public class DataMapItem {
    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(item.dataMap.copy());
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
