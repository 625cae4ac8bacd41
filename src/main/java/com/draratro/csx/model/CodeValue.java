/*
 * Contract for coded enums: getValue returns a constant's code, which is an Integer or a String
 * depending on the enum.
 */
package com.draratro.csx.model;

public interface CodeValue {

    Object getValue();
}
