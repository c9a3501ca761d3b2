/*
 * Checks that scanning a file whose extension is on the static blocked list throws
 * VirusScanException, even with the list in uppercase.
 */
package com.normenix.service.antivirus;

import static org.junit.Assert.fail;

import org.junit.Test;

public class VirusScanTest {

	@Test
	public void blockedExtensionIsRefusedBeforeScanning() throws Exception {
		AbstractVirusScan.setInvalidFileExtensions("EXE");
		try {
			new DefaultVirusScan().scan(new byte[] {1}, "setup.exe");
			fail("blocked extension accepted");
		} catch (VirusScanException expected) {
		}
	}
}
