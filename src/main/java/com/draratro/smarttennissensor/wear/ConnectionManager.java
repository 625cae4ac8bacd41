/*
 * Keeps one GoogleApiClient connection to the Wearable API and acts as the single receiver for
 * Wearable messages, data items and peer events. It registers itself with the three APIs each time
 * the client connects, then forwards every event to all ConnectionListeners that screens add and
 * remove. Node connection and disconnection are reported as the same onConnected and
 * onDisconnected calls that listeners also get for the client's own connection. Sending is
 * asynchronous: it looks up the connected nodes, then sends to each of them in a callback.
 */
package com.draratro.smarttennissensor.wear;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.draratro.smarttennissensor.util.AppLogger;

import java.util.ArrayList;

/**
 * The watch side of app/WearManager: a GoogleApiClient for the Wearable API that hands messages,
 * data changes and connection events to the listening screens.
 */
public class ConnectionManager implements
        GoogleApiClient.ConnectionCallbacks,
        DataApi.DataListener,
        MessageApi.MessageListener,
        NodeApi.NodeListener {
    private final static String TAG = "ConnectionManager";

    public interface ConnectionListener {
        public void onMessageReceived(String path, MessageEvent messageEvent);
        public void onDataReceived(String path, int type, DataMap data);
        public void onConnected();
        public void onDisconnected();
    }

    private GoogleApiClient client;
    /**
     * Listeners are called in the order they were added; adding the same one twice makes it hear
     * every event twice.
     */
    private ArrayList<ConnectionListener> listeners = new ArrayList<ConnectionListener>();

    public ConnectionManager(Context context) {
        client = new GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .build();
        // The constructor starts connecting, so onConnected can come before any listener has been
        // added.
        connect();
    }

    public void connect() {
        // Skips a new connect while already connected; calling it during a connection in progress
        // is left to GoogleApiClient.
        if (!client.isConnected()) {
            client.connect();
        }
    }

    public void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        AppLogger.logDebug(TAG, "onConnected");
        // Registration happens on every connect, so after a reconnect the Wearable listeners are
        // added again.
        Wearable.MessageApi.addListener(client, this);
        Wearable.NodeApi.addListener(client, this);
        Wearable.DataApi.addListener(client, this);
        // Loops over a copy so a listener may add or remove listeners inside the callback without
        // a ConcurrentModificationException.
        for (ConnectionListener listener : new ArrayList<ConnectionListener>(listeners)) {
            listener.onConnected();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        AppLogger.logDebug(TAG, "onConnectionSuspended");
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            // Every event's item is read as a DataMap, and the event type tells listeners whether
            // it changed or was deleted.
            DataMap data = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
            String path = event.getDataItem().getUri().getPath();
            for (ConnectionListener listener : new ArrayList<ConnectionListener>(listeners)) {
                listener.onDataReceived(path, event.getType(), data);
            }
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        for (ConnectionListener listener : new ArrayList<ConnectionListener>(listeners)) {
            listener.onMessageReceived(messageEvent.getPath(), messageEvent);
        }
    }

    @Override
    public void onPeerConnected(Node node) {
        for (ConnectionListener listener : new ArrayList<ConnectionListener>(listeners)) {
            listener.onConnected();
        }
    }

    @Override
    public void onPeerDisconnected(Node node) {
        for (ConnectionListener listener : new ArrayList<ConnectionListener>(listeners)) {
            listener.onDisconnected();
        }
    }

    /**
     * Sends to every connected node; with none connected nothing is sent.
     */
    public void sendMessage(final String path, final byte[] data) {
        // Returns at once; the message goes out later in the callback, and each node gets the same
        // path and payload.
        Wearable.NodeApi.getConnectedNodes(client).setResultCallback(
                new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult result) {
                        for (Node node : result.getNodes()) {
                            Wearable.MessageApi.sendMessage(client, node.getId(), path, data);
                        }
                    }
                });
    }

    /**
     * Decodes the image asset under key, as app/WearManager.createAssetFromBitmap encodes it.
     */
    public Bitmap getBitmap(DataMap data, String key) {
        // Returns null when the DataMap holds no asset under key.
        Asset asset = data.getAsset(key);
        if (asset == null) {
            return null;
        }
        byte[] bytes = asset.getData();
        // BitmapFactory returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
