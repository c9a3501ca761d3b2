/*
 * Swaps the shared MailFilter's private sender rules by reflection and checks checkFrom against
 * them. The old rules are put back in finally, so other tests see the singleton unchanged.
 */
package com.normenix.mail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class MailFilterTest {

	@Test
	public void allowListAcceptsOnlyMatchingValues() throws Exception {
		MailFilter filter = MailFilter.getFilter();
		Field from = MailFilter.class.getDeclaredField("fromFilters");
		from.setAccessible(true);
		Object old = from.get(filter);
		// There are two rule rows. Under false only the sender on the listed domain passes, and
		// the sender on the other listed domain is refused under true as well.
		from.set(filter, new String[][] {{"spam.example"}, {"example.com"}});
		try {
			assertTrue(filter.checkFrom("jdoe@example.com", false));
			assertFalse(filter.checkFrom("jdoe@other.org", false));
			assertFalse(filter.checkFrom("x@spam.example", true));
		} finally {
			from.set(filter, old);
		}
	}
}
