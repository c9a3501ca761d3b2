/*
 * Parses a cron line made of minute, hour, day-of-month, month and day-of-week fields, followed by
 * a task class name and optional string arguments, and turns each field into a sorted array of
 * allowed Calendar values. next() walks one Calendar forward field by field, from minute up to
 * month, until every field matches. It keeps that position, so each call continues from the
 * previous result. Too few tokens, or non-numeric values and range bounds, are stored in
 * parseError and thrown by next() rather than by the constructor.
 */
package com.normenix.util.timer;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

public class CronSchedule implements Schedule {
    private Calendar next;
    private String  className;
    private String[] args;
    private int[] minutes;
    private int[] hours;
    private int[] daysOfMonth;
    private int[] months;
    private int[] daysOfWeek;
    private Date startTime;
    private RuntimeException parseError;

    public CronSchedule(final String expression) {
        this.next = Calendar.getInstance();
        this.startTime = new Date();
        this.parseError = null;
        final StringTokenizer stringTokenizer = new StringTokenizer(expression);
        // With too few tokens, className and every field array stay null.
        if (stringTokenizer.countTokens() < 6) {
            this.parseError = new RuntimeException(new StringBuffer().append(decode("")).append(expression).toString());
            return;
        }
        final String minuteSpec = stringTokenizer.nextToken();
        final String hourSpec = stringTokenizer.nextToken();
        final String dayOfMonthSpec = stringTokenizer.nextToken();
        final String monthSpec = stringTokenizer.nextToken();
        final String dayOfWeekSpec = stringTokenizer.nextToken();
        this.className = stringTokenizer.nextToken();
        final int countTokens = stringTokenizer.countTokens();
        // args stays null when nothing follows the class name, which Scheduler treats as a call to
        // the no-argument constructor.
        if (countTokens > 0) {
            this.args = new String[countTokens];
        }
        for (int i = 0; stringTokenizer.hasMoreTokens(); ++i) {
            this.args[i] = stringTokenizer.nextToken();
        }
        // The int codes are Calendar fields: 12 is MINUTE, 11 is HOUR_OF_DAY, 5 is DAY_OF_MONTH, 2
        // is MONTH and 7 is DAY_OF_WEEK. parseField also uses them to pick the '*' range and the
        // numbering shift.
        this.minutes = this.parseField(12, minuteSpec);
        this.hours = this.parseField(11, hourSpec);
        this.daysOfMonth = this.parseField(5, dayOfMonthSpec);
        this.months = this.parseField(2, monthSpec);
        this.daysOfWeek = this.parseField(7, dayOfWeekSpec);
        // Starting one minute back, with seconds (13) and milliseconds (14) zeroed, lets the first
        // next() step one minute and still accept the current minute. For example, created at
        // 10:15:42, the search starts at 10:15:00.
        this.next.add(12, -1);
        this.next.set(13, 0);
        this.next.set(14, 0);
    }

    public Date next() {
        if (this.parseError != null) {
            throw this.parseError;
        }
        // The minute always steps at least once, so no time is returned twice. Calendar.add
        // carries into larger fields, so stepping past minute 59 moves to the next hour.
        this.advance(12, this.minutes, false);
        final boolean advance = this.advance(11, this.hours, true);
        // If the hour had to move, the minute found earlier belonged to another hour, so it drops
        // back to the smallest allowed value. For example, with minutes {0,30} and hours {9},
        // starting from 10:31 gives 09:00 the next day.
        if (advance) {
            this.next.set(12, this.minutes[0]);
        }
        this.adjustDay();
        // After a month change, the day restarts from the first allowed day of month and the day
        // search runs again, because the days matched earlier belonged to another month.
        if (this.advance(2, this.months, true)) {
            this.next.set(5, this.daysOfMonth[0]);
            this.adjustDay();
        }
        return this.next.getTime();
    }

    /**
     * Both day fields must match at the same moment. Moving either one resets hour and minute to
     * their first allowed values, and the loop repeats because moving one day field can break the
     * other.
     */
    private void adjustDay() {
        boolean dayOfMonthMoved;
        boolean dayOfWeekMoved;
        do {
            dayOfMonthMoved = this.advance(5, this.daysOfMonth, true);
            dayOfWeekMoved = this.advance(7, this.daysOfWeek, true);
            if (dayOfMonthMoved || dayOfWeekMoved) {
                this.next.set(12, this.minutes[0]);
                this.next.set(11, this.hours[0]);
            }
        } while (dayOfMonthMoved || dayOfWeekMoved);
    }

    /**
     * With b false the field first steps one unit; with b true its current value may stand. It
     * then steps until binarySearch finds the value in the sorted array, and returns whether the
     * field moved at all. A null array leaves the calendar untouched and b unchanged.
     */
    private boolean advance(final int n, final int[] array, boolean b) {
        if (array != null) {
            if (b) {
                b = false;
            }
            else {
                this.next.add(n, 1);
                b = true;
            }
            while (Arrays.binarySearch(array, this.next.get(n)) < 0) {
                this.next.add(n, 1);
                b = true;
            }
        }
        return b;
    }

    public String className() {
        return this.className;
    }

    public String[] args() {
        return this.args;
    }

    /**
     * Values are gathered as strings in a HashSet, so overlaps between '*', ranges and single
     * values collapse to one entry before they are parsed, shifted and sorted for advance's binary
     * search.
     */
    private int[] parseField(final int n, final String s) {
        final HashSet<String> set = new HashSet<String>();
        final StringTokenizer stringTokenizer = new StringTokenizer(s, "");
        while (stringTokenizer.hasMoreTokens()) {
            String token = stringTokenizer.nextToken();
            int step = 1;
            // optional "/step" suffix
            final int slash = token.indexOf(47);
            if (slash != -1) {
                // A non-numeric step is not caught here, so its NumberFormatException leaves the
                // constructor directly instead of waiting for next().
                step = Integer.parseInt(token.substring(slash + 1));
                token = token.substring(0, slash);
            }
            // "*" covers the whole range of the calendar field
            if (token.length() == 1 && token.charAt(0) == 42) {
                int low = 0;
                int high = 0;
                switch (n) {
                    case 12: {
                        low = 0;
                        high = 59;
                        break;
                    }
                    case 11: {
                        low = 0;
                        high = 23;
                        break;
                    }
                    case 5: {
                        low = 1;
                        high = 31;
                        break;
                    }
                    case 2: {
                        low = 1;
                        high = 12;
                        break;
                    }
                    case 7: {
                        low = 0;
                        high = 6;
                        break;
                    }
                }
                this.addValues(set, low, high, step);
                continue;
            }
            // "low-high" range
            final int dash = token.indexOf(45);
            if (dash != -1) {
                this.addRangeStrings(set, token.substring(0, dash), token.substring(dash + 1), step);
            }
            else {
                set.add(token);
            }
        }
        try {
            final int[] array = new int[set.size()];
            final Iterator<String> iterator = set.iterator();
            int index = 0;
            while (iterator.hasNext()) {
                int value = Integer.parseInt(iterator.next());
                // shift to Calendar's month and day-of-week numbering
                if (n == 2) {
                    --value;
                }
                if (n == 7) {
                    ++value;
                }
                array[index] = value;
                ++index;
            }
            Arrays.sort(array);
            return array;
        }
        catch (NumberFormatException ex) {
            // A bad number turns the whole field into null and is kept for next() to throw; a
            // later field's error replaces an earlier one.
            ex.printStackTrace();
            this.parseError = ex;
            return null;
        }
    }

    /**
     * Both bounds are parsed before any value is added, so a bad bound adds nothing to the set.
     */
    private void addRangeStrings(final HashSet set, final String s, final String s2, final int n) {
        try {
            this.addValues(set, Integer.parseInt(s), Integer.parseInt(s2), n);
        }
        catch (NumberFormatException ex) {
            ex.printStackTrace();
            this.parseError = ex;
        }
    }

    /**
     * Adds low, low+step and so on, up to and including high. If low is above high nothing is
     * added, and 5-20/10 gives 5 and 15.
     */
    private void addValues(final HashSet set, final int n, final int n2, final int n3) {
        for (int i = n; i <= n2; i += n3) {
            set.add(Integer.toString(i));
        }
    }

    /**
     * Reverses the character masking applied to string constants.
     */
    private static String decode(final String s) {
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        int n = 0;
        while (n < length) {
            final char c = charArray[n];
            int n3;
            // Uses the same five-key XOR cycle as Cron's helper, with its own key values.
            switch (n % 5) {
                case 0: {
                    n3 = 44;
                    break;
                }
                case 1: {
                    n3 = 88;
                    break;
                }
                case 2: {
                    n3 = 115;
                    break;
                }
                case 3: {
                    n3 = 107;
                    break;
                }
                default: {
                    n3 = 58;
                    break;
                }
            }
            charArray[n] = (char)(c ^ n3);
            ++n;
        }
        return new String(charArray);
    }
}
