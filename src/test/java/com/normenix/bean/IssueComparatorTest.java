/*
 * Sorts four issues with IssueComparator in two modes and reads the resulting id order back as a
 * string.
 */
package com.normenix.bean;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class IssueComparatorTest {

	/**
	 * Arrays.sort works in place, so each call starts from the order the previous call left.
	 */
	private static String sorted(Issue[] issues, int mode) {
		Arrays.sort(issues, new IssueComparator(null, mode, null));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < issues.length; i++)
			sb.append(issues[i].getId());
		return sb.toString();
	}

	@Test
	public void idsAscendAndDatesPutTheNewestFirstWithTiesByHigherId() {
		long[] modified = {100, 300, 100, 200};
		Issue[] issues = new Issue[modified.length];
		for (int i = 0; i < issues.length; i++) {
			issues[i] = new Issue((Project) null);
			issues[i].setId(i + 1);
			issues[i].setLastModified(modified[i]);
		}
		// Mode 3 puts the newest modification first: 300 (id 2), then 200 (id 4), then the tie at
		// 100 goes to the higher id, 3 before 1.
		assertEquals("2431", sorted(issues, 3));
		// Mode 0 orders by ascending id, whatever order the array arrived in.
		assertEquals("1234", sorted(issues, 0));
	}
}
