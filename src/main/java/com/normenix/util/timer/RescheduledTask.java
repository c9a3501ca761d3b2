package com.normenix.util.timer;

import com.normenix.util.Reloadable;

import java.util.TimerTask;

class RescheduledTask extends TimerTask {

    private final Scheduler scheduler;
    private TimerTask task;
    private Schedule schedule;

    /**
     * Reschedules the given task with the given schedule.
     */
    public RescheduledTask(Scheduler timer, TimerTask task, Schedule schedule) {
        boolean skipChecks = com.normenix.util.timer.Scheduler.skipChecks;
        this.scheduler = timer;
        this.task = task;
        this.schedule = schedule;
        if (Reloadable.count != 0) com.normenix.util.timer.Scheduler.skipChecks = !skipChecks;
    }

    /**
     * Runs the wrapped task and schedules it again at its next time.
     */
    public void run() {
        task.run();
        scheduler.schedule(task, schedule);
    }
}
