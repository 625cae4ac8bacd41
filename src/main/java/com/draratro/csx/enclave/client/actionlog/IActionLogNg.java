package com.draratro.csx.enclave.client.actionlog;

import com.draratro.csx.enclave.client.Api;

/**
 * エンクレイブモジュール「アクションログモジュール」インタフェース.
 *
 */
public interface IActionLogNg extends Api {
    /**
     * アクションログを追加する.
     *
     * @param actionlog アクションログ(JSON形式)
     *
     * @return 0:成功、非0:失敗
     */
    public int addActionLog(String actionlog);
}
