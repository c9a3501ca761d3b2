/*
 * Checks CollectionUtil.clone copying a list or a map into an empty target.
 */
package com.normenix.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CollectionUtilTest {

	@Test
	public void shallowFallBackCopiesEachElementOnce() {
		List source = new ArrayList(Arrays.asList(new Object[] {new String[] {"open"}, "closed"}));
		List copy = new ArrayList();
		CollectionUtil.clone(source, copy);
		// List equality compares elements with equals, and arrays compare by identity, so this
		// passes only if the copy holds the same array object and each element just once.
		assertEquals(source, copy);
	}

	@Test
	public void nullValuesAreCopied() {
		Map sourceMap = new HashMap();
		sourceMap.put("owner", null);
		sourceMap.put("states", new String[] {"open"});
		Map copyMap = new HashMap();
		CollectionUtil.clone(sourceMap, copyMap);
		// Only the keys are compared, so the entry whose value is null must still appear in the
		// copy.
		assertEquals(sourceMap.keySet(), copyMap.keySet());

		List source = new ArrayList(Arrays.asList(new Object[] {new String[] {"open"}, null}));
		List copy = new ArrayList();
		CollectionUtil.clone(source, copy);
		// A null element is kept, so both elements end up in the copy.
		assertEquals(2, copy.size());
	}
}
