/*
 * Checks that Access.clone copies roles and group codes into an independent object, that clearing
 * the set from getStandaloneGroups leaves the access unchanged, and that remove drops a user's
 * roles and a group.
 */
package com.normenix.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class AccessTest {

	@Test
	public void cloneCopiesRolesAndGroupCodesAndRemoveDropsThem() {
		Access access = new Access(null);
		access.put("alice", Access.CODE_EDIT);
		access.setRole("alice", "dev", null);
		access.setAccessCodeOfGroup("testers", Access.CODE_SUBMIT);

		Access copy = new Access(null);
		copy.clone(access);
		copy.setRole("alice", "qa", null);
		assertEquals(Collections.singleton("dev"), access.getRole("alice"));
		// The copy holds the cloned dev role plus the added qa role, while the original keeps only
		// dev.
		assertEquals(2, copy.getRoleMap("alice").size());
		assertEquals(Access.CODE_SUBMIT, copy.getAccessCodeOfGroup("testers"));

		copy.getStandaloneGroups().clear();
		assertEquals(Collections.singleton("testers"), copy.getStandaloneGroups());

		copy.remove("alice");
		copy.remove("testers");
		assertNull(copy.getRoleMap("alice"));
		assertTrue(copy.getStandaloneGroups().isEmpty());
		assertEquals(Collections.singleton("dev"), access.getRoleMap("alice").keySet());
	}
}
