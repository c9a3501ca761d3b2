/*
 * Samples PasswordGenerator output to check its length and character set, and checks that
 * getNumber returns only digits.
 */
package com.normenix.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordGeneratorTest {

	@Test
	public void passwordsArePrintableWithoutQuotingCharacters() {
		PasswordGenerator generator = new PasswordGenerator();
		// Passwords are random, so 200 draws give the character check a wide sample.
		for (int n = 0; n < 200; n++) {
			String password = generator.get();
			assertEquals(8, password.length());
			for (int i = 0; i < password.length(); i++) {
				char c = password.charAt(i);
				// Only printable ASCII above space and below DEL is allowed, minus quotes,
				// backslash, backtick, star, plus and dot.
				assertTrue(password, c > ' ' && c < 127 && "\"'*+.\\`".indexOf(c) == -1);
			}
		}
	}

	@Test
	public void numbersHaveOnlyDigits() {
		String number = new PasswordGenerator().getNumber(12);
		assertTrue(number, number.matches("[0-9]{12}"));
	}
}
