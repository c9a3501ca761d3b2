/*
 * Keeps a two-level tally of counts, keyed first by an x value and then by a y value, filled
 * through setCount and read back through getCount. getXField and getYField turn the stored keys
 * into Field axes. Usernames get full names alongside; other values are handed to ArrayUtil.sort
 * with the project field's value list. Both axis methods read counts directly, so at least one
 * two-key setCount call must come first.
 */
package com.normenix.bean;

import com.normenix.util.ArrayUtil;
import com.normenix.util.Field;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SummaryReport extends Report {
    //{ xValue: {yValue: count}}
    private Map counts;

    public SummaryReport(Person person, String xName, String yName) {
	super(person, xName, yName);
    }

    public boolean isEmpty() {
	return counts == null || counts.isEmpty();
    }

    public Field getXField() {
	Map.Entry entry = null;
	String xName = getXName();
	Project project = getProject();
	// The x axis is the set of outer keys, so each x value appears once however many y cells it
	// has.
	Set names = counts.keySet();
	Field field = null;
	if (isUserField(project.getField(xName))) {
	    //        User Field
	    field = buildUserField(project, xName, names);
	} else {
	    //        Lookup Field
	    String[] sortedNames = ArrayUtil.sort(names, project.getField(
		    xName).getValue(), 0);
	    field = new Field(xName, sortedNames);
	}

	return field;
    }

    public Field getYField() {
	Map.Entry entry = null;
	String yName = getYName();
	Set xNames = new HashSet();

	Project project = getProject();
	// The y axis is the union of inner keys across every x row; rows {a:{p:1}, b:{q:2}} give p and
	// q. Null rows are skipped.
	for (Iterator iter = counts.keySet().iterator(); iter.hasNext();) {
	    String key = (String) iter.next();
	    Map subMap = (Map) counts.get(key);
	    if (subMap == null)
		continue;

	    xNames.addAll(subMap.keySet());
	}
	Field field = null;
	if (isUserField(project.getField(yName))) {
	    //        User Field
	    field = buildUserField(project, yName, xNames);
	} else {
	    //        Lookup Field
	    String[] sortedNames = ArrayUtil.sort(xNames, project.getField(
		    yName).getValue(), 0);
	    field = new Field(yName, sortedNames);
	}

	return field;
    }

    /**
     * Only the two-key form is supported; the one-key variants always throw.
     */
    public int getCount(String xName) throws UnsupportedOperationException {
	throw new UnsupportedOperationException();
    }

    public int getCount(String xName, String yName) {
	if (this.isEmpty())
	    return 0;

	// Returns 0 when there are no counts yet, no row for xName, or no cell for yName.
	Integer count = null;
	Map subMap = (Map) counts.get(xName);
	if (subMap != null) {
	    count = (Integer) subMap.get(yName);
	}
	if (count == null)
	    return 0;
	return count.intValue();
    }

    public void setCount(String xName, int count)
	    throws UnsupportedOperationException {
	throw new UnsupportedOperationException();
    }

    public void setCount(String xName, String yName, int count) {
	if (this.counts == null)
	    this.counts = new HashMap();

	// A repeated (x, y) pair overwrites the earlier count rather than adding to it.
	Map subMap = (Map) counts.get(xName);
	if (subMap == null) {
	    subMap = new HashMap();
	    counts.put(xName, subMap);
	}
	subMap.put(yName, new Integer(count));
    }

    private Field buildUserField(Project project, String name, Set userNames) {
	Access access = project.getAccess();
	// The usernames are passed to ArrayUtil.sort with the access list's full-name value list and
	// mode -1, not the 0 used for other fields.
	String[] sortedNames = ArrayUtil.sort(userNames, access.getFullnames(decode(""), decode("")).getValue(), -1);
        String[] fullnames = new String[sortedNames.length];
        // fullnames runs parallel to sortedNames, so index i holds the full name for the username
        // at i.
        for(int i=0; i<sortedNames.length; i++) {
            fullnames[i] = access.getFullname(sortedNames[i]);
        }
	return new Field(name, sortedNames, fullnames);
    }

    // Reverses the XOR scrambling of string constants
    private static String decode(String s) {
	char[] chars = s.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 51;
		break;
	    case 1:
		key = 63;
		break;
	    case 2:
		key = 28;
		break;
	    case 3:
		key = 71;
		break;
	    default:
		key = 80;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	}
	return new String(chars);
    }

}
