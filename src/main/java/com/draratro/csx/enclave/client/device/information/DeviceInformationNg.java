/*
 * Java handle for a native object, holding its address and whether this handle must free that
 * object when released or finalized.
 */
package com.draratro.csx.enclave.client.device.information;

public class DeviceInformationNg implements IDeviceInformationNg {
  private long nativePtr;
  protected boolean owned;

  public DeviceInformationNg(long cPtr, boolean cOwn) {
    owned = cOwn;
    nativePtr = cPtr;
  }

  /**
   * Runs its body once: the address is zeroed afterwards, so later calls, including from finalize,
   * do nothing.
   */
  public synchronized void release() {
    if (nativePtr != 0) {
      if (owned) {
        owned = false;
        IDeviceInformationNgModuleJNI.delete_DeviceInformationNg(nativePtr);
      }
      nativePtr = 0;
    }
  }

  @Override
  protected void finalize() {
    release();
  }
}
