/*
 * Bridges load-progress events between native code and Java listeners in both directions. Its
 * native methods let a listener forward retry, progress and finish events to its native
 * counterpart, create or delete that counterpart, and link it to a Java object. The static block
 * runs SWIG module initialisation once, when the class loads. The @Keep static SwigDirector
 * methods are the reverse path: each calls the matching method on the given listener, so a Java
 * subclass that overrides them receives the events.
 */
package com.draratro.csx.enclave.client.distributionloader;

import com.draratro.csx.enclave.proguard.Keep;

public class ILoadProgressListenerNgModuleJNI {
  public final static native void ILoadProgressNativeListenerNg_onRetry(long jarg1,
      ILoadProgressNativeListenerNg jarg1_, String jarg2, String jarg3, int jarg4);

  public final static native void ILoadProgressNativeListenerNg_onProgress(long jarg1,
      ILoadProgressNativeListenerNg jarg1_, String jarg2, String jarg3, long jarg4, long jarg5);

  public final static native void ILoadProgressNativeListenerNg_onFinished(long jarg1,
      ILoadProgressNativeListenerNg jarg1_, String jarg2, String jarg3, int jarg4);

  public final static native void delete_ILoadProgressNativeListenerNg(long jarg1);

  public final static native long new_ILoadProgressNativeListenerNg();

  public final static native void ILoadProgressNativeListenerNg_director_connect(
      ILoadProgressNativeListenerNg obj, long cptr, boolean mem_own,
      boolean weak_global);

  private final static native void swig_module_init();

  static {
    swig_module_init();
  }

  @Keep
  public static void SwigDirector_ILoadProgressNativeListenerNg_onRetry(
      ILoadProgressNativeListenerNg self,
      java.lang.String name, java.lang.String version, int seqNo) {
    self.onRetry(name, version, seqNo);
  }

  @Keep
  public static void SwigDirector_ILoadProgressNativeListenerNg_onProgress(
      ILoadProgressNativeListenerNg self,
      java.lang.String name, java.lang.String version, long current, long max) {
    self.onProgress(name, version, current, max);
  }

  @Keep
  public static void SwigDirector_ILoadProgressNativeListenerNg_onFinished(
      ILoadProgressNativeListenerNg self,
      java.lang.String name, java.lang.String version, int result) {
    self.onFinished(name, version, result);
  }
}
