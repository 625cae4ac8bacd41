// Stand-in for com.google.android.gms.wearable.Node (Play Services Wearable, not available here):
// one connected client of the in-process loopback (see Loopback).
package com.google.android.gms.wearable;

/**
 * Has no getDisplayName, unlike the library's Node.
 */
public class Node {
    private final String id;

    Node(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
