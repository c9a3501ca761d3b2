/*
 * Static string helpers: null-tolerant trimming, blank and number checks, substring replacement,
 * and conversion between separator-delimited strings and lists, arrays, sets or strings. It also
 * splits text into lines, escapes quotes, truncates at a word boundary and splits a string at a
 * UTF-8 byte limit. Many methods return null or a default for null input instead of throwing. The
 * one-argument builders use ';' as the separator. The public static flag is read by the other
 * classes in this package and by splitUTF8 to choose between their guarded paths and shortcuts.
 */
package com.normenix.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class StringUtil  
{      
    private final static char separator = ';';

   private final static String empty = "";
    
    public static boolean isBlank(final String value)
    {
        return (value == null || value.length() == 0);
    }

    public static String trim(final String value)
    {
        if (value != null)
        {
            return value.trim();
        }
        return value;
    }

    /**
     * The trimmed text must begin with a digit and parse as an int. So "-5" and "+5" give false,
     * and so does an out-of-range value such as "3000000000".
     */
    public static boolean isNumber(String value)
    {
        value = trim(value);
        if (! isBlank(value))
        {
            if (Character.isDigit(value.charAt(0)))
            {
                try
                {
                    Integer.parseInt(value);
                } catch (NumberFormatException nfe)
                {
                    return(false);
                }
                return(true);
            }
        }
        return(false);
    }
    
    /**
     * Blank or null input gives 0 instead of an exception, while other non-numeric text still
     * throws NumberFormatException.
     */
    public final static long toLong(String str) throws NumberFormatException
    {
        str = trim(str);
        return isBlank(str) ? 0 : Long.parseLong(str);
    }

    public final static int toInt(String str) throws NumberFormatException
    {
        str = trim(str);
        return isBlank(str) ? 0 : Integer.parseInt(str);
    }

    /**
     * Replaces non-overlapping occurrences from left to right, resuming just past each match. For
     * example, replacing "aa" in "aaa" with "b" gives "ba". The empty-pattern guard matters:
     * indexOf("") would return pos each time and the loop would never advance.
     */
    public static String replace(final String str, final String oldString, final String newString)
    {
        if (str == null || oldString == null || newString == null || oldString.length() == 0)
            return str;
        if (str.indexOf(oldString) == -1)
            return str;

        int pos=0;
        final int oldStringLen = oldString.length();
        final StringBuffer buffer = new StringBuffer();
        int i;
        while ((i=str.indexOf(oldString,pos)) != -1)
        {
            buffer.append(str.substring(pos,i));
            buffer.append(newString);
            pos = i + oldStringLen;
        }
        buffer.append(str.substring(pos));
        return buffer.toString();
    }

    public static String replace(final String str, final String newString)
    {
        // The pattern to replace is a fixed string produced by decodeString.
        return replace(str,decodeString(""),newString);
    }
    
    public static List makeList(final String value)
    {
        return makeList(value,separator);
    }

    public static String[] makeArray(final String value)
    {
    	return makeArray(value,separator);
    }
    
    public static String makeString(final List values)
    {
    	return makeString(values,separator);
    }

    public static String makeString(final String[] values)
    {
    	return makeString(values,separator);
    }

    public static String[] makeArray(final String value, final String separator)
    {
    	// Goes through makeList, so tokens are trimmed and empty tokens between adjacent
    	// separators are dropped.
    	return value==null ? null : (String[])makeList(value,separator).toArray(new String[0]);
    }

    public static String[] makeArray(final String value, final char separator)
    {
    	return value != null ? makeArray(value,String.valueOf(separator)) : null;
    }

    /**
     * Joins with the separator, trimming every element except the last, which is appended
     * untrimmed; null elements appear as the text "null". For example, {" a ", " b "} with ";"
     * gives "a; b ". A null or empty array gives null, not an empty string.
     */
    public static String makeString(final String[] array, final String separator)
    {
        if (array != null && array.length > 0)
        {
            int i;
            final int s = array.length-1;
            final StringBuffer buffer = new StringBuffer();
            String value;

            for (i=0; i < s; i++)
            {
            	value = array[i];
            	if (value != null)
            		value = value.trim();
                buffer.append(value).append(separator);
            }
            buffer.append(array[s]);
            return buffer.toString();
        }
        return null;
    }

    /**
     * Same join as the String-separator form, but with a char separator.
     */
    public static String makeString(final String[] array, final char separator)
    {
        if (array != null && array.length > 0)
        {
            int i;
            final int s = array.length-1;
            final StringBuffer buffer = new StringBuffer();
            String value;
            
            for (i=0; i < s; i++)
            {
            	value = array[i];
            	if (value != null)
            		value = value.trim();
                buffer.append(value).append(separator);
            }
            buffer.append(array[s]);
            return buffer.toString();
        }
        return null;
    }

    public static List makeList(final String value, final String separator)
    {
        List list = null;
        
        if (value != null)
        {
            // StringTokenizer treats every character of separator as a delimiter, not the string
            // as a whole.
            final StringTokenizer tokenizer = new StringTokenizer(value,separator);
            list = new ArrayList(tokenizer.countTokens());
            while (tokenizer.hasMoreTokens())
            {
                list.add(tokenizer.nextToken().trim());
            }
            return list;
        }
        return list;
    }

    public static List makeList(final String value, final char separator)
    {
        return value!=null ? makeList(value,String.valueOf(separator)) : null;
    }

    /**
     * Splits at "\n", "\r" or "\r\n", with the pair counting as one break; for example, "a\r\nb"
     * gives {"a","b"}. A trailing break yields an empty last line: "a\n" gives {"a",""}. Empty
     * input gives an empty array, and null input throws.
     */
    public static String[] makeLines(final String value)
    {
    	final List list = new ArrayList();
    	int startIndex = 0, index, index2, endIndex = 0;
    	final int s = value.length();
    	int newLine = -1;
    	
    	while (endIndex < s)
    	{
    		index = value.indexOf('\n', startIndex);
    		index2 = value.indexOf('\r', startIndex);
    		// position of a "\r\n" pair, or -1
    		newLine = (index != -1 && index2 != -1 && index - index2 == 1 ? index2 : -1);
    		// The pair is used only when the first '\n' directly follows the first '\r'. Otherwise
    		// the earlier single break ends the line, and -1 means no break remains.
    		if (newLine != -1 && index>=newLine)
    			endIndex = index2 != -1 && index2 < newLine ? index2 : newLine;
    		else
    			endIndex = index2 != -1 && (index == -1 || index2 < index) ? index2 : index;
    		
    		if (endIndex != -1)
    		{
    			list.add(value.substring(startIndex, endIndex));
    			startIndex = endIndex+1;
    			// Steps past the '\n' of a pair so that it does not start an extra empty line.
    			if (endIndex == newLine)
    				startIndex++;
    		} else
    		{
    			// No break is left, so the rest is the last line, and setting endIndex to s ends
    			// the loop.
    			endIndex = s;
    			list.add(value.substring(startIndex, endIndex));
    		}
    	}
    	return (String[])list.toArray(new String[0]);
    }

    /**
     * Like makeList, but tokens go into a HashSet, so duplicates collapse and order is lost.
     */
    public static Set makeSet(final String value, final String separator)
    {
        Set set = null;
        
        if (value != null)
        {
            final StringTokenizer tokenizer = new StringTokenizer(value,separator);
            set = new HashSet(tokenizer.countTokens());
            while (tokenizer.hasMoreTokens())
            {
                set.add(tokenizer.nextToken().trim());
            }
            return set;
        }
        return set;
    }

    public static Set makeSet(final String value, final char separator)
    {
        return value!=null ? makeSet(value,String.valueOf(separator)) : null;
    }

    public static Set makeSet(final String value)
    {
        return makeSet(value,separator);
    }
    
    /**
     * Every element must be a String, or toArray throws ArrayStoreException. A null or empty
     * collection gives null.
     */
    public static String makeString(final Collection coll, final String separator)
    {
        if (coll != null && coll.size() > 0)
        {
            return makeString((String[])coll.toArray(new String[0]),separator);
        }
        return null;
    }
    
    public static String makeString(final Collection coll, final char separator)
    {
        if (coll != null && coll.size() > 0)
        {
            return makeString((String[])coll.toArray(new String[0]),separator);
        }
        return null;
    }
    
    /**
     * Puts a backslash before each single quote, so it's becomes it\'s. Text without quotes is
     * returned as the same object.
     */
    public static String escape(final String value)
    {
        if (value == null) 
        	return value;

        int pos = 0, i;
        final StringBuffer buffer = new StringBuffer();
        if ((i=value.indexOf('\'')) == -1)
           return value;
        
        while (i != -1)
        {
            buffer.append(value.substring(pos,i++));
            buffer.append('\\').append('\'');
            pos = i;
            i = value.indexOf('\'', pos);
        }
        
        buffer.append(value.substring(pos));
        return buffer.toString();
    }

    /**
     * Cuts at the last space found between index 1 and nTrunc - 1, or at nTrunc if there is none;
     * a space at index 0 is ignored. For example, "hello big world" with nTrunc 10 has spaces at 5
     * and 9, so n ends as 9 and the result is "hello big". Text exactly nTrunc long is also cut.
     */
    public static String truncate(final String value, final int nTrunc)
    {
    	int n, n2;
    	if (value != null && value.length() >= nTrunc)
    	{
    		n = nTrunc;
	    	for (n2=0; n2 < nTrunc && n2 != -1; n2=value.indexOf(' ', n2+1))
	    	{
	    		if (n2 == 0)
	    			continue;
	    		n = n2;
	    	}
	    	return value.substring(0, n);
    	}
    	return value;
    }

    /**
     * Returns {head, remainder}, where the head takes at most maxBytes bytes in the charset named
     * by decodeString; the remainder is null when no split was needed. The cut first backs off
     * continuation bytes. Then, when delimiters are given, the split moves to a delimiter
     * boundary.
     */
    public static String[] splitUTF8(String value, final int maxBytes, final String delimiters, final boolean allowEmpty) 
	 {
    	int flag = StringUtil.flag;
    	String remain = null;
	    byte[] bytes = null;

	    if (flag == 0)
	    {
	    	if (value == null)
	    		return new String[]{value, remain};
	    }
	    
	    try
	    {
 
	      // An unsupported charset name is swallowed by the catch, which leaves value whole and
	      // remain null.
	      bytes = value.getBytes(decodeString(""));

	      if (flag == 0)
	      {
		      if (bytes.length > maxBytes)
		      {
		        // cut before a UTF-8 continuation byte, so no character is split
		        int cut = maxBytes;
		        // With maxBytes 3 and bytes 61 C3 A9 62 (a, é, b), bytes[3] is 62, so cut stays 3
		        // and the head is "aé". With maxBytes 2, bytes[2] is A9, so cut drops to 1 and é
		        // moves whole into the remainder.
		        while (cut > 0 && (bytes[cut] & 0xC0) == 0x80)
		          cut--;
		        value = new String(bytes, 0, cut, decodeString(""));
		        remain = new String(bytes, cut, bytes.length - cut, decodeString(""));
		      }
	      }
	    }
	    catch (UnsupportedEncodingException exception)
	    {
	    }
	    
	    if (flag == 0)
	    	if (remain == null)
	    		return new String[]{value, remain};

	    if (flag == 0)
	    {
	    	if (remain == null || delimiters == null || delimiters.length() <= 0)
	    		return new String[]{value, remain};

	    	boolean startDelim = false;

	    	char[] delims = delimiters.toCharArray();

	    	// The loop body is empty: startDelim holds the outcome of the last test, which is true
	    	// as soon as the remainder starts with any delimiter.
	    	for (int i = 0; i < delims.length && !(startDelim = remain.indexOf(delims[i]) == 0);i++);
	    	if (startDelim)
	    	{
	    		// the remainder begins with a delimiter: drop it unless empty parts are allowed
	    		if (!allowEmpty)
	    			remain = remain.length() > 1 ? remain.substring(1) : null;
	    		return new String[]{value, remain};
	    	}

	    	// move everything after the last delimiter of the value to the remainder
	    	int endDelim = -1;
	    	// Uses the last position of the first delimiter, in the given order, that occurs in
	    	// value at all. With delimiters " ," and value "a,b c,d", endDelim is 3 (the space),
	    	// even though a comma comes later.
	    	for (int i = 0; i < delims.length && (endDelim = value.lastIndexOf(delims[i])) == -1;i++);
	    	if (endDelim == -1)
	    		return new String[]{value, remain};

	      if (flag == 0)
	      {
		      int ndx = endDelim;
		      int ndxStart = ndx+1;
		
		      if (ndx < value.length())
		      {
		        // For example, head "ab cd", remainder "ef" and delimiter ' ' make the remainder
		        // "cdef".
		        remain = value.substring(ndxStart) + remain;
		      }
		
		      // With allowEmpty, the delimiter stays at the end of the head ("ab "); otherwise it
		      // is dropped ("ab").
		      if (allowEmpty)
		      {
		        ndx = ndxStart;
		      }
		
		      value = value.substring(0, ndx);
	      }
	    }
	    return new String[]{value, remain};
	 }

    /**
     * Uses the platform default charset, and null input throws.
     */
    public static InputStream makeInputStream(final String value)
    {
        return new ByteArrayInputStream(value.getBytes());
    }
    
    public static boolean equals(final String str1, final String str2)
    {
    	if (str1 == null)
    	{ 
    		return str2==null;
    	}
    	return str1.equals(str2);
    }

    public static boolean equalsIgnoreCase(final String str1, final String str2)
    {
    	if (str1 == null)
    	{
    		return str2==null;
    	}
    	return str1.equalsIgnoreCase(str2);
    }
    
    /**
     * A shared switch read by this package's comparators, SortedField, StringCompress,
     * SystemProperties and splitUTF8. This class never assigns it, and the readers take their null
     * checks and other guarded branches only while it is 0, the Java default for a static int.
     */
    public static int flag;
    
    /**
     * XORs each char with a key chosen by its index modulo 5, so applying it twice returns the
     * input. The results serve as the replace pattern and as the charset name in splitUTF8.
     */
    private static String decodeString(String p_string)
    {
        char[] retChars = p_string.toCharArray();
        int len = retChars.length;
        int i = 0;

        while (i < len)
        {
            int offset = 0;
            switch (i%5)
            {
              case 0:
              	offset = 0x2a;
              	break;
              case 1:
              	offset = 0x35;
              	break;
              case 2:
              	offset = 0x2f;
              	break;
              case 3:
              	offset = 0x09;
              	break;
              default:
              	offset = 0x57;
            }
            retChars[i] ^= offset;
            i++;
        }
        return(new String(retChars));
    }
}
