/*
 * Holds the email notification criteria one person sets for one project, under a trigger name.
 * Load, save and delete are passed to EmailTriggerEntity; the static helpers list a person's
 * triggers for a project or delete one by name without an instance. getEmails matches an issue's
 * attributes against the stored triggers, logs any failure, and returns null when one occurs.
 * isNull reports whether no criterion is set at all, counting the assignable list along with those
 * from the base class.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.EmailTriggerEntity;
import com.normenix.util.InfoException;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.util.Set;

public class EmailTrigger extends Trigger
{
    private Person person;
    private String[] assignable;

    public EmailTrigger(Person person, String project, String name)
    {
        super(project, name);
        this.person = person;
    }

    public Person getPerson()
    {
        return person;
    }

    public String[] getAssignable()
    {
        return assignable;
    }

    public String getAssignableAsString()
    {
        return toString(assignable);
    }

    public void setAssignable(String[] assignable)
    {
        this.assignable = assignable;
    }

    public void setAssignable(String list)
    {
        // Splits a '|'-separated list into the assignable values.
        assignable = StringUtil.makeArray(list, '|');
    }

    public void load() throws DBException, InfoException
    {
        EmailTriggerEntity.load(this);
    }

    public void save() throws DBException, InfoException
    {
        EmailTriggerEntity.save(this);
    }

    public void delete() throws DBException, InfoException
    {
        // Only a trigger already persisted is removed from storage; for one never stored, delete
        // does nothing.
        if (isPersisted())
        {
            EmailTriggerEntity.delete(person, getProject(), getName());
        }
    }

    public static String[] load(Person person, String project) throws DBException, InfoException
    {
        // Turns the collection from EmailTriggerEntity into a String array; an empty result gives
        // an array of length 0.
        return (String[]) EmailTriggerEntity.load(person, project).toArray(new String[0]);
    }

    public static void delete(Person person, String project, String name) throws DBException, InfoException
    {
        EmailTriggerEntity.delete(person, project, name);
    }

    public static Set getEmails(String project, Set projectSet,
        String author, String responsible, String state, String category,
        String severity, String priority, String options)
    {
        Set retVal = null;
        try
        {
            // The seven criteria go over in a fixed order (author, responsible, state, category,
            // severity, priority, options), which the entity relies on to match them.
            retVal = EmailTriggerEntity.getEmails(project, projectSet,
                new String[] {author, responsible, state, category, severity, priority, options});
        }
        catch (InfoException ex)
        {
            // An InfoException is logged at info level with a fixed prefix and its message. Any
            // other exception is logged as an error. In both cases null is returned, so callers
            // must handle a null set.
            Log.info(new StringBuffer().append(decode("")).append(ex.getMessage()).toString());
        }
        catch (Exception e)
        {
            Log.error(e);
        }
        return retVal;
    }

    /**
     * Returns false as soon as any criterion array holds at least one value. Null and empty arrays
     * both count as unset, so a trigger with only empty arrays is null.
     */
    public boolean isNull()
    {
        String[] values = getAuthor();
        if (values != null)
        {
            values = getAuthor();
            if (values.length > 0)
            {
                return false;
            }
        }
        values = getResponsible();
        if (values != null)
        {
            values = getResponsible();
            if (values.length > 0)
            {
                return false;
            }
        }
        values = getState();
        if (values != null)
        {
            values = getState();
            if (values.length > 0)
            {
                return false;
            }
        }
        values = getCategory();
        if (values != null)
        {
            values = getCategory();
            if (values.length > 0)
            {
                return false;
            }
        }
        values = getSeverity();
        if (values != null)
        {
            values = getSeverity();
            if (values.length > 0)
            {
                return false;
            }
        }
        values = getPriority();
        if (values != null)
        {
            values = getPriority();
            if (values.length > 0)
            {
                return false;
            }
        }
        values = getAssignable();
        if (values != null)
        {
            values = getAssignable();
            if (values.length > 0)
            {
                return false;
            }
        }
        return true;
    }

    // Unmasks an encoded literal by XOR with a repeating five-value key
    private static String decode(String text)
    {
        // Each character is XORed once with the key chosen by its index mod 5, and XORing again
        // restores it. For example, index 5 falls in case 0 and uses 112.
        char[] chars = text.toCharArray();
        int length = chars.length;
        int pos = 0;
        boolean checkEnd;
        if (length == 1)
        {
            checkEnd = false;
        }
        else
        {
            checkEnd = true;
        }
        while (true)
        {
            if (checkEnd)
            {
                if (pos >= length)
                {
                    return new String(chars);
                }
                checkEnd = false;
            }
            else
            {
                switch (pos % 5)
                {
                    case 0:
                        chars[pos] = ((char) (chars[pos] ^ 112));
                        break;

                    case 1:
                        chars[pos] = ((char) (chars[pos] ^ 125));
                        break;

                    case 2:
                        chars[pos] = ((char) (chars[pos] ^ 119));
                        break;

                    case 3:
                        chars[pos] = ((char) (chars[pos] ^ 73));
                        break;

                    default:
                        chars[pos] = ((char) (chars[pos] ^ 122));
                }
                pos++;
                checkEnd = (length != 0);
            }
        }
    }

}
