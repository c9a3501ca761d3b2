/*
 * Checks the LicenseManager singleton with no licence present: it is reported missing and invalid,
 * has -1 days left and no features.
 */
package com.normenix.security.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenseManagerTest {

	@Test
	public void withoutLicenceNothingPasses() throws Exception {
		// The checks hold only while the test environment has no licence installed.
		LicenseManager lm = LicenseManager.getInstance();
		assertTrue(lm.isMissing());
		assertFalse(lm.isValid());
		assertEquals(-1, lm.daysLeft());
		assertNull(lm.getFeature("x"));
	}
}
