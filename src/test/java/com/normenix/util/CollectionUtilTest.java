package com.normenix.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CollectionUtilTest {

	@Test
	public void shallowFallBackCopiesEachElementOnce() {
		List source = new ArrayList(Arrays.asList(new Object[] {new String[] {"open"}, "closed"}));
		List copy = new ArrayList();
		CollectionUtil.clone(source, copy);
		assertEquals(source, copy);
	}
}
