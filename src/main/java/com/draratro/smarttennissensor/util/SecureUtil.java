package com.draratro.smarttennissensor.util;

import android.content.Context;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Encrypts and decrypts values with a personal key derived by HMAC from the seed and a natively
 * built common key, and Base64-wraps the ciphertext.
 */
public class SecureUtil {
	// ----- static field ------------------------------------------------------------------------
	/** log tag */
	private static final String TAG = "SecureUtil";
	/** デバグ出力を行うか */
	private static final Boolean DEBUG = false;
	/** 暗号化時に先頭に追加する文字列(複合化時に削除するため) */
	private static final String PADDING_STR = "1234567890ABCDEF";
	/** 共通鍵のバイト長 */
	private static final int COMMON_KEY_LENGTH = 32;
	/** 個人鍵のバイト長 */
	private static final int PERSONAL_KEY_LENGTH = 32;

	// ----- instance field ----------------------------------------------------------------------

	/** バージョン情報 */
	private final String mVersion;
	/** ユーザ識別情報(NGID) */
	private final String mSeed;
	/** 暗号化・複合化時に使用される個人鍵 (データが格納されている場合のみ有効) */
	private byte[] mPrivateKey = null;

	// ----- static methods ----------------------------------------------------------------------
	static {
		// The native key library must be loaded before any of the native methods below are called.
		System.loadLibrary( "key_jni" ); // $NON-NLS-1$
	}

	private static native int Init(
			int[] keys,
			byte[] common_key );

	private static native int HMAC(
			byte[] data,
			byte[] common_key,
			byte[] private_key );

	private static native int Encrypt(
			byte[] data,
			byte[] private_key_aes,
			byte[] private_key_iv,
			byte[] encrypted_data );

	private static native int Decrypt(
			byte[] data,
			byte[] private_key_aes,
			byte[] private_key_iv,
			byte[] decrypted_data );

	// ----- package scope methods ---------------------------------------------------------------
	SecureUtil( String version, String seedValue ) {
		mVersion = version;
		mSeed = seedValue;
	}

	private void test( Context context ) {
		String str = "あいうえおかきくけこさしすせそたつちてと"; //$NON-NLS-1$
		String encrypted = this.encryptString(
				context,
				str );
		byte[] decrypted = decrypt(
				context,
				encrypted );

		AppLogger.logDebug( "SecureUtil", "encrypt:" + encrypted
				+ " decrypt:" + new String( decrypted ) );
	}

	/**
	 * get version.
	 *
	 * @return version.
	 */
	public String getVersion() {
		return mVersion;
	}

	// ----- private methods ---------------------------------------------------------------------
	private synchronized void keyInit( Context context ) {

		AppLogger.logDebug( TAG, "called keyInit" ); //$NON-NLS-1$

		// step1. create common_key
		int[] baseKey = { 0, 0, 0, 0, 0 }; // placeholder key parameters
		byte[] commonKey = new byte[COMMON_KEY_LENGTH];
		Init(
				baseKey,
				commonKey );

		// DEBUG is false, so key material is never logged as the code stands.
		if( DEBUG ){
			int i;
			String key = new String( "Common Key:" ); //$NON-NLS-1$
			for( i = 0; i < COMMON_KEY_LENGTH; i++ ){
				key += String.format(
						"%02x", //$NON-NLS-1$
						commonKey[i] );
			}
			AppLogger.logDebug(
					TAG,
					key ); //$NON-NLS-1$
		}

		if( mSeed != null ){
			// step2. create personal key.
			mPrivateKey = new byte[PERSONAL_KEY_LENGTH];
			int ret = HMAC(
					mSeed.getBytes(),
					commonKey,
					mPrivateKey );
			if( ret == 0 ){
				if( DEBUG ){
					AppLogger.logDebug(
							TAG,
							"NGID Main Account:" + mSeed ); //$NON-NLS-1$
					int i;
					String key = new String( "Personal Key:" ); //$NON-NLS-1$
					for( i = 0; i < PERSONAL_KEY_LENGTH; i++ ){
						key += String.format(
								"%02x", //$NON-NLS-1$
								mPrivateKey[i] );
					}
					AppLogger.logDebug(
							TAG,
							key ); //$NON-NLS-1$
				}
			}else{
				mPrivateKey = null;
			}
		}else{
			mPrivateKey = null;
		}
	}

	/**
	 * encryption.
	 *
	 * @param data target of encryption.
	 * @return encrypted data. if data is invalid, null will be returned.
	 */
	private synchronized String encryptAndBase64Enc( Context context, byte[] data ) {

		String ret = null;

		if( data != null ){

			if( mPrivateKey == null ){
				keyInit( context );
			}

			if( mPrivateKey != null ){
				// add meta data to data.
				int lenOfData = data.length;
				int lenOfAddData = PADDING_STR.getBytes().length;
				byte[] target = new byte[lenOfAddData + lenOfData];
				System.arraycopy( PADDING_STR.getBytes(),
						0,
						target,
						0,
						lenOfAddData );
				System.arraycopy( data,
						0,
						target,
						lenOfAddData,
						lenOfData );

				// The output buffer is the same length as the input, so the native Encrypt must
				// not grow the data.
				byte[] encryptedData = new byte[lenOfAddData + lenOfData];
				// The first half of the 32-byte key is passed as the AES key and the second half
				// as the IV.
				Encrypt( target,
						Arrays.copyOfRange(
								mPrivateKey,
								0,
								mPrivateKey.length / 2 ),
						Arrays.copyOfRange(
								mPrivateKey,
								mPrivateKey.length / 2,
								mPrivateKey.length ),
						encryptedData );

				// Base64.DEFAULT inserts line breaks in long output; decrypt uses the same flag so
				// both sides agree.
				ret = Base64.encodeToString(
						encryptedData,
						Base64.DEFAULT );
			}else{
				String error = "personal key not found.";
				AppLogger.logError(
						TAG,
						error );
			}
		}
		return ret;
	}

	// ----- public methods ----------------------------------------------------------------------

	/**
	 * encrypt float value.
	 *
	 * @param value target of encryption
	 * @return encrypted value. if value is invalid, null will be returned.
	 */
	public synchronized String encryptFloat( Context context, float value ) {

		ByteBuffer buffer = ByteBuffer.allocate( 4 );
		buffer.putFloat( value );

		return encryptAndBase64Enc(context, buffer.array() );
	}

	/**
	 * encrypt int value.
	 *
	 * @param value target of encryption
	 * @return encrypted value. if value is invalid, null will be returned.
	 */
	public synchronized String encryptInt( Context context, int value ) {

		ByteBuffer buffer = ByteBuffer.allocate( Integer.SIZE / Byte.SIZE );
		buffer.putInt( value );

		return encryptAndBase64Enc(context, buffer.array() );
	}

	/**
	 * encrypt string value.
	 *
	 * @param value target of encryption
	 * @return encrypted value. if value is invalid, null will be returned.
	 */
	public synchronized String encryptString( Context context, String value ) {

		// getBytes uses the platform default charset, and decryptString decodes with the same
		// default.
		byte[] data = value.getBytes();
		return encryptAndBase64Enc(context, data );
	}

	/**
	 * decrypt data that has encrypted.
	 *
	 * @param data target of decryption.
	 * @return decrypted data. If data is invalid, null will be returned.
	 */
	public synchronized byte[] decrypt( Context context, String data ) {
		byte[] returnData = null;

		// Null or empty input returns null without deriving a key.
		if( data != null && !data.isEmpty() ){
			if( mPrivateKey == null ){
				keyInit( context );
			}

			if( mPrivateKey != null ){
				byte[] base64Decoded = Base64.decode(
						data,
						Base64.DEFAULT );

				byte[] decryptedData = new byte[base64Decoded.length];
				Decrypt( base64Decoded,
						Arrays.copyOfRange(
								mPrivateKey,
								0,
								mPrivateKey.length / 2 ),
						Arrays.copyOfRange(
								mPrivateKey,
								mPrivateKey.length / 2,
								mPrivateKey.length ),
						decryptedData );

				// remove meta data from encryptedData to get original data.
				int addDataLen = PADDING_STR.getBytes().length;
				int encryptedDataLen = decryptedData.length;
				// Output of 16 bytes or fewer holds no payload beyond the prefix and yields null;
				// the prefix content itself is not checked.
				if( encryptedDataLen > addDataLen ){
					returnData = Arrays.copyOfRange(
							decryptedData,
							addDataLen,
							encryptedDataLen );
				}else{
					String error = "invalid data.";
					AppLogger.logError(
							TAG,
							error );
				}
			}else{
				String error = "personal key not found.";
				AppLogger.logError(
						TAG,
						error );
			}
		}

		return returnData;
	}

	/**
	 * decrypt string data that has encrypted.
	 *
	 * @param data target of decryption.
	 * @return decrypted string value. If data is invalid, null will be returned.
	 */
	public synchronized String decryptString( Context context, String data ) {

		String returnStr = null;

		byte[] decryptedData = decrypt(
				context,
				data );
		if( decryptedData != null ){
			returnStr = new String( decryptedData );
		}

		return returnStr;
	}

	/**
	 * decrypt int data that has encrypted.
	 *
	 * @param data target of decryption.
	 * @return decrypted int value. If data is invalid, 0 will be returned.
	 */
	public synchronized int decryptInt( Context context, String data ) {
		int returnInt = 0;

		byte[] decryptedData = decrypt(
				context,
				data );

		// Only exactly 4 decrypted bytes are accepted; any other length returns 0, which cannot be
		// told apart from an encrypted 0.
		if( decryptedData != null && decryptedData.length == (Integer.SIZE / Byte.SIZE) ){
			ByteBuffer buffer = ByteBuffer.wrap(
					decryptedData,
					decryptedData.length - (Integer.SIZE / Byte.SIZE),
					decryptedData.length );
			returnInt = buffer.getInt();
		}

		return returnInt;
	}

	/**
	 * decrypt float data that has encrypted.
	 *
	 * @param data target of decryption.
	 * @return decrypted float value. If data is invalid, 0 will be returned.
	 */
	public synchronized float decryptFloat( Context context, String data ) {
		float returnFloat = 0;

		byte[] decryptedData = decrypt(
				context,
				data );

		// Same rule as decryptInt: anything but 4 bytes returns 0.0f.
		if( decryptedData != null && decryptedData.length == (Float.SIZE / Byte.SIZE) ){
			ByteBuffer buffer = ByteBuffer.wrap(
					decryptedData,
					decryptedData.length - (Float.SIZE / Byte.SIZE),
					decryptedData.length );
			returnFloat = buffer.getFloat();
		}

		return returnFloat;
	}
}
