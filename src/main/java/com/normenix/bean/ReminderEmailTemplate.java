/*
 * An email template for reminders, with a single shared default and a constructor for user-defined
 * templates. The default loads its content from files in init and is marked expired by invalidate.
 * getDefault then reloads it on its next call. The user constructor loads file content instead
 * whenever the subject or message is null or blank.
 */
package com.normenix.bean;

import com.normenix.mail.EmailTemplate;

public class ReminderEmailTemplate extends EmailTemplate {

    /**
     * Built once when the class loads; the constructor's init call fills it from file.
     */
    private static final EmailTemplate defaultTemplate =
            new ReminderEmailTemplate();

    // default
    private ReminderEmailTemplate() {
        super(null, null, null);
        init();
    }

    protected void init() {
        loadFromFile(
                decrypt(""),
                decrypt(""));
    }

    public static EmailTemplate getDefault() {
        // Reloading happens lazily here, so an invalidate takes effect at the next getDefault call
        // rather than immediately.
        if (defaultTemplate.isExpired()) {
            defaultTemplate.reload();
        }
        return defaultTemplate;
    }

    public static void invalidate() {
        defaultTemplate.setExpired();
    }

    // user-defined
    public ReminderEmailTemplate(
            final String from, final String subject, final String message) {
        super(from, subject, message);
        // Each of the four null or blank cases loads its own pair of files. Only a non-blank
        // subject and a non-blank message keep the values passed to super.
        if (subject == null) {
            loadFromFile(
                    decrypt(""),
                    decrypt(""));
            return;
        } else if (subject.trim().length() == 0) {
            loadFromFile(
                    decrypt(""),
                    decrypt(""));
            return;
        } else if (message == null) {
            loadFromFile(
                    decrypt(""),
                    decrypt(""));
            return;
        } else if (message.trim().length() == 0) {
            loadFromFile(
                    decrypt(""),
                    decrypt(""));
            return;
        }
    }

    // XOR-decodes an obfuscated string constant
    private static String decrypt(final String s) {
        final char[] carr = s.toCharArray();
        final int len = carr.length;
        for (int i = 0; i < len; i++) {
            final int key;
            // The key cycles through five values by character position, so applying the method
            // twice restores the input.
            switch (i % 5) {
                case 0:
                    key = 0x00004a;
                    break;
                case 1:
                    key = 0x000049;
                    break;
                case 2:
                    key = 0x000052;
                    break;
                case 3:
                    key = 0x00005f;
                    break;
                default:
                    key = 0x00006c;
            }
            carr[i] = (char) (carr[i] ^ key);
        }
        return new String(carr);
    }

}
