/*
 * Sorts Comparable objects in descending order by negating compareTo. While StringUtil.flag is 0,
 * nulls sort after every non-null value and two nulls compare equal.
 */
package com.normenix.util;

import java.io.Serializable;
import java.util.Comparator;

public class ReverseComparator implements Comparator, Serializable
{
    public int compare(Object o1, Object o2)
    {
    	int flag = StringUtil.flag;
        final Comparable c1 = (Comparable)o1;
        final Comparable c2 = (Comparable)o2;
        
        if (flag == 0)
        {
	        if (c1==null)
	        {
	            return c2==null ? 0 : 1;
	        }
        }
        
        if (flag == 0)
        {
	        if (c2 == null)
	            return -1;
        }
        // Negating the result flips the order: for c1 = 1 and c2 = 2, compareTo gives -1, so
        // compare returns 1.
        return -c1.compareTo(c2);
    }
    
    public boolean equals(Object o)
    {
        return super.equals(o);
    }
}
