/*
 * Native entry points behind EnclaveSystem, which receive the settings and Context as Java
 * objects.
 */
package com.draratro.csx.enclave;

import android.content.Context;

import org.json.JSONObject;

public class EnclaveSystemModuleJNI {
	public final static native int EnclaveSystem_initialize(JSONObject jarg1, Context jarg2);
	public final static native int EnclaveSystem_finalize();
}
