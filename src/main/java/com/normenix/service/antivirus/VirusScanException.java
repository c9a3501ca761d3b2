package com.normenix.service.antivirus;

/**
 * <code>VirusScanException</code> provides the special exception thrown by
 * {@link com.normenix.service.antivirus.VirusScan#scan(byte[], String)} once
 * a virus is detected in the file contents.
 *
 */
public class VirusScanException extends Exception {
    // The exit code of the scan program
    private int exitCode;

    /**
     * Constructor
     */
    public VirusScanException() {
    }

    /**
     * Constructor
     *
     * @param message
     *            found virus
     */
    public VirusScanException(String message) {
        super(message);
    }

    /**
     * Returns the exit code of the scan.
     *
     * @return exit code of the scan program
     */
    public int getExitCode() {
        return exitCode;
    }

    /**
     * Sets the exit code from the scan
     *
     * @param ec
     *            exit code of the scan program
     */
    public void setExitCode(int ec) {
        this.exitCode = ec;
    }

    // switches the scanning code onto its alternate branches
    public static boolean traceEnabled;
}
