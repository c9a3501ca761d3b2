/*
 * Looks up strings by key in the Properties given at construction.
 */
package com.normenix.util;

import java.util.Properties;

public abstract class AbstractResource
{
   private Properties properties;
   
   protected AbstractResource (Properties properties)
   {
      this.properties = properties;
   }
   protected String _get(String key)
   {
      if (key == null)
      {
         return null;
      }

      String value = properties.getProperty (key);

      // Absent or empty values fall back to the key, so a non-null key never yields null.
      if (value == null || value.length() == 0)
      {
         value = key;
      }

      return value;   
   }
}
