package com.normenix.bean;

import com.normenix.util.Field;

import java.text.Collator;
import java.util.Arrays;

public class Sorter {
    private final static Collator collator = Collator.getInstance();
    private final static char ASCENDING = 'A';
    private final static char DESCENDING = 'D';

    /**
     * Sort an array of issues by a field name.
     * 
     * @param issues the issues to sort
     * @param fieldName the name of the field to sort by
     * @return false if the issues were sorted in one of the modes 2, 3 or 4,
     *         true otherwise (also when there was nothing to sort).
     */
    public static boolean sort(Issue[] issues, String fieldName) {
	if (issues == null || issues.length < 2)
	    return true;

	Project project = Project.getInstance(issues[0].getProjectId());
	int mode = 0;
	FieldSet fieldSet = null;

	Field field = project.getField(fieldName);
	if (field != null && field.isMenuField()) {
	    mode = -1;
	    fieldSet = project.getFieldSet();
	} else {
	    mode = sortMode(fieldName);
	}
	Arrays.sort(issues, new IssueComparator(fieldName, mode, fieldSet));

	return mode != 2 && mode != 3 && mode != 4;
    }

    /**
     * Sort an array of issues by a field name in the given order.
     */
    public static void sort(Issue[] issues, String fieldName, boolean desc) {
	boolean asc = sort(issues, fieldName);
	if (asc == desc)
	    reverse(issues);
    }

    public static void reverse(Issue[] issues) {
	if (issues == null)
	    return;
	for (int i = 0, j = issues.length - 1; i < j; i++, j--) {
	    Issue issue = issues[i];
	    issues[i] = issues[j];
	    issues[j] = issue;
	}
    }

    public static char getDescAsChar(boolean desc) {
	return desc ? DESCENDING : ASCENDING;
    }

    public static String getDescAsString(boolean desc) {
	return String.valueOf(getDescAsChar(desc));
    }

    public static boolean getDescAsBoolean(String sortOrder) {
	return sortOrder != null && sortOrder.length() != 0 && sortOrder.charAt(0) == DESCENDING;
    }

    private static int sortMode(String name) {
	if (decode("").equalsIgnoreCase(name))
	    return 0;
	if (decode("").equalsIgnoreCase(name))
	    return 2;
	if (decode("").equalsIgnoreCase(name))
	    return 3;
	if (decode("").equalsIgnoreCase(name))
	    return 4;
	return 1;
    }

    public static void main(String[] args) {
	Issue[] issues = new Issue[1000];
	long now = System.currentTimeMillis();
	for (int i = 0; i < issues.length; i++) {
	    issues[i] = new Issue(decode(""));
	    issues[i].setId(i + 1);
	    issues[i].setLastModified(now + i * 10);
	    issues[i].set(decode(""), "" + i);
	}
	sort(issues, decode(""));
	sort(issues, decode(""));
	long t0 = System.currentTimeMillis();
	sort(issues, decode(""));
	long t1 = System.currentTimeMillis();
	System.out.println(decode("") + (t1 - t0));
    }

    static Collator getCollator() {
	return collator;
    }

    // Reverses the XOR scrambling of string constants
    private static String decode(String s) {
	char[] chars = s.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 36;
		break;
	    case 1:
		key = 111;
		break;
	    case 2:
		key = 109;
		break;
	    case 3:
		key = 39;
		break;
	    default:
		key = 1;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	}
	return new String(chars);
    }

}
