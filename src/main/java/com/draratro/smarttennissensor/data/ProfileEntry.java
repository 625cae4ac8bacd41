/*
 * Immutable holder of one saved racket entry: model id, memo label and registration time. All
 * three fields are final and are set only in the constructor.
 */
package com.draratro.smarttennissensor.data;

/**
 * A racket of the user's list as saved into the Rackets table: model id, memo and registration time.
 */
public final class ProfileEntry {

    public final String id;
    public final String label;
    public final long timestamp;

    public ProfileEntry(String id, String label, long timestamp) {
        this.id = id;
        this.label = label;
        this.timestamp = timestamp;
    }
}
