/*
 * Holds an id and value string pair used as report entry data.
 */
package com.draratro.csx.model.action.id;

import com.draratro.csx.model.Constraint;

public class IdValue {

    private String id = null;
    private String value = null;

    public void setId(String id) {
        this.id = id;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The id and value are both declared required, with minValue 1 and maxValue 128 on their
     * getters.
     */
    @Constraint(required = true, maxValue = 128, minValue = 1)
    public String getId() {
        return this.id;
    }

    @Constraint(required = true, maxValue = 128, minValue = 1)
    public String getValue() {
        return this.value;
    }

}
