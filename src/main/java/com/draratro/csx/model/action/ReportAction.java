/*
 * Report action whose type id is EventType.REPORT, code 1009, and whose content entries are
 * ReportEntry instances over IdValue.
 */
package com.draratro.csx.model.action;

import com.draratro.csx.model.report.ReportEntry;
import com.draratro.csx.model.EventType;
import com.draratro.csx.model.action.id.IdValue;

public class ReportAction extends ActionBase<Object, ReportEntry<IdValue>> {

    @Override
    public Integer getActionTypeId() {
        return EventType.REPORT.getValue();
    }

}
