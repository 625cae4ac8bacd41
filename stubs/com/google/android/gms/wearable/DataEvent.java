// Stand-in for com.google.android.gms.wearable.DataEvent (Play Services Wearable, not available here):
// a change of one data item. The loopback only puts items, so every event is TYPE_CHANGED.
package com.google.android.gms.wearable;

public class DataEvent {
    public static final int TYPE_CHANGED = 1;

    private final DataItem dataItem;

    DataEvent(DataItem dataItem) {
        this.dataItem = dataItem;
    }

    /**
     * Never returns TYPE_DELETED, which the library also reports.
     */
    public int getType() {
        return TYPE_CHANGED;
    }

    public DataItem getDataItem() {
        return dataItem;
    }
}
