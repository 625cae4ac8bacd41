/*
 * Exposes a native stream object, held as a raw pointer, as a java.io.OutputStream: writes go
 * through writeNative to the JNI write function, the write methods discard its returned count, and
 * delete frees the native object at most once, only if owned.
 */
package com.draratro.csx.enclave.io;

import com.draratro.csx.enclave.proguard.Keep;

import java.io.OutputStream;

@Keep
public class JniOutputStreamProxy extends OutputStream {
	protected boolean ownsCPtr;

	@Keep
	protected JniOutputStreamProxy(long cPtr, boolean cMemoryOwn) {
		ownsCPtr = cMemoryOwn;
		this.cPtr = cPtr;
	}

 	private long cPtr;

	@Keep
	protected static long getCPtr(
            JniOutputStreamProxy obj
            ) {
		return (obj == null) ? 0 : obj.cPtr;
	}

	public int writeNative(byte[] b, long len) {
		return JniOutputStreamProxyModuleJNI.JniOutputStreamProxy_write(cPtr, this, b, len);
	}

	@Keep
	public synchronized void delete() {
		if (cPtr != 0) {
			if (ownsCPtr) {
				ownsCPtr = false;
				JniOutputStreamProxyModuleJNI.delete_JniOutputStreamProxy(cPtr);
			}
			cPtr = 0;
		}
	}

	@Override
	@Keep
	protected void finalize() {
		delete();
	}

	@Override
	public void write(int b) {
		byte[] data = new byte[1];
		// Only the low eight bits of b are kept, as OutputStream requires.
		data[0] = (byte)b;
		this.writeNative(data, data.length);
	}

	@Override
	public void write(byte[] b) {
		this.writeNative(b, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		// The native write always starts at index 0 of b, so a nonzero offset is refused.
		if (off != 0) {
			throw new UnsupportedOperationException("offset is not supported since the corresponding C++ class does not support one. offset=" + off);
		}
		this.writeNative(b, len);
	}
}
