/*
 * Pairs a display label with a sort key and orders entries by that key through the default
 * locale's Collator, so entries sort by locale-aware text rather than raw char values; the static
 * accessors read either value back from a given entry.
 */
package com.normenix.util;

import java.text.Collator;

class CollatedEntry implements Comparable {

    public CollatedEntry(SortedField sortedField, String label2, String field) {
        owner = sortedField;
        this.label = label2;
        this.sortKey = field;
    }

    /**
     * Entries with a null sort key sort after every non-null key and tie with each other, so keys
     * "b", null, "a" sort as "a", "b", null; Collator.getInstance() is called again on every
     * comparison.
     */
    public int compareTo(Object obj) {
        CollatedEntry oo = (CollatedEntry) obj;
        if (sortKey == null && oo.sortKey != null)
            return 1;
        if (sortKey == null && oo.sortKey == null)
            return 0;
        if (sortKey != null && oo.sortKey == null)
            return -1;
        else
            return Collator.getInstance().compare(sortKey, oo.sortKey);
    }

    static String getLabel(CollatedEntry entry) {
        return entry.label;
    }

    static String getSortKey(CollatedEntry entry) {
        return entry.sortKey;
    }

    private final SortedField owner;

    private String label;

    private String sortKey;
}
