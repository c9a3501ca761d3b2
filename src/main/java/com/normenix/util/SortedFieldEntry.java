/*
 * Pairs a name with a value and orders such pairs by value with the default locale's Collator,
 * putting null values last. Static accessors give the package read access to name and value.
 */
package com.normenix.util;

import java.text.Collator;

/**
 * Holds one field entry.
 * 
 */
class SortedFieldEntry implements Comparable {

	private final SortedField owner;

	private String name;

	private String value;

	public SortedFieldEntry(SortedField owner, String name, String value) {
		this.owner = owner;
		this.name = name;
		this.value = value;
	}

	// entries without a value sort after those with one
	public int compareTo(Object obj) {
		SortedFieldEntry item = (SortedFieldEntry) obj;
		int ordering = 0;
		if (value == null && item.value != null) {
			ordering = 1;
		} else if (value == null) {
			// Two null values compare as equal.
			ordering = 0;
		} else if (item.value == null) {
			ordering = -1;
		} else {
			// A fresh Collator for the default locale is fetched on each call, so the order of two
			// non-null values depends on the locale.
			ordering = Collator.getInstance().compare(value,
					item.value);
		}
		return ordering;
	}

	/* package-visibility accessors */

	static String getName(SortedFieldEntry instance) {
		return instance.name;
	}

	static String getValue(SortedFieldEntry instance) {
		return instance.value;
	}

}
