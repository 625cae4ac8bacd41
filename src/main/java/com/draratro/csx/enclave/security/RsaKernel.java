/*
 * Signs data with an RSA private key given as PEM text and checks signatures against a PEM X.509
 * certificate, returning int status codes instead of throwing. sign decodes the first PEM block as
 * PKCS#8, signs src with the chosen digest-with-RSA scheme and writes the signature Base64-encoded
 * to the stream; verify takes that Base64 text back and checks it with the certificate's public
 * key. Both report null inputs, an unknown algorithm number and unparseable PEM as
 * RESULT_FAIL_KEY_DATA, and other security errors as RESULT_FAILED.
 */
package com.draratro.csx.enclave.security;

import android.util.Base64;

import com.draratro.csx.enclave.common.LogFacade;
import com.draratro.csx.enclave.proguard.Keep;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Keep
public class RsaKernel {
	private static final String sourceFile = RsaKernel.class.getSimpleName() + ".java";

	private RsaKernel() {
	}

	private static final Pattern PEM_PATTERN;
	static {
		final int flags = Pattern.DOTALL;
		// DOTALL lets the body span line breaks, and the reluctant groups stop at the first END
		// marker, so only the first block of a multi-block text is used; labels may hold only
		// spaces and capitals, such as "PRIVATE KEY".
		PEM_PATTERN = Pattern.compile("-----BEGIN[ A-Z]+?-----(.+?)-----END[ A-Z]+?-----", flags);
	}

	private static PrivateKey loadPrivateKey(String privateKeyPem) throws NoSuchAlgorithmException, InvalidKeySpecException {
		KeyFactory keyFactory;
		EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(decodePem(privateKeyPem));
		String keyFactoryAlgo = "RSA";
		try {
			// The BC provider is tried first; if it is not installed, the default provider's RSA
			// KeyFactory is used instead.
			keyFactory = KeyFactory.getInstance(keyFactoryAlgo, "BC");
		} catch (NoSuchProviderException e) {
			LogFacade.warn(sourceFile, e.toString());
			keyFactory = KeyFactory.getInstance(keyFactoryAlgo);
		}
		// A body that is not PKCS#8 throws InvalidKeySpecException, which sign reports as
		// RESULT_FAILED.
		return keyFactory.generatePrivate(keySpec);
	}

	/**
	 * Unknown numbers throw IllegalArgumentException, which callers report as RESULT_FAIL_KEY_DATA
	 * rather than as an algorithm error.
	 */
	private static Signature signatureFor(int algorithm) throws NoSuchAlgorithmException {
		final String signatureAlgo;
		switch (algorithm) {
		case ALGO_SHA1_WITH_RSA: signatureAlgo = "SHA1withRSA"; break;
		case ALGO_SHA256_WITH_RSA: signatureAlgo = "SHA256withRSA"; break;
		case ALGO_MD5_WITH_RSA: signatureAlgo = "MD5withRSA"; break;
		default:
			throw new IllegalArgumentException("unknown algorithm number : " + algorithm);
		}

		return Signature.getInstance(signatureAlgo);
	}

	/**
	 * Hands the whole PEM text, armour lines included, to the X.509 CertificateFactory; only the
	 * private key is stripped out of its armour through decodePem.
	 */
	private static Certificate loadCertificate(String certificatePem) throws CertificateException {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		ByteArrayInputStream is = new ByteArrayInputStream(certificatePem.getBytes());
		return factory.generateCertificate(is);
	}

	// messages leave out the PEM text, since callers log them and it may hold a private key
	private static byte[] decodePem(String pem) {
		// Every failure here surfaces as IllegalArgumentException, including a Base64 decode of a
		// malformed body, so the single catch in sign maps them all to RESULT_FAIL_KEY_DATA.
		Matcher matcher = PEM_PATTERN.matcher(pem);
		if (! matcher.find()) {
			throw new IllegalArgumentException("find() failed");
		}

		String body;
		try {
			body = matcher.group(1);
		} catch (IllegalStateException e) {
			throw new IllegalArgumentException(e.toString());
		}
		if (body == null) {
			throw new IllegalArgumentException("group() failed");
		}

		return Base64.decode(body, Base64.DEFAULT);
	}

    @Keep
	public static int sign(
            String privateKeyPem,
            byte[] src,
            int algorithm,
            OutputStream dst
            ) {
		// Null key, data or stream all fall through with this starting code.
		int result = RESULT_FAIL_KEY_DATA;
		if (privateKeyPem == null) {
			LogFacade.error(sourceFile, "sign() private key null");
		} else if (src == null) {
			LogFacade.error(sourceFile, "sign() data null");
		} else if (dst == null) {
			LogFacade.error(sourceFile, "sign() output stream null");
		} else {
			try {
				Signature signature;
				signature = signatureFor(algorithm);
				signature.initSign(loadPrivateKey(privateKeyPem));

				signature.update(src);
				byte[] sign = signature.sign();

				// NO_WRAP gives one line of Base64 with no line breaks, which verify decodes back
				// with Base64.DEFAULT.
				dst.write(Base64.encode(sign, Base64.NO_WRAP));
				result = RESULT_OK;
			} catch (IllegalArgumentException e) {
				LogFacade.error(sourceFile, e.toString());
			} catch (NoSuchAlgorithmException e) {
				LogFacade.error(sourceFile, e.toString());
				result = RESULT_FAILED;
			} catch (InvalidKeyException e) {
				LogFacade.error(sourceFile, e.toString());
				result = RESULT_FAILED;
			} catch (InvalidKeySpecException e) {
				LogFacade.error(sourceFile, e.toString());
				result = RESULT_FAILED;
			} catch (SignatureException e) {
				LogFacade.error(sourceFile, e.toString());
				result = RESULT_FAILED;
			} catch (IOException e) {
				LogFacade.error(sourceFile, e.toString());
				result = RESULT_FAILED;
			}
		}
		return result;
	}

    @Keep
	public static int verify(
            String certificatePem,
            String base64Sign,
            byte[] src,
            int algorithm
            ) {
		// Same default as sign for null inputs and IllegalArgumentException, which here also
		// covers a signature string that is not valid Base64.
		int result = RESULT_FAIL_KEY_DATA;
		if (certificatePem == null) {
			LogFacade.error(sourceFile, "verify() certificate null");
		} else if (base64Sign == null) {
			LogFacade.error(sourceFile, "verify() signature null");
		} else if (src == null) {
			LogFacade.error(sourceFile, "verify() data null");
		} else {
			try {
				Signature verifier;
				verifier = signatureFor(algorithm);
				verifier.initVerify(loadCertificate(certificatePem));

				verifier.update(src);
				boolean isMatched = verifier.verify(Base64.decode(base64Sign, Base64.DEFAULT));
				if (isMatched) {
					result = RESULT_OK;
				} else {
					// A well-formed but non-matching signature gets its own code, kept apart from
					// RESULT_FAILED for errors.
					result = RESULT_VERIFY_FAILED;
				}
			} catch (IllegalArgumentException e) {
				LogFacade.error(sourceFile, e.toString());
			} catch (SignatureException e) {
				LogFacade.error(sourceFile, e.toString());
				result = RESULT_FAILED;
			} catch (NoSuchAlgorithmException e) {
				LogFacade.error(sourceFile, e.toString());
				result = RESULT_FAILED;
			} catch (InvalidKeyException e) {
				LogFacade.error(sourceFile, e.toString());
				result = RESULT_FAILED;
			} catch (CertificateException e) {
				LogFacade.error(sourceFile, e.toString());
				result = RESULT_FAILED;
			}
		}
		return result;
	}

	// algorithm numbers accepted by sign / verify
	private static final int ALGO_SHA1_WITH_RSA = 0;
	private static final int ALGO_SHA256_WITH_RSA = 1;
	private static final int ALGO_MD5_WITH_RSA = 2;

	/**
	 * Status codes returned by sign and verify; 0 is success.
	 */
	private static final int RESULT_OK = 0x00000000;
	private static final int RESULT_FAIL_KEY_DATA = 0x0C010105;
	private static final int RESULT_FAILED = 0x0C010109;
	private static final int RESULT_VERIFY_FAILED = 0x0C01010D;

}
