/*
 * Value object for one racket entry, as built by MakerList, with public mutable fields.
 */
package com.draratro.smarttennissensor.server.api;

public class Racket {
    public String racketId;
    public String makerId;
    public String makerName;
    public String seriesName;
    public String label1;
    public String label2;
    public String priority;

    /**
     * These three are never taken from the constructor's arguments. The constructor sets them to
     * empty strings, so they start out non-null.
     */
    @Deprecated
    public String deprecated1;
    @Deprecated
    public String deprecated2;
    @Deprecated
    public String deprecated3;

    public Racket(String racketId, String makerId, String makerName, String seriesName, String label1, String label2, String priority) {
        this.racketId = racketId;
        this.makerId= makerId;
        this.makerName = makerName;
        this.seriesName = seriesName;
        this.deprecated1 = "";
        this.deprecated2 = "";
        this.deprecated3 = "";
        this.label1 = label1;
        this.label2 = label2;
        this.priority = priority;
    }
}
