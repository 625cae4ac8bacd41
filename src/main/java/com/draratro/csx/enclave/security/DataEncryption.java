/*
 * Encrypts or decrypts one whole byte array with DESede or AES, chosen by an integer algorithm
 * number, and writes the output to a stream, returning an int status instead of throwing.
 * encryptData and decryptData both call doCrypt2, which looks the number up in cipherParameters,
 * builds a Cipher from that entry's transformation and key size, runs doFinal over all of src at
 * once and writes the result to the stream. Key, parameter and data exceptions that doCrypt2 lets
 * through are turned into mode-specific codes by the two public methods.
 */
package com.draratro.csx.enclave.security;

import android.util.SparseArray;

import com.draratro.csx.enclave.common.LogFacade;
import com.draratro.csx.enclave.proguard.Keep;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@Keep
public class DataEncryption {
	/**
	 * Tag passed to every LogFacade call, e.g. "DataEncryption.java".
	 */
	private static final String sourceFile = DataEncryption.class.getSimpleName() + ".java";

	/**
	 * Maps algorithm numbers to cipher settings, with key lengths given in bits; a null entry and
	 * an absent number both read back as null from get, so doCrypt2 reports either one as
	 * unsupported.
	 */
	private static final SparseArray<CipherParameter> cipherParameters = new SparseArray<CipherParameter>() {
		{
			put(ENCRYPT_ALGO_DES_ECB, new CipherParameter("DESede", 192, "ECB"));
			put(ENCRYPT_ALGO_3DES_ECB, new CipherParameter("DESede", 192, "ECB"));
			put(ENCRYPT_ALGO_3DES_CFB64, new CipherParameter("DESede", 192, "CFB64"));
			put(ENCRYPT_ALGO_3DES_CFB8, new CipherParameter("DESede", 192, "CFB8"));
			put(ENCRYPT_ALGO_3DES_OFB, new CipherParameter("DESede", 192, "OFB"));
			put(ENCRYPT_ALGO_3DES_CBC, new CipherParameter("DESede", 192, "CBC"));
			put(ENCRYPT_ALGO_AES_128_ECB, new CipherParameter("AES", 128, "ECB"));
			put(ENCRYPT_ALGO_AES_128_CBC, new CipherParameter("AES", 128, "CBC"));
			// CFB1 modes map to null, so they are refused before any Cipher is created.
			put(ENCRYPT_ALGO_AES_128_CFB1, null);
			put(ENCRYPT_ALGO_AES_128_CFB8, new CipherParameter("AES", 128, "CFB8"));
			put(ENCRYPT_ALGO_AES_128_CFB128, new CipherParameter("AES", 128, "CFB128"));
			put(ENCRYPT_ALGO_AES_128_OFB, new CipherParameter("AES", 128, "OFB"));
			put(ENCRYPT_ALGO_AES_192_ECB, new CipherParameter("AES", 192, "ECB"));
			put(ENCRYPT_ALGO_AES_192_CBC, new CipherParameter("AES", 192, "CBC"));
			put(ENCRYPT_ALGO_AES_192_CFB1, null);
			put(ENCRYPT_ALGO_AES_192_CFB8, new CipherParameter("AES", 192, "CFB8"));
			put(ENCRYPT_ALGO_AES_192_CFB128, new CipherParameter("AES", 192, "CFB128"));
			put(ENCRYPT_ALGO_AES_192_OFB, new CipherParameter("AES", 192, "OFB"));
			put(ENCRYPT_ALGO_AES_256_ECB, new CipherParameter("AES", 256, "ECB"));
			put(ENCRYPT_ALGO_AES_256_CBC, new CipherParameter("AES", 256, "CBC"));
			put(ENCRYPT_ALGO_AES_256_CFB1, null);
			put(ENCRYPT_ALGO_AES_256_CFB8, new CipherParameter("AES", 256, "CFB8"));
			put(ENCRYPT_ALGO_AES_256_CFB128, new CipherParameter("AES", 256, "CFB128"));
			put(ENCRYPT_ALGO_AES_256_OFB, new CipherParameter("AES", 256, "OFB"));
		}
	};

	private DataEncryption() {
	}

	@Keep
	public static int encryptData(
            int algorithm,
            byte[] key,
            byte[] src,
            OutputStream dstStream
            ) {
		// This starting value remains only for InvalidKeyException and
		// InvalidAlgorithmParameterException; every normal return from doCrypt2 replaces it,
		// including that method's own failure codes 1, 2 and 255.
		int result = RESULT_ENCRYPT_FAILED;
		try {
			result = doCrypt2(Cipher.ENCRYPT_MODE, algorithm, key, src, dstStream);
		} catch (InvalidKeyException e) {
			LogFacade.error(sourceFile, e.toString());
		} catch (InvalidAlgorithmParameterException e) {
			LogFacade.error(sourceFile, e.toString());
		} catch (IllegalBlockSizeException e) {
			// Exceptions raised by doFinal over the data get their own code, 7, distinct from the
			// key or parameter code, 5.
			LogFacade.error(sourceFile, e.toString());
			result = RESULT_ENCRYPT_FAIL_INVALID_DATA;
		} catch (BadPaddingException e) {
			LogFacade.error(sourceFile, e.toString());
			result = RESULT_ENCRYPT_FAIL_INVALID_DATA;
		}
		return result;
	}

	@Keep
	public static int decryptData(
            int algorithm,
            byte[] key,
            byte[] src,
            OutputStream dstStream
            ) {
		// Same mapping as encryptData with the decrypt codes: 9 for key or parameter errors, 11
		// when doFinal rejects the data, for example ciphertext whose PKCS5 padding does not check
		// out.
		int result = RESULT_DECRYPT_FAILED;
		try {
			result = doCrypt2(Cipher.DECRYPT_MODE, algorithm, key, src, dstStream);
		} catch (InvalidKeyException e) {
			LogFacade.error(sourceFile, e.toString());
		} catch (InvalidAlgorithmParameterException e) {
			LogFacade.error(sourceFile, e.toString());
		} catch (IllegalBlockSizeException e) {
			LogFacade.error(sourceFile, e.toString());
			result = RESULT_DECRYPT_FAIL_INVALID_DATA;
		} catch (BadPaddingException e) {
			LogFacade.error(sourceFile, e.toString());
			result = RESULT_DECRYPT_FAIL_INVALID_DATA;
		}
		return result;
	}

	/**
	 * Returns 0 on success, 2 for null src, 1 when the platform lacks the transformation, and 255
	 * for null dst, an unknown number, a null or short key, a missing padding or a failed write;
	 * the other declared exceptions reach the caller.
	 */
	private static int doCrypt2(
            int cryptMode,
            int algorithm,
            byte[] key,
            byte[] src,
            OutputStream dst
            ) throws InvalidAlgorithmParameterException,
                     InvalidKeyException,
                     BadPaddingException,
                     IllegalBlockSizeException {
    	int result = RESULT_CREATE_CIPHER_FAILED;
    	if (src == null) {
    		LogFacade.error(sourceFile, "doCrypt() src null");
    		result = RESULT_NG_PARAM;
    	} else if (dst == null) {
    		LogFacade.error(sourceFile, "doCrypt() dst null");
    		result = RESULT_CREATE_CIPHER_FAILED;
    	} else {
    		// E.g. algorithm 8 gives transformation AES/CBC/PKCS5Padding with a 16-byte key.
    		CipherParameter p = cipherParameters.get(algorithm);
    		if (p == null) {
    			LogFacade.error(sourceFile, "doCrypt() unsupported algorithm : " + algorithm);
    			result = RESULT_CREATE_CIPHER_FAILED;
    		} else {
    			Cipher cipher;
    			try {
    				// A transformation the platform lacks throws NoSuchAlgorithmException here,
    				// which gives code 1 rather than 255.
    				cipher = Cipher.getInstance(p.getTransformation());
    				// Throws IllegalArgumentException for a null or too-short key, which the catch
    				// below turns into 255.
    				SecretKey secKey = p.toSecretKey(key);
    				if (p.isUsesIv()) {
    					// The IV is always block-size zero bytes, 8 for DESede and 16 for AES, so
    					// encrypt and decrypt of the same algorithm number build identical IVs
    					// without one being passed in.
    					IvParameterSpec iv = new IvParameterSpec(new byte[cipher.getBlockSize()]);
    					cipher.init(cryptMode, secKey, iv);
    				} else {
    					cipher.init(cryptMode, secKey);
    				}
    				byte[] result2;
    				// doFinal runs before any write, so when it throws, nothing reaches dst.
    				result2 = cipher.doFinal(src);
    				dst.write(result2);
    				result = RESULT_OK;
    			} catch (NoSuchAlgorithmException e) {
    				LogFacade.error(sourceFile, e.toString());
    				result = RESULT_UNSUPPORTED_ALGO;
    			} catch (IllegalArgumentException e) {
    				LogFacade.error(sourceFile, e.toString());
    				result = RESULT_CREATE_CIPHER_FAILED;
    			} catch (NoSuchPaddingException e) {
    				LogFacade.error(sourceFile, e.toString());
    				result = RESULT_CREATE_CIPHER_FAILED;
    			} catch (IOException e) {
    				// A failed dst.write yields 255 even though the cipher step succeeded.
    				LogFacade.error(sourceFile, e.toString());
    				result = RESULT_CREATE_CIPHER_FAILED;
    			}
    		}
    	}
		return result;
	}

	/**
	 * Immutable settings for one algorithm number: key algorithm name, key size in bytes, the full
	 * Cipher transformation string and whether an IV is needed, which holds for every mode except
	 * ECB.
	 */
	private static class CipherParameter {
		private final String algorithm;
		private final int keyLength; // in bytes
		private final String transformation;
		private final boolean usesIv;

		public CipherParameter(
                String algorithm,
                int keyLength,
                String mode
                ) {
			// A bit length not divisible by 8 is only logged; construction goes on and the byte
			// length rounds down, e.g. 130 gives 16.
			if ((keyLength % 8) != 0)
				LogFacade.error(sourceFile, "CipherParameter() invalid key length " + keyLength);
			this.algorithm = algorithm;
			// E.g. ("DESede", 192, "CFB8") gives "DESede/CFB8/NoPadding".
			transformation = algorithm + "/" + mode + "/" + paddingFor(mode);
			this.keyLength = keyLength / 8;
			this.usesIv = (! "ECB".equals(mode));
		}

		/**
		 * OFB and every CFB variant get NoPadding; ECB and CBC get PKCS5Padding.
		 */
		private String paddingFor(String mode) {
			String padding;
			if ("OFB".equals(mode) || mode.startsWith("CFB")) {
				padding = "NoPadding";
			} else {
				padding = "PKCS5Padding";
			}
			return padding;
		}

		public String getTransformation() {
			return transformation;
		}

		/**
		 * Uses only the first keyLength bytes, so a longer array is accepted and truncated, e.g. a
		 * 32-byte key for AES-128 uses bytes 0 to 15; a null or short key throws
		 * IllegalArgumentException.
		 */
		public SecretKey toSecretKey(byte[] key) {
			if (key == null)
				throw new IllegalArgumentException("key null");
			if (key.length < keyLength)
				throw new IllegalArgumentException("too short key length=" + key.length + ". required length=" + keyLength);
			return new SecretKeySpec(key, 0, keyLength, algorithm);
		}

		public boolean isUsesIv() {
			return usesIv;
		}
	}

	// algorithm numbers accepted by encryptData / decryptData
	private static final int ENCRYPT_ALGO_DES_ECB = 1;
	private static final int ENCRYPT_ALGO_3DES_ECB = 2; // 3DES(192bit key)
	private static final int ENCRYPT_ALGO_3DES_CFB64 = 3; // 3DES (192bit key)
	private static final int ENCRYPT_ALGO_3DES_CFB8 = 4; // 3DES (192bit key)
	private static final int ENCRYPT_ALGO_3DES_OFB = 5; // 3DES (192bit key)
	private static final int ENCRYPT_ALGO_3DES_CBC = 6; // 3DES (192bit key)
	private static final int ENCRYPT_ALGO_AES_128_ECB = 7; // AES-128
	private static final int ENCRYPT_ALGO_AES_128_CBC = 8;
	private static final int ENCRYPT_ALGO_AES_128_CFB1 = 9;
	private static final int ENCRYPT_ALGO_AES_128_CFB8 = 10;
	private static final int ENCRYPT_ALGO_AES_128_CFB128 = 11;
	private static final int ENCRYPT_ALGO_AES_128_OFB = 12;
	private static final int ENCRYPT_ALGO_AES_192_ECB = 13;
	private static final int ENCRYPT_ALGO_AES_192_CBC = 14;
	private static final int ENCRYPT_ALGO_AES_192_CFB1 = 15;
	private static final int ENCRYPT_ALGO_AES_192_CFB8 = 16;
	private static final int ENCRYPT_ALGO_AES_192_CFB128 = 17;
	private static final int ENCRYPT_ALGO_AES_192_OFB = 18;
	private static final int ENCRYPT_ALGO_AES_256_ECB = 19;
	private static final int ENCRYPT_ALGO_AES_256_CBC = 20;
	private static final int ENCRYPT_ALGO_AES_256_CFB1 = 21;
	private static final int ENCRYPT_ALGO_AES_256_CFB8 = 22;
	private static final int ENCRYPT_ALGO_AES_256_CFB128 = 23;
	private static final int ENCRYPT_ALGO_AES_256_OFB = 24;

	// results of encryptData
	private static final int RESULT_ENCRYPT_FAILED = 5;
	private static final int RESULT_ENCRYPT_FAIL_INVALID_DATA = 7;

	// results of decryptData
	private static final int RESULT_DECRYPT_FAILED = 9;
	private static final int RESULT_DECRYPT_FAIL_INVALID_DATA = 11;

	// results of doCrypt2
	private static final int RESULT_OK = 0;
	private static final int RESULT_CREATE_CIPHER_FAILED = 255;
	private static final int RESULT_NG_PARAM = 2;
	private static final int RESULT_UNSUPPORTED_ALGO = 1;

}
