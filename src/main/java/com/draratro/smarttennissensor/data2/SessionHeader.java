/*
 * Holds the fields readHeader decodes: three short strings, a type byte and a long duration. Only
 * the duration has a getter; the other fields are package-visible.
 */
package com.draratro.smarttennissensor.data2;

public class SessionHeader {
    
    String name;
    String date;
    String time;
    byte type = 0;
    long duration = 0;

    /**
     * Leaves the strings null and type and duration at 0.
     */
    public SessionHeader() {

    }

    public SessionHeader(String name, String date, String time, byte type,
                         long duration) {
        super();
        this.setName(name);
        this.setDate(date);
        this.setTime(time);
        this.setType(type);
        this.setDuration(duration);
    }

    public long getDuration() {
        return this.duration;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTime(String time) {
        this.time = time;
    }

}
