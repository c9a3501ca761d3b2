/*
 * Drives a step-by-step install wizard from its Next, Back and Cancel buttons, with all wizard
 * state held in the shared InstallManager. Each click saves the current step. Next then commits
 * that step before advancing, while Back just moves back. Afterwards the buttons, step highlights
 * and visible panel are refreshed for the new step.
 */
package com.normenix.install;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class InstallButtonListener implements ActionListener {

  private final InstallManager manager;

  private InstallButtonListener(InstallManager dm) {
    this.manager = dm;
  }

  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();

    // Cancel, or any step past 7, ends the application.
    if ((InstallManager.getStep(manager) > 7) || (source == InstallManager.getCancelButton(manager))) {
      InstallManager.exitApplicationOf(manager);
    }

    // This runs before any move, so Back also keeps what was entered on the current step.
    InstallManager.saveStepOf(manager, InstallManager.getStep(manager));

    if (source == InstallManager.getNextButton(manager)) {
      try {
        // If the commit fails, the step does not advance and the screen is left unchanged.
        InstallManager.commitStepOf(manager, InstallManager.getStep(manager));
      }
      catch (Exception ex) {
        ex.printStackTrace();
        String text = ex.getMessage();
        // The database hint is shown instead when the exception carries no message.
        if (text == null) {
          text = InstallManager.getDatabaseHint(manager);
        }
        JOptionPane.showMessageDialog(manager.contentPane, text + decode(""), InstallManager.getDriverHint(manager), JOptionPane.ERROR_MESSAGE);

        return;
      }

      InstallManager.nextStep(manager);
      // Step 3 is skipped when the database already has a driver: from step 2, Next goes to 3 and
      // then on to 4.
      if (InstallManager.getStep(manager) == 3 && InstallManager.getDatabase(manager).hasDriver()) {
        InstallManager.nextStep(manager);
      }

    } else if (source == InstallManager.getBackButton(manager)) {
      InstallManager.previousStep(manager);
      // Back mirrors the skip: from step 4 it goes to 3 and then on to 2.
      if (InstallManager.getStep(manager) == 3 && InstallManager.getDatabase(manager).hasDriver()) {
        InstallManager.previousStep(manager);
      }
    }

    if (InstallManager.getStep(manager) > 7) {
      InstallManager.exitApplicationOf(manager);
      return;
    }

    InstallManager.updateButtonsOf(manager, InstallManager.getStep(manager));
    InstallManager.highlightStepsOf(manager, InstallManager.getStep(manager));
    InstallManager.showStepOf(manager, InstallManager.getStep(manager));
  }

  // XOR-decodes an obfuscated string literal
  private static String decode(String s) {
    char[] c = s.toCharArray();
    for (int k = 0; k < c.length; k++) {
      int key;
      // The key cycles by position modulo 5, so the sixth character (k=5) uses 91 again. XOR is
      // its own inverse, so applying this method twice returns the input.
      switch (k % 5) {
        case 0:
          key = 91;
          break;
        case 1:
          key = 107;
          break;
        case 2:
          key = 124;
          break;
        case 3:
          key = 91;
          break;
        default:
          key = 42;
          break;
      }
      c[k] ^= key;
    }
    return new String(c);
  }
}
