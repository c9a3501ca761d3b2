/*
 * Runs the scheduler's start-up work on a separate thread: it logs server details, waits for the
 * database, and, when the mode flag is zero, starts the reminder timers and then sets up mail
 * boxes. Timers are stored back on the servlet, and their count is published as a context
 * attribute so other code can see how many were started.
 */
package com.normenix.servlet;

import com.normenix.bean.Project;
import com.normenix.util.log.Log;
import com.normenix.util.timer.Cron;

import javax.servlet.ServletContext;

class SchedulerTask
    implements Runnable
{

    SchedulerTask(SchedulerServlet schedulerservlet)
    {
        servlet = schedulerservlet;
    }

    public void run()
    {
        int checkpoint = BaseServlet.mode;
        ServletContext servletcontext = servlet.getServletContext();

        Log.info(SchedulerServlet.serverInfoOf(servlet, servletcontext));

        // The wait result is passed on to initMailBoxes instead of stopping here, so mail-box
        // setup still runs when the database did not come up.
        boolean loaded = ServletUtil.waitForDatabase();
        if (checkpoint == 0) {

            SchedulerServlet target = servlet;
            if (Project.Edition.reminder()) {
                // Timers start only for editions with reminders; otherwise the servlet's timer
                // field is left as it was.
                SchedulerServlet.setTimers(servlet, new Cron().start());
                if (checkpoint == 0) {
                    if (SchedulerServlet.getTimers(servlet) != null)
                        if (checkpoint == 0) {
                            // The count attribute is set only for a non-null, non-empty timer
                            // array; e.g. three timers store Integer 3.
                            if (SchedulerServlet.getTimers(servlet).length != 0)
                                if (checkpoint == 0)
                                    servletcontext.setAttribute(decodeString(""), new Integer(SchedulerServlet.getTimers(servlet).length));
                            target = servlet;
                        } else {
                            target = servlet;
                        }
                }
            }

            SchedulerServlet.initMailBoxes(target, servletcontext, loaded);
        }
    }

    private final SchedulerServlet servlet;

    // XORs each character with a key chosen by its position.
    private static String decodeString(String s)
    {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        boolean checkEnd = length != 1;
        while (true) {
            if (checkEnd) {
                if (i >= length)
                    return new String(chars);
                checkEnd = false;
                continue;
            }
            int key;
            switch (i % 5) {
                case 0:
                    key = 81;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
            checkEnd = true;
        }
    }
}
