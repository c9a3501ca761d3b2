package com.normenix.install;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * <p> This listener closes the frame and exits the application. </p>
 */
class  CloseExitListener extends WindowAdapter 
{
    /**
     * InstallManager frame
     */
    private final InstallManager installManager;

    /**
     * Constructor for the CloseExitListener object.
     * @param installManager InstallManager object
     */
    CloseExitListener(InstallManager installManager) 
    {
        this.installManager = installManager;
    } // CloseExitListener


    /**
     * Invoked when a user clicks on the X.
     * @param e WindowEvent
     */
    public void windowClosing(WindowEvent e) 
    {
        installManager.dispose();
        System.exit(0);
    } // windowClosing

} // CloseExitListener
