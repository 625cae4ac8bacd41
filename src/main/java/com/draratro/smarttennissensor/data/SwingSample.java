/*
 * Read-only contract for a swing's timestamp, label, type, side and duration.
 */
package com.draratro.smarttennissensor.data;

public interface SwingSample {

    public long getTimestamp();

    public String getLabel();

    public int getSwingType();

    public int getSide();

    public long getDuration();



}
