/*
 * Forwards load, path lookup, metadata and release requests for a service and blob to native code,
 * passing the stored native address with each call. Results come back as integer status codes, and
 * extra outputs are written through one-slot arrays. Metadata arrives as a JSON string that is
 * parsed into a JSONObject. release frees an owned native object once and zeroes the address;
 * finalize calls it as a fallback.
 */
package com.draratro.csx.enclave.client.distributionloader;

import org.json.JSONException;
import org.json.JSONObject;

public class DistributionLoaderNg implements IDistributionLoaderNg {
  private long nativePtr;
  protected boolean owned;

  public DistributionLoaderNg(long cPtr, boolean cOwn) {
    owned = cOwn;
    nativePtr = cPtr;
  }

  @Override
  public int load(String service, String blob) {
    return IDistributionLoaderNgModuleJNI.DistributionLoaderNg_load(nativePtr, this, service, blob);
  }

  @Override
  public int getAbsoluteFilePath(String service, String blob, String path, String[] absFilePath) {
    return IDistributionLoaderNgModuleJNI.DistributionLoaderNg_getAbsoluteFilePath(nativePtr, this,
        service, blob, path, absFilePath);
  }

  @Override
  public int getMetaInfo(String service, String blob, String path, JSONObject[] meta) {
    // unwrap output parameter
    String[] meta_casted = new String[1];

    // The finally block also runs if the native call throws. meta needs at least one slot: meta[0]
    // stays untouched when no string came back, and becomes null when the string is not valid
    // JSON.
    try {
      return IDistributionLoaderNgModuleJNI.DistributionLoaderNg_getMetaInfo(nativePtr, this,
          service, blob, path, meta_casted);
    } finally {
      // wrap output parameter
      if (meta_casted[0] != null) {
        try {
          meta[0] = new JSONObject(meta_casted[0]);
        } catch (JSONException e) {
          meta[0] = null;
        }
      }
    }
  }

  public synchronized void release() {
    if (nativePtr != 0) {
      if (owned) {
        owned = false;
        IDistributionLoaderNgModuleJNI.delete_DistributionLoaderNg(nativePtr);
      }
      nativePtr = 0;
    }
  }

  @Override
  public int releaseObject(String service, String blob) {
    return IDistributionLoaderNgModuleJNI.DistributionLoaderNg_releaseObject(nativePtr, this,
        service, blob);
  }

  @Override
  protected void finalize() {
    release();
  }
}
