// Stand-in for com.google.android.gms.wearable.MessageEvent (Play Services Wearable, not available here):
// a message received from another node.
package com.google.android.gms.wearable;

/**
 * Has no getSourceNodeId, which the library's MessageEvent offers.
 */
public class MessageEvent {
    private final String path;
    private final byte[] data;

    MessageEvent(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
