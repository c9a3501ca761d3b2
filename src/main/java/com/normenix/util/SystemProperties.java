/*
 * Loads two property sets through PropertyLoader once, during class initialization. It merges the
 * second set into the first, so the second set's keys win, and every getter then reads that one
 * merged object. A MissingResourceException from the second load is ignored and leaves the first
 * set as it was.
 */
package com.normenix.util;

import java.util.MissingResourceException;
import java.util.Properties;

public class SystemProperties
{
   private static final Properties properties;
  
   static
   {
	   int flag = StringUtil.flag;
	   // This first load sits outside the try, so any exception it throws propagates out of class
	   // initialization.
	   properties = PropertyLoader.getProperties(decodeString(""));

	      try
	      {
	        final Properties system = PropertyLoader.getProperties(decodeString(""));
	      	
	         if (flag == 0)	
	         {
	             // With flag 0, the merge is skipped when either set is null or the second set is
	             // empty.
	             if (properties != null && system != null && !system.isEmpty())
	             {
	            	 properties.putAll(system);  
	             }
	         
	         } else
	        	 properties.putAll(system); 
	      }
	      catch (MissingResourceException e)
	      {
	      }
   }   
   
   public static String getProperty(final String key) 
   {
      return properties.getProperty(key);
   }    

   public static boolean getPropertyAsBoolean(final String key, final boolean defaultValue)
   {
      return BooleanUtil.getBoolean(properties.getProperty(key),defaultValue);
   }
   
   public static Boolean getPropertyAsBooleanOrNull(final String key)
   {
      return BooleanUtil.getBooleanOrNull(properties.getProperty(key));
   }
   
   /**
    * Missing, empty or non-integer values such as "12a" fall back to defaultValue. Values are not
    * trimmed, so " 5" also gives the default.
    */
   public static int getPropertyAsInteger(final String key, final int defaultValue)
   {
      final String value = properties.getProperty(key);
      if (value != null && value.length() > 0)
      {
         try
         {
            return Integer.parseInt(value);
         }
         catch (NumberFormatException e)
         {
         }
      }
      return defaultValue;
   }
   
  /**
   * The same index-keyed XOR as in StringUtil but with its own keys; its results name the two
   * property sets to load.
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
            	offset = 0x48;
            	break;
            case 1:
            	offset = 0x55;
            	break;
            case 2:
            	offset = 0x1c;
            	break;
            case 3:
            	offset = 0x0d;
            	break;
            default:
            	offset = 0x58;
          }
          retChars[i] ^= offset;
          i++;
      }
      return(new String(retChars));
  }
}
