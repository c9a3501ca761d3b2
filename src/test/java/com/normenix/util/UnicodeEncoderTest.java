/*
 * Checks that UnicodeEncoder escapes non-ASCII as backslash-u plus the hex code point and drops an
 * unpaired surrogate at either end.
 */
package com.normenix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnicodeEncoderTest {

	@Test
	public void unpairedSurrogateIsNotCarriedIntoTheNextCall() {
		// The surrogate pair is combined into one code point, 1f600.
		assertEquals("caf\\u00e9 \\u1f600", UnicodeEncoder.encode("caf\u00e9 \uD83D\uDE00"));
		assertEquals("x", UnicodeEncoder.encode("x\uD83D"));
		assertEquals(" ok", UnicodeEncoder.encode("\uDE00 ok"));
	}
}
