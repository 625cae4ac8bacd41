/*
 * Native methods behind EnclaveWrapper, each taking the wrapper's handle and the wrapper itself;
 * getApi and getWebClient return new handles, zero when none exists.
 */
package com.draratro.csx.enclave.client;

public class IEnclaveWrapperNgModuleJNI {
	public final static native void delete_EnclaveWrapperNg(long jarg1);
	public final static native int EnclaveWrapperNg_setApiKey(long handle, EnclaveWrapper jarg2, String jarg3);
	/**
	 * jarg6 is an out-parameter whose first element receives the reply JSON text.
	 */
	public final static native int EnclaveWrapperNg_execServerApi(long handle, EnclaveWrapper jarg2, String jarg3,
			String jarg4, String jarg5, String []jarg6);
	public final static native int EnclaveWrapperNg_init(long handle, EnclaveWrapper jarg2, String jarg3,
			Object jarg4);
	/**
	 * jarg3 is an InterfaceId number, such as 100.
	 */
	public final static native long EnclaveWrapperNg_getApi(long handle, EnclaveWrapper jarg2, int jarg3);
	public final static native int EnclaveWrapperNg_exit(long handle, EnclaveWrapper jarg2);
	public final static native int EnclaveWrapperNg_registerApplication(long handle, EnclaveWrapper jarg2);
	public final static native long EnclaveWrapperNg_getWebClient(long handle, EnclaveWrapper jarg2);
}
