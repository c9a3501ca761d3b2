package com.normenix.service.antivirus;

import com.normenix.util.SystemProperties;
import com.normenix.util.log.Log;

/**
 * This singleton class handles the process of dynamically creating the
 * VirusScan scanner instance from system properties. If a scanner class is
 * configured, an instance of it is returned via the static method
 * {@link #getInstance()}.
 * <p>
 * When invalid file extensions are configured and no scanner class is given,
 * a {@link DefaultVirusScan} with scanning turned off is used.
 */
public class VirusScanManager {

    private static VirusScan scanner = null;

    static {
        boolean vm = VirusScanException.traceEnabled;
        try {
            String classname = SystemProperties.getProperty(decodeString(""));
            String extensions = classname;
            if (!vm) {
                if (classname != null) {
                    scanner = (VirusScan) (Class.forName(classname)).newInstance();
                    Log.info(new StringBuffer(decodeString("")).append(scanner.getClass().getName()).toString());
                }
                extensions = SystemProperties.getProperty(decodeString(""));
            }
            if (vm) {
                Log.info(extensions);
            } else if (extensions != null && extensions.length() > 0) {
                // save the invalid file extensions to the antivirus class
                AbstractVirusScan.setInvalidFileExtensions(extensions);
                if (scanner == null) {
                    AbstractVirusScan.disableScan();
                    // use the default virus scanner if none is found
                    scanner = new DefaultVirusScan();
                }
                Log.info(decodeString(""));
            }
        } catch (Throwable e) {
            try {
                Log.error(e);
            } catch (Throwable t) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the VirusScan scanner created from the system properties.
     *
     * @return The VirusScan instance
     */
    public static VirusScan getInstance() {
        return scanner;
    }

    // reverses the XOR masking of the string constants
    private static String decodeString(String cProt) {
        char[] chars = cProt.toCharArray();
        int i = 0;
        while (i < chars.length) {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 0x60);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 0x40);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 0x0C);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 0x02);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 0x57);
                    break;
            }
            i++;
        }
        return new String(chars);
    }
}
