/*
 * Checks that compress turns repetitive text into a shorter Base64 string that decompress
 * restores. It also checks that a truncated payload ends instead of looping.
 */
package com.normenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StringCompressTest {

	@Test
	public void compressedTextIsShorterAndComesBack() throws Exception {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 50; i++) {
			sb.append("issue ").append(i % 7).append(" is open; ");
		}
		String text = sb.toString();
		String packed = StringCompress.compress(text);
		assertTrue(packed.length() < text.length());
		assertEquals(text, StringCompress.decompress(packed));
	}

	@Test(timeout = 5000)
	public void truncatedDataEndsInsteadOfHanging() throws Exception {
		// compress returns Base64 text, so decoding it gives the raw bytes that are cut in half
		// here.
		byte[] packed = Base64.decode(StringCompress.compress("issue 42 is open; issue 43 is closed").getBytes());
		byte[] cut = Arrays.copyOf(packed, packed.length / 2);
		// The byte-array decompress returns an array shorter than the 36-character input.
		assertTrue(StringCompress.decompress(cut).length < 36);
	}
}
