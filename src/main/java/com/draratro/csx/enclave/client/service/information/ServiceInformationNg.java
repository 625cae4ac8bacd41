/*
 * Holds a native address and whether this handle owns it. The synchronized release deletes an
 * owned object once and zeroes the address; finalize calls release.
 */
package com.draratro.csx.enclave.client.service.information;

public class ServiceInformationNg implements IServiceInformationNg {
  private long nativePtr;
  protected boolean owned;

  public ServiceInformationNg(long cPtr, boolean cOwn) {
    owned = cOwn;
    nativePtr = cPtr;
  }

  public synchronized void release() {
    if (nativePtr != 0) {
      if (owned) {
        owned = false;
        IServiceInformationNgModuleJNI.delete_ServiceInformationNg(nativePtr);
      }
      nativePtr = 0;
    }
  }

  @Override
  protected void finalize() {
    release();
  }
}
