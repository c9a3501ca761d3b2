/*
 * Wraps a TimerTask so that after every run, even one that throws, the task goes back to its
 * Scheduler to be queued for the next time its Schedule gives.
 */
package com.normenix.util.timer;

import com.normenix.util.Reloadable;

import java.util.TimerTask;

class ScheduledTask extends TimerTask {
    private TimerTask task;
    private Schedule schedule;
    private final Scheduler scheduler;

    public ScheduledTask(final Scheduler scheduler, final TimerTask task, final Schedule schedule) {
        final int count = Scheduler.initCount;
        this.scheduler = scheduler;
        this.task = task;
        this.schedule = schedule;
        if (Reloadable.reloadingEnabled) {
            Scheduler.initCount = count + 1;
        }
    }

    public void run() {
        try {
            this.task.run();
        }
        catch (Throwable ex) {
            // a failing run must not stop the task from being rescheduled
        }
        // A fresh wrapper is queued each time because a Timer refuses a TimerTask it has already
        // scheduled.
        this.scheduler.schedule(this.task, this.schedule);
    }
}
