package com.normenix.security.internal;

import java.util.HexFormat;

public final class ByteHex {

	/** Converts hexadecimal text to its bytes. */
	public static byte[] convert(String hex) {
		return HexFormat.of().parseHex(hex);
	}
}
