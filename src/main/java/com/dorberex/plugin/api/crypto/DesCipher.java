/*
 * Two-key triple DES in ECB mode with zero padding, built from single-DES encrypt and decrypt
 * steps, whose failures come back as null rather than as exceptions.
 */
package com.dorberex.plugin.api.crypto;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipher {
	private static final String TAG = DesCipher.class.getSimpleName();
	
	private static DesCipher INSTANCE=new DesCipher();
	
	private DesCipher(){
	
	}
	
	public static DesCipher getInstance(){
		return INSTANCE;
	}
	

	/**
	 * Requires a 16-byte key, split into K1 (bytes 0-7) and K2 (bytes 8-15), and runs encrypt with
	 * K1, decrypt with K2, encrypt with K1; any other key length returns null. A null from one
	 * step makes the next step fail inside its try and return null, so a failure at any step
	 * yields null.
	 */
	public static byte[] tripleDesEncrypt(byte[] src, byte[] key) {
		if (key.length != 16)
			return null;
		byte[] key1 = new byte[8];
		byte[] key2 = new byte[8];
		System.arraycopy(key, 0, key1, 0, 8);
		System.arraycopy(key, 8, key2, 0, 8);
		byte[] buf = desEncrypt(src, key1);
		buf = desDecrypt(buf, key2);
		buf = desEncrypt(buf, key1);
		return buf;
	}


	private static byte[] desEncrypt(byte[] originalBuf, byte[] desKey) {
		try {
			int len = originalBuf.length;
			// Zero-pads to the next multiple of 8 (13 bytes become 16), because NoPadding rejects
			// partial blocks.
			if (len % 8 > 0) {
				byte[] newBuf = new byte[(len / 8 + 1) * 8];
				System.arraycopy(originalBuf, 0, newBuf, 0, len);
				originalBuf = newBuf;
			}
			SecureRandom sr = new SecureRandom();
			DESKeySpec dks = new DESKeySpec(desKey);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(dks);
			// ECB uses no IV, so the same key and input always give the same output, which the key
			// comparison in SignatureVerifier depends on.
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, sr);
			return cipher.doFinal(originalBuf);
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/**
	 * 使用Des key解密字节数组
	 * 
	 * @param originalBuf
	 *            字节数组
	 * @param desKey
	 *            Des key
	 * @return 字节数组
	 */
	private static byte[] desDecrypt(byte[] originalBuf, byte[] desKey) {
		try {
			int len = originalBuf.length;
			// Uses the same zero padding as desEncrypt, so a ciphertext whose length is not a
			// multiple of 8 is extended before decryption.
			if (len % 8 > 0) {
				byte[] newBuf = new byte[(len / 8 + 1) * 8];
				System.arraycopy(originalBuf, 0, newBuf, 0, len);
				originalBuf = newBuf;
			}
			SecureRandom sr = new SecureRandom();
			DESKeySpec dks = new DESKeySpec(desKey);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, sr);
			return cipher.doFinal(originalBuf);
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	

}
