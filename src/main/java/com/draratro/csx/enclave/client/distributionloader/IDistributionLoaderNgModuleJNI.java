/*
 * Native entry points behind the distribution loader. Each takes the native address plus its Java
 * wrapper, and String[] arguments carry results back to the caller. delete frees the native
 * object.
 */
package com.draratro.csx.enclave.client.distributionloader;

public class IDistributionLoaderNgModuleJNI {
  public final static native int DistributionLoaderNg_load(long jarg1, DistributionLoaderNg jarg1_,
      String jarg2, String jarg3);

  public final static native int DistributionLoaderNg_getAbsoluteFilePath(long jarg1,
      DistributionLoaderNg jarg1_, String jarg2, String jarg3, String jarg4,
      String[] jarg5);

  public final static native int DistributionLoaderNg_getMetaInfo(long jarg1,
      DistributionLoaderNg jarg1_, String jarg2, String jarg3, String jarg4,
      String[] jarg5);

  public final static native void delete_DistributionLoaderNg(long jarg1);

  public final static native int DistributionLoaderNg_releaseObject(long jarg1,
      DistributionLoaderNg jarg1_, String jarg2, String jarg3);
}
