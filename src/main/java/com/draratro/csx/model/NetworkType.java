/*
 * Network kinds with string labels; "3G" is THREEG's label.
 */
package com.draratro.csx.model;

import java.util.HashMap;
import java.util.Map;

public enum NetworkType implements CodeValue {

    UNKNOWN("Unknown"),

    OFFLINE("Offline"),

    WIRED("Wired"),

    WIFI("Wifi"),

    THREEG("3G"),

    LTE("LTE"),

    ;

    /**
     * The keys are ordinal strings in declaration order, so "4" maps to "3G" and "5" maps to
     * "LTE".
     */
    private static Map<String, String> valueByCode = new HashMap<String, String>() {
        {
            put("0", UNKNOWN.getValue());
            put("1", OFFLINE.getValue());
            put("2", WIRED.getValue());
            put("3", WIFI.getValue());
            put("4", THREEG.getValue());
            put("5", LTE.getValue());
        }
    };

    private String label;

    private NetworkType(String label) {
        this.label = label;
    }

    @Override
    public String getValue() {
        return this.label;
    }

}
