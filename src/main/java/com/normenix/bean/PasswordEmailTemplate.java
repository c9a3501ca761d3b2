/*
 * Shares a single password email template created at class load. Its constructor runs init, which
 * loads content from a file with two arguments run through decodeString. getDefault returns that
 * instance, first reloading it whenever the base class marks it expired.
 */
package com.normenix.bean;

import com.normenix.mail.EmailTemplate;

public class PasswordEmailTemplate extends EmailTemplate
{
    private final static EmailTemplate defaultTemplate = new PasswordEmailTemplate();

    private PasswordEmailTemplate()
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
            // Index 8 gives 8 % 5 = 3, so its mask is 0x03, and positions 0 and 5 share mask 0x7d.
            switch (i % 5) {
                case 0:
                    mask = 0x7d;
                    break;
                case 1:
                    mask = 0x26;
                    break;
                case 2:
                    mask = 0x6c;
                    break;
                case 3:
                    mask = 0x03;
                    break;
                default:
                    mask = 0x56;
                    break;
            }
            // XOR undoes itself, so passing the result through decodeString again returns the
            // original string.
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars);
    }
}
