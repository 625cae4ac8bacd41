// Stand-in for com.google.android.gms.wearable.PutDataRequest (Play Services Wearable, not available here):
// a data item to be put, as made by PutDataMapRequest.asPutDataRequest().
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String path;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }
}
