package br.com.ralronex.core.utils;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * The encoding of configured database passwords: the password's UTF-8 bytes XORed with a fixed key
 * and written as hexadecimal.
 */
public final class Cipher {

	private static final byte[] KEY = "ralronex".getBytes(StandardCharsets.UTF_8);

	private Cipher() {
	}

	/**
	 * Null gives null.
	 */
	public static String xorDecodeHex(String hex) {
		if (hex == null) {
			return null;
		}
		// Text of odd length or holding non-hex characters throws IllegalArgumentException.
		byte[] bytes = HexFormat.of().parseHex(hex);
		for (int i = 0; i < bytes.length; i++) {
			// The key repeats every 8 bytes, so byte 8 uses KEY[0] again. XOR undoes itself, so
			// the same loop encodes.
			bytes[i] ^= KEY[i % KEY.length];
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
