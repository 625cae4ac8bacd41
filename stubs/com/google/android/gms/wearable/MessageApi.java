// Stand-in for com.google.android.gms.wearable.MessageApi (Play Services Wearable, not available here):
// a message sent to a node reaches that node's MessageListeners and the Application's
// WearableListenerServices (see Loopback).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * A class with a package-private constructor, whereas the real MessageApi is an interface;
 * addListener here returns nothing instead of a PendingResult, and SendMessageResult has no
 * getRequestId.
 */
public class MessageApi {

    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    public static class SendMessageResult implements Result {
        private final Status status;

        SendMessageResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    /** Status code of a message to a node that is not connected. */
    private static final int NODE_NOT_CONNECTED = 1;

    MessageApi() {
    }

    public void addListener(GoogleApiClient client, MessageListener listener) {
        Loopback.peer(client).messageListeners.add(listener);
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        Loopback.Peer peer = Loopback.peer(client);
        Loopback.Peer target = null;
        if (peer != null) {
            for (Loopback.Peer other : Loopback.others(peer)) {
                if (other.node.getId().equals(nodeId)) {
                    target = other;
                }
            }
        }
        if (target == null) {
            return new PendingResult<SendMessageResult>(new SendMessageResult(new Status(NODE_NOT_CONNECTED)));
        }
        final MessageEvent event = new MessageEvent(path, data);
        for (final MessageListener listener : target.messageListeners) {
            Loopback.post(new Runnable() {
                @Override
                public void run() {
                    listener.onMessageReceived(event);
                }
            });
        }
        Loopback.toListenerServices(target.app, new Loopback.ServiceCall() {
            @Override
            public void deliver(WearableListenerService service) {
                service.onMessageReceived(event);
            }
        });
        return new PendingResult<SendMessageResult>(new SendMessageResult(new Status(0)));
    }
}
