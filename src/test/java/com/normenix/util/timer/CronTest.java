/*
 * Starts a Cron timer on an every-minute schedule and checks that the named TimerTask class is
 * created and run within ten seconds.
 */
package com.normenix.util.timer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CronTest {

	/**
	 * The latch is static because Cron creates the task from its class name, so the test holds no
	 * instance of it.
	 */
	static final CountDownLatch ran = new CountDownLatch(1);

	/**
	 * Public and static with the default constructor, so the class can be instantiated from its
	 * name alone.
	 */
	public static class Task extends TimerTask {
		public void run() {
			ran.countDown();
		}
	}

	@Test
	public void startedTimerRunsTheNamedTask() throws Exception {
		Timer timer = new Cron().start("test", "* * * * * " + Task.class.getName());
		assertNotNull(timer);
		try {
			assertTrue(ran.await(10, TimeUnit.SECONDS));
		} finally {
			// Cancelling stops the timer so no further runs outlive the test.
			timer.cancel();
		}
	}
}
