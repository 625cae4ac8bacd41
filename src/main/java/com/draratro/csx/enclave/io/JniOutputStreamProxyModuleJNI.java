/*
 * Native entry points for writing to and deleting the native output stream object.
 */
package com.draratro.csx.enclave.io;

public class JniOutputStreamProxyModuleJNI {
	public final static native int JniOutputStreamProxy_write(long jarg1, JniOutputStreamProxy jarg1_, byte[] jarg2, long jarg3);
	public final static native void delete_JniOutputStreamProxy(long jarg1);
}
