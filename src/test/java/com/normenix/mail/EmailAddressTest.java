/*
 * Checks how EmailAddress splits a display name from an angle-bracketed address, and its lenient
 * string equality.
 */
package com.normenix.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EmailAddressTest {

	@Test
	public void nameAndAddressAreSplit() {
		// A quoted name keeps its comma but loses the quotes, and user and domain split at the
		// at-sign.
		EmailAddress a = new EmailAddress("\"Doe, Jane\" <jane@mail.example.com>");
		assertEquals("Doe, Jane", a.getName());
		assertEquals("jane@mail.example.com", a.getAddress());
		assertEquals("jane", a.getUser());
		assertEquals("mail.example.com", a.getDomain());
		// An unquoted name before the brackets is taken whole.
		assertEquals("Jane Doe", new EmailAddress("Jane Doe <jd@example.com>").getName());
	}

	@Test
	public void sameUserOnASubdomainIsTheSameAddress() {
		EmailAddress a = new EmailAddress("jane@mail.example.com");
		// equals takes a plain string and ignores case in the user part. An address on a subdomain
		// matches the same user on the parent domain, but another user or an unrelated domain does
		// not.
		assertTrue(a.equals("JANE@example.com"));
		assertFalse(a.equals("john@example.com"));
		assertFalse(a.equals("jane@other.com"));
	}
}
