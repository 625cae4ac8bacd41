/*
 * Location kinds with string labels returned by getValue, plus a private table from numeric code
 * strings to those labels.
 */
package com.draratro.csx.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 位置信息类型
 */
public enum LocationType implements CodeValue {

    UNKNOWN("Unknown"),

    PRIVATE("Private"),

    COUNTRY("Country"),

    POSTCODE("Postcode"),

    COORDINATE_WGS84_GPS("Coordinate-WGS84-GPS"),

    COORDINATE_WGS84_MOBILEPHONECELLS("Coordinate-WGS84-MobilePhoneCells"),

    COORDINATE_WGS84_OTHER("Coordinate-WGS84-Other"),;

    /**
     * The keys are the decimal string of each constant's ordinal, so "4" maps to
     * "Coordinate-WGS84-GPS", and any key not listed gives null from get. The map is built after
     * the constants because enum constants initialize first, so getValue here runs on fully built
     * instances.
     */
    private static Map<String, String> valueByCode = new HashMap<String, String>() {
        {
            put("0", UNKNOWN.getValue());
            put("1", PRIVATE.getValue());
            put("2", COUNTRY.getValue());
            put("3", POSTCODE.getValue());
            put("4", COORDINATE_WGS84_GPS.getValue());
            put("5", COORDINATE_WGS84_MOBILEPHONECELLS.getValue());
            put("6", COORDINATE_WGS84_OTHER.getValue());
        }
    };

    private String label;

    private LocationType(String label) {
        this.label = label;
    }

    @Override
    public String getValue() {
        return this.label;
    }

}
