/*
 * Declares the native functions behind AccountInformationNg: one query that fills two string
 * out-slots, and one delete by handle.
 */
package com.draratro.csx.enclave.client.account.information;

public class IAccountInformationNgModuleJNI {
    public final static native int AccountInformationNg_getApplicationProperty( long nativeHandle,
            AccountInformationNg self, String[] application_property, String[] accountinformation);
    public final static native void delete_AccountInformationNg(long handle);
}
