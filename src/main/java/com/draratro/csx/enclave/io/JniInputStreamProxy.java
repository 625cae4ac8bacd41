/*
 * Exposes a native stream object, held as a raw pointer, as a java.io.InputStream: every read goes
 * through readNative to the JNI read function, and delete frees the native object at most once,
 * and only when this wrapper owns it.
 */
package com.draratro.csx.enclave.io;

import com.draratro.csx.enclave.proguard.Keep;

import java.io.InputStream;

@Keep
public class JniInputStreamProxy extends InputStream {
	protected boolean ownsCPtr;

	@Keep
	protected JniInputStreamProxy(long cPtr, boolean cMemoryOwn) {
		ownsCPtr = cMemoryOwn;
		this.cPtr = cPtr;
	}

 	private long cPtr;

	@Keep
	protected static long getCPtr(
            JniInputStreamProxy obj
            ) {
		return (obj == null) ? 0 : obj.cPtr;
	}

	public int readNative(byte[] b, long len) {
		return JniInputStreamProxyModuleJNI.JniInputStreamProxy_read(cPtr, this, b, len);
	}

	@Keep
	public synchronized void delete() {
		if (cPtr != 0) {
			if (ownsCPtr) {
				ownsCPtr = false;
				JniInputStreamProxyModuleJNI.delete_JniInputStreamProxy(cPtr);
			}
			// Zeroing the pointer turns later delete calls, including the one from finalize, into
			// no-ops.
			cPtr = 0;
		}
	}

	@Override
	@Keep
	protected void finalize() {
		delete();
	}

	@Override
	public int read() {
		byte[] data = new byte[1];
		int n = this.readNative(data, data.length);
		// A native count of zero or less means end of stream; otherwise the byte is returned as 0
		// to 255, so 0xFF gives 255, not -1.
		if (n <= 0) {
			return -1;
		}
		return data[0] & 0xFF;
	}

	@Override
	public int read(byte[] b) {
		return this.readNative(b, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) {
		// The native read always fills from index 0, so only offset 0 is accepted.
		if (off != 0) {
			throw new UnsupportedOperationException("offset is not supported since the corresponding C++ class does not support one. offset=" + off);
		}
		return this.readNative(b, len);
	}
}
