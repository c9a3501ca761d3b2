/*
 * Exception type that passes its message straight to InfoException.
 */
package com.normenix.util;

public class DateFormatException extends InfoException
{ 
   public DateFormatException (final String message)
   {
      super (message);
   }
}
