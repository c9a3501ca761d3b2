/*
 * Starts the scheduler for a SchedulerServlet on a worker thread: it logs server information, and
 * in reminder editions it starts a Cron, stores the returned timers on the servlet and publishes
 * their count as a context attribute. Finally it runs the edition check. Servlet state is reached
 * only through SchedulerServlet's static helpers.
 */
package com.normenix.servlet;

import com.normenix.bean.Project;
import com.normenix.util.log.Log;
import com.normenix.util.timer.Cron;

import javax.servlet.ServletContext;

class SchedulerStarter implements Runnable {
    private final SchedulerServlet servlet;
    SchedulerStarter(SchedulerServlet servlet) {
        this.servlet = servlet;
    }
    public void run() {
        ServletContext servletContext = servlet.getServletContext();

        Log.info(SchedulerServlet.serverInfoOf(this.servlet, servletContext));

        if (Project.Edition.reminder()) {
            SchedulerServlet.setTimers(servlet, new Cron().start());
            // The count is set only when timers exist, so a null or empty array leaves the
            // attribute unset.
            if (SchedulerServlet.getTimers(servlet) != null && SchedulerServlet.getTimers(servlet).length != 0) servletContext.setAttribute(decodeString(""), new Integer(SchedulerServlet.getTimers(servlet).length));
        }

        // This runs in every edition, after any timers have started.
        SchedulerServlet.runEditionCheck(servlet, servletContext);
    }
    // XORs every character with a repeating five-value key
    private static String decodeString(String var) {
        char[] temp = var.toCharArray();
        for (int i=0; i<temp.length; i++) {
            // Applying the same XOR twice gives back the input, and the output is always as long
            // as the input.
            temp[i] = (char) (temp[i] ^
            ((i%5) == (0) ? 0x1e :
             ((i%5) == (1) ? 0x14 :
              ((i%5) == (2) ? 0x3d :
               ((i%5) == (3) ? 0x7c : 0x05)
              )
             )
            )
                            );
        }
        return new String(temp);
    }

}
