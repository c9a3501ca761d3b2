package com.normenix.bean;

import java.util.TimerTask;

 /**
  * TimerTask whose run() method hands each timer tick to the MailBoxDaemon.
  */
class MailBoxDaemonTask extends TimerTask
{
    private final MailBoxDaemon daemon;

    MailBoxDaemonTask(MailBoxDaemon daemon)
    {
        this.daemon = daemon;
    }
     
    public void run()
    {
        MailBoxDaemon.runPoll(daemon);
    }
}
