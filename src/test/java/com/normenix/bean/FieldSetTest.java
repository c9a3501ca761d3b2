/*
 * Checks FieldSet's key scheme for dependent options. mergeKey joins a field name with up to two
 * driving field and value pairs into one key, and splitKey gives the five parts back.
 */
package com.normenix.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FieldSetTest {

	@Test
	public void combinedKeysOfDependentOptionsSplitIntoTheirFiveParts() {
		// A pair whose value is null or whose field name is empty is dropped, so here the result
		// is the bare name, a simple key.
		assertEquals("city", FieldSet.mergeKey("city", "country", null, "", "x"));
		assertTrue(FieldSet.isSimpleKey("city"));

		// An empty value still keeps its pair, unlike an empty field name.
		String both = FieldSet.mergeKey("city", "country", "FR", "region", "");
		assertTrue(FieldSet.isCombinedKey(both));
		assertArrayEquals(new String[] {"city", "country", "FR", "region", ""}, FieldSet.splitKey(both));
		// A dropped first pair comes back as two nulls in its slots, while the second pair keeps
		// its place.
		assertArrayEquals(new String[] {"city", null, null, "region", "North"},
				FieldSet.splitKey(FieldSet.mergeKey("city", null, null, "region", "North")));
		// A simple key splits into the name followed by four nulls.
		assertArrayEquals(new String[] {"city", null, null, null, null}, FieldSet.splitKey("city"));
		assertEquals("city", FieldSet.getCombinedKeyFieldName(both));
		// Only a combined key yields a field name here, and a simple key gives null.
		assertNull(FieldSet.getCombinedKeyFieldName("city"));
	}
}
