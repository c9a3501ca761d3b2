package com.normenix.util;

import java.util.Calendar;
import java.util.Date;

/**
The DateTime class is used to convert server time to local time,
and to convert local time to server time

example to convert local time to server time

new DateTime( 480).serverTimeMillis( localDate)

example to convert server time to local time,
new DateTime( 480).localTime( serverTimeMillis)

example to get current server time in milliseconds,

System.currentTimeMillis()

*/
public class DateTime
  implements java.io.Serializable
{
  private int offsetMillis;

  /** zoneOffset is the local offset from GMT in minutes; values outside
  -12 hours to +13 hours leave the offset at zero
  */
  public DateTime( int zoneOffset)
  {
    Calendar cal;

    offsetMillis = 0;

// must check for the possibility of a corrupted zoneOffset value
    if ( zoneOffset > 13*60 || zoneOffset < -12 * 60)
    {
      return;
    }

    cal = Calendar.getInstance();
    offsetMillis = zoneOffset * 60000 - (cal.get( Calendar.ZONE_OFFSET) +
        cal.get(Calendar.DST_OFFSET));

  }

  public DateTime()
  {
    offsetMillis = 0;
  }

  public String localTime( long timeMillis)
  {
    if ( timeMillis == 0)
      return "";

    return DateFormater.getDefault().format( new Date(
      timeMillis + offsetMillis));
  }

  public String localTime( String timeMillis)
  {
    try
    {
      if ( timeMillis != null)
        return localTime( Long.parseLong( timeMillis));
    } catch ( NumberFormatException nfe)
    {
    }

    return "";
  }

  public String localTime()
  {
    return localTime( System.currentTimeMillis());
  }

  public long serverTimeMillis( Date serverTime)
  {
    return serverTime.getTime() - offsetMillis;
  }

  public static void main( String[] args)
  {
    System.out.println( new DateTime( 480).localTime() );
  }

}
