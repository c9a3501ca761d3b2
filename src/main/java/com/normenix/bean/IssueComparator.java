/*
 * Orders Issue objects by one of several modes chosen by sortType: id ascending, a field's sort
 * string, newest-first dates with id as tie-breaker, or the position of a field's value in a field
 * set's item map. Nulls sort after non-null values in both helpers, and string comparison uses the
 * collator from Sorter.
 */
package com.normenix.bean;

import java.util.Comparator;
import java.util.Map;

class IssueComparator implements Comparator
{
    private String fieldName;
    private int sortType;
    private FieldSet fieldSet;

    public IssueComparator(String fieldName, int sortType, FieldSet fieldSet)
    {
        this.fieldName = fieldName;
        this.sortType = sortType;
        this.fieldSet = fieldSet;
    }
	
	public int compare(Object o1, Object o2)
    {
        int diff = 0;
        Issue i1 = (Issue)o1;
        Issue i2 = (Issue)o2;

        // An unknown sortType leaves diff at 0, so every pair compares equal.
        switch (sortType)
        {
            case 0: // id
                // Issue 3 against issue 7 gives -4, so 3 sorts first.
                diff = i1.getId() - i2.getId();
                break;
                
            case 1: // string value
                diff = compareStrings(i1.get4Sorting(fieldName),
                                      i2.get4Sorting(fieldName));
                break;

            case 3: // last modified
            	// Later timestamps sort first: d1=100, d2=200 gives 1, putting o1 after o2; equal
            	// times put the higher id first.
            	long    d1 = i1.getLastModified(),
            			d2 = i2.getLastModified();
                if (d2 > d1)
                    diff = 1;
                else if (d2 < d1)
                    diff = -1;
    		    else
                	diff = i2.getId() - i1.getId();
                
                break;

            case 2: // arrived date
            	// Reuses d1 and d2 declared in case 3, which Java allows because they share the
            	// switch block and are assigned here before use.
            	d1 = i1.getArrivedDate();
            	d2 = i2.getArrivedDate();
                if (d2 > d1)
                    diff = 1;
                else if (d2 < d1)
                    diff = -1;
                else
                    diff = i2.getId() - i1.getId();
                
                break;

            case 4: // closed date
            	d1 = i1.getClosedDate();
            	d2 = i2.getClosedDate();
                if (d2 > d1)
                    diff = 1;
                else if (d2 < d1)
                    diff = -1;
                else
                    diff = i2.getId() - i1.getId();

                break;

            case -1: // order of the field set's items
                String val1 = i1.get(fieldName);
                String val2 = i2.get(fieldName);
                // Without both values and a field set there is no position to look up, so collator
                // order is used.
                if (val1 == null  ||  val2 == null  ||  fieldSet == null)
                {
                    diff = compareStrings(val1, val2);
                }
                else
                {
                    Map map = fieldSet.getItems(fieldName);
                    if (map == null) 
                        diff = compareStrings(val1, val2);
                    else
                        diff = compareIntegers((Integer)map.get(val1),
                                               (Integer)map.get(val2));
                }

                break;
        }
        
        return diff;
    }
    
    private int compareStrings(String s1, String s2)
    {
        int ret = 0;
        if (s1 == null  &&  s2 != null)
            ret = 1;
        else if (s1 == null  &&  s2 == null)
        	;
        else if (s1 != null  &&  s2 == null)
            ret = -1;
        else
            ret = Sorter.getCollator().compare(s1, s2);
        
        return ret;
    }
    
    private int compareIntegers(Integer i1, Integer i2)
    {
        int ret = 0;
        if (i1 == null  &&  i2 != null)
            ret = 1;
        else if (i1 == null  &&  i2 == null)
        	;
        else if (i1 != null  &&  i2 == null)
            ret = -1;
        else
            ret = i1.compareTo(i2);
        
        return ret;
    }
    
    public boolean equals(Object o1)
    {
        return super.equals(o1);
    }
}
