/*
 * Keeps one shared email template, built when the class loads. The constructor calls init, which
 * loads content from a file using two strings passed through decodeString. getDefault hands that
 * instance out, and first asks the base class to reload it when the base class reports it expired.
 */
package com.normenix.bean;

import com.normenix.mail.EmailTemplate;

public class NewUserEmailTemplate extends EmailTemplate
{
    /**
     * The private constructor means this field holds the only instance, and every getDefault
     * caller shares it.
     */
    private final static EmailTemplate defaultTemplate = new NewUserEmailTemplate();

    private NewUserEmailTemplate()
    {
        super(null, null, null);

        init();
    }

    protected void init()
    {
        loadFromFile(decodeString(""),
                decodeString(""));
    }

    public static EmailTemplate getDefault()
    {
        if (defaultTemplate.isExpired())
            defaultTemplate.reload();

        return defaultTemplate;
    }

    public static void invalidate() {}

    private static String decodeString(String key) {
        char[] chars = key.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            int mask;
            // The mask repeats every five characters: index 7 gives 7 % 5 = 2, so it is XORed with
            // 0x1f.
            switch (i % 5) {
                case 0:
                    mask = 0x0c;
                    break;
                case 1:
                    mask = 0x4e;
                    break;
                case 2:
                    mask = 0x1f;
                    break;
                case 3:
                    mask = 0x1e;
                    break;
                default:
                    mask = 0x40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars);
    }
}
