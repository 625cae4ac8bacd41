/*
 * Launch action whose type id is EventType.LAUNCH, code 43.
 */
package com.draratro.csx.model.action;

import com.draratro.csx.model.Content;
import com.draratro.csx.model.ContentList;
import com.draratro.csx.model.EventType;

public class LaunchAction extends ActionBase<Object, Content<?>> {

    /**
     * This ignores its argument, so content cannot be attached to a launch action through this
     * setter.
     */
    @Deprecated
    @Override
    public void setContentList(ContentList<Content<?>> contentList) {
        // do nothing
    }

    @Override
    public Integer getActionTypeId() {
        return EventType.LAUNCH.getValue();
    }

}
