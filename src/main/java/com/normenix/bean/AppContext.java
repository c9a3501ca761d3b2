package com.normenix.bean;

import com.normenix.util.ResourceFile;
import com.normenix.util.SystemProperties;

/**
 * The class that provides the context for the current application and groups
 * the application specific settings.
 */
public class AppContext {
    private static boolean enableForgotPassword = SystemProperties.getPropertyAsBoolean(decodeString(""), true);

    private static boolean enableNewUserRegister = SystemProperties.getPropertyAsBoolean(decodeString(""), false);

    private static boolean enableCaptcha = SystemProperties.getPropertyAsBoolean(decodeString(""), false);

    private static boolean enableGuestPrefs = SystemProperties.getPropertyAsBoolean(decodeString(""), false);

    private static boolean enablePageOverflow = SystemProperties.getPropertyAsBoolean(decodeString(""), false);

    private static boolean enableToMail = SystemProperties.getPropertyAsBoolean(decodeString(""), false);

    private static boolean enableBccMail = SystemProperties.getPropertyAsBoolean(decodeString(""), false);

    private static boolean enableLogDownload = SystemProperties.getPropertyAsBoolean(decodeString(""), true);

    private static boolean enableLoginRedirect = SystemProperties.getPropertyAsBoolean(decodeString(""), false);

    private static int accountLockoutThreshold = SystemProperties.getPropertyAsInteger(decodeString(""), 0);

    private static int accountLockoutDuration = 60000 * SystemProperties.getPropertyAsInteger(decodeString(""), 0);

    /**
     * Retrieves the home directory of the application.
     * 
     * @return the home directory of the application.
     */
    public static String getHome() {
        String path = null;
        try {
            path = ResourceFile.getFile(decodeString("")).getParentFile().getParentFile().getParent();
        } catch (Exception ignore) {
        }
        return (path);
    }

    /**
     * Checks if 'forgot password' option is enabled.
     * 
     * @return {@code true} if 'forgot password' option is enabled and
     *         {@code false} otherwise.
     */
    public static boolean getEnableForgotPassword() {
        return enableForgotPassword;
    }

    /**
     * Checks if 'new user registration' option is enabled.
     * 
     * @return {@code true} if 'new user registration' option is enabled and
     *         {@code false} otherwise.
     */
    public static boolean getEnableNewUserRegister() {
        return enableNewUserRegister;
    }

    /**
     * Checks if 'captcha' support is enabled.
     * 
     * @return {@code true} if 'captcha' support is enabled and {@code false}
     *         otherwise.
     */
    public static boolean getEnableCaptcha() {
        return enableCaptcha;
    }

    /**
     * Checks if 'guest preferences' option is enabled.
     * 
     * @return {@code true} if 'guest preferences' option is enabled and
     *         {@code false} otherwise.
     */
    public static boolean getEnableGuestPrefs() {
        return enableGuestPrefs;
    }

    /**
     * Checks if 'page overflow' support is enabled.
     * 
     * @return {@code true} if 'page overflow' support is enabled and
     *         {@code false} otherwise.
     */
    public static boolean getEnablePageOverflow() {
        return enablePageOverflow;
    }

    /**
     * Checks if 'log download' option is enabled.
     * 
     * @return {@code true} if 'log download' option is enabled and {@code false}
     *         otherwise.
     */
    public static boolean getEnableLogDownload() {
        return enableLogDownload;
    }

    /**
     * Checks if 'mail contents to you' option is enabled.
     * 
     * @return {@code true} if 'mail contents to you' option is enabled and
     *         {@code false} otherwise.
     */
    public static boolean getEnableToMail() {
        return enableToMail;
    }

    /**
     * Checks if 'mail bcc' option is enabled.
     * 
     * @return {@code true} if 'mail bcc' option is enabled and {@code false}
     *         otherwise.
     */
    public static boolean getEnableBccMail() {
        return enableBccMail;
    }

    /**
     * Retrieves the number of login attempts allowed in the time period
     * specified by {@code getAccountLockoutDuration}.
     * 
     * @return the number of login attempts allowed in the given time period.
     */
    public static int getAccountLockoutThreshold() {
        return accountLockoutThreshold;
    }

    /**
     * Retrieves the account lockout time period in milliseconds.
     * 
     * @return the account lockout time period in milliseconds.
     */
    public static int getAccountLockoutDuration() {
        return accountLockoutDuration;
    }

    /**
     * Checks if 'account lockout' support is enabled, that is, if
     * {@code getAccountLockoutThreshold} is positive.
     * 
     * @return {@code true} if 'account lockout' support is enabled and
     *         {@code false} otherwise.
     */
    public static boolean getEnableAccountLockout() {
        return (getAccountLockoutThreshold() > 0);
    }

    /**
     * Checks if 'login redirect' option is enabled.
     * 
     * @return {@code true} if 'login redirect' option is enabled and
     *         {@code false} otherwise.
     */
    public static boolean getEnableLoginRedirect() {
        return enableLoginRedirect;
    }

    /*
     * XOR-decodes the given string with a repeating five-value key. The first
     * character is decoded before the length is checked.
     */
    private static String decodeString(String s) {
        char[] carray = s.toCharArray();
        int count = carray.length;
        int index = 0;
        boolean checkEnd = count != 1;
        while (true) {
            if (checkEnd && index >= count) {
                return new String(carray);
            }
            char c = carray[index];
            int mod;
            switch (index % 5) {
                case 0:
                    mod = 0x53;
                    break;
                case 1:
                    mod = 0x3a;
                    break;
                case 2:
                    mod = 0x7f;
                    break;
                case 3:
                    mod = 0x57;
                    break;
                default:
                    mod = 0x0e;
                    break;
            }
            carray[index] = (char) (c ^ mod);
            ++index;
            checkEnd = true;
        }
    }
}
