/*
 * Load-progress listener backed by a native object. The public constructor creates a native
 * listener that it owns and connects it to this instance, so overriding Java methods can receive
 * events. The protected constructor only wraps an existing address. The base onRetry, onProgress
 * and onFinished forward to the native implementation.
 */
package com.draratro.csx.enclave.client.distributionloader;

import com.draratro.csx.enclave.proguard.Keep;

@Keep
public class ILoadProgressNativeListenerNg {
  private long nativePtr;
  protected boolean owned;

  public ILoadProgressNativeListenerNg() {
    this(ILoadProgressListenerNgModuleJNI.new_ILoadProgressNativeListenerNg(), true);
    // Must follow the this(...) call, because it reads nativePtr and owned, which that call has
    // just set.
    ILoadProgressListenerNgModuleJNI.ILoadProgressNativeListenerNg_director_connect(
        this, nativePtr, owned, true);
  }

  protected ILoadProgressNativeListenerNg(long cPtr, boolean cOwn) {
    owned = cOwn;
    nativePtr = cPtr;
  }

  public synchronized void release() {
    if (nativePtr != 0) {
      if (owned) {
        owned = false;
        ILoadProgressListenerNgModuleJNI.delete_ILoadProgressNativeListenerNg(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public void onRetry(String service, String blob, int seqNo) {
    ILoadProgressListenerNgModuleJNI.ILoadProgressNativeListenerNg_onRetry(nativePtr, this,
        service, blob, seqNo);
  }

  public void onProgress(String service, String blob, long current, long max) {
    ILoadProgressListenerNgModuleJNI.ILoadProgressNativeListenerNg_onProgress(nativePtr, this,
        service, blob, current, max);
  }

  public void onFinished(String service, String blob, int result) {
    ILoadProgressListenerNgModuleJNI.ILoadProgressNativeListenerNg_onFinished(nativePtr, this,
        service, blob, result);
  }

  @Override
  protected void finalize() {
    release();
  }
}
