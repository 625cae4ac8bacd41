package com.draratro.csx.enclave.client.account.information;

import com.draratro.csx.enclave.client.Api;

import org.json.JSONObject;

/**
 * エンクレイブモジュール「アカウント情報啓示」インタフェース.
 *
 */
public interface IAccountInformationNg extends Api {
    /**
     * アプリケーションのアカウント情報を返却する.
     *
     * @param application_property [出力] アプリケーションプロパティ(JSON形式)
     * @param accountinformation   [出力] アカウント関連情報(JSON形式)
     * @return 0:成功、0以外:失敗
     */
    public int getApplicationProperty(JSONObject[] application_property, JSONObject[] accountinformation);
}
