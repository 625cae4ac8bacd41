/*
 * Native entry point that frees the object at a given address.
 */
package com.draratro.csx.enclave.client.metafront2;

public class IMetaFront2ModuleJNI {
  public final static native void delete_MetaFront2(long jarg1);
}
