/*
 * Opens a file chooser when the driver browse control fires, starting in the database's stored
 * driver path and titled with the manager's driver title. An approved choice is written to the
 * driver field and, trimmed, saved back as the database's driver path.
 */
package com.normenix.install;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

class DriverBrowseListener implements ActionListener {
    private final JPanel panel;
    private final InstallManager manager;

    DriverBrowseListener(InstallManager manager, JPanel panel) {
        this.manager = manager;
        this.panel = panel;
    }
    public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = new JFileChooser(InstallManager.getDatabase(manager).getDriverPath());
        int retVal = chooser.showDialog(panel, InstallManager.getDriverTitle(manager));
        if (retVal != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // The saved path is read back from the field and trimmed rather than taken from the
        // chooser directly, so the database gets exactly what the field shows, minus surrounding
        // whitespace.
        InstallManager.getDriverField(manager).setText(chooser.getSelectedFile().getPath());
        String driverPath = InstallManager.getDriverField(manager).getText().trim();
        InstallManager.getDatabase(manager).setDriverPath(driverPath);
    }
}
