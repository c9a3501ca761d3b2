package com.normenix.service.antivirus;

/**
 * <code>VirusScan</code> contains the method {@link #scan(byte[], String)}
 * that performs a virus scan of some content.
 *
 */
public interface VirusScan {
    /**
     * Using a virus scanner, scans the content given.
     *
     * @param content
     *                          content to be scanned
     * @param mimeFileExtension
     *                          file name or extension of the content to be
     *                          scanned. The part from its last period on is
     *                          appended to the temporary file to be scanned via
     *                          {@link AbstractVirusScan#scan(byte[], String)}.
     * @throws com.normenix.service.antivirus.VirusScanException if content is infected.
     */
    public void scan(byte[] content, String mimeFileExtension)
            throws VirusScanException;
}
