/*
 * Checks the values Project.Edition reports when no license is present: the two numeric limits,
 * and every listed feature flag switched off.
 */
package com.normenix.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class EditionTest {

	@Test
	public void withoutLicenceTheUnlicensedLimitsApply() {
		assertEquals(5, Project.Edition.num5());
		assertEquals(99, Project.Edition.num99());
		assertFalse(Project.Edition.ldap());
		assertFalse(Project.Edition.screenshot());
		assertFalse(Project.Edition.reminder());
		assertFalse(Project.Edition.typable());
		assertFalse(Project.Edition.userstatus());
	}
}
