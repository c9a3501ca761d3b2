/*
 * Base class for a report of counts over one field name or a pair of field names. It holds the
 * requesting person, an optional filter and an optional project list. Loading is delegated to
 * ReportEntity, which receives the report itself, optionally with a date range. Subclasses store
 * the results through the getCount and setCount methods, per x value or per x/y pair.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.ReportEntity;
import com.normenix.util.Field;
import com.normenix.util.StringUtil;

import java.io.Serializable;
import java.util.Date;

public abstract class Report implements Serializable
{
    private com.normenix.bean.Filter filter;
    private com.normenix.bean.Person person;
    private String xName;
    private String yName;
    private com.normenix.util.Field projectList;

    public Report(Person person, String xName)
    {
        this.person = person;
        this.xName = xName;
    }

    public Report(Person person, String xName, String yName)
    {
        // The two-field form reuses the one-field constructor; yName is null otherwise.
        this(person, xName);
        this.yName = yName;
    }

    public void load() throws DBException
    {
        // The entity receives this report and fills its counts through the abstract setters.
        ReportEntity.load(this);
    }

    public void load(Date startAt, Date endAt) throws DBException
    {
        ReportEntity.load(this, startAt, endAt);
    }

    public Person getPerson()
    {
        return person;
    }

    public Project getProject()
    {
        // Read from the person on every call, so it follows any change to the person's project.
        return person.getProject();
    }

    public String getXName()
    {
        return xName;
    }

    public String getYName()
    {
        return yName;
    }

    public Field getProjectList()
    {
        return projectList;
    }

    public void setProjectList(Field projectList)
    {
        this.projectList = projectList;
    }

    public String getProjectNames()
    {
        // A non-empty project list is joined with a decoded separator. Otherwise the name of the
        // person's project is returned.
        return ((projectList != null) && !projectList.isEmpty()) ? StringUtil.makeString(projectList.getText(), decodeString("")) : getProject().getName();
    }
        
    public Filter getFilter()
    {
        return filter;
    }

    public void setFilter(Filter filter)
    {
        this.filter = filter;
    }

    public abstract boolean isEmpty();
    public abstract Field getXField();
    public abstract Field getYField();

    public abstract int getCount(String xValue);
    public abstract void setCount(String xValue, int count);
    public abstract int getCount(String xValue, String yValue);
    public abstract void setCount(String xValue, String yValue, int count);

    protected boolean isUserField(Field field)
    {
        // The two decoded names are matched ignoring case. Any field flagged as a user field also
        // counts.
        return ((decodeString("").equalsIgnoreCase(field.getName())) || (decodeString("").equalsIgnoreCase(field.getName())) ||field.isUserField());
    }

    // XOR-decodes an encoded string constant
    private static String decodeString(String encoded)
    {
        // Uses the same XOR scheme as elsewhere, with its own five key characters chosen by index
        // mod 5.
        char[] string = encoded.toCharArray();
        char[] result = string;
        int length = string.length;
        boolean continueIter = (length == 1) ? false : true;

        for (int i = 0; !continueIter || i < length; )
        {
            result = string;
            for (int j = i; continueIter = true;)
            {
                result[j] = ((char) (string[j] ^ (((i % 5) == 0) ? '\b' :
                                                  ((i % 5) == 1) ? '\024' :
                                                  ((i % 5) == 2) ? '\t' :
                                                  ((i % 5) == 3) ? '(' : '2')));
                
                i += 1;
                if (length != 0)
                {
                    break;
                }
                result = string;
                j = length;
            }
        }
        
        return new String(result);
    }
    
}
