/*
 * Checks that the project's Base64 gives the same text as the JDK encoder, padding included, and
 * decodes that text back to the original bytes.
 */
package com.normenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Base64Test {

	@Test
	public void encodesWithStandardAlphabetAndPadding() throws Exception {
		// one, two and three trailing bytes, with bytes above 0x7f
		byte[][] inputs = { {(byte) 0xfb}, {(byte) 0xfb, (byte) 0xff}, {(byte) 0xfb, (byte) 0xff, 0x3e}, "Hello!?".getBytes() };
		for (byte[] in : inputs) {
			String expected = java.util.Base64.getEncoder().encodeToString(in);
			// encode returns bytes, which become a String with the default charset, and Base64
			// output is plain ASCII either way.
			assertEquals(expected, new String(Base64.encode(in)));
			assertArrayEquals(in, Base64.decode(expected.getBytes()));
		}
	}
}
