/*
 * Checks that the payment plugin package is installed, and compares a caller-supplied app key with
 * one derived from the calling app's package name and signing certificate. The derivation chains
 * SHA-1, MD5, two-key triple DES, hex packing and Base64Encoder, so changing any one step changes
 * every expected key.
 */
package com.dorberex.plugin.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dorberex.plugin.api.crypto.Base64Encoder;
import com.dorberex.plugin.api.crypto.DesCipher;
import com.dorberex.plugin.api.crypto.Md5Util;
import com.dorberex.plugin.api.crypto.StringBytes;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

class SignatureVerifier {
	private static final String TAG = SignatureVerifier.class.getSimpleName();

	/**
	 * Scans all installed packages in turn and matches the plugin package name ignoring case; an
	 * empty list returns false.
	 */
	public static boolean isPluginInstalled(Context context) {

		boolean done = false;
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			if (packs.get(i).packageName.equalsIgnoreCase("com.dorberex.posplugin")) {
				done = true;
				break;
			}
		}

		return done;
	}

	/**
	 * Derives the expected app key from the signing certificate and the
	 * package name of the given context and compares it with appkey.
	 */
	public static boolean verifyAppKey(Context context, String appkey) {

		byte[] keyBuf = null;
		byte[] keyStrA = null;
		byte[] keyStrB = null;
		String packageNameStr = null;
		// Flag 64 is PackageManager.GET_SIGNATURES, which fills the signatures array read below;
		// the first certificate of the matching package is used.
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(64);
		for (PackageInfo packageInfo : packages) {
			if (packageInfo.packageName.equals(context.getPackageName())) {
				keyBuf = packageInfo.signatures[0].toByteArray();
				break;
			}
		}
		
		packageNameStr = Md5Util.md5(context.getPackageName());
		String sha1 = sha1Hex(keyBuf);
		// md5 yields 32 hex characters, so keyRaw is 32 bytes and each half is 16 bytes, the exact
		// key length tripleDesEncrypt requires.
		String md5 = Md5Util.md5(StringBytes.toBytes(sha1));

		byte[] keyRaw = md5.getBytes();

		int middle = keyRaw.length / 2;
		byte[] a = Arrays.copyOfRange(keyRaw, 0, middle);
		byte[] b = Arrays.copyOfRange(keyRaw, middle, keyRaw.length);

		byte[] b_temp = new byte[b.length];
		// Reverses the second half, so key B holds bytes 31 down to 16 of keyRaw.
		for (int i = 0; i < b.length; i++) {
			b_temp[i] = b[b.length - i - 1];
		}

		// The input is the 32-byte hex string of the package-name MD5, a multiple of 8, so each
		// 3DES result is 32 bytes with no padding added.
		keyStrA = DesCipher.getInstance().tripleDesEncrypt(packageNameStr.getBytes(), a);
		keyStrB = DesCipher.getInstance().tripleDesEncrypt(packageNameStr.getBytes(), b_temp);

		byte[] condenseA = hexStringToBytes(keyStrA);
		byte[] condenseB = hexStringToBytes(keyStrB);
		byte[] packageName = hexStringToBytes(packageNameStr.getBytes());

		// Each 32-byte value packs to 16 bytes, giving 48 bytes here. Packing again gives 24
		// bytes, which Base64Encoder turns into 32 symbols without padding.
		byte[] temp = new byte[condenseA.length + packageName.length + condenseB.length];
		System.arraycopy(condenseA, 0, temp, 0, condenseA.length);
		System.arraycopy(packageName, 0, temp, condenseA.length, packageName.length);
		System.arraycopy(condenseB, 0, temp, condenseA.length + packageName.length, condenseB.length);

		byte[] buff = Base64Encoder.encode(hexStringToBytes(temp));

		String generatedKey = new String(buff);

		return generatedKey.equals(appkey);
	}

	// Packs hex digits two per byte; an odd trailing digit is padded with 0x0F
	private static byte[] hexStringToBytes(byte[] hexString) {
		int size = 0;
		if (hexString.length % 2 == 0) {
			size = hexString.length / 2;
		} else {
			size = (hexString.length + 1) / 2;
		}
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			// For input bytes '3','a' the result is (3 << 4) + 10 = 0x3A; for "abc" the result is
			// 0xAB, then 0xC0 + 0x0F = 0xCF.
			bytes[i] = (byte) (hexCharToValue(hexString[i * 2]) << 4);
			if (i * 2 + 1 <= hexString.length - 1) {
				bytes[i] += hexCharToValue(hexString[i * 2 + 1]);
			} else {
				bytes[i] += 0x0F;
			}
		}
		return bytes;
	}

	/**
	 * Maps '0'-'9' to 0-9 and letters of either case to 10 upward, so 'B' and 'b' both give 11;
	 * any other byte is offset by 0x30 as if it were a digit.
	 */
	private static byte hexCharToValue(byte ch) {
		if (ch >= 0x30 && ch <= 0x39) {
			return (byte) (ch - 0x30);
		} else {
			if (ch >= 0x61 && ch <= 0x7A) {
				return (byte) (ch - 0x61 + 10);
			} else if (ch >= 0x41 && ch <= 0x5A) {
				return (byte) (ch - 0x41 + 10);
			} else {
				return (byte) (ch - 0x30);
			}
		}
	}

	/**
	 * Produces 40 lowercase hex characters, two per digest byte, with a leading zero for values
	 * below 0x10. If SHA-1 is unavailable, the initial value is returned.
	 */
	private static String sha1Hex(byte[] target) {
		String sha1 = "";
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-1");
			md.update(target);
			byte[] digest = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				String tmp = Integer.toHexString(digest[i] & 0xff);
				if (tmp.length() < 2) {
					sb.append(0);
				}
				sb.append(tmp);
			}
			sha1 = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return sha1;
	}

}
