/*
 * Carries the log format version, which is required and must be 1 to 8 digits or dots; for
 * example, "1.0.2" matches and "v1" does not.
 */
package com.draratro.csx.model;

public class LogInfo {

    private String logVersion = null;

    @Constraint(required = true, pattern = "^[0-9.]{1,8}$")
    public String getLogVersion() {
        return this.logVersion;
    }

}
