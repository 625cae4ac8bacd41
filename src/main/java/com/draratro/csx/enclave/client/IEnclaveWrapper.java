/*
 * Main Enclave client contract; int methods return status codes, and lookups return null when
 * unavailable.
 */
package com.draratro.csx.enclave.client;

import com.draratro.csx.enclave.client.webclient.IWebClient;

import org.json.JSONObject;

public interface IEnclaveWrapper {
	public int setApiKey(String serviceName);

	public int init(JSONObject configData, Object component);

	public int registerApplication();

	public int exit();

	/**
	 * The reply JSON goes into responseJsonData[0], so pass an array of length one or more.
	 */
	public int execServerApi(String path, String id, JSONObject requestJsonData, JSONObject[] responseJsonData);

	public <T extends Api> T getApi(Class<T> clazz);

	public IWebClient getWebClient();
}
