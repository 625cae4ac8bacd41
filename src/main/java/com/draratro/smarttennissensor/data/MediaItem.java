/*
 * Mutable holder for a media item's id, name, path and duration, each set through its own setter.
 * id starts at -1 and duration at 0, so these defaults mark values that were never set. name and
 * path start as null.
 */
package com.draratro.smarttennissensor.data;

public final class MediaItem {

    private long id = -1;
    private String name = null;
    private String path = null;
    private long duration = 0;
    private long createdAt = 0;

    public long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }

}
