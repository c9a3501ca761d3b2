/*
 * Starts cron timers from expression strings. Each non-blank expression becomes a CronSchedule
 * handed to its own daemon Scheduler, which builds and queues the task the expression names. The
 * Map variant takes names for error logging as keys and expressions as values, the Set variant
 * takes bare expressions, and start() reads its input from PropertyLoader. An expression that is
 * blank, or that fails while its CronSchedule is built, leaves a null slot in the returned array
 * instead of stopping the batch.
 */
package com.normenix.util.timer;

import com.normenix.util.PropertyLoader;
import com.normenix.util.log.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.Timer;

public class Cron {
    /**
     * Returns null when PropertyLoader reports a missing resource, so callers must allow for a
     * null array as well as null elements.
     */
    public Timer[] start() {
        Timer[] array = null;
        try {
            array = this.start(PropertyLoader.getProperties(decode("")));
        }
        catch (MissingResourceException ex) {
            // no cron configuration available
        }
        return array;
    }

    /**
     * A null or whitespace-only expression returns null. Any exception while parsing, loading the
     * task class or scheduling is logged under name rather than thrown, and the Scheduler is still
     * returned if it was created before the failure.
     */
    public Timer start(final String name, final String expression) {
        Scheduler scheduler = null;
        if (expression != null && expression.trim().length() != 0) {
            try {
                final CronSchedule cronSchedule = new CronSchedule(expression);
                // Passing true makes the Timer's thread a daemon, so it does not by itself keep
                // the JVM running.
                scheduler = new Scheduler(true);
                scheduler.schedule(cronSchedule);
                Log.info(new StringBuffer().append(expression).append(decode("")).toString());
            }
            catch (Exception ex) {
                Log.error(name, ex);
            }
        }
        return scheduler;
    }

    public Timer start(final String expression) {
        return this.start(null, expression);
    }

    /**
     * Keys and values are cast to String, so other types throw ClassCastException.
     */
    public Timer[] start(final Map map) {
        final boolean guard = Scheduler.initCount != 0;
        Timer[] timers = null;
        if (!guard) {
            // A null or empty map returns null rather than an empty array.
            if (map == null) {
                return timers;
            }
            if (map.isEmpty()) {
                return timers;
            }
        }
        final Iterator iterator = map.keySet().iterator();
        ArrayList list = null;
        while (iterator.hasNext()) {
            final String name = (String) iterator.next();
            final String expression = (String) map.get(name);
            if (guard) {
                break;
            }
            if (list == null) {
                list = new ArrayList();
            }
            // Results keep the map's key order, and a blank or unparsable expression adds a null
            // slot. For example, entries a=valid and b=blank give a two-element array whose second
            // element is null.
            list.add(this.start(name, expression));
        }
        if (!guard && list == null) {
            return timers;
        }
        timers = (Timer[]) list.toArray(new Timer[0]);
        return timers;
    }

    /**
     * A null or empty set returns null. Each element must be a String, and blank or unparsable
     * expressions leave null slots in iteration order. For example, three expressions with one
     * blank give a length-3 array holding one null.
     */
    public Timer[] start(final Set set) {
        Timer[] array = null;
        if (set != null && !set.isEmpty()) {
            final Iterator iterator = set.iterator();
            ArrayList list = null;
            while (iterator.hasNext()) {
                final String expression = (String) iterator.next();
                if (list == null) {
                    list = new ArrayList();
                }
                list.add(this.start(expression));
            }
            if (list != null) {
                array = (Timer[]) list.toArray(new Timer[0]);
            }
        }
        return array;
    }

    public static void main(final String[] array) {
        new Cron().start();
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
            // Each character is XORed with one of five keys picked by its index modulo 5, so the
            // key repeats every fifth character. Because XOR undoes itself, the same pass both
            // masks and unmasks.
            switch (n % 5) {
                case 0: {
                    n3 = 6;
                    break;
                }
                case 1: {
                    n3 = 35;
                    break;
                }
                case 2: {
                    n3 = 37;
                    break;
                }
                case 3: {
                    n3 = 63;
                    break;
                }
                default: {
                    n3 = 28;
                    break;
                }
            }
            charArray[n] = (char)(c ^ n3);
            ++n;
        }
        return new String(charArray);
    }
}
