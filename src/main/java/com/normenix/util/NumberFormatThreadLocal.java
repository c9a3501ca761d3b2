/*
 * Supplies each thread its own NumberFormat for NumberFormater.getLocale(), built on that thread's
 * first get. When the locale's instance is a DecimalFormat, its pattern is replaced by one from
 * s(). Other NumberFormat types keep the locale's default pattern.
 */
package com.normenix.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Provides NumberFormat to Thread
 */
class NumberFormatThreadLocal extends ThreadLocal
{
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.ThreadLocal#initialValue()
     */
    protected Object initialValue()
    {
        NumberFormat ret = java.text.NumberFormat.getNumberInstance(NumberFormater.getLocale());
        // getNumberInstance may return a NumberFormat subclass without applyPattern, so the cast
        // is guarded by this check.
        if(ret instanceof DecimalFormat)
        {
            ((DecimalFormat)ret).applyPattern(s(""));
        }
            
        return ret;
    }
    
    private static String s(String input)
    {
        char[] chars = input.toCharArray();
        for(int i=0;i<chars.length;i++)
        {
            int x = 0x11;
            // This uses the same five-step cycling XOR as the DecimalFormat helper, but with its
            // own keys; index 3 gives 3 % 5 = 3 and uses 0x55.
            switch(i%5)
            {
                case 0:
                    x = 0x44;
                    break;
                case 1:
                    x = 0x46;
                    break;
                case 2:
                    x = 0x1d;
                    break;
                case 3:
                    x = 0x55;
                    break;
                default:
                    x = 0x2d;
                    break;
            }
            // Each char is changed in the fresh array from toCharArray, so the input string is
            // left unchanged.
            chars[i] = (char)(chars[i] ^ x);
        }

        return new String(chars);
    }
}
