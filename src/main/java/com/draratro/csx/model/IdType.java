/*
 * Identifier kinds whose string codes come from getValue; DEVICE_ID's code is "DeviceID", so
 * name() is not the wire value.
 */
package com.draratro.csx.model;

public enum IdType implements CodeValue {

    CSXGID("CSXGID"),

    DEVICE_ID("DeviceID"),

    ANONYMOUS("Anonymous"),

    CSXGUID("CSXGUID"), ;

    private String label;

    private IdType(String label) {
        this.label = label;
    }

    @Override
    public String getValue() {
        return this.label;
    }

}
