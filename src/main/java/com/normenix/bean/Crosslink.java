package com.normenix.bean;

import com.normenix.util.ReverseComparator;
import com.normenix.util.SystemProperties;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds the crosslink column and row counts and creates the sorted maps
 * and sets for crosslinks, in reverse order when reverseOrder is set.
 */
public class Crosslink
{
    public static int COLS = SystemProperties.getPropertyAsInteger(decodeString(
            ""), 5);
    public static int ROWS = SystemProperties.getPropertyAsInteger(decodeString(
            ""), 5);
    private static boolean reverseOrder = SystemProperties.getPropertyAsBoolean(
            decodeString(""), false);

    public static Map createSortedMap()
    {
        return (reverseOrder ? new TreeMap(new ReverseComparator()) : new TreeMap());
    }

    public static Set createSortedSet()
    {
        return (reverseOrder ? new TreeSet(new ReverseComparator()) : new TreeSet());
    }

    /**
     * Decodes an obfuscation-processed string.
     *
     * @param str The string to decode.
     * @return A deciphered string.
     */
    private static String decodeString(String str)
    {
        char[] buf = str.toCharArray();
        for (int i = 0, len = buf.length; i < len; i++)
        {
            int xor = 62;
            switch (i % 5)
            {
                case 0:xor = 51;
                    break;
                case 1:xor = 35;
                    break;
                case 2:xor = 78;
                    break;
                case 3:xor = 94;
                    break;
            }
            buf[i] = (char) (buf[i] ^ xor);
        }
        return new String(buf);
    }
}
