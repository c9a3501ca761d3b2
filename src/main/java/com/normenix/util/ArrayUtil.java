/*
 * Static helpers for String arrays: removing entries, intersecting, concatenating with or without
 * repeats, copying, comparing, membership tests, and ordering a set with preferred entries first.
 * The methods share no state and each stands alone. Several return an argument array itself rather
 * than a new one when an input is null or empty, so callers cannot assume a fresh array. Depending
 * on the method, matching goes through StringUtil.equals, StringUtil.equalsIgnoreCase or
 * String.equals.
 */
package com.normenix.util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ArrayUtil {

    /**
     * Works in two passes on a list copy. First, List.remove drops the first exact match of each
     * exclude entry. Then every remaining element that StringUtil.equalsIgnoreCase matches against
     * any exclude entry is removed. With null or empty input on either side, the original array is
     * returned, not a copy.
     */
    public static String[] remove(String[] array, String[] exclude) {

        if (array == null || array.length == 0 || exclude == null || exclude.length == 0) {
            return array;
        }

        List<String> aList = new ArrayList<String>(array.length);
        for (int i = 0; i < array.length; i++) {
            aList.add(array[i]);
        }

        for (int i = 0; i < exclude.length; i++) {
            aList.remove(exclude[i]);
        }

        // Removal goes through the iterator because removing through the list while iterating
        // would throw ConcurrentModificationException.
        for (Iterator<String> iterator = aList.iterator(); iterator.hasNext();) {
            String element = iterator.next();
            for (int i = 0; i < exclude.length; i++) {
                if (StringUtil.equalsIgnoreCase(element, exclude[i])) {
                    iterator.remove();
                    exclude[i] = element;
                    break;
                }
            }
        }

        return ((String[]) aList.toArray(new String[0]));
    }

    /**
     * Drops every element matching exclude under StringUtil.equalsIgnoreCase. If nothing matched,
     * the original array reference is returned instead of an equal copy.
     */
    public static String[] remove(String[] array, String exclude) {

        if (array == null || array.length == 0 || exclude == null) {
            return array;
        }

        List<String> aList = new ArrayList<String>(array.length);
        boolean exclusionOccurred = false;

        for (int i = 0; i < array.length; i++) {
            String element = array[i];
            if (StringUtil.equalsIgnoreCase(exclude, element)) {
                exclusionOccurred = true;
            } else {
                aList.add(element);
            }
        }

        if (!exclusionOccurred) {
            return array;
        }

        return ((String[]) aList.toArray(new String[0]));
    }

    /**
     * Keeps the entries of entryArray1 that StringUtil.equals matches in entryArray2, in
     * entryArray1 order, adding one copy per match: {"a"} with {"a","a"} yields {"a","a"}. When
     * either array is null or empty, the other is returned whole rather than an empty result.
     */
    public static String[] common(String[] entryArray1, String[] entryArray2) {
        if (entryArray1 == null || entryArray1.length == 0) {
            return entryArray2;
        }

        if (entryArray2 == null || entryArray2.length == 0) {
            return entryArray1;
        }

        List<String> aList = new ArrayList<String>(entryArray1.length);
        for (int i = 0; i < entryArray1.length; i++) {
            String element1 = entryArray1[i];
            for (int j = 0; j < entryArray2.length; j++) {
                String element2 = entryArray2[j];
                if (StringUtil.equals(element1, element2)) {
                    aList.add(element1);
                }
            }
        }

        return ((String[]) aList.toArray(new String[0]));
    }

    // Important entries found in the set come first, then the remaining set entries
    // sorted, then important entries missing from the set (limited by maxEntries).
    public static String[] sort(Set<String> entries, String[] importantEntries, int maxEntries) {
        // A null or empty set yields null, not an empty array. With entries {b,a,c},
        // importantEntries [c,x,y] and maxEntries 1, the result is [c,a,b,x].
        if (entries == null || entries.isEmpty()) {
            return null;
        }

        List<String> aList = new ArrayList<String>();
        List<String> entriesLeft = new ArrayList<String>(entries.size());
        entriesLeft.addAll(entries);
        List<String> others = null;

        if (importantEntries != null) {
            for (int i = 0; i < importantEntries.length; i++) {
                String element = importantEntries[i];
                // A found entry is removed from entriesLeft, so a repeated important entry misses
                // on its second occurrence and falls through to the missing list.
                if (element != null && entriesLeft.contains(element)) {
                    aList.add(element);
                    entriesLeft.remove(element);
                    continue;
                }

                // A maxEntries of -1 means no cap on missing important entries; 0 or any other
                // negative value keeps none of them.
                if (maxEntries == -1 || maxEntries > 0) {
                    if (element != null) {
                        if (others == null) {
                            others = new ArrayList<String>();
                        }
                        if (maxEntries == -1 || others.size() < maxEntries) {
                            others.add(element);
                        }
                    }
                }
            }
        }

        if (!entriesLeft.isEmpty()) {
            // Collator.getInstance uses the default locale, so the order of the remaining entries
            // can vary with the locale.
            Collections.sort(entriesLeft, Collator.getInstance());
            aList.addAll(entriesLeft);
        }

        if (others != null && !others.isEmpty()) {
            aList.addAll(others);
        }

        return ((String[]) aList.toArray(new String[0]));
    }

    /**
     * Concatenates in order without removing repeats. If one side is null or empty, the other
     * array itself is returned, so the result may alias an argument.
     */
    public static String[] add(String[] entryArray, String[] anotherEntryArray) {
        if (entryArray == null || entryArray.length == 0) {
            return anotherEntryArray;
        }

        if (anotherEntryArray == null || anotherEntryArray.length == 0) {
            return entryArray;
        }

        String[] combination = new String[entryArray.length + anotherEntryArray.length];
        System.arraycopy(entryArray, 0, combination, 0, entryArray.length);
        System.arraycopy(anotherEntryArray, 0, combination, entryArray.length, anotherEntryArray.length);

        return (combination);
    }

    /**
     * Repeats already inside entryArray are kept. Only entries of anotherEntryArray already in the
     * growing list (List.contains, i.e. equals) are skipped, so {a,a} plus {a,b,b} gives {a,a,b}.
     */
    public static String[] addUniques(String[] entryArray, String[] anotherEntryArray) {
        if (entryArray == null || entryArray.length == 0) {
            return anotherEntryArray;
        }

        if (anotherEntryArray == null || anotherEntryArray.length == 0) {
            return entryArray;
        }

        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < entryArray.length; i++) {
            String element = entryArray[i];
            entries.add(element);
        }

        for (int i = 0; i < anotherEntryArray.length; i++) {
            String element = anotherEntryArray[i];
            if (!entries.contains(element)) {
                entries.add(element);
            }
        }

        return ((String[]) entries.toArray(new String[0]));
    }

    /**
     * Makes a shallow copy; null or empty input is returned as is.
     */
    public static String[] clone(String[] entryArray) {
        if (entryArray == null || entryArray.length == 0) {
            return entryArray;
        }

        String[] duplicate = new String[entryArray.length];
        System.arraycopy(entryArray, 0, duplicate, 0, entryArray.length);

        return (duplicate);
    }

    /**
     * Returns null, not an empty list, for null or empty input; the raw List holds only Strings
     * here.
     */
    public static List toList(String[] entryArray) {
        if (entryArray == null || entryArray.length == 0) {
            return null;
        }

        List<String> l = new ArrayList<String>(entryArray.length);
        for (int i = 0; i < entryArray.length; i++) {
            l.add(entryArray[i]);
        }

        return (l);
    }

    /**
     * True when both are null, or when they have the same length and each position is equal under
     * StringUtil.equals; order matters.
     */
    public static boolean equals(String[] a1, String[] a2) {
        if (a1 == null && a2 == null) {
            return true;
        }

        if (a1 == null || a2 == null) {
            return false;
        }

        if (a1.length != a2.length) {
            return false;
        }

        for (int i = 0; i < a1.length; i++) {
            if (!StringUtil.equals(a1[i], a2[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Uses entry.equals, so matching is case-sensitive and a null entry is never found, while null
     * elements in the array do not throw.
     */
    public static boolean contains(String[] entryArray, String entry) {
        if (entryArray == null || entry == null) {
            return false;
        }

        for (int i = 0; i < entryArray.length; i++) {
            if (entry.equals(entryArray[i])) {
                return true;
            }
        }

        return false;
    }
}
