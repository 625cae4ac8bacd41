// Stand-in for com.google.android.gms.wearable.DataEventBuffer (Play Services Wearable, not available here):
// the data events handed to DataListener.onDataChanged.
package com.google.android.gms.wearable;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Always holds one event and has no getCount or release, unlike the library's buffer.
 */
public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    DataEventBuffer(DataEvent event) {
        events = Collections.singletonList(event);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
