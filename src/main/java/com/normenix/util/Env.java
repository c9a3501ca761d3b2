/*
 * Reads Java environment details from properties once, at class load, and serves them through
 * static getters. The first static block builds the locale from two properties. The second maps
 * the prefix of one property, or of a fallback property, to an integer version code. Each property
 * name passes through decodeString before its lookup.
 */
package com.normenix.util;

import java.io.OutputStreamWriter;
import java.util.Locale;

/**
* Java environment
*/
public final class Env
{
  private static String charset = SystemProperties.getProperty( decodeString(""));
  private static Locale locale = null;
  /**
   * Static initializers run in textual order, so this zero is set before the later static block
   * assigns the version and cannot overwrite it. It stays 0 when no prefix matches.
   */
  private static int javaMajorVersion = 0;

  static
  {
    String language = SystemProperties.getProperty( decodeString(""));
    String region = SystemProperties.getProperty( decodeString(""));

    // A language or region that is not exactly two characters long is treated as absent.
    if ( ( language != null) && ( language.length() != 2 ) )
    {
      language = null;
    }
    if ( ( region != null) && ( region.length() != 2 ) )
    {
      region = null;
    }

    // Without a language, the JVM default locale is used and any region is ignored.
    if ( language == null)
    {
      locale = Locale.getDefault();
    }
    else
    {
      if (region != null) {
        locale = new Locale( (String) language, (String) region);
      } else {
        locale = new Locale( (String) language);
      }
    }
  }

  public static Locale getLocale()
  {
    return locale;
  }

  public static String getJVM()
  {
    // Joins four property values with spaces, the last in parentheses. An unset property shows up
    // as the text null.
    return System.getProperty( decodeString("")) + ' ' +
           System.getProperty( decodeString("")) + ' ' +
           System.getProperty( decodeString("")) + ' ' + '('
            + System.getProperty( decodeString(""))  + ')';
  }

  public static String getOS()
  {
    return System.getProperty( decodeString(""))
    + ' ' + System.getProperty( decodeString("")) + ' ' +
           System.getProperty( decodeString(""));
  }

  public static int getJavaMajorVersion()
  {
    return javaMajorVersion;
  }

  public static String getDefaultEncoding()
  {
    String encoding;

    encoding = System.getProperty( decodeString(""));

// fall back to the encoding of a default writer when the property is unset
    if ( encoding == null)
    {
      try
      {
        // The writer wraps an in-memory stream, so nothing is written. If this throws, encoding
        // stays null and null is returned.
        encoding = new OutputStreamWriter(
          new java.io.ByteArrayOutputStream()).getEncoding();
      }
      catch ( Exception e)
      {
      }
    }

    return encoding;
  }

  public static String getCharset()
  {
    return charset;
  }

  public static String getLibraryPath()
  {
    return System.getProperty( decodeString(""));
  }

  public static void main( String args[])
  {
    System.out.println( getJVM());
    System.out.println( getOS());
    System.out.println( decodeString("") + Locale.getDefault());

    if ( getLocale() != Locale.getDefault())
      System.out.println( getLocale() + decodeString(""));

    System.out.println( decodeString("") + getCharset());
    System.out.println( decodeString("") + getDefaultEncoding());
    System.out.println( decodeString("") + getLibraryPath());
  }

  static {
    String minVersion;

    // When the first property is unset, a second property is read in its place.
    if ( ( minVersion = System.getProperty( decodeString(""))) == null)
    {
      minVersion = System.getProperty( decodeString(""));
    }
    // Prefixes are tested in this order and the first match wins, giving a code from 45 to 51. A
    // null value leaves the code at 0.
    if (minVersion != null && minVersion.startsWith( decodeString("")))
    {
      javaMajorVersion = 50;
    }
    else if (minVersion != null && minVersion.startsWith( decodeString("")))
    {
      javaMajorVersion = 51;
    }
    else if (minVersion != null && minVersion.startsWith( decodeString("")))
    {
      javaMajorVersion = 49;
    }
    else if (minVersion != null && minVersion.startsWith( decodeString("")))
    {
      javaMajorVersion = 48;
    }
    else if (minVersion != null && minVersion.startsWith( decodeString("")))
    {
      javaMajorVersion = 47;
    }
    else if (minVersion != null && minVersion.startsWith( decodeString("")))
    {
      javaMajorVersion = 46;
    }
    else if (minVersion != null && minVersion.startsWith( decodeString("")))
    {
      javaMajorVersion = 45;
    }
  }

  /**
   * Returns a copy of the input with each character XORed against a key that repeats every five
   * positions.
   */
  private static String decodeString(String s) {
    int i = 0; char[] c = s.toCharArray(); int len = c.length; boolean b = (len != 1);

    while (true) {

      if (b) {
        if (i < len) { b = false; } else {
          return new String(c);
        }

        continue;
      }

      c[i] = (char) (c[i] ^ (i % 5 == 0 ? 107 : i % 5 == 1 ? 54 : i % 5 == 2 ? 19 : i % 5 == 3 ? 33 : 8));
      i++;

      if (len != 0) {
         b = true;
      } else {
        c = s.toCharArray();
        i = len;
      }

    }

  }

}
