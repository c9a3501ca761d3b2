/*
 * Checks getUniqueFileName, which returns a name not in the map unchanged and otherwise puts a
 * counter before the extension.
 */
package com.normenix.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FileNameEncoderTest {

	@Test
	public void duplicateNamesGetACounterBeforeTheExtension() {
		Map names = new HashMap();
		assertEquals("a.txt", FileNameEncoder.getUniqueFileName("a.txt", names));
		names.put("a.txt", "");
		for (int i = 1; i <= 9; i++) {
			names.put("a" + i + ".txt", "");
		}
		// a.txt and a1.txt to a9.txt are taken, so the counter climbs to 10.
		assertEquals("a10.txt", FileNameEncoder.getUniqueFileName("a.txt", names));
		names.put("readme", "");
		// A name without an extension gets the counter at its end.
		assertEquals("readme1", FileNameEncoder.getUniqueFileName("readme", names));
	}
}
