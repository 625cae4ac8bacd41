// Part of the stand-in for Play Services Wearable (not available here; no such class in the real library):
// every connected GoogleApiClient of one Application is a node of one in-process network. What a node
// sends reaches the other nodes' listeners and the Application's WearableListenerServices, on the main thread.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class Loopback {

    /** A connected client: its node and the listeners added through it. */
    static final class Peer {
        final Context app;
        final Node node;
        final List<MessageApi.MessageListener> messageListeners = new CopyOnWriteArrayList<MessageApi.MessageListener>();
        final List<DataApi.DataListener> dataListeners = new CopyOnWriteArrayList<DataApi.DataListener>();
        final List<NodeApi.NodeListener> nodeListeners = new CopyOnWriteArrayList<NodeApi.NodeListener>();

        Peer(Context app, Node node) {
            this.app = app;
            this.node = node;
        }
    }

    /** Delivers one event to a listener service. */
    interface ServiceCall {
        void deliver(WearableListenerService service);
    }

    private static final java.util.Map<GoogleApiClient, Peer> peers = new java.util.LinkedHashMap<GoogleApiClient, Peer>();
    private static int nextNodeId = 1;

    static void connect(GoogleApiClient client, Context context) {
        final Peer peer;
        List<Peer> others;
        synchronized (peers) {
            peer = new Peer(context.getApplicationContext(), new Node("node" + nextNodeId++));
            others = others(peer);
            peers.put(client, peer);
        }
        for (final Peer other : others) {
            for (final NodeApi.NodeListener listener : other.nodeListeners) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPeerConnected(peer.node);
                    }
                });
            }
        }
    }

    /** The client's node, or null while it is not connected. */
    static Peer peer(GoogleApiClient client) {
        synchronized (peers) {
            return peers.get(client);
        }
    }

    /** The other nodes of the same Application. */
    static List<Peer> others(Peer peer) {
        List<Peer> list = new ArrayList<Peer>();
        synchronized (peers) {
            for (Peer p : peers.values()) {
                if (p != peer && p.app == peer.app) {
                    list.add(p);
                }
            }
        }
        return list;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Creates each WearableListenerService the Application declares, hands it the event and destroys it. */
    static void toListenerServices(final Context app, final ServiceCall call) {
        post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.google.android.gms.wearable.BIND_LISTENER").setPackage(app.getPackageName());
                for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, 0)) {
                    WearableListenerService service;
                    try {
                        service = (WearableListenerService) Class.forName(info.serviceInfo.name).newInstance();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    service.attach(app);
                    service.onCreate();
                    call.deliver(service);
                    service.onDestroy();
                }
            }
        });
    }
}
