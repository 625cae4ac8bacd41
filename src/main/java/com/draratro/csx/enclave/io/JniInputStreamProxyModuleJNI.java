/*
 * Native entry points for reading from and deleting the native input stream object.
 */
package com.draratro.csx.enclave.io;

public class JniInputStreamProxyModuleJNI {
	public final static native int JniInputStreamProxy_read(long jarg1, JniInputStreamProxy jarg1_, byte[] jarg2, long jarg3);
	public final static native void delete_JniInputStreamProxy(long jarg1);
}
