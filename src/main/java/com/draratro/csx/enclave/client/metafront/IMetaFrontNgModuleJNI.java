/*
 * Native entry point that frees the object at a given address.
 */
package com.draratro.csx.enclave.client.metafront;

public class IMetaFrontNgModuleJNI {
  public final static native void delete_MetaFrontNg(long jarg1);
}
