/*
 * Native entry point that frees the object at a given address.
 */
package com.draratro.csx.enclave.client.device.information;

public class IDeviceInformationNgModuleJNI {
  public final static native void delete_DeviceInformationNg(long jarg1);
}
