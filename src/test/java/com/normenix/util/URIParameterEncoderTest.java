/*
 * Checks that encode gives the URL-encoded Base64 of the value's bytes in the given charset, and
 * the umlaut and symbols exercise both steps.
 */
package com.normenix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class URIParameterEncoderTest {

	@Test
	public void valueIsBase64OfItsCharsetBytesThenUrlEncoded() throws Exception {
		String value = "Jörg>?";
		String base64 = java.util.Base64.getEncoder().encodeToString(value.getBytes("UTF-8"));
		assertEquals(java.net.URLEncoder.encode(base64, "UTF-8"), URIParameterEncoder.encode(value, "UTF-8"));
	}
}
