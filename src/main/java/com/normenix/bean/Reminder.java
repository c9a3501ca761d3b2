/*
 * Holds a project's reminder trigger settings: a repeat interval and sdt and cdt offsets, all kept
 * in minutes, a cdm name with a list of values, a list of trigger actions and an optional email
 * template. The int setters clamp and convert days, hours and minutes through toMinutes, and the
 * array getters split minutes back through toParts. The colon-separated string forms let the
 * getters and setters of sdt, cdt and cdm round-trip the fields. Loading, saving, deleting and
 * timestamp resets are delegated to ReminderEntity.
 */
package com.normenix.bean;

import com.normenix.mail.EmailTemplate;
import com.normenix.persistence.DBException;
import com.normenix.persistence.ReminderEntity;
import com.normenix.util.InfoException;
import com.normenix.util.StringUtil;

import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class Reminder extends Trigger {

    // trigger-type reminder
    private List actions;
    // part1: reminder
    private int repeatInterval;
    private int repeatHolidayFlag;
    private String sdtName;
    private int sdtValue;
    private int sdtHolidayFlag;
    private String cdtName;
    private int cdtValue;
    private int cdtHolidayFlag;
    private String cdmName;
    private String[] cdmValue;
    // part2: reminder-default-email-template
    private EmailTemplate emailTemplate;

    // constructors
    public Reminder(String project, String name) {
        super(project, name);
    }

    // repeat-interval
    public int getRepeatInterval() {
        return repeatInterval;
    }

    public void setRepeatInterval(int i) {
        this.repeatInterval = i;
    }

    public void setRepeatInterval(int days, int hours, int mins) {
        this.repeatInterval = toMinutes(days, hours, mins);
    }

    /**
     * Converts stored minutes to milliseconds, e.g. 90 becomes 5,400,000.
     */
    public long getRepeatIntervalMillis() {
        return this.repeatInterval * 60 * 1000L;
    }

    public int[] getRepeatIntervalArray() {
        return toParts(this.repeatInterval);
    }

    public int getRepeatHolidayFlag() {
        return repeatHolidayFlag;
    }

    public void setRepeatHolidayFlag(int i) {
        this.repeatHolidayFlag = i;
    }

    // sdt
    public String getSdtName() {
        return sdtName;
    }

    public void setSdtName(String sdtName) {
        this.sdtName = sdtName;
    }

    public int getSdtValue() {
        // An unset (zero) sdt defaults to 2880 minutes, i.e. 2 days, and the default is written
        // back into the field.
        if (sdtValue == 0) {
            sdtValue = 2880;
        }
        return sdtValue;
    }

    public void setSdtValue(int days, int hours, int mins) {
        this.sdtValue = toMinutes(days, hours, mins);
    }

    public long getSdtMillis() {
        return this.getSdtValue() * 60 * 1000L;
    }

    /**
     * This reads the field directly, so it gives {0,0,0} until getSdtValue or a setter has filled
     * sdtValue.
     */
    public int[] getSdtArray() {
        return toParts(this.sdtValue);
    }

    public int getSdtHolidayFlag() {
        return sdtHolidayFlag;
    }

    public void setSdtHolidayFlag(int i) {
        this.sdtHolidayFlag = i;
    }

    /**
     * Produces "name:minutes" or "name:minutes:flag", with the flag included only when it is
     * non-zero, e.g. "due:2880:1".
     */
    public String getSdt() {
        final StringBuffer sdt =
                new StringBuffer(this.getSdtName())
                        .append(':')
                        .append(this.getSdtValue());
        if (sdtHolidayFlag != 0) {
            sdt.append(':').append(sdtHolidayFlag);
        }
        return sdt.toString();
    }

    /**
     * Inputs with fewer than two tokens are ignored. The name is taken first, and an unparsable
     * number keeps the previous value. StringTokenizer skips empty tokens, so "due::60" parses
     * like "due:60".
     */
    public void setSdt(String sdt) {
        if (sdt == null) return;
        final StringTokenizer parser = new StringTokenizer(sdt, ":");
        if (parser.countTokens() < 2) return;

        sdtName = parser.nextToken();
        try {
            sdtValue = Integer.parseInt(parser.nextToken());
        } catch (NumberFormatException nfe) {
            // keep the previous value
        }
        if (parser.hasMoreTokens()) {
            try {
                sdtHolidayFlag = Integer.parseInt(parser.nextToken());
            } catch (NumberFormatException nfe) {
                // keep the previous value
            }
        }
    }

    // cdt
    public String getCdtName() {
        return cdtName;
    }

    public void setCdtName(String cdtName) {
        this.cdtName = cdtName;
    }

    public int getCdtValue() {
        return cdtValue;
    }

    public void setCdtValue(int days, int hours, int mins) {
        this.cdtValue = toMinutes(days, hours, mins);
    }

    public long getCdtMillis() {
        return this.cdtValue * 60 * 1000L;
    }

    /**
     * A negative cdt value encodes the time flag; setNegativeCdtValue flips the sign, so calling
     * it twice restores the original.
     */
    public boolean getCdtTimeFlag() {
        return cdtValue < 0;
    }

    public void setNegativeCdtValue() {
        cdtValue = -cdtValue;
    }

    public int[] getCdtArray() {
        // The parts are always derived from the magnitude, so the sign is reported only by
        // getCdtTimeFlag.
        if (cdtValue < 0) {
            return toParts(-cdtValue);
        }
        return toParts(this.cdtValue);
    }

    public int getCdtHolidayFlag() {
        return cdtHolidayFlag;
    }

    public void setCdtHolidayFlag(int i) {
        this.cdtHolidayFlag = i;
    }

    public String getCdt() {
        // A cdt with no name or a zero value is treated as absent. A negative value keeps its
        // minus sign in the string.
        if (cdtName == null || cdtValue == 0) {
            return null;
        }
        final StringBuffer cdt =
                new StringBuffer(cdtName).append(':').append(cdtValue);
        if (cdtHolidayFlag != 0) {
            cdt.append(':').append(cdtHolidayFlag);
        }
        return cdt.toString();
    }

    public void setCdt(String cdt) {
        if (cdt == null) return;
        final StringTokenizer parser = new StringTokenizer(cdt, ":");
        if (parser.countTokens() < 2) return;

        cdtName = parser.nextToken();
        try {
            cdtValue = Integer.parseInt(parser.nextToken());
        } catch (NumberFormatException nfe) {
            // keep the previous value
        }
        if (parser.hasMoreTokens()) {
            try {
                cdtHolidayFlag = Integer.parseInt(parser.nextToken());
            } catch (NumberFormatException nfe) {
                // keep the previous value
            }
        }
    }

    // cdm
    public String getCdmName() {
        return cdmName;
    }

    public void setCdmName(String cdmName) {
        this.cdmName = cdmName;
    }

    public String[] getCdmValue() {
        return cdmValue;
    }

    public void setCdmValue(String[] cdmValue) {
        this.cdmValue = cdmValue;
    }

    public String getCdm() {
        // No values means no cdm string. A missing name is filled in with a default and kept in
        // the field.
        if (cdmValue == null || cdmValue.length == 0) {
            return null;
        }
        if (cdmName == null) {
            cdmName = decrypt("");
        }
        String cdm = new StringBuffer(cdmName)
                .append(':')
                .append(toString(cdmValue))
                .toString();
        // truncate to at most 255 characters at a value separator
        if (cdm != null && cdm.length() > 255) {
            // The cut is made after the last '|' at index 254 or earlier, so the result is at most
            // 255 characters and ends at a value boundary. setCdm then re-parses it so the fields
            // match what is returned. If no such separator exists, the long string is returned
            // uncut.
            int idx = cdm.lastIndexOf('|', 254);
            if (idx > 0) {
                cdm = cdm.substring(0, idx + 1);
                setCdm(cdm);
            }
        }
        return cdm;
    }

    public void setCdm(String cdm) {
        // Strings of one character or less are ignored. The name is split off at the first ':';
        // without one, the default name is used and the whole string becomes the value list.
        if (cdm != null && cdm.length() > 1) {
            final int pos1 = cdm.indexOf(':');
            if (pos1 != -1) {
                cdmName = cdm.substring(0, pos1);
                cdmValue = StringUtil.makeArray(cdm.substring(pos1 + 1), '|');
            } else {
                cdmName = decrypt("");
                cdmValue = StringUtil.makeArray(cdm, '|');
            }
        }
    }

    public List getActions() {
        return this.actions;
    }

    public void setActions(List l) {
        this.actions = l;
    }

    public void addAction(String name) {
        // Nothing is added while the list is null, so setActions must run first; blank names are
        // dropped.
        if (this.actions != null
                && name != null
                && name.trim().length() != 0) {
            this.actions.add(name);
        }
    }

    // the parameters of a trigger-action entry "className|param|..." of the action list
    public String[] getActionParams(String className) {
        if (this.actions == null || className == null) {
            return null;
        }
        for (int i = 0; i < this.actions.size(); i++) {
            String action = (String) this.actions.get(i);
            // An entry matches only if it equals the class name or continues with DELIM right
            // after it. This keeps a class name that is a prefix of a longer one from matching.
            if (action == null || !action.startsWith(className)) {
                continue;
            }
            if (action.length() == className.length()) {
                // An exact match with no parameters yields an empty array, which differs from null
                // (no matching entry).
                return new String[0];
            }
            if (action.charAt(className.length()) == DELIM) {
                return StringUtil.makeArray(action.substring(className.length() + 1), DELIM);
            }
        }
        return null;
    }

    public EmailTemplate getEmailTemplate() {
        // Without its own template the reminder uses the shared default, which getDefault reloads
        // when expired.
        return emailTemplate == null
                ? ReminderEmailTemplate.getDefault()
                : emailTemplate;
    }

    public void setEmailTemplate(EmailTemplate template) {
        this.emailTemplate = template;
    }

    // manage persistence
    public void load() throws DBException, InfoException {
        ReminderEntity.load(this);
    }

    public void resetTimestamp(Issue[] issues)
            throws DBException, InfoException {
        if (issues == null || issues.length == 0) {
            return;
        }
        // All issues are assumed to share the first issue's project; if that project differs from
        // this reminder's, nothing is reset.
        final String projectId = issues[0].getProjectId();
        if (projectId == null || !projectId.equals(this.getProject())) {
            return;
        }
        // Duplicate issue ids collapse in the set before the set is handed to ReminderEntity.
        final HashSet imts = new HashSet(issues.length);
        for (int i = 0; i < issues.length; i++) {
            imts.add(new Integer(issues[i].getId()));
        }
        ReminderEntity.setTimestamp(this, imts);
    }

    public void save() throws DBException, InfoException {
        ReminderEntity.save(this);
    }

    public void delete() throws DBException, InfoException {
        ReminderEntity.delete(this);
    }

    // static methods
    public static Reminder[] loadAll() throws DBException, InfoException {
        return ReminderEntity.loadAll();
    }

    public static void delete(String project, String name)
            throws DBException, InfoException {
        ReminderEntity.delete(project, name);
    }

    private int toMinutes(final int days, final int hours, final int mins) {
        // Each part is clamped (days ±1,000,000, hours ±2400, minutes ±144,000), so the result is
        // at most 1,440,288,000 and stays within int range. For example, 1 day, 2 h, 30 min gives
        // (24+2)*60+30 = 1590.
        int d = days > 1000000 ? 1000000 : days > 0 ? days : days < -1000000 ? -1000000 : days;
        int h = hours > 2400 ? 2400 : hours < -2400 ? -2400 : hours;
        int m = mins > 144000 ? 144000 : mins < -144000 ? -144000 : mins;
        return ((d * 24 + h) * 60) + m;
    }

    private int[] toParts(final int value) {
        // Splits minutes into {days, hours, minutes}. For example, 1590 gives 26 hours, so {1, 2,
        // 30}. Integer division truncates toward zero, so negative input gives negative parts,
        // e.g. -90 gives {0, -1, -30}.
        int absv = value > 144288000 ? 144288000 : value < -144288000 ? -144288000 : value;
        final int[] parts = new int[3];
        final int hours = absv / 60;
        parts[0] = hours / 24;
        parts[1] = hours - parts[0] * 24;
        parts[2] = absv - hours * 60;
        return parts;
    }

    // XOR-decodes an obfuscated string constant
    private static String decrypt(String s) {
        final char[] carr = s.toCharArray();
        final int len = carr.length;
        for (int i = 0; i < len; i++) {
            final int key;
            // The key cycles through five values by character position, so applying the method
            // twice restores the input.
            switch (i % 5) {
                case 0:
                    key = 0x000054;
                    break;
                case 1:
                    key = 0x000006;
                    break;
                case 2:
                    key = 0x000076;
                    break;
                case 3:
                    key = 0x000018;
                    break;
                default:
                    key = 0x000075;
            }
            carr[i] = (char) (carr[i] ^ key);
        }
        return new String(carr);
    }

}
