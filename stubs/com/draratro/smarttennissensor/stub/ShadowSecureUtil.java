// Stand-in for the native library key_jni (the natives of util/SecureUtil): key derivation,
// keyed hash and encryption done in Java with javax.crypto.
package com.draratro.smarttennissensor.stub;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.draratro.smarttennissensor.util.SecureUtil", isInAndroidSdk = false)
public class ShadowSecureUtil {

    /** Fills common_key with the SHA-256 digest of the key parameters the caller gives. */
    @Implementation
    protected static int Init(int[] keys, byte[] common_key) {
        try {
            ByteBuffer buffer = ByteBuffer.allocate(keys.length * 4);
            for (int key : keys) {
                buffer.putInt(key);
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(buffer.array());
            System.arraycopy(digest, 0, common_key, 0, Math.min(digest.length, common_key.length));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** private_key = HMAC-SHA256(common_key, data). */
    @Implementation
    protected static int HMAC(byte[] data, byte[] common_key, byte[] private_key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(common_key, "HmacSHA256"));
            byte[] hash = mac.doFinal(data);
            System.arraycopy(hash, 0, private_key, 0, Math.min(hash.length, private_key.length));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** AES in CTR mode, so the output has the length of the input. */
    @Implementation
    protected static int Encrypt(byte[] data, byte[] private_key_aes, byte[] private_key_iv, byte[] encrypted_data) {
        return crypt(Cipher.ENCRYPT_MODE, data, private_key_aes, private_key_iv, encrypted_data);
    }

    @Implementation
    protected static int Decrypt(byte[] data, byte[] private_key_aes, byte[] private_key_iv, byte[] decrypted_data) {
        return crypt(Cipher.DECRYPT_MODE, data, private_key_aes, private_key_iv, decrypted_data);
    }

    private static int crypt(int mode, byte[] data, byte[] key, byte[] iv, byte[] out) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] result = cipher.doFinal(data);
            System.arraycopy(result, 0, out, 0, Math.min(result.length, out.length));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
