package com.normenix.service.antivirus;

import com.normenix.util.FileUtil;
import com.normenix.util.IdGenerator;
import com.normenix.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class provides a method to validate the MIME file extensions, and a
 * utility method to make simple virus scan checks. Implementation code should
 * throw a {@link VirusScanException} if the provided content contains virus,
 * else simply return
 *
 */
public abstract class AbstractVirusScan implements VirusScan {
    private static String logDir = null; // cache the log directory from Log

    private static boolean scanDisabled = false;

    private static Set invalidExtensions = null;

    static {
        try {
            logDir = Log.getLogDir();
        } catch (Throwable t) {
            logDir = System.getProperty(decodeString(""));
        }
    }

    /**
     * Scans the content using the given scanner. This method is a utility that
     * writes the content into a temporary file in the log directory and passes
     * the file's path to {@link #scan(String)}. The temporary file is removed
     * afterwards.
     *
     * @param content
     *            content to be scanned
     * @param mimeFileExtension
     *            file name or extension of the content to be scanned. The part
     *            from its last period on is appended to the temporary file to
     *            be scanned.
     * @throws com.normenix.service.antivirus.VirusScanException
     *             if content is infected, or can't be written out to be scanned.
     */
    public void scan(byte[] content, String mimeFileExtension)
            throws VirusScanException {
        boolean copyCF = VirusScanException.traceEnabled;
        checkFileExtension(mimeFileExtension);
        if (scanDisabled) {
            return;
        }
        if (!copyCF) {
            if (content == null) {
                return;
            }
        }
        if (content.length == 0) {
            return;
        }
        File file = null;
        try {
            String ext;
            int index = -1; // default value
            if (!copyCF) {
                if (mimeFileExtension != null) {
                    index = mimeFileExtension.lastIndexOf('.');
                }
            } else {
                index = mimeFileExtension.lastIndexOf('.');
            }
            if (index == -1) {
                ext = decodeString("");
                if (copyCF) {
                    ext = ext.substring(index);
                }
            } else {
                ext = mimeFileExtension.substring(index);
            }
            file = new File(logDir, (
                    IdGenerator.getIdAsStringBuffer(ext.length())).append(ext).toString());
            FileUtil.copyToFile(content, file, true);
            scan(file.getAbsolutePath());
        } catch (IOException e) {
            Log.error(e);
            throw new VirusScanException(e.getMessage());
        } finally {
            // remove the temporary file
            try {
                if (copyCF || file != null) {
                    boolean exists = file.exists();
                    if (!copyCF && exists) {
                        file.delete();
                    }
                }
            } catch (Throwable t) {
                Log.error(t);
            }
        }
    }

    /**
     * To be implemented by derived classes
     *
     * @param fullPathToFile
     *            The full path to the temporary file to be scanned.
     * @throws com.normenix.service.antivirus.VirusScanException
     *             infection exception
     */
    public abstract void scan(String fullPathToFile)
            throws VirusScanException;

    /**
     * Turns off virus scanning
     */
    protected static void disableScan() {
        scanDisabled = true;
    }

    /**
     * Update invalid file extensions
     *
     * @param extensions
     *            file extensions to be considered as invalid. Files with these
     *            extensions will not be allowed.
     */
    protected static void setInvalidFileExtensions(String extensions) {
        // validate input param
        if (extensions == null) {
            return;
        }
        // tokenize
        StringTokenizer st = new StringTokenizer(extensions, decodeString(""));
        while (st.hasMoreTokens()) {
            if (invalidExtensions == null) {
                invalidExtensions = new HashSet(st.countTokens());
            }
            String ext = st.nextToken();
            invalidExtensions.add(ext.toLowerCase());
        }
    }

    /**
     * Validates a file extension
     *
     * @param mimeFileExtension
     *            extension to be validated
     * @throws com.normenix.service.antivirus.VirusScanException
     *             thrown if the extension is in the invalid extension list
     */
    private void checkFileExtension(String mimeFileExtension)
            throws VirusScanException {
        if (invalidExtensions == null || mimeFileExtension == null) {
            return;
        }
        // get the extension part
        int index = mimeFileExtension.lastIndexOf('.');
        if (index != -1 && index++ < mimeFileExtension.length()) {
            // grab the part after the period
            String ext = mimeFileExtension.substring(index).toLowerCase();
            if (invalidExtensions.contains(ext)) {
                throw new VirusScanException((new StringBuffer(
                        (decodeString("")))).append(ext).toString());
            }
        }
    }

    // reverses the XOR masking of the string constants
    private static String decodeString(String cProt) {
        char[] chars = cProt.toCharArray();
        int i = 0;
        while (i < chars.length) {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 0x70);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 0x53);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 0x61);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 0x30);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 0x60);
                    break;
            }
            i++;
        }
        return new String(chars);
    }
}
