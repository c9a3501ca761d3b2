/*
 * Gives a person default email triggers for their projects and removes them again. A static flag,
 * computed once from two system properties, reports whether email is enabled. save adds a trigger
 * with a fixed name, authored by the person, to each listed project that has no triggers yet.
 * delete removes the trigger with that same name from every listed project. Both methods read the
 * person's project list at call time and log any failure rather than throwing it.
 */
package com.normenix.bean;

import com.normenix.util.DynamicField;
import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

public class DefaultEmailTrigger
{
    /**
     * True only when both system properties are false; each defaults to false when it is not set.
     */
    private static final boolean emailEnabled =
        !SystemProperties.getPropertyAsBoolean(decode(""), false)
     && !SystemProperties.getPropertyAsBoolean(decode(""), false);
    private static final String EMPTY = "";

    private Person person;

    public DefaultEmailTrigger(Person person)
    {
        this.person = person;
    }

    public static boolean isEnabled()
    {
        return emailEnabled;
    }

    public void save()
    {
        try
        {
            DynamicField pf = person.getProjectList();
            // A missing or empty project list means there is nothing to create, so save returns
            // without touching storage.
            if (pf == null)
            {
                return;
            }
            if (pf.isEmpty())
            {
                return;
            }
            String[] projectList = pf.getValue();

            for (int i = 0; i < projectList.length; i++)
            {
                String projectId = projectList[i];
                String[] triggers = EmailTrigger.load(person, projectId);

                // Only projects with no stored triggers at all get the default trigger, so calling
                // save twice does not add duplicates.
                if (triggers == null || triggers.length == 0)
                {
                    EmailTrigger trigger = new EmailTrigger(person, projectId, decode(""));

                    // The person's own username is the only author criterion on the new trigger.
                    trigger.setAuthor(new String[] {person.getUsername()});

                    trigger.save();
                }
            }
        }
        catch (Exception e)
        {
            // Catching here also ends the loop, so projects after the one that failed get no
            // default trigger.
            Log.error(e);
        }
    }

    public void delete()
    {
        try
        {
            DynamicField pf = person.getProjectList();
            if (pf == null)
            {
                return;
            }
            if (pf.isEmpty())
            {
                return;
            }
            String[] projectList = pf.getValue();

            for (int i = 0; i < projectList.length; i++)
            {
                String projectId = projectList[i];

                // Deletes by the same fixed name save uses; triggers with other names on the same
                // project are left alone.
                EmailTrigger.delete(person, projectId, decode(""));
            }
        }
        catch (Exception e)
        {
            Log.error(e);
        }
    }

    // Unmasks an encoded literal by XOR with a repeating five-value key
    private static String decode(String text)
    {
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
                        chars[pos] = ((char) (chars[pos] ^ 3));
                        break;

                    case 1:
                        chars[pos] = ((char) (chars[pos] ^ 117));
                        break;

                    case 2:
                        chars[pos] = ((char) (chars[pos] ^ 101));
                        break;

                    case 3:
                        chars[pos] = ((char) (chars[pos] ^ 85));
                        break;

                    default:
                        chars[pos] = ((char) (chars[pos] ^ 44));
                }
                pos++;
                checkEnd = (length != 0);
            }
        }
    }

}
