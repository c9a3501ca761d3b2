/*
 * Counts issues along one axis only, keyed by x value. setCount adds to any count already stored
 * for a value, and getCount returns 0 for values never counted. getXField builds the axis from the
 * counted values, or from the union of values in several reports. Field values are ordered by the
 * project's own value list, or by the author list with full names as texts when the axis is a user
 * field. The y-axis methods throw UnsupportedOperationException.
 */
package com.normenix.bean;

import com.normenix.util.ArrayUtil;
import com.normenix.util.Field;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DistributionReport extends Report
{
    /**
     * Maps each x value to an Integer count. It is created on the first setCount, so it is null
     * until then.
     */
    private Map counts;

    public DistributionReport(Person person, String name)
    {
        super(person, name);
    }

    public boolean isEmpty()
    {
        return counts == null || counts.isEmpty();
    }

    public Field getXField()
    {
        return buildXField(counts.keySet());
    }

    public Field getXField(DistributionReport[] reports)
    {
        // The union skips empty reports. The field is built from this report's x name and project,
        // not those of the other reports.
        Set xValues = new HashSet();
        for (int i = 0; i < reports.length; i++)
        {
            DistributionReport report = reports[i];
            if (!report.isEmpty())
            {
                xValues.addAll(report.counts.keySet());
            }
        }
        return buildXField(xValues);
    }

    private Field buildXField(Set xValues)
    {
        String xName = getXName();
        Project project = getProject();

        // A user field goes through buildNamedField so that each value is shown by its full name.
        if (!isUserField(project.getField(xName)))
        {
            String[] xValueArray = ArrayUtil.sort(xValues, project.getField(xName).getValue(), 0);

            return new Field(xName, xValueArray);
        }
        return buildNamedField(project, xName, xValues);
    }

    public Field getYField()
    {
        throw new UnsupportedOperationException();
    }

    public int getCount(String xValue)
    {
        if (isEmpty())
        {
            return 0;
        }
        Integer count = (Integer) counts.get(xValue);

        if (count == null)
        {
            return 0;
        }
        return count.intValue();
    }

    public int getCount(String xValue, String yValue)
    {
        throw new UnsupportedOperationException();
    }

    public void setCount(String xValue, int count)
    {
        Integer value;
        if (counts == null)
        {
            counts = new HashMap();
        }
        value = (Integer) counts.get(xValue);

        // Adds to an existing value: setCount("a", 2) and then setCount("a", 3) leaves 5 under
        // "a".
        counts.put(xValue, new Integer(value != null ? count + value.intValue() : count));
    }

    public void setCount(String xValue, String yValue, int count)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Orders the values with ArrayUtil.sort against the project's full-name author list, then
     * looks up each value's full name as its display text, at the same index.
     */
    private Field buildNamedField(Project project, String name, Set valueSet)
    {
        Access access = project.getAccess();
        String[] values = ArrayUtil.sort(valueSet, access.getFullnameAuthors().getValue(), 0);
        String[] texts = new String[values.length];

        for (int i = 0; i < values.length; i++)
        {
            texts[i] = access.getFullname(values[i]);
        }
        return new Field(name, values, texts);
    }

}
