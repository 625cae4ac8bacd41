/*
 * Native entry point that frees the object at a given address.
 */
package com.draratro.csx.enclave.client.service.information;

public class IServiceInformationNgModuleJNI {
  public final static native void delete_ServiceInformationNg(long jarg1);
}
