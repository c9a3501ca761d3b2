/*
 * Runnable that sends one email notification, reading all of its data through static accessors on
 * EmailNotification; run() takes either the issue-based path or the plain recipient-list mail
 * path.
 */
package com.normenix.bean;

class EmailNotificationTask implements Runnable
{
    private final EmailNotification notification;

    EmailNotificationTask(EmailNotification notification)
    {
    	this.notification = notification;
    }
    
    public void run()
    {
    	// An attached issue takes priority: its project and the three email lists go to
    	// sendNotifications, and the recipient fields below are ignored.
    	if (EmailNotification.getIssue(notification) != null)
        {
            EmailNotification.sendNotifications(notification,
            		EmailNotification.getIssue(notification),
            		EmailNotification.getIssue(notification).getProject(),
            		EmailNotification.getEmails(notification),
            		EmailNotification.getLinkedEmails(notification),
            		EmailNotification.getResponsibleEmails(notification));
        }
        else if (EmailNotification.getRecipients(notification) == null  ||
                 EmailNotification.getRecipients(notification).isEmpty()) 
        {
            // There are no recipients to notify.
        }
        else if (EmailNotification.getProjectId(notification) == null)
        {
            /* Do nothing. */
        }
        else if (EmailNotification.getAdditionalRecipients(notification) == null)
        {
            /* Do nothing. */
        }
        else
        {
            // Reached only when recipients are non-empty and both projectId and
            // additionalRecipients are non-null; otherwise run() returns without sending.
            EmailNotification.sendMail(
            		notification,
            		EmailNotification.getRecipients(notification),
            		EmailNotification.getProjectId(notification),
            		EmailNotification.getAdditionalRecipients(notification),
            		EmailNotification.getExtraText(notification));
        }
    }
}
