/*
 * Runs servlet startup work as a Runnable: it logs server info and waits for the database, then
 * starts cron timers when reminders are enabled and skipChecks is off. It stores the timer count
 * as a context attribute and finally sets up mailboxes with the database result.
 */
package com.normenix.servlet;

import com.normenix.bean.Project;
import com.normenix.util.log.Log;
import com.normenix.util.timer.Cron;

import javax.servlet.ServletContext;

class SchedulerInitializer implements Runnable {

private final SchedulerServlet servlet;

SchedulerInitializer(SchedulerServlet servlet)
{
    this.servlet = servlet;
}

public void run()
{
boolean flag = BaseServlet.skipChecks;
    ServletContext servletContext = servlet.getServletContext();
    Log.info(SchedulerServlet.serverInfoOf(servlet, servletContext));
    // The database result is kept and passed to initMailBoxes at the end.
    boolean isDBAlive = ServletUtil.waitForDatabase();
if(!flag)
    if(Project.Edition.reminder())
    {
        // Timers are stored on the servlet first, because the count check below reads them back.
        SchedulerServlet.setTimers(servlet, (new Cron()).start());
if(!flag)
        if(SchedulerServlet.getTimers(servlet) != null && SchedulerServlet.getTimers(servlet).length != 0)
            servletContext.setAttribute(decrypt(""), new Integer(SchedulerServlet.getTimers(servlet).length));
    }
    SchedulerServlet.initMailBoxes(servlet, servletContext, isDBAlive);
    if(!flag)
    return;
}

// Reveals an XOR-masked string literal
private static String decrypt(String s)
{
    char[] chars = s.toCharArray();
    int i = 0;
    while (i < chars.length)
    {
        int key;
        // The key cycles with period five; index 7 gives 7 % 5 = 2, so key 107.
        switch(i % 5)
        {
        case 0:
            key = 17;
            break;
        case 1:
            key = 30;
            break;
        case 2:
            key = 107;
            break;
        case 3:
            key = 52;
            break;
        default:
            key = 122;
            break;
        }
        // XOR with the same key undoes itself, so applying this twice returns the input.
        chars[i] = (char)(chars[i] ^ key);
        i++;
    }
    return new String(chars);
}

}
