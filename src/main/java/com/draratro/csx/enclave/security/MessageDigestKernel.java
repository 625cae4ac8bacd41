/*
 * Computes message digests as lowercase hex strings, either in one call over an InputStream or
 * step by step through init, update and digest. Both paths share one lazily created MessageDigest,
 * so getHashvalue on an instance discards anything fed in through update. Until init or
 * getHashvalue has created the digest, update returns false, digest returns null and reset only
 * logs.
 */
package com.draratro.csx.enclave.security;

import com.draratro.csx.enclave.common.LogFacade;
import com.draratro.csx.enclave.proguard.Keep;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@Keep
public class MessageDigestKernel {
	private static final String sourceFile = MessageDigestKernel.class.getSimpleName() + ".java";

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private final String algorithm;
	private MessageDigest messageDigest = null;

	@Keep
	public MessageDigestKernel(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * Each byte becomes two lowercase hex characters, high nibble first; masking with 0xFF maps
	 * negative bytes to 128 to 255, e.g. byte -1 gives "ff" and 0x0A gives "0a".
	 */
	private String toHexString(byte in[]) {
		if (in == null) {
			LogFacade.error(sourceFile, "binToHexString() parameter null");
			return null;
		}

		final char[] ch = new char[in.length * 2];
		for (int i = 0; i < in.length; i++) {
			final int b = ((int)in[i]) & 0xFF;
			ch[2 * i] = HEX_DIGITS[b >>> 4];
			ch[2 * i + 1] = HEX_DIGITS[b & 0x0F];
		}

		return new String(ch);
	}

	@Keep
	public static String getHashvalue(String algorithm, InputStream stream) {
		return new MessageDigestKernel(algorithm).getHashvalue(stream);
	}

	@Keep
	public String digest() {
		if (messageDigest == null) {
			LogFacade.error(sourceFile, "digest() not initialized");
			return null;
		}
		// MessageDigest.digest also resets the digest, so the next update starts a new hash.
		return toHexString(messageDigest.digest());
	}

	@Keep
	public String getHashvalue(InputStream stream) {
		if (stream == null) {
			LogFacade.error(sourceFile, "getHashvalue() parameter null");
			return null;
		}

		try {
			if (messageDigest == null) {
				if (algorithm == null) {
					LogFacade.error(sourceFile, "getHashvalue() algorithm null");
					return null;
				}
				messageDigest = MessageDigest.getInstance(algorithm);
			} else {
				messageDigest.reset();
			}

			byte[] buffer = new byte[256];
			int readsize = 0;
			int totalsize = 0;
			while (true) {
				readsize = stream.read(buffer);
				// A read count of zero ends the loop just as -1 does.
				if (readsize <= 0) {
					break;
				}

				messageDigest.update(buffer, 0, readsize);
				totalsize += readsize;
			}

			// An empty stream gives null rather than the digest of no bytes, and the reset leaves
			// the object ready for another use.
			if (totalsize <= 0) {
				messageDigest.reset();
				return null;
			}

			return toHexString(messageDigest.digest());
		} catch (NoSuchAlgorithmException ex) {
			LogFacade.error(sourceFile, ex.toString());
		} catch (IOException ex) {
			LogFacade.error(sourceFile, ex.toString());
		}

		return null;
	}

	@Keep
	public void init() {
		// Calling init again keeps the existing digest and the data already fed to it; it does not
		// reset.
		if (messageDigest != null) {
			LogFacade.debug(sourceFile, "init() initialized already");
			return;
		}
		if (algorithm == null) {
			LogFacade.error(sourceFile, "init() algorithm null");
			return;
		}
		try {
			messageDigest = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException ex) {
			LogFacade.error(sourceFile, ex.toString());
		}
	}

	@Keep
	public void reset() {
		if (messageDigest == null) {
			LogFacade.error(sourceFile, "reset() not initialized");
			return;
		}
		messageDigest.reset();
	}

	@Keep
	public boolean update(byte[] input) {
		if (input == null) {
			LogFacade.error(sourceFile, "update() parameter null");
			return false;
		}
		if (messageDigest == null) {
			LogFacade.error(sourceFile, "update() not initialized");
			return false;
		}
		messageDigest.update(input);
		return true;
	}
}
