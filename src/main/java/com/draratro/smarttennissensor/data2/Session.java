/*
 * Pairs one decoded header with its shot list, as readSession builds it; the no-argument
 * constructor fills both with empty objects.
 */
package com.draratro.smarttennissensor.data2;

public class Session {
    SessionHeader header = null;
    ShotList shotList = null;

    public Session() {
        header = new SessionHeader();
        shotList = new ShotList();
    }

    public Session(SessionHeader header, ShotList shotList) {
        this.header = header;
        this.shotList = shotList;
    }

    public SessionHeader getHeader() {
        return header;
    }

    public ShotList getShotList() {
        return shotList;
    }

}
