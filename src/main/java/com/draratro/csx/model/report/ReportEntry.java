package com.draratro.csx.model.report;

import com.draratro.csx.model.Content;
import com.draratro.csx.model.ContentType;

/**
 * One report entry: a REPORT_INFO content whose info is the reported item.
 */
public class ReportEntry<T> extends Content<T> {

    public void setItem(T item) {
        setInfo(item);
    }

    /**
     * Fixed to REPORT_INFO code 1008, the content paired with the REPORT action.
     */
    @Override
    public Integer getTypeId() {
        return ContentType.REPORT_INFO.getValue();
    }

}
