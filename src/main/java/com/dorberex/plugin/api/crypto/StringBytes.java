/*
 * Gives a string's bytes in the platform default charset, which may differ between hosts.
 */
package com.dorberex.plugin.api.crypto;

public final class StringBytes {
	public static byte[] toBytes(String s) {
		return s.getBytes();
	}
}
