/*
 * Contract for loading, locating, describing and releasing a service's blob; each call returns an
 * integer status and fills array outputs.
 */
package com.draratro.csx.enclave.client.distributionloader;

import com.draratro.csx.enclave.client.Api;

import org.json.JSONObject;

public interface IDistributionLoaderNg extends Api {
  int load(String service, String blob);

  int getAbsoluteFilePath(String service, String blob, String path, String[] absFilePath);

  int getMetaInfo(String service, String blob, String path, JSONObject[] meta);

  int releaseObject(String service, String blob);
}
