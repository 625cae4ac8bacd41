/*
 * Wraps a native address. release, which finalize also calls, frees the object only when owned,
 * then clears the address so later calls do nothing.
 */
package com.draratro.csx.enclave.client.notice.message;

public class NoticeMessageNg implements INoticeMessageNg {
  private long nativePtr;
  protected boolean owned;

  public NoticeMessageNg(long cPtr, boolean cOwn) {
    owned = cOwn;
    nativePtr = cPtr;
  }

  public synchronized void release() {
    if (nativePtr != 0) {
      if (owned) {
        owned = false;
        INoticeMessageNgModuleJNI.delete_NoticeMessageNg(nativePtr);
      }
      nativePtr = 0;
    }
  }

  @Override
  protected void finalize() {
    release();
  }
}
