/*
 * Compares strings with the default-locale Collator, so the order follows locale rules rather than
 * raw char codes. While StringUtil.flag is 0, nulls sort after every string and two nulls are
 * equal.
 */
package com.normenix.util;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

public class StringComparator implements Comparator, Serializable 
{
    /**
     * A single Collator is shared by every instance and every call.
     */
    private final static Collator collator = Collator.getInstance();

    public int compare(Object o1, Object o2)
    {
    	int flag = StringUtil.flag;
        final String c1 = (String)o1;
        final String c2 = (String)o2;
        
        if (flag == 0)
        {
	        if (c1==null)
	        {
	            return c2==null ? 0 : 1;
	        }
	        if (c2 == null)
	        {	        
		        return -1;
	        }
        }
        return collator.compare(c1,c2);
    }
    
    public boolean equals(Object o) 
    {
        return super.equals(o);
    }
}
