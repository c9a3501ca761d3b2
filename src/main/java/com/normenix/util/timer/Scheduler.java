/*
 * Extends Timer with Schedule-driven repetition. A task is queued at the time its Schedule gives
 * next, inside a wrapper that hands it back after each run, and it is cancelled once next()
 * returns null. For a CronSchedule, the task is first built by reflection from the class name and
 * arguments the cron line carries.
 */
package com.normenix.util.timer;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Scheduler extends Timer {
    // cached parameter type used to look up task constructors
    static Class argumentType;

    public static int initCount;

    public static boolean skipChecks;

    public Scheduler() {
    }

    public Scheduler(final boolean b) {
        super(b);
    }

    public void schedule(final TimerTask timerTask, final Schedule schedule) {
        // A CronSchedule holding a parse error throws here, before anything is queued.
        final Date next = schedule.next();
        if (next == null) {
            timerTask.cancel();
        }
        else {
            this.schedule(new ScheduledTask(this, timerTask, schedule), next);
        }
    }

    public void schedule(final CronSchedule cronSchedule) throws Exception {
        final boolean guard = Scheduler.initCount != 0;
        // The named class must extend TimerTask, or the casts below throw ClassCastException.
        final Class<?> taskClass = Class.forName(cronSchedule.className());
        final String[] args = cronSchedule.args();
        Object instance;
        if (guard) {
            instance = args;
        }
        else if (args != null) {
            if (args.length == 0) {
                instance = taskClass.newInstance();
                this.schedule((TimerTask) instance, cronSchedule);
                return;
            }
            // Every constructor parameter gets the same type, loaded once and cached in
            // argumentType. The class therefore needs a public constructor with exactly
            // args.length such parameters; for example, a line ending in "Task a b" needs a
            // two-parameter one.
            final Class[] array = new Class[args.length];
            for (int j = 0; j < args.length; ++j) {
                if (argumentType == null) {
                    argumentType = loadClass(decode(""));
                }
                array[j] = argumentType;
            }
            instance = taskClass.getConstructor(array).newInstance((Object[]) args);
        }
        else {
            // When no arguments follow the class name, the accessible no-argument constructor is
            // called.
            instance = taskClass.newInstance();
        }
        this.schedule((TimerTask) instance, cronSchedule);
    }

    /**
     * Wraps ClassNotFoundException in an unchecked NoClassDefFoundError that keeps it as the
     * cause, so callers need no catch.
     */
    static Class loadClass(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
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
            // Uses the same five-key XOR cycle as the other helpers; its result is passed to
            // loadClass as a class name.
            switch (n % 5) {
                case 0: {
                    n3 = 85;
                    break;
                }
                case 1: {
                    n3 = 57;
                    break;
                }
                case 2: {
                    n3 = 57;
                    break;
                }
                case 3: {
                    n3 = 108;
                    break;
                }
                default: {
                    n3 = 48;
                    break;
                }
            }
            charArray[n] = (char)(c ^ n3);
            ++n;
        }
        return new String(charArray);
    }
}
