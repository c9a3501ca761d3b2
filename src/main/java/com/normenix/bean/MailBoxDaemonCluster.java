/*
 * Exposes a single Reloadable instance as static calls, which MailBoxDaemon uses to see whether
 * the shared mailbox state is stale, to mark it valid, or to mark it expired.
 */
package com.normenix.bean;

import com.normenix.util.Reloadable;

public class MailBoxDaemonCluster extends Reloadable {
    private static final MailBoxDaemonCluster instance = new MailBoxDaemonCluster();

    private MailBoxDaemonCluster() {
        init();
    }

    protected void init() {
    }

    public static boolean isStaled() {
        return instance.isExpired();
    }

    public static void setValid() {
        instance.reload();
    }

    public static void invalidate() {
        instance.setExpired();
    }
}
