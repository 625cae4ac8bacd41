// Stand-in for com.google.android.gms.wearable.NodeApi (Play Services Wearable, not available here):
// the other nodes of the in-process loopback (see Loopback).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * A class here, whereas the real NodeApi is an interface; addListener returns nothing instead of a
 * PendingResult, and GetConnectedNodesResult always reports status code 0.
 */
public class NodeApi {

    public interface NodeListener {
        void onPeerConnected(Node peer);
        void onPeerDisconnected(Node peer);
    }

    public static class GetConnectedNodesResult implements Result {
        private final List<Node> nodes;

        GetConnectedNodesResult(List<Node> nodes) {
            this.nodes = nodes;
        }

        public List<Node> getNodes() {
            return nodes;
        }

        @Override
        public Status getStatus() {
            return new Status(0);
        }
    }

    NodeApi() {
    }

    public void addListener(GoogleApiClient client, NodeListener listener) {
        Loopback.peer(client).nodeListeners.add(listener);
    }

    /** Empty while the client is not connected. */
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        List<Node> nodes = new ArrayList<Node>();
        Loopback.Peer peer = Loopback.peer(client);
        if (peer != null) {
            for (Loopback.Peer other : Loopback.others(peer)) {
                nodes.add(other.node);
            }
        }
        return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult(nodes));
    }
}
