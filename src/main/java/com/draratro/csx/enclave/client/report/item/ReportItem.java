package com.draratro.csx.enclave.client.report.item;

import com.draratro.csx.model.action.id.IdValue;

/**
 * アクティビティ種別定義親クラス.
 */
public class ReportItem extends IdValue {

}
