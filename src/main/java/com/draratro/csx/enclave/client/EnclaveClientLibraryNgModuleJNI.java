/*
 * Native wrapper lifecycle; createWrapper returns a long handle, which EnclaveClient treats as
 * failure when zero.
 */
package com.draratro.csx.enclave.client;

public class EnclaveClientLibraryNgModuleJNI {
	public final static native void delete_EnclaveClientLibraryNg(long jarg1);
	public final static native long EnclaveClientLibraryNg_createWrapper(String jarg2);
	public final static native void EnclaveClientLibraryNg_destroyWrapper(long handle, IEnclaveWrapper jarg2);
}
