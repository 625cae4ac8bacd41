/*
 * Wraps a Google Play services GoogleApiClient for the Wearable API and starts connecting as soon
 * as it is built. Outgoing data items and messages first request the connected nodes, then send
 * from a new background thread. Incoming data changes and messages are passed to WearDataListener
 * objects, and connection and peer events go to ConnectionListener objects. Both listener lists
 * are static, so every instance shares them, and each list is guarded by synchronizing on the list
 * itself. A connected flag, set by a node lookup or a peer connect, makes the next send upload one
 * WearConnect log and then clears it; bitmaps can also be turned into PNG Assets scaled toward a
 * 320 by 200 layout.
 */
package com.draratro.smarttennissensor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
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
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.util.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventListener;

public class WearManager {
    private final static String TAG = "WearManager";

    /**
     * Only Connected and DisConnected lead to listener callbacks in notifyConnectionListeners; its
     * switch passes over every other state.
     */
    private enum ConnectionState {
        GoogleApiClientConnected,
        GoogleApiClientConnectionFaild,
        GoogleApiClientDisConnected,
        GoogleApiClientSuspended,
        Connected,
        DisConnected,
    }

    /**
     * Receives every incoming data item change and message, with the URI path already extracted so
     * listeners can filter on it.
     */
    public interface WearDataListener extends EventListener {
        public void onMessageReceived2(String path, MessageEvent event);
        public void onDataChanged2(String path, int type, DataMap data);
    }

    public interface ConnectionListener extends EventListener {
        public void onConnected2();
        public void onDisconnected();
    }

    /**
     * A single callback object, registered with the client builder and, once the client connects,
     * with the Message, Node and Data APIs.
     */
    private class WearEventListener implements 
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            DataApi.DataListener,
            MessageApi.MessageListener,
            NodeApi.NodeListener {

        @Override
        public void onConnected(Bundle connectionHint) {
            AppLogger.logDebug(TAG, "onConnected");
            // Clears the cached node result; the asynchronous lookup that follows refills it and
            // sets connected.
            connectedNodes = null;
            fetchConnectedNodes();
            // Listeners are registered here, after the client has connected, so this registration
            // runs again on every reconnect.
            Wearable.MessageApi.addListener(client, this);
            Wearable.NodeApi.addListener(client, this);
            Wearable.DataApi.addListener(client, this);

            notifyConnectionListeners(ConnectionState.Connected, null);
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            AppLogger.logDebug(TAG, "onConnectionFailed:" + result);
            connectedNodes = null;
            notifyConnectionListeners(ConnectionState.GoogleApiClientDisConnected, result);
        }

        @Override
        public void onConnectionSuspended(int cause) {
            AppLogger.logDebug(TAG, "onConnectionSuspended");
            connectedNodes = null;
            notifyConnectionListeners(ConnectionState.GoogleApiClientSuspended, cause);
        }

        @Override
        public void onDataChanged(DataEventBuffer dataEvents) {
            // Each event's item is parsed as a DataMapItem and handed, with its URI path and event
            // type, to every data listener.
            for (DataEvent event : dataEvents) {
                DataMapItem dataItem = DataMapItem.fromDataItem(event.getDataItem());
                DataMap data = dataItem.getDataMap();
                String path = event.getDataItem().getUri().getPath();

                // Locking the static list stops add or remove calls on other threads from changing
                // it during iteration; the listener callbacks run while the lock is held.
                synchronized (dataListeners) {
                    for(WearDataListener listener : dataListeners) {
                        listener.onDataChanged2(path, event.getType(), data);
                    }
                }
            }
        }

        @Override
        public void onMessageReceived(MessageEvent messageEvent) {
            AppLogger.logDebug("onMessageReceived:" + messageEvent.toString());
            String path = messageEvent.getPath();

            synchronized (dataListeners) {
                for (WearDataListener listener : dataListeners) {
                    listener.onMessageReceived2(path, messageEvent);
                }
            }
        }

        @Override
        public void onPeerConnected(Node node) {
            AppLogger.logDebug(TAG, "onPeerConnected");
            notifyConnectionListeners(ConnectionState.Connected, node);
            // Listeners are notified before the flag changes, so a send they start from inside the
            // callback still sees the old value.
            connected = true;
        }

        @Override
        public void onPeerDisconnected(Node node) {
            AppLogger.logDebug(TAG, "onPeerDisconnected");
            notifyConnectionListeners(ConnectionState.DisConnected, node);
            connected = false;
        }
    }

    private Context context = null;
    private GoogleApiClient client;
    /**
     * Static, so listeners registered through one WearManager also receive events from the client
     * of any other instance.
     */
    private static ArrayList<WearDataListener> dataListeners = new ArrayList<WearDataListener>();
    private static ArrayList<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
    private WearEventListener callbacks;
    // Store our connected nodes
    private NodeApi.GetConnectedNodesResult connectedNodes = null;
    /**
     * Set when a node lookup completes after connecting or when a peer connects; logConnectAction
     * consumes it.
     */
    private boolean connected = false;


    /**
     * The connection completes asynchronously and is reported through callbacks.
     */
    public WearManager(Context context) {
        this.context = context;
        callbacks = new WearEventListener();
        client = new GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .addConnectionCallbacks(callbacks)
                .addOnConnectionFailedListener(callbacks)
                .build();
        connect();
    }

    public void connect() {
        // Avoids asking an already connected client to connect again.
        if (!client.isConnected()) {
            client.connect();
        }
    }


    /**
     * Refreshes the cached node result and then puts the data item; the put goes through the Data
     * API whatever nodes the lookup returned.
     */
    public void sendDataMap(final PutDataMapRequest mapRequest) {
        Wearable.NodeApi.getConnectedNodes(client).setResultCallback(
                new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult result) {
                        connectedNodes = result;
                        putDataItem(mapRequest);
                    }
                }
        );
        // Runs as soon as the lookup is queued, not after it returns, so it sees the flag as it
        // stood before this send.
        logConnectAction();
    }

    public void addDataListener(WearDataListener listener) {
        synchronized (dataListeners) {
            dataListeners.add(listener);
        }
    }

    public void removeDataListener(WearDataListener listener) {
        synchronized (dataListeners) {
            dataListeners.remove(listener);
        }
    }

    /**
     * The message goes to each node in a fresh lookup result; if no nodes are connected, nothing
     * is sent.
     */
    public void sendMessage(final String path, final byte[] data) {
        Wearable.NodeApi.getConnectedNodes(client).setResultCallback(
                new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult result) {
                        connectedNodes = result;
                        sendMessageToNodes(result, path, data);
                    }
                }
        );
        logConnectAction();
    }

    public void putDataItem(final PutDataMapRequest mapRequest) {
        // Starts one new thread per request; the put completes asynchronously and only its status
        // is logged, so the caller learns nothing about success.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PutDataRequest putDataRequest = mapRequest.asPutDataRequest();
                PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(client, putDataRequest);

                pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult result) {
                        AppLogger.logDebug(TAG, "onResult: " + result.getStatus());
                    }
                });
            }
        }).start();
    }

    private void sendMessageToNodes(
            final NodeApi.GetConnectedNodesResult result,
            final String path, final byte[] data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // send message to wearable device
                for (Node node : result.getNodes()) {
                    Wearable.MessageApi.sendMessage(client, node.getId(), path, data)
                            .setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                                @Override
                                public void onResult(MessageApi.SendMessageResult result) {
                                    if (!result.getStatus().isSuccess()) {
                                        AppLogger.logError(TAG, "Failed to send message with status code: "
                                                + result.getStatus().getStatusCode());
                                    } else {
                                        AppLogger.logDebug(TAG, "Message Send Success");
                                    }
                                }
                            });
                }
            }
        }).start();
    }

    /**
     * Iterates while holding the listener lock: Connected calls onConnected2, DisConnected calls
     * onDisconnected, and the data argument is never read.
     */
    private void notifyConnectionListeners(ConnectionState state, Object data) {
        synchronized (WearManager.listeners) {
            for (ConnectionListener listener : WearManager.listeners) {
                switch (state) {
                    case Connected:
                        listener.onConnected2();
                        break;
                    case DisConnected:
                        listener.onDisconnected();
                        break;
                }
            }
        }
    }

    /**
     * Orientations 1 and 3 are rotated by (orientation - 2) * 90, that is -90 or 90 degrees,
     * before scaling; every other value is only scaled.
     */
    private static Bitmap scaleBitmap(Bitmap orgBitmap, int orientation) {
        final float LAYOUT_SIZE_WIDTH = 320.0f;
        final float LAYOUT_SIZE_HIGHT = 200.0f;

        final float widthScale = LAYOUT_SIZE_WIDTH / orgBitmap.getWidth();
        final float heightScale = LAYOUT_SIZE_HIGHT / orgBitmap.getHeight();
        Matrix mat = new Matrix();
        if (1 != orientation
                && 3 != orientation) {
            // uniform scale by the larger factor
            if (widthScale > heightScale) {
                // Example: a 1000x500 bitmap gives widthScale 0.32 and heightScale 0.4, so both
                // axes scale by 0.4 to 400x200, which fills the layout height and overflows its
                // width.
                mat.postScale(widthScale, widthScale);
            } else {
                mat.postScale(heightScale, heightScale);
            }
        } else {
            // rotate, then scale by the smaller factor with a stretched aspect
            if (widthScale > heightScale) {
                // 1.6 is 320/200 and 0.625 is its inverse. Example, orientation 1 with a 1000x500
                // bitmap: widthScale 0.32 is not above heightScale 0.4, so after rotating by -90
                // the 500x1000 image scales by 0.512 and 0.2 to 256x200.
                mat.postRotate((orientation - 2) * 90);
                mat.postScale(heightScale * 1.6f, heightScale * 0.625f);
            } else {
                mat.postRotate((orientation - 2) * 90);
                mat.postScale(widthScale * 1.6f, widthScale * 0.625f);
            }
        }

        // Applies the matrix to the full source area; filter false means no bilinear filtering.
        return Bitmap.createBitmap(orgBitmap, 0, 0,
                orgBitmap.getWidth(),
                orgBitmap.getHeight(), mat, false);
    }

    /**
     * Throws IllegalArgumentException for a null input or a null scaled result. Otherwise it
     * PNG-compresses the scaled bitmap, for which the quality value is ignored because PNG is
     * lossless, and wraps the bytes as an Asset.
     */
    public static Asset createAssetFromBitmap(Bitmap bitmap, int orientation) {
        AppLogger.logDebug(TAG, "[createAssetFromBitmap] called.");
        if (bitmap == null) {
            throw new IllegalArgumentException();
        }
        Bitmap scaledBitmap = scaleBitmap(bitmap, orientation);

        if (scaledBitmap == null) {
            throw new IllegalArgumentException();
        }

        ByteArrayOutputStream byteStream = null;
        try {
            byteStream = new ByteArrayOutputStream();
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
            byte[] byteArray = byteStream.toByteArray();
            AppLogger.logDebug(TAG, "[createAssetFromBitmap] byteArray.length:" + byteArray.length);
            return Asset.createFromBytes(byteArray);
        } finally {
            // Closing a ByteArrayOutputStream has no effect, so ignoring its IOException loses
            // nothing.
            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Called from onConnected; a completed lookup sets connected, which arms the connect log for
     * the next send.
     */
    private void fetchConnectedNodes() {
        Wearable.NodeApi.getConnectedNodes(client).setResultCallback(
                new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult result) {
                        connectedNodes = result;
                        connected = true;
                    }
                }
        );
    }

    private void logConnectAction() {
        AppLogger.logDebug(TAG, "sendWearConnectActionLog" + connected);
        // Clearing the flag allows one upload for each time it was set, whatever the number of
        // sends that follow.
        if (connected) {
            ServerAccessManager manager = ServerAccessManager.getInstance(context);
            manager.uploadCurrentPrevious("WearConnect", " ");
            connected = false;
        }
    }
}
