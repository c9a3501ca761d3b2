/*
 * Keeps one shared list of holiday dates, loaded through HolidayEntity, and answers business-time
 * questions against it. It tells whether a day is a weekend or holiday, finds the instant an
 * offset away once skipped days are added back, and measures the milliseconds between two instants
 * once skipped days are removed. A static initializer reads business start and end times from a
 * system property once at class load; getBizDate and getTimeDiff use them to pin instants to
 * business hours. The single instance is created eagerly, and getInstance reloads it after
 * invalidate marks it expired. A main method lists holidays, imports and saves them from a
 * classpath file, or prints a sample calculation.
 */
package com.normenix.bean;

import com.normenix.persistence.DBException;
import com.normenix.persistence.HolidayEntity;
import com.normenix.util.ClassLoaderUtil;
import com.normenix.util.Reloadable;
import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 节日以及业务时间管理
 */
public class Holiday extends Reloadable {
  /**
   * The methods compare skipType with ==, so only these three exact values make anything skip; any
   * other value behaves like no skipping.
   */
  public static final int SKIP_WEEKEND = 0x1, SKIP_HOLIDAY = 0x2,
      SKIP_WEEKEND_HOLIDAY = 0x3;

  /**
   * Zero means unset: getBizDate treats a zero start or end hour as no business hours configured.
   */
  private static int bizStartHour = 0, bizStartMinute = 0, bizEndHour = 0, bizEndMinute = 0;

static {
  try {
    // The property must split into exactly two tokens, start and end, each of which splits into an
    // hour and an optional minute; delimiters come from decodeString.
    String timeStr = SystemProperties.getProperty(decodeString
        (""));
    if(timeStr != null && timeStr.trim().length() != 0 ) {
      StringTokenizer st = new StringTokenizer(timeStr, decodeString
          (""));
      // Any other token count leaves all four fields at zero, and a missing minute token leaves
      // that minute at zero.
      if (st != null && st.countTokens() == 2) {
        String start = st.nextToken(), end = st.nextToken();
        st = new StringTokenizer(start, decodeString(""));
        if (st.hasMoreTokens()) {
          bizStartHour = Integer.parseInt(st.nextToken());
        }
        if (st.hasMoreTokens()) {
          bizStartMinute = Integer.parseInt(st.nextToken());
        }
        st = new StringTokenizer(end, decodeString(""));
        if (st.hasMoreTokens()) {
          bizEndHour = Integer.parseInt(st.nextToken());
        }
        if (st.hasMoreTokens()) {
          bizEndMinute = Integer.parseInt(st.nextToken());
        }
      }
    }
  }
  catch (Exception e) {
    // Logging may itself fail this early in class initialization, so the stack trace is printed as
    // a fallback; fields parsed before the failure keep their values.
    try {
      Log.error(e);
    }
    catch (Throwable e1) {
      e.printStackTrace();
    }
  }
  // Only the hours are checked: a negative start, an end past 24 or an end before the start resets
  // both hours to zero, so a start of 18 and an end of 9 disables business hours while the minutes
  // stay.
  if(bizStartHour < 0 || bizEndHour > 24 || bizEndHour < bizStartHour){
    bizStartHour = 0;
    bizEndHour = 0;
  }

}

  /**
   * Holds Day values; lookups use List.contains and therefore Day.equals, scanning linearly.
   */
  private List holidays;

  private static final Holiday instance = new Holiday();

  private Holiday() {
    init();
  }

  /**
   * Reusing and clearing the list keeps the same list object across reloads; if loading throws
   * DBException the error is only logged.
   */
  protected void init() {
    if (holidays == null)
      holidays = new ArrayList();
    else
      holidays.clear();

    try {
      HolidayEntity.load(this);
    }
    catch (DBException e) {
      Log.error(e);
    }
  }

  private void clearHolidays() {
    holidays.clear();
  }

  /***
   * 是否有节假日
   * @return true 有节假日，否则false
   */
  public static boolean isEnabled() {
    // Reads the instance directly without the expiry check done by getInstance.
    return !instance.holidays.isEmpty();
  }

  /**
   *
   * <p>Return the singleton instance of the <code>Holiday</code></p>
   */
  public static final Holiday getInstance() {
    // Checked once without the lock so the common path never synchronizes, then again under the
    // lock so only one waiting thread performs the reload.
    if (instance.isExpired()) {
      synchronized (instance) {
        if (instance.isExpired())
          instance.reload();
      }
    }
    return instance;
  }


  /**
   * <P>Mark this holiday configuration expired. So that it can be reloaded
   * at next call to getInstance()</p>
   */
  public static void invalidate() {
    instance.setExpired();
  }

  /**
   * 增加一个指定年月日的日期为节日
   * @param year 年，如1999
   * @param month 月，1表示1月，依此类推
   * @param day 一个月内的天数，1表示1
   */
  public void addHoliday(int year, int month, int day) {
    // The month is 1-based, matching isHoliday, which adds 1 to Calendar.MONTH; a day already
    // present is not added twice.
    Day d = new Day(year, month, day);
    if (!holidays.contains(d)) {
      holidays.add(d);
    }
  }

  public List getAllHolidays() {
    // Returns the live list, so changes made through it affect every later holiday lookup.
    return holidays;
  }

  /***
   * 得到一缺省时间类型（周一至周五）<code>bizDate</code>在<code>offset</code>毫秒后所遇到的业务时间
   * @param bizDate 指定的时间
   * @param offset 毫秒偏移值，当offset>0时，往后寻找最近的一个业务时间，反之往前找
   * @param skipType
   * <li>SKIP_WEEKEND 跳过周末（周六周日）
   * <li>SKIP_HOLIDAY 跳过节日
   * <li>SKIP_WEEKEND_HOLIDAY 跳过周末和节日
   * <li>其他 没有跳过
   */
  public Date getBizDate(Date bizDate, long offset, int skipType){
    Calendar cal = Calendar.getInstance();
    cal.setTime(bizDate);
    // Only offsets of a full day or more normalize the time of day. Without business hours the
    // time becomes 23:59:59 of the same day. With hours 9:00 to 18:00, an instant at 07:30 is
    // before the start, so it moves to the previous day at 18:00:00; milliseconds are left
    // unchanged.
    if(offset >= 3600 * 24 * 1000 || offset <= -3600 * 24 * 1000){
      if(bizStartHour == 0 || bizEndHour == 0){
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
      }
      else {
        if(cal.get(Calendar.HOUR_OF_DAY) < bizStartHour || (cal.get(Calendar.HOUR_OF_DAY) == bizStartHour
            && cal.get(Calendar.MINUTE) < bizStartMinute)) {
          cal.add(Calendar.DATE, -1);
        }
        cal.set(Calendar.HOUR_OF_DAY, bizEndHour);
        cal.set(Calendar.MINUTE, bizEndMinute);
        cal.set(Calendar.SECOND, 0);
      }
    }
    return getBizDate(cal, offset, skipType);
  }

  /***
   * 得到一缺省时间类型（周一至周五）<code>当前</code>在<code>offset</code>毫秒后所遇到的业务时间
   * @param offset 毫秒偏移值，当offset>0时，往后寻找最近的一个业务时间，反之往前找
   * @param skipType
   * <li>SKIP_WEEKEND 跳过周末（周六周日）
   * <li>SKIP_HOLIDAY 跳过节日
   * <li>SKIP_WEEKEND_HOLIDAY 跳过周末和节日
   * <li>其他 没有跳过
   */
  public Date getBizDate(long offset, int skipType){
    // Measures from the current time.
    return getBizDate(new Date(), offset, skipType);
  }

  /***
   * 得到一个缺省时间类型（周一至周五）<code>bizCal</code>在<code>offset</code>毫秒后所遇到的业务时间
   * @param bizCal 指定的时间
   * @param offset 毫秒偏移值，当offset>0时，往后寻找最近的一个业务时间，反之往前找
   * @param skipType
   * <li>SKIP_WEEKEND 跳过周末（周六周日）
   * <li>SKIP_HOLIDAY 跳过节日
   * <li>SKIP_WEEKEND_HOLIDAY 跳过周末和节日
   * <li>其他 没有跳过,为0时直接用<code>bizCal+offset</code> 返回
   */
  public Date getBizDate(Calendar bizCal, long offset, int skipType) {
    // Zero returns the plain sum without touching bizCal; otherwise getBizCal advances bizCal
    // itself as it walks.
    if (skipType == 0x0) {
      return new Date(bizCal.getTimeInMillis() + offset);
    }
    return getBizCal(bizCal, offset, skipType).getTime();
  }

  /***
   * 得到一个缺省时间类型（周一至周五）<code>bizCal</code>在<code>offset</code>毫秒后所遇到的业务时间
   * @param bizCal 指定的时间
   * @param offset 毫秒偏移值，当offset>0时，往后寻找最近的一个业务时间，反之往前找
   * @param skipType
   * <li>SKIP_WEEKEND 跳过周末（周六周日）
   * <li>SKIP_HOLIDAY 跳过节日
   * <li>SKIP_WEEKEND_HOLIDAY 跳过周末和节日
   * <li>其他 没有跳过
   */
  public Calendar getBizCal(Calendar cal, final long offset, int skipType) {
    int mp = (offset < 0) ? -1 : 1;
    Calendar calx = Calendar.getInstance();
    // The target starts as the plain sum and is pushed one day further for every skipped day
    // crossed.
    calx.setTimeInMillis(cal.getTimeInMillis() + offset);

    // cal walks day by day toward the moving target. From Friday 10:00 with three days forward and
    // SKIP_WEEKEND, the target starts on Monday; Saturday and Sunday each push it a day, so it
    // ends on Wednesday 10:00. A zero offset skips the loop entirely.
    while (mp* calx.getTimeInMillis() > mp * cal.getTimeInMillis()) {
      if (skipType == SKIP_WEEKEND && isWeekends(cal)) {
        calx.add(Calendar.DATE, mp);
      }
      else if (skipType == SKIP_HOLIDAY && isHoliday(cal)) {
        calx.add(Calendar.DATE, mp);
      }
      else if (skipType == SKIP_WEEKEND_HOLIDAY &&(isHoliday(cal)|| isWeekends(cal))) {
        calx.add(Calendar.DATE, mp);
      }
      cal.add(Calendar.DATE, mp);
    }

    // The landing day may itself be skipped: one day forward from Friday ends on Saturday, which
    // this call moves to Monday.
    makeNextBizCal(calx, mp == 1, skipType);
    return calx;
  }

  /***
   * 判断该日期，如果是跳过的日子，则将其移到下一个非跳过的日子
   * @param cal Calendar
   * @param bigger boolean
   * @param skipType int
   */
  public void makeNextBizCal(Calendar cal, boolean bigger, int skipType) {
    // Moves whole days in the search direction while keeping the time of day; other skipType
    // values leave cal unchanged.
    int mp = bigger? 1: -1;
    if (skipType == SKIP_WEEKEND) {
      while(isWeekends(cal)){
        cal.add(Calendar.DATE, mp);
      }
    }
    else if (skipType == SKIP_HOLIDAY) {
      while(isHoliday(cal)){
        cal.add(Calendar.DATE, mp);
      }
    }
    else if (skipType == SKIP_WEEKEND_HOLIDAY) {
      while(isHoliday(cal)|| isWeekends(cal)){
        cal.add(Calendar.DATE, mp);
      }
    }

  }

  /***
   * 得到一个时间特定跳过类型后的两个指定日期<code>bizEnd</code>和<code>bizStart</code>之间的时间差
   * 返回时间差，单位毫秒
   * @param bizStart 业务时间开头，
   * @param bizEnd 业务时间结尾
   * @param skipType
   * <li>SKIP_WEEKEND 跳过周末（周六周日）
   * <li>SKIP_HOLIDAY 跳过节日
   * <li>SKIP_WEEKEND_HOLIDAY 跳过周末和节日
   * <li>其他 没有跳过
   */
  public long getTimeDiff(Date bizStart, Date bizEnd, int skipType) {
    // A missing end yields zero rather than an exception.
    if ((bizStart == null) || (bizEnd == null))
      return 0;
    // Without skipping, the raw difference is returned and may be negative.
    if (skipType == 0x0) {
      return bizEnd.getTime() - bizStart.getTime();
    }

    // The endpoints are swapped so that the walk below always runs forward; the sign is restored
    // at the end.
    boolean reverse = (bizEnd.getTime() < bizStart.getTime());

    Calendar calStart = Calendar.getInstance(), calEnd = Calendar.
        getInstance();
    if (reverse) {
      calStart.setTime(bizEnd);
      calEnd.setTime(bizStart);
    }
    else {
      calStart.setTime(bizStart);
      calEnd.setTime(bizEnd);
    }
    // A zero offset only moves each endpoint forward onto its nearest non-skipped day, keeping its
    // time; the passed calendars are not changed.
    Calendar bizCalStart = getBizCal(calStart, 0x0, skipType);
    Calendar bizCalEnd = getBizCal(calEnd, 0x0, skipType);
    // An endpoint moved onto another day (detected by comparing day of month) starts at the
    // business start time, or at 08:00 if none is set, so Saturday 15:00 becomes Monday 08:00.
    if (bizCalStart.get(Calendar.DATE) != calStart.get(Calendar.DATE)) {
      if(bizStartHour != 0){
        bizCalStart.set(Calendar.HOUR_OF_DAY, bizStartHour);
      }
      else {
        bizCalStart.set(Calendar.HOUR_OF_DAY, 8);
      }
      bizCalStart.set(Calendar.MINUTE, bizStartMinute);
      bizCalStart.set(Calendar.SECOND, 0);
    }
    if (bizCalEnd.get(Calendar.DATE) != calEnd.get(Calendar.DATE)) {
      if(bizStartHour != 0){
        bizCalEnd.set(Calendar.HOUR_OF_DAY, bizStartHour);
      }
      else {
        bizCalEnd.set(Calendar.HOUR_OF_DAY, 8);
      }
      bizCalEnd.set(Calendar.MINUTE, bizStartMinute);
      bizCalEnd.set(Calendar.SECOND, 0);
    }

    //寻找calEnd和calStart之间的时间差
    long diff = bizCalEnd.getTimeInMillis() - bizCalStart.getTimeInMillis();

    // Each skipped day crossed between the endpoints has its length subtracted. From Friday 10:00
    // to Monday 10:00 with SKIP_WEEKEND, the 72 hours lose Saturday and Sunday, leaving 24 hours.
    while (bizCalEnd.getTimeInMillis() > bizCalStart.getTimeInMillis()) {
      long today = 0;
      if ((skipType == SKIP_WEEKEND&& isWeekends(bizCalStart)) ||
          (skipType == SKIP_HOLIDAY
           && isHoliday(bizCalStart)) ||
          (skipType == SKIP_WEEKEND_HOLIDAY
           && (isHoliday(bizCalStart) || isWeekends(bizCalStart)))) {
        // Zero marks a non-skipped day; the length subtracted is measured with Calendar.add, so a
        // day with a clock change counts its actual length.
        today = bizCalStart.getTimeInMillis();
      }
      bizCalStart.add(Calendar.DATE, 1);
      if (today != 0) {
        diff -= (bizCalStart.getTimeInMillis() - today);
      }
    }

    if (reverse) {
      diff = -diff;
    }
    return diff;
  }

  /**
   *
   * <p>Check if this date is a holiday</p>
   *
   * @param date
   * @return true if <code>date</code> represents a holiday, false otherwise.
   */
  public boolean isHoliday(java.util.Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return isHoliday(cal);
  }

  /**
   *
   * <p>测试某天是否是节假日</p>
   *
   * @param cal
   * @return true if <code>cal</code> represents a holiday, false otherwise.
   */
  public boolean isHoliday(Calendar cal) {
    // Calendar months are 0-based while Day months are 1-based, hence the +1; fields are read in
    // the calendar's own time zone.
    Day d = new Day(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.
        DATE));
    return holidays.contains(d);
  }

  /**
   *
   * <p>Check if this date is a weekends</p>
   *
   * @param date
   * @return true if <code>date</code> represents a weekends, false otherwise.
   */
  public boolean isWeekends(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return isWeekends(cal);
  }

  /**
   *
   * <p>Check if this date is a weekends</p>
   *
   * @param cal
   * @return true if <code>cal</code> represents a weekends, false otherwise.
   */
  public boolean isWeekends(Calendar cal) {
    // Saturday and Sunday are fixed as the weekend regardless of locale.
    return (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) ||
        (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
  }

  public void loadAndSaveFromFile(String filename) throws IOException,
      DBException {
    // The name is resolved on the classpath through ClassLoaderUtil, not on the file system.
    InputStream is = ClassLoaderUtil.getClassLoader().getResourceAsStream(filename);
    if (is == null) {
      throw new java.io.IOException(decodeString("")+filename);
    }
    // Clearing happens before parsing, so if Integer.parseInt throws on a malformed line, the list
    // keeps only the lines read so far and save is not reached.
    clearHolidays();
    BufferedReader br = null;
    try {
      // Reads with the platform default charset; closing the reader also closes the stream.
      br = new BufferedReader(new InputStreamReader(is));
      String line;
      while ( (line = br.readLine()) != null) {
        line = line.trim();
        // only lines starting with a digit hold a year, a month and a day
        if (line.length() == 0 || !Character.isDigit(line.charAt(0))) {
          continue;
        }
        // Fields must appear in the order year, 1-based month, day; lines with any other token
        // count are skipped.
        StringTokenizer st = new StringTokenizer(line, decodeString(""));
        if (st.countTokens() != 3) {
          continue;
        }
        addHoliday(Integer.parseInt(st.nextToken()),
                   Integer.parseInt(st.nextToken()),
                   Integer.parseInt(st.nextToken()));
      }
    }
    finally {
      if (br != null) {
        br.close();
      }
    }
    // Saves only after the whole file has been read.
    HolidayEntity.save(this);
  }

  static public void usage() {
    System.out.println(decodeString(""));
    System.out.println();
    System.out.println(decodeString(""));
    System.out.println(decodeString(""));
    System.out.println(decodeString(""));

  }

  static public void main(String[] args) throws Exception {

    // Without arguments only the usage text is printed.
    if ( ( (args == null) || (args.length <= 0))) {
      usage();
      return;
    }

    // Sends log output to the console for command-line runs.
    Log.getLog().setOut(System.out);
    
    if (args[0].equals(decodeString(""))|| args[0].endsWith(decodeString(""))|| args[0].equals(decodeString(""))) {
      // Each holiday prints as year-month-day without zero padding.
      Iterator it = getInstance().getAllHolidays().iterator();
      System.out.println( decodeString(""));
      while (it.hasNext()) {
        Day d = (Day) it.next();
        String strD = new StringBuffer(10).append(d.getYear()).append('-').append(
            d.getMonth())
            .append('-').append(d.getDay()).toString();
        System.out.println(strD);
      }
    }
    else if (args[0].endsWith(decodeString(""))) {
      // Requires exactly one resource name after the command.
      if (args.length == 2) {
        getInstance().loadAndSaveFromFile(args[1]);
        System.out.println(decodeString(""));
      }
      else {
        System.out.println(decodeString(""));
      }
    }
    else if (args[0].endsWith(decodeString(""))) {
      // The sample uses weekend skipping: one day forward from the parsed start, then the
      // difference between the two timestamps.
      int btype = SKIP_WEEKEND;

      Timestamp bizStart = Timestamp.valueOf(decodeString(""));
      Timestamp bizEnd = Timestamp.valueOf(decodeString(""));

      Holiday h = getInstance();
      Date date = h.getBizDate(bizStart, 24 * 3600 * 1000L, btype);
      System.out.println(decodeString("")+date);
      long diff = h.getTimeDiff(bizStart, bizEnd, btype);
      // Whole hours first, then leftover minutes: 9,000,000 ms gives 2 hours and 150 − 120 = 30
      // minutes.
      int hour = (int) (diff / (3600 * 1000));
      int minute = (int) (diff / (60 * 1000)) - hour * 60;

      System.out.println(bizEnd + "" + bizStart + "" + hour + "" + minute);
    }
    else {
      usage();
    }

  }

  /**
   * Value type for one calendar day with a 1-based month; equality compares all three fields.
   */
  public static class Day {

    public Day(int year, int month, int day) {
      super();
      this.year = year;
      this.month = month;
      this.day = day;
    }

    public int getYear() {
      return year;
    }

    public int getMonth() {
      return month;
    }

    public int getDay() {
      return day;
    }

    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      final Day d = (Day) obj;
      if (year != d.year) return false;
      if (month != d.month) return false;
      if (day != d.day) return false;
      return true;
    }

    /**
     * Equal days give equal hashes, keeping hashCode consistent with equals.
     */
    public int hashCode() {
      return 1000 * year + 100 * month + day;
    }
    private int year;
    private int month;
    private int day;

  }

// decodes an obfuscated literal by xor-ing it with a five character key
private static String decodeString(String str){
  char [] ca = str.toCharArray();
  int length = ca.length;
  int i = 0;
  while (i < length) {
    char c = ca[i];
    int key = 0;
    // The key character for each position is chosen by its index modulo 5, so the key repeats
    // every five characters, and the output has the same length as the input.
    switch(i%5){
      case 0:
        key = 'l';
        break;
      case 1:
        key = '>';
        break;
      case 2:
        key = '"';
        break;
      case 3:
        key = '7';
        break;
      default:
        key = 'e';
        break;
    }
    ca[i] = (char)(c^key);
    i++;
  }

  return new String(ca);
}

}
