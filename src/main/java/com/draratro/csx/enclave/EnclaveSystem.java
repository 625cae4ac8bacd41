/*
 * Static entry points that load the enclave_wrapper_jni native library once and forward initialize
 * and shutdown to the native Enclave system, returning its int status unchanged.
 */
package com.draratro.csx.enclave;

import android.content.Context;

import org.json.JSONObject;

public class EnclaveSystem {

	static {
		// This runs at class load, so the native methods are bound before initialize or shutdown
		// can call them.
		System.loadLibrary("enclave_wrapper_jni");
	}
	
	/********************************************************************
	 *
	 * Finalizes the native Enclave system.
	 *
	 *******************************************************************/
	public static int shutdown() {
		return EnclaveSystemModuleJNI.EnclaveSystem_finalize();
	}

	/********************************************************************
	 *
	 * Initializes the native Enclave system with the given settings.
	 *
	 *******************************************************************/
	public static int initialize(final JSONObject jobject, final Context jarg2) {
		return EnclaveSystemModuleJNI.EnclaveSystem_initialize(jobject, jarg2);
	}
}
