/*
 * Checks CronSchedule, which takes five cron fields followed by a task class name and gives
 * successive run times from next. Malformed fields pass the constructor and fail only when next is
 * called.
 */
package com.normenix.util.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class CronScheduleTest {

	/**
	 * Appends a task name so the expression has all six parts, and returns the first run as a
	 * Calendar.
	 */
	private static Calendar next(String expression) {
		Calendar c = Calendar.getInstance();
		c.setTime(new CronSchedule(expression + " x.Task").next());
		return c;
	}

	@Test
	public void nextRunIsTheComingMatchingMinuteAndADayLater() {
		long now = System.currentTimeMillis();
		CronSchedule schedule = new CronSchedule("30 2 * * * x.Task");
		Date first = schedule.next();
		Calendar c = Calendar.getInstance();
		c.setTime(first);
		assertEquals(2, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, c.get(Calendar.MINUTE));
		assertEquals(0, c.get(Calendar.SECOND));
		// The first run falls within the coming day, and the minute of slack allows the run at the
		// current minute.
		assertTrue(first.getTime() > now - 60000L && first.getTime() <= now + 24 * 3600000L);
		c.add(Calendar.DAY_OF_MONTH, 1);
		// A second call returns the same time one day later.
		assertEquals(c.getTime(), schedule.next());
	}

	@Test
	public void cronMonthsAndWeekdaysCountFromOneAndSunday() {
		// Cron month 12 is December although Calendar counts months from zero, and weekday 1 is
		// Monday, counting Sunday as 0.
		Calendar c = next("0 9 * 12 1");
		assertEquals(Calendar.DECEMBER, c.get(Calendar.MONTH));
		assertEquals(Calendar.MONDAY, c.get(Calendar.DAY_OF_WEEK));
		assertEquals(9, c.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, c.get(Calendar.MINUTE));
	}

	@Test
	public void stepsAndRangesSelectTheirValues() {
		// A step of 15 gives only minutes divisible by 15.
		assertEquals(0, next("*/15 * * * *").get(Calendar.MINUTE) % 15);
		int hour = next("0 8-10 * * *").get(Calendar.HOUR_OF_DAY);
		assertTrue(hour >= 8 && hour <= 10);
	}

	@Test(expected = RuntimeException.class)
	public void tooFewFieldsFailOnNext() {
		// Four fields and no task name fail with a RuntimeException.
		new CronSchedule("0 9 * *").next();
	}

	@Test(expected = NumberFormatException.class)
	public void fieldThatIsNoNumberFailsOnNext() {
		new CronSchedule("0 nine * * * x.Task").next();
	}

	@Test(timeout = 5000, expected = NumberFormatException.class)
	public void rangeThatIsNoNumberFailsOnNext() {
		// The timeout turns a range parse that never ends into a test failure.
		new CronSchedule("0 8-ten * * * x.Task").next();
	}
}
