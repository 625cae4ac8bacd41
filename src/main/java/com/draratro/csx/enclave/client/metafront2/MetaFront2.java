/*
 * Holds a native address and an ownership flag. release deletes the native object once, only when
 * owned, and finalize falls back to release.
 */
package com.draratro.csx.enclave.client.metafront2;

public class MetaFront2 implements IMetaFront2 {
  private long nativePtr;
  protected boolean owned;

  public MetaFront2(long cPtr, boolean cOwn) {
    owned = cOwn;
    nativePtr = cPtr;
  }

  public synchronized void release() {
    if (nativePtr != 0) {
      if (owned) {
        owned = false;
        IMetaFront2ModuleJNI.delete_MetaFront2(nativePtr);
      }
      nativePtr = 0;
    }
  }

  @Override
  protected void finalize() {
    release();
  }
}
