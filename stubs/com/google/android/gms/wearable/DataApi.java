// Stand-in for com.google.android.gms.wearable.DataApi (Play Services Wearable, not available here):
// a data item put by one node reaches the other nodes' DataListeners and the Application's
// WearableListenerServices as a TYPE_CHANGED event (see Loopback).
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class DataApi {

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    /**
     * Lacks the getDataItem() that the library's result offers.
     */
    public static class DataItemResult implements Result {
        private final Status status;

        DataItemResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    DataApi() {
    }

    public void addListener(GoogleApiClient client, DataListener listener) {
        Loopback.peer(client).dataListeners.add(listener);
    }

    /** Puts nothing while the client is not connected. */
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        Loopback.Peer peer = Loopback.peer(client);
        if (peer == null) {
            return new PendingResult<DataItemResult>(new DataItemResult(new Status(1)));
        }
        Uri uri = new Uri.Builder().scheme("wear").authority(peer.node.getId()).path(request.path).build();
        java.util.List<Loopback.Peer> others = Loopback.others(peer);
        if (others.isEmpty()) {
            return new PendingResult<DataItemResult>(new DataItemResult(new Status(0)));
        }
        // Delivers on every put, even when the map is unchanged, whereas the library raises
        // onDataChanged only when an item's content changes.
        for (Loopback.Peer other : others) {
            final DataItem item = new DataItem(uri, request.dataMap.copy());
            for (final DataListener listener : other.dataListeners) {
                Loopback.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDataChanged(new DataEventBuffer(new DataEvent(item)));
                    }
                });
            }
        }
        final DataItem item = new DataItem(uri, request.dataMap.copy());
        Loopback.toListenerServices(peer.app, new Loopback.ServiceCall() {
            @Override
            public void deliver(WearableListenerService service) {
                service.onDataChanged(new DataEventBuffer(new DataEvent(item)));
            }
        });
        return new PendingResult<DataItemResult>(new DataItemResult(new Status(0)));
    }
}
