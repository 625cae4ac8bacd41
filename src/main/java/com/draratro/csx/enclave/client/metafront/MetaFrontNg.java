/*
 * Wraps a native address. release frees the object only when this handle owns it, then zeroes the
 * address so repeat calls and finalize do nothing.
 */
package com.draratro.csx.enclave.client.metafront;

public class MetaFrontNg implements IMetaFrontNg {
  private long nativePtr;
  protected boolean owned;

  public MetaFrontNg(long cPtr, boolean cOwn) {
    owned = cOwn;
    nativePtr = cPtr;
  }

  public synchronized void release() {
    if (nativePtr != 0) {
      if (owned) {
        owned = false;
        IMetaFrontNgModuleJNI.delete_MetaFrontNg(nativePtr);
      }
      nativePtr = 0;
    }
  }

  @Override
  protected void finalize() {
    release();
  }
}
