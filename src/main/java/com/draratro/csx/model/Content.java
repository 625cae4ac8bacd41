/*
 * A content entry that pairs a type id with an info payload whose type the caller picks through
 * the generic parameter.
 */
package com.draratro.csx.model;

public class Content<INFO_CLASS> {

    private Integer typeId = null;
    private INFO_CLASS info = null;

    public void setInfo(INFO_CLASS info) {
        this.info = info;
    }

    public INFO_CLASS getInfo() {
        return this.info;
    }

    /**
     * The type id is declared required, and it should be one of ContentType's integer codes.
     */
    @Constraint(required = true, typeClass = ContentType.class)
    public Integer getTypeId() {
        return this.typeId;
    }

}
