/*
 * Encrypts and decrypts byte arrays with AES in ECB mode with PKCS5 padding, rebuilding the key
 * from raw bytes on each call.
 */
package jp.co.obnonix.DeltaApp;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DeltaCipher {

	// 利用する暗号通信アルゴリズム.
	private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

	// AESで利用する鍵の長さ(16バイト)
	private static final int KEY_LENGTH_BYTES = 16;

	// 暗号化用の鍵を生成する.
	public static Key getKey( byte[] rawKeyBytes ) {
		// Copies at most 16 bytes and zero-fills the rest, so a 20-byte input loses its last 4
		// bytes and a 5-byte input gains 11 zeros; a null input throws at rawKeyBytes.length.
		byte[] keyByte = new byte[KEY_LENGTH_BYTES];
		for( int i = 0; i < KEY_LENGTH_BYTES; i++ ) {
			if( i < rawKeyBytes.length ) {
				keyByte[i] = rawKeyBytes[i];
			} else {
				keyByte[i] = 0;
			}
		}
		Key key = new SecretKeySpec( keyByte, "AES" );
		return key;
	}

	// 暗号化.
	public static byte[] encrypt( byte[] content, byte[] rawKeyBytes ) throws GeneralSecurityException {
		Key key = getKey( rawKeyBytes );
		Cipher cipher = Cipher.getInstance( ALGORITHM );
		cipher.init( Cipher.ENCRYPT_MODE, key );
		// Padding rounds the output up to the next multiple of 16, so 20 bytes of content give 32
		// bytes, and so do 16.
		return cipher.doFinal( content );
	}

	// 復号.
	public static byte[] decrypt( byte[] codetext, byte[] rawKeyBytes ) throws GeneralSecurityException {
		Key key = getKey( rawKeyBytes );
		Cipher cipher = Cipher.getInstance( ALGORITHM );
		cipher.init( Cipher.DECRYPT_MODE, key );
		return cipher.doFinal( codetext );
	}
}
