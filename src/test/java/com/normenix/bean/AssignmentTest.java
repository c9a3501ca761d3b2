/*
 * Checks that removing a user clears both its one-key and two-key assignments while entries
 * assigned to another user stay.
 */
package com.normenix.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AssignmentTest {

	@Test
	public void removeDropsOnlyTheEntriesAssignedToTheUser() {
		Assignment assignment = new Assignment(null);
		assignment.put("bug", "alice");
		assignment.put("ui", "web", "alice");
		assignment.put("ui", "mobile", "bob");

		assignment.remove("alice");

		assertNull(assignment.get("bug"));
		assertNull(assignment.get("ui", "web"));
		assertEquals("bob", assignment.get("ui", "mobile"));
	}
}
