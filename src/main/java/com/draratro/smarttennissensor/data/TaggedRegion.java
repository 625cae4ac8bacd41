/*
 * Pairs an id and an integer kind with an optional label and an optional RectF bounds. Both stay
 * null until set, either through the three-argument constructor or through setLabel and setBounds.
 */
package com.draratro.smarttennissensor.data;

import android.graphics.RectF;

public class TaggedRegion {

    private long id;
    private int kind;
    private String label;
    /**
     * Holds the given RectF reference, so later changes to that rectangle by the caller show
     * through getBounds.
     */
    private RectF bounds;

    public TaggedRegion(long id, int kind) {
        this.id = id;
        this.kind = kind;
    }

    public TaggedRegion(long id, int kind, String label) {
        this.id = id;
        this.kind = kind;
        this.label = label;
    }

    public long getId() {
        return id;
    }

    public void setBounds(RectF bounds) {
        this.bounds = bounds;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getKind() {
        return kind;
    }

    public String getLabel() {
        return label;
    }

    public RectF getBounds() {
        return bounds;
    }
}
