/*
 * Lists client kinds, each with a fixed label that both getValue and getLabel return.
 */
package com.draratro.csx.model;

public enum ClientType {

    UNKNOWN("Unknown"),

    BD_RECORDER("BD_Recorder"),

    SMASH("SMASH"),

    SOCIAL_TV("SocialTV"), ;

    private String label;

    private ClientType(String label) {
        this.label = label;
    }

    public Object getValue() {
        return getLabel();
    }

    public String getLabel() {
        return this.label;
    }

}
