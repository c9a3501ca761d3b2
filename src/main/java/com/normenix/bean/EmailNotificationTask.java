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
    	if (EmailNotification.getIssue(notification) != null)
        {
            EmailNotification.sendIssueNotification(notification,
            		EmailNotification.getIssue(notification),
            		EmailNotification.getEmails(notification));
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
        else if (EmailNotification.getSenderName(notification) == null)
        {
            /* Do nothing. */
        }
        else if (EmailNotification.getStatus(notification) == null)
        {
            /* Do nothing. */
        }
        else
        {
            EmailNotification.sendTemplatedMail(
            		notification,
            		EmailNotification.getRecipients(notification),
            		EmailNotification.getProjectId(notification),
            		EmailNotification.getSenderName(notification),
            		EmailNotification.getStatus(notification));
        }
    }
}
