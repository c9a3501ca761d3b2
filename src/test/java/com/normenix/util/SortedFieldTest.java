/*
 * Checks that SortedField sorts its value and text arrays together by text, with a null text last.
 */
package com.normenix.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SortedFieldTest {

	@Test
	public void entriesAreSortedByLabelWithBlankLabelsLast() {
		SortedField f = new SortedField(new String[] {"3", "1", "2", "4"}, new String[] {"cherry", null, "apple", "banana"});
		// Each value follows its text, so "1", whose text is null, ends last.
		assertArrayEquals(new String[] {"2", "4", "3", "1"}, f.getValue());
		assertArrayEquals(new String[] {"apple", "banana", "cherry", null}, f.getText());
	}
}
