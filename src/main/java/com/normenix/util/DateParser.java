/*
 * Turns date strings or Date objects into timestamp text with the fractional seconds cut off, and
 * can first shift the time through a DateTime offset. String input goes through parse. parse trims
 * it and checks the year digits. It then picks a DateFormater pattern by whether a time follows
 * and how many colons that time holds. Every parse or validation failure ends as a
 * DateFormatException.
 */
package com.normenix.util;

import java.text.ParseException;
import java.util.Date;

public class DateParser
{

  public DateParser()
  {
  }

  public static String  toSqlDate( String dateTime)
      throws DateFormatException
  {
    return toSqlDate( parse( dateTime));
  }

  public static String  toSqlDate( String dateTime, DateTime dt)
      throws DateFormatException
  {
    return toSqlDate( parse( dateTime), dt);
  }

  public static String  toSqlDate( Date date)
      throws DateFormatException
  {
    return toSqlDate( date, null);
  }

  /**
   * With dt, the millis become date.getTime() minus the DateTime offset, as serverTimeMillis
   * computes. A null date throws NullPointerException at getTime.
   */
  public static String  toSqlDate( Date date, DateTime dt)
      throws DateFormatException
  {
    java.sql.Timestamp ts;
    String sqlDate;

    if ( dt == null)
      ts = new java.sql.Timestamp( date.getTime());
    else
      ts = new java.sql.Timestamp( dt.serverTimeMillis( date));

    sqlDate = ts.toString();

// remove nanoseconds
    int pos = sqlDate.indexOf( '.');
    // Timestamp.toString always appends a dot and a fraction, so text ending in ':05.0' is cut to
    // ':05'.
    if (pos > 0)
      sqlDate = sqlDate.substring( 0, pos);

    return sqlDate;
  }

/*
*  Parses a date with an optional time; the pattern is chosen by whether
* a time follows the date and by the number of colons in it.
*/

  public static Date parse( String dateTime)
      throws DateFormatException
  {
    dateTime = dateTime.trim() ; // trim it
    int space;
    int dtLen = dateTime.length();

    // Inputs shorter than eight characters after trimming are rejected before any pattern is
    // tried.
    if (dtLen < 8) {
      throw new DateFormatException(
        StringUtil.replace(
        MessageCode.get( decodeString("")),
                        dateTime) +
                        DateFormater.DATE_FORMAT);
    }

// look for the last space, if none exists then only a date (YMD) is given,
// otherwise a time follows
    space = yearEndIndex( dateTime);;

    try {

      if ( space == -1)
      {

        return DateFormater.getYMD().parse( dateTime);

      }
      else
      {
        // The search starts at the space, so it finds the first colon of the time part. An hour
        // alone, as in ' 10', has no colon and falls to the H pattern, then to the plain date
        // pattern if H rejects it.
        space = dateTime.indexOf(':', space);
        if ( space == -1)
        {
          try {
            return DateFormater.getH().parse( dateTime);
          } catch (ParseException pe) {
            return DateFormater.getYMD().parse( dateTime);
          }
        }
        else
        {
          // Stepping past the first colon lets the next search find a second one. ' 10:30' has
          // none and uses HM; ' 10:30:15' has one and uses HMS.
          space++;

// look for the colon before the seconds
          space = dateTime.indexOf(':', space);

          if ( space == -1)
          {
            return DateFormater.getHM().parse( dateTime);
          }
          else
          {
            return (Date) DateFormater.getHMS().parse( dateTime);
          }
        }
      }
    } catch ( ParseException pe)
    {
      // A ParseException from the chosen pattern becomes a DateFormatException. Its message is
      // built from a MessageCode entry and the input, with DateFormater.DATE_FORMAT appended.
      throw new DateFormatException(
          StringUtil.replace(
          MessageCode.get( decodeString("")),
                          dateTime) +
                          DateFormater.DATE_FORMAT);
    }
  }

  /**
   * Returns the index of the last space, or -1 when there is none. First it checks that the
   * longest digit run before that space is exactly four long; without a space, the whole string is
   * checked. Runs of 2, 2 and 4 pass, while runs of 2, 2 and 2, or a five-digit run, throw.
   */
  private static int yearEndIndex( String dateTime)
      throws DateFormatException
  {
    int cnt, maxCnt, space;
    String tmp;

    space = dateTime.lastIndexOf( ' ');

    if ( space != -1)
    {
      tmp = dateTime.substring( 0, space);
    }
    else
    {
      tmp = dateTime;
    }

    cnt = 0;
    maxCnt = 0;
    for ( int i = 0; i < tmp.length(); i ++)
    {
      if ( Character.isDigit(tmp.charAt(i)))
      {
        cnt++;
      }
      else
      {
        maxCnt = (cnt > maxCnt) ? cnt : maxCnt;
        cnt = 0;
      }
    }

    // A run that ends the text is never followed by a non-digit inside the loop, so it is closed
    // here.
    cnt = (cnt > maxCnt) ? cnt : maxCnt;

    if ( cnt != 4) {
      throw new DateFormatException(
          MessageCode.get( decodeString("")));
    }

    return space;
  }

  public static void main( String args[])
      throws Exception
  {
    System.out.println( toSqlDate( decodeString("")));
    return;
  }

  /**
   * Returns a copy of the input with each character XORed against a key that repeats every five
   * positions.
   */
  private static String decodeString(String s) {
    int i = 0;
    char[] c = s.toCharArray();
    int len = c.length;
    boolean b = (len != 1);

    while (true) {

      if (b) {
        if (i < len) {
          b = false;
        } else {
          return new String(c);
        }

        continue;
      }

      c[i] = (char) (c[i] ^
                     (i % 5 == 0 ? 33 :
                      i % 5 == 1 ? 20 :
                      i % 5 == 2 ? 108 :
                      i % 5 == 3 ? 10 : 39));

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
