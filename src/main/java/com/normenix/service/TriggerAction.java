package com.normenix.service;

import com.normenix.bean.Issue;
import com.normenix.bean.Reminder;

/**
 * <code>TriggerAction</code> just contains the method
 * {@link #doWork(Reminder, Issue[])} that performs the action for the Reminder.
 */
public interface TriggerAction {
    /**
     * Does the work for the given reminder.
     *
     * @param reminder
     *                  reminder instance
     * @param issues
     *                  issues that fit the query criterion of the given
     *                  reminder
     * @return the resulting issues
     * @throws Exception
     *                   if an exceptional condition occurs
     */
    public Issue[] doWork(Reminder reminder, Issue[] issues) throws Exception;
}
