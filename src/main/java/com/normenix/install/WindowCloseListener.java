/*
 * Closing the installer window disposes the manager and then ends the JVM with status 0, at any
 * wizard step and without running the exit path used by the action listener.
 */
package com.normenix.install;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter {
    private final InstallManager manager;

    WindowCloseListener(InstallManager manager) {
        this.manager = manager;
    }
    public void windowClosing(WindowEvent e) {
        manager.dispose();
        System.exit(0);
    }
}
