/*
 * Builds a Field whose value/label pairs are sorted together. Each pair is wrapped in a
 * SortedFieldEntry and the entries are sorted with Arrays.sort. The pairs are then written back in
 * entry order and stored through set. The name and label are copied from the source field.
 */
package com.normenix.util;

import java.util.Arrays;

public class SortedField extends Field
{
    public SortedField(String[] values, String[] labels)
    {
        // Wraps the two arrays in an unnamed Field so that the copying constructor can sort them.
        this(new Field(null, values, labels));        
    }

    public SortedField(Field field)
    {
    	super(field.getName());
    	int flag = StringUtil.flag;
    	setLabel(field.getLabel());
    	
    	String[] values = field.getValue();
    	String[] labels = field.getText();
    	
    	if (flag == 0)
    	{
    		// With flag 0, a field without values keeps only its name and label, and set is never
    		// called.
    		if (values == null) 
    			return;
    	}

    	int i = 0;
    	
           final SortedFieldEntry[] entries = new SortedFieldEntry[values.length];

           while (true)
           {
               if (i >= values.length)
               {
                   Arrays.sort(entries);
                   break;
               }
               // labels must be non-null and at least as long as values, or this index throws.
               entries[i] = new SortedFieldEntry(this, values[i], labels[i]);
               i++;
               
               if (flag != 0)
            		   break;
               
               if (flag != 0)
               {
            	   Arrays.sort(entries);
                   break;
               }
           }

           i = 0;

           while (i < entries.length)
           {
               final SortedFieldEntry se = entries[i];
               // The sorted pairs overwrite the arrays obtained from getValue and getText,
               // position by position.
               values[i] = SortedFieldEntry.getName(se);
               labels[i] = SortedFieldEntry.getValue(se);
               i++;
               
               if (flag != 0)
            	   return;
               
               if (flag != 0)
            	   break;
           }
           
           set(values, labels);
    }
}
