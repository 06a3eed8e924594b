/*
 * Checks the crypto helpers against fixed answers: MD5 both by string and by bytes, triple DES,
 * and Base64Encoder. Base64Encoder must match java.util.Base64 once each character is mapped
 * through the encoder's private table.
 */
package com.dorberex.plugin.api.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.Base64;

import org.junit.Test;

public class CryptoTest {

	@Test
	public void md5MatchesRfc1321() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5(StringBytes.toBytes("abc")));
	}

	@Test
	public void tripleDesWithEqualHalvesIsSingleDes() {
		byte[] key = hex("133457799bbcdff1133457799bbcdff1");
		// With equal key halves, encrypt-decrypt-encrypt cancels out to a single DES encryption
		// under that half.
		assertArrayEquals(hex("85e813540f0ab405"), DesCipher.tripleDesEncrypt(hex("0123456789abcdef"), key));
		// An 8-byte key gets null from tripleDesEncrypt instead of a block.
		assertNull(DesCipher.tripleDesEncrypt(hex("0123456789abcdef"), hex("133457799bbcdff1")));
	}

	@Test
	public void base64UsesItsOwnTable() throws Exception {
		Field field = Base64Encoder.class.getDeclaredField("ENCODE_TABLE");
		field.setAccessible(true);
		byte[] table = (byte[]) field.get(null);
		String standard = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		// three, four and five bytes: none, one and two left over after the groups of three
		for (String source : new String[] { "f0a1b2", "f0a1b2c3", "f0a1b2c3d4" }) {
			StringBuilder expected = new StringBuilder();
			for (char c : Base64.getEncoder().encodeToString(hex(source)).toCharArray()) {
				// Each standard character is swapped for the table entry at its standard index,
				// while '=' padding is kept, so only the alphabet may differ.
				expected.append(c == '=' ? c : (char) table[standard.indexOf(c)]);
			}
			assertEquals(expected.toString(), new String(Base64Encoder.encode(hex(source))));
		}
	}

	private static byte[] hex(String s) {
		// The "10" prefix keeps leading zero bytes and the sign: "0aff" gives 10 0a ff, and the
		// last two bytes, 0a ff, are copied out.
		byte[] b = new BigInteger("10" + s, 16).toByteArray();
		byte[] out = new byte[s.length() / 2];
		System.arraycopy(b, b.length - out.length, out, 0, out.length);
		return out;
	}
}
