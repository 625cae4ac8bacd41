// Stand-in for com.google.android.gms.wearable.DataItem (Play Services Wearable, not available here):
// a data item, addressed wear://<node id><path>.
package com.google.android.gms.wearable;

import android.net.Uri;

/**
 * Has no getData or getAssets, unlike the library's DataItem.
 */
public class DataItem {
    private final Uri uri;
    final DataMap dataMap;

    DataItem(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return uri;
    }
}
