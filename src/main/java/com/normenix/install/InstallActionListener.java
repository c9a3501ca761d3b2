/*
 * Drives the installer wizard's step navigation through the static accessors of InstallManager.
 * Each button event first applies the current step. Next executes it and advances, Back moves
 * backwards, and step 3 is passed over in either direction when the database already has a driver.
 * Going past step 7 exits. Otherwise the buttons, the highlighted step list and the shown panel
 * are refreshed for the new step.
 */
package com.normenix.install;

import com.normenix.util.Reloadable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class InstallActionListener implements ActionListener {
    private final InstallManager manager;

    private InstallActionListener(InstallManager manager) {
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
		// Every event applies the current step before any navigation. Cancel and any event past
		// step 7 call exitApp first.
		if (InstallManager.getStep(this.manager) <= 7){
			if (e.getSource() == InstallManager.getCancelButton(this.manager)) {
				InstallManager.exitApp(this.manager);
			}
			InstallManager.applyStep(this.manager, InstallManager.getStep(this.manager));
		} else {
			InstallManager.exitApp(this.manager);
			InstallManager.applyStep(this.manager, InstallManager.getStep(this.manager));
		}
        if (e.getSource() ==
            InstallManager.getNextButton(manager))
        {
            // If executing the step throws, the method returns before incrementStep and before the
            // button and panel refresh, so the wizard stays on the failing step.
            try {
                InstallManager.executeStep(manager, InstallManager.getStep(manager));
            } catch (Exception exc) {
                exc.printStackTrace();	
                String msg = exc.getMessage();
				// Exceptions without a message fall back to the current step's text, so the dialog
				// never starts with "null".
				if (msg == null)
                    msg = InstallManager.getStepText(this.manager);
                msg += decryptString("");
                JOptionPane.showMessageDialog(manager.contentPane, msg,
                        InstallManager.getErrorTitle(manager), JOptionPane.ERROR_MESSAGE);
                return;
            }
            InstallManager.incrementStep(manager);

            // skip the driver path step when already present
			if (InstallManager.getStep(this.manager) == 3
					&& InstallManager.getDatabase(this.manager).hasDriver()) {
				InstallManager.incrementStep(this.manager);
			}
        }
		if (e.getSource() ==
			InstallManager.getBackButton(manager)) {
            InstallManager.decrementStep(manager);

            // skip the driver path step when already present
			if (InstallManager.getStep(this.manager) == 3
					&& InstallManager.getDatabase(this.manager).hasDriver()) {
				InstallManager.decrementStep(this.manager);
			}
		}

		// This test uses the step after navigation, so Next on step 7 moves to 8 and exits instead
		// of showing a panel.
		if (InstallManager.getStep(this.manager) > 7) {
			InstallManager.exitApp(this.manager);
		} else{
			InstallManager.updateButtons(manager, InstallManager.getStep(manager));
			InstallManager.highlightSteps(this.manager, InstallManager.getStep(this.manager));
			InstallManager.showStep(this.manager, InstallManager.getStep(this.manager));
		}

		// Every handled event bumps the shared reload counter in Init, but only while reloading is
		// enabled.
		if(Reloadable.reloadingEnabled){
			Init.reload_judge++;	
		}
    }

    // Used by the enclosing installer to reach the private constructor.
    InstallActionListener(InstallManager manager, WindowCloseListener ignored) {
        this(manager);
    }
	
	// XOR every character with a repeating five-character key.
	private static String decryptString(String enc) {
		char[] encArr = enc.toCharArray();
		int encLen = encArr.length;
		int i = 0;
		while (i < encLen) {
			char cell = encArr[i];
			switch (i % 5){
				case 0:
				cell = (char) (cell ^ (int)'v');
				break;
				case 1:
				cell = (char) (cell ^ (int)'1');
				break;
				case 2:
				cell = (char) (cell ^ (int)'5');
				break;
				case 3:
				cell = (char) (cell ^ (int)'=');
				break;
				default:
				cell = (char) (cell ^ (int)'\r');				
				break;
			}
			encArr[i] = cell;
			i++;
		}
		return new String(encArr);
	}
}
