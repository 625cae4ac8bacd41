/*
 * Fills ReportRequestBase's three type parameters: DeviceInfo, the caller's action class, and a
 * ContentList of the caller's content class.
 */
package com.draratro.csx.model.action;

import com.draratro.csx.model.request.ReportRequestBase;
import com.draratro.csx.model.Content;
import com.draratro.csx.model.ContentList;

public class ActionBase<ACTION_CLASS, CONTENT_CLASS extends Content<?>> extends
        ReportRequestBase<DeviceInfo, ACTION_CLASS, ContentList<CONTENT_CLASS>> {

}
