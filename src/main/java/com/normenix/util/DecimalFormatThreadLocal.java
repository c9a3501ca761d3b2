/*
 * Supplies each thread its own DecimalFormat. ThreadLocal builds it on that thread's first get and
 * reuses it afterwards, so one formatter instance is not shared between threads.
 */
package com.normenix.util;

import java.text.DecimalFormat;

/**
 * Provides DecimalFormat to Thread
 */
class DecimalFormatThreadLocal extends ThreadLocal
{
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.ThreadLocal#initialValue()
     */
    protected Object initialValue()
    {
        // The pattern comes from s() and the symbols from NumberFormater.getSymbols(), both
        // evaluated when a thread first calls get.
        return new java.text.DecimalFormat(s(""), NumberFormater.getSymbols());
    }
    
    private static String s(String input)
    {
        char[] chars = input.toCharArray();
        for(int i=0;i<chars.length;i++)
        {
            int x = 0x11;
            // The key cycles by index mod 5; for example, index 7 gives 7 % 5 = 2 and is XORed
            // with 0x67.
            switch(i%5)
            {
                case 0:
                    x = 0x49;
                    break;
                case 1:
                    x = 0x59;
                    break;
                case 2:
                    x = 0x67;
                    break;
                case 3:
                    x = 0x71;
                    break;
                default:
                    x = 0x55;
                    break;
            }
            // XOR is its own inverse, so applying s twice returns the original input.
            chars[i] = (char)(chars[i] ^ x);
        }

        return new String(chars);
    }
}
