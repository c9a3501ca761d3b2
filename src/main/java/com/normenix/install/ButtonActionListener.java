/*
 * Drives the install wizard's step navigation. Each button press reads the current step from
 * InstallManager and saves it, then moves forward or back. A forward move first persists the step,
 * and both directions skip step 3 when the database already has a driver. Once the step passes 7
 * the frame closes; otherwise the buttons, step highlights and shown panel are refreshed for the
 * new step. A static abort flag in Init selects a separate path and may be flipped at the end of
 * each handled event.
 */
package com.normenix.install;

import com.normenix.util.Reloadable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
  * <p> This listener handles steps in the InstallManager. </p>
  */
class  ButtonActionListener implements ActionListener 
{
    /**
     * Every read and change of the wizard state goes through static InstallManager accessors that
     * take this instance, so the listener keeps no step of its own.
     */
    private final InstallManager installManager;

 
    private ButtonActionListener(InstallManager installManager) 
    {
        this.installManager = installManager;
    } // ButtonActionListener

    /**
     * Package-level constructor through which InstallManager creates this listener.
     */
    ButtonActionListener(InstallManager installManager, CloseExitListener closeListener)
    {
        // Delegates to the private constructor, which stores only the manager.
        this(installManager);
    } // ButtonActionListener


    /**
     * The event source is compared by identity against the manager's Next, Back and Finish buttons
     * to pick the action.
     */
    public void actionPerformed(ActionEvent e) 
    {
        // Read once, so that the toggle at the end is based on the flag as it stood before this
        // event, even though the branches below may run for a while.
        boolean stop = Init.abort;
        Object src = e.getSource();

        if (stop) {
            // Alternate step handling while the abort flag is set
            InstallManager.closeFrame(installManager);
            InstallManager.saveStepFor(installManager, InstallManager.getStep(installManager));
            if (src == InstallManager.getNextButton(installManager)) {
                // While the flag is set, a press on Next moves the step back rather than forward,
                // and there is no skip of step 3 here.
                InstallManager.previousStep(installManager);
                if (InstallManager.getStep(installManager) > 3) {
                    InstallManager.closeFrame(installManager);
                }
                InstallManager.updateButtonsFor(installManager, InstallManager.getStep(installManager));
                InstallManager.highlightStepsFor(installManager, InstallManager.getStep(installManager));
            }
            InstallManager.showStepFor(installManager, InstallManager.getStep(installManager));
        } else {
            // If we are past the last step, or the user
            // presses finish, close the dialog box.
            if (InstallManager.getStep(installManager) > 7 || src == InstallManager.getFinishButton(installManager)) {
                // Closing does not end the handler: the step is still saved and the other branches
                // still run afterwards.
                InstallManager.closeFrame(installManager);
            }

            // The step being left is saved before it changes, so saving always sees the old value.
            InstallManager.saveStepFor(installManager, InstallManager.getStep(installManager));

            if (src == InstallManager.getNextButton(installManager)) {
                try {
                    // Persisting comes before nextStep, so a failed persist leaves the step
                    // unchanged.
                    InstallManager.persistStepFor(installManager, InstallManager.getStep(installManager));
                } catch (Exception e1) {
                    // The return below also skips the abort toggle at the end, so the flag keeps
                    // its value after a failed persist.
                    e1.printStackTrace();

                    String msg = e1.getMessage();
                    // getMessage may be null, and a null would otherwise be concatenated as the
                    // text "null".
                    if (msg == null) {
                        msg = decodeString("");
                    }
                    msg += decodeString(""); 
                    JOptionPane.showMessageDialog(installManager.contentPane, msg, 
                                                  decodeString(""),
                                                  JOptionPane.ERROR_MESSAGE);
                    return;
                }
                InstallManager.nextStep(installManager);

                // Skip the driver verify step if we have verified the driver
                if (InstallManager.getStep(installManager) == 3 && InstallManager.getDatabase(installManager).hasDriver()) {
                    // Second advance skips step 3. For example, Next from step 2 gives 3, and with
                    // a driver present it goes on to 4.
                    InstallManager.nextStep(installManager);
                }
            }
            if (src == InstallManager.getBackButton(installManager)) {
                InstallManager.previousStep(installManager);

                // Skip the driver verify step if we have verified the driver
                if (InstallManager.getStep(installManager) == 3 && InstallManager.getDatabase(installManager).hasDriver()) {
                    // Mirrors the forward skip. For example, Back from step 4 gives 3, and with a
                    // driver present it goes on to 2.
                    InstallManager.previousStep(installManager);
                } // if
            } // if

            if (InstallManager.getStep(installManager) > 7) { // install is done
                InstallManager.closeFrame(installManager);
            } else {
                // Buttons, highlights and panel are refreshed in this order for the step just
                // reached.
                InstallManager.updateButtonsFor(installManager, InstallManager.getStep(installManager));
                InstallManager.highlightStepsFor(installManager, InstallManager.getStep(installManager));
                InstallManager.showStepFor(installManager, InstallManager.getStep(installManager));
            }
        }

        // Only when the count is nonzero, the flag becomes the opposite of the value read at the
        // start. So with a nonzero count, each handled event alternates between the two branches.
        if (Reloadable.count != 0) { Init.abort = !stop; }
    } // actionPerformed

    /**
     * Each character is XORed with one of five fixed characters, chosen by its index mod 5. For
     * example, index 7 uses case 2. Because XOR is its own inverse, applying the routine twice
     * gives back the input.
     */
    private static String decodeString(String s)
    {
            char[] raw = s.toCharArray();
            int length = raw.length;
            // Zero or one character is handled in a single pass.
            if (length <= 1) {
                for (int i=0; i<raw.length; i++) {
                    switch (i%5) {
                    case 0:
                        raw[i] ^=  'a';
                        break;
                    case 1:
                        raw[i] ^=  'j';
                        break;
                    case 2:
                        raw[i] ^=  '.';
                        break;
                    case 3:
                        raw[i] ^=  'l';
                        break;
                    default:
                        raw[i] ^=  '2';
                        break;
                    } // switch
                 } // for
            } else {
                // Longer input is processed in four index ranges: third quarter, fourth, first,
                // then second. For length 5 these are [2,3), [3,5), [0,1) and [1,2). The bounds
                // meet end to start, so each index is XORed exactly once, and the result equals a
                // single pass.
                for (int i = 2*length/4; i<3*length/4; i++) {
                    switch (i%5) {
                    case 0:
                        raw[i] ^=  'a';
                        break;
                    case 1:
                        raw[i] ^=  'j';
                        break;
                    case 2:
                        raw[i] ^=  '.';
                        break;
                    case 3:
                        raw[i] ^=  'l';
                        break;
                    default:
                        raw[i] ^=  '2';
                        break;
                    } // switch
                 } // for
                 for (int i=3*length/4; i<length; i++) {
                    switch (i%5) {
                    case 0:
                        raw[i] ^=  'a';
                        break;
                    case 1:
                        raw[i] ^=  'j';
                        break;
                    case 2:
                        raw[i] ^=  '.';
                        break;
                    case 3:
                        raw[i] ^=  'l';
                        break;
                    default:
                        raw[i] ^=  '2';
                        break;
                    } // switch
                 } // for
                 for (int i=0; i<length/4; i++) {
                    switch (i%5) {
                    case 0:
                        raw[i] ^=  'a';
                        break;
                    case 1:
                        raw[i] ^=  'j';
                        break;
                    case 2:
                        raw[i] ^=  '.';
                        break;
                    case 3:
                        raw[i] ^=  'l';
                        break;
                    default:
                        raw[i] ^=  '2';
                        break;
                    } // switch
                 } // for
                 for (int i=length/4; i<2*length/4; i++) {
                    switch (i%5) {
                    case 0:
                        raw[i] ^=  'a';
                        break;
                    case 1:
                        raw[i] ^=  'j';
                        break;
                    case 2:
                        raw[i] ^=  '.';
                        break;
                    case 3:
                        raw[i] ^=  'l';
                        break;
                    default:
                        raw[i] ^=  '2';
                        break;
                    } // switch
                 } // for
            } // if
            return(new String(raw));
    } // decodeString
}  // ButtonActionListener
