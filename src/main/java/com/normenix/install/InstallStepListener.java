/*
 * Drives a step-based install wizard from its button clicks, keeping all wizard state in the
 * shared InstallManager, reached through its static accessors. Each click saves the current step's
 * input; Next commits that step before advancing, and Back moves one step back. Step 3 is skipped
 * in either direction when the database already has a driver. Past step 7 the application exits;
 * otherwise the buttons, highlight and panel are refreshed for the new step.
 */
package com.normenix.install;

import com.normenix.util.Reloadable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class InstallStepListener implements ActionListener {
	private final InstallManager manager;

	InstallStepListener(InstallManager im) {
		manager = im;
	}

	public void actionPerformed(ActionEvent evt) {
		boolean b2 = Init.enabled;
		Object src = evt.getSource();
		if (InstallManager.getStep(manager) > 7
				|| src == InstallManager.getCancelButton(manager)) {
			InstallManager.exitApplication(manager);
		}
		// Input is saved before moving, so values typed on a step survive a Back click as well as
		// Next.
		InstallManager.saveInputFor(manager, InstallManager.getStep(manager));
		if (src == InstallManager.getNextButton(manager)) {
			try {
				InstallManager
						.commitStepFor(manager, InstallManager.getStep(manager));
			} catch (Exception e) {
				e.printStackTrace();
				String msg = e.getMessage();
				// An exception without a message falls back to the current step's description.
				if (msg == null) {
					msg = InstallManager.getStepDescription(manager);
				}
				msg = msg + unmaskText("");
				JOptionPane.showMessageDialog(manager.contentPane, msg,
						InstallManager.getErrorTitle(manager),
						JOptionPane.ERROR_MESSAGE);
				return;
			}
			InstallManager.nextStep(manager);
			// With a driver present, Next from step 2 goes 2, then 3, then on to 4.
			if (InstallManager.getStep(manager) == 3
					&& InstallManager.getDatabase(manager).hasDriver()) {
				InstallManager.nextStep(manager);
			}
		} else if (src == InstallManager.getBackButton(manager)) {
			InstallManager.previousStep(manager);
			if (InstallManager.getStep(manager) == 3
					&& InstallManager.getDatabase(manager).hasDriver()) {
				InstallManager.previousStep(manager);
			}
		}

		if (InstallManager.getStep(manager) > 7) {
			InstallManager.exitApplication(manager);
		} else {
			InstallManager.updateButtonsFor(manager, InstallManager.getStep(manager));
			InstallManager.highlightStepFor(manager, InstallManager.getStep(manager));
			InstallManager.showStepFor(manager, InstallManager.getStep(manager));
		}
		if (Reloadable.enabled) {
			Init.enabled = !b2;
		}
	}

	// Decodes a string masked by XOR with a five-value repeating key.
	private static String unmaskText(String text) {
		char[] chars = text.toCharArray();
		int length = chars.length;
		int index = 0;
		while (index < length) {
			int key;
			switch (index % 5) {
			case 0:
				key = 29;
				break;
			case 1:
				key = 81;
				break;
			case 2:
				key = 67;
				break;
			case 3:
				key = 13;
				break;
			default:
				key = 10;
				break;
			}
			// The key repeats every five characters; index 7 gives 7 % 5 = 2, so key 67.
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars);
	}
}
