/*
 * Checks SanityChecker's project id rule: letters, digits and underscore only, at most 17
 * characters.
 */
package com.normenix.persistence;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SanityCheckerTest {

	@Test
	public void projectIdTakesLettersDigitsAndUnderscoreUpTo17Characters() {
		SanityChecker checker = new SanityChecker();
		assertTrue(checker.isOK("Web_Shop2"));
		assertTrue(checker.isOK("abcdefghijklmnopq"));
		// 17 characters pass and 18 fail, which sets the length limit exactly.
		assertFalse(checker.isOK("abcdefghijklmnopqr"));
		assertFalse(checker.isOK((String) null));
		assertFalse(checker.isOK("web-shop"));
		assertFalse(checker.isOK("web shop"));
		// Digits alone are refused, as are null, a hyphen and a space.
		assertFalse(checker.isOK("12345"));
	}
}
