/*
 * Keeps a static registry of mailbox pollers and drives each one from its own Timer, which runs
 * poll() through MailBoxDaemonTask. loadAll asks MailBoxEntity to load stored mailboxes and then
 * starts every registered daemon marked active. add creates or updates an entry, saving changes
 * through MailBoxEntity unless the call is flagged as persisted, and delete stops an entry and
 * removes it. poll turns each message read from the MailBox into an EmailedIssue, backs off on
 * some failures, and stops the daemon after too many. When MailBoxDaemonCluster reports the state
 * as stale, lists and poll rebuild the whole registry through reload, which is shutdown followed
 * by loadAll. Static methods lock the class and instance start/stop lock the daemon, so add and
 * delete take the class lock first and then the instance lock.
 */
package com.normenix.bean;

import com.normenix.mail.EmailAddress;
import com.normenix.mail.MailBox;
import com.normenix.mail.MailException;
import com.normenix.mail.Mailer;
import com.normenix.persistence.DBException;
import com.normenix.persistence.MailBoxEntity;
import com.normenix.util.BooleanUtil;
import com.normenix.util.InfoException;
import com.normenix.util.StringUtil;
import com.normenix.util.log.Log;

import java.io.Serializable;
import java.net.URL;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;

public class MailBoxDaemon implements Serializable {

    /**
     * Keys are lower-cased by normalizeKey. Synchronized statics guard this raw map, but
     * isMailBoxEmail reads it without a lock and retries instead.
     */
    private static HashMap daemons = new HashMap();

    private String host;
    private String username;
    private String password;
    private String propertiesText;
    private EmailAddress emailAddress;

    private String projectId;
    private String assignable;

    /**
     * Milliseconds between polls, set by update from a minute count.
     */
    private long interval;

    private boolean active;
    private boolean persisted = false;

    /**
     * Raised by each failed poll and lowered by one on each successful poll, so it measures recent
     * failures rather than a strict run of consecutive failures.
     */
    private int errorCount;

    /**
     * Time of the last start or daily summary log, used by isOverdue.
     */
    private long lastCheck;

    private Timer timer = null;
    /**
     * Timer thread that ran the most recent poll, recorded lazily and used only in log lines.
     */
    private Thread thread = null;

    private MailBox mailBox;

    /**
     * When errorCount goes past this value, poll stops the daemon and mails the system admin.
     */
    private static int maxFailures = 120;

    /**
     * Set true at the start of loadAll and cleared only after MailBoxEntity.loadAll returns, so a
     * failed load leaves it true.
     */
    private static boolean initError;
    private static boolean connected;
    /**
     * True only while MailBoxEntity.loadAll runs; getInitError waits on it.
     */
    private static boolean loading;

    private MailBoxDaemon(String host, String username) {
        this.host = host;
        this.username = username;

        if (username != null && username.indexOf('@') != -1) {
            emailAddress = new EmailAddress(username);
        } else if (username != null && host != null) {
            emailAddress = new EmailAddress(makeKey(host, username));
        }
    }

    /**
     * Returns true if any field changed, so callers can save only then. Minutes become
     * milliseconds (3 gives 180000), and 0 means the default of 300000 (5 minutes). The 60000L
     * literal keeps the product in long arithmetic. A null password keeps the stored one.
     */
    private boolean update(String projectId, String assignable, int interval,
            String password, String properties) {
        boolean updated = false;

        long refreshTime = 0;

        if (interval == 0) {
            refreshTime = 300000;
        } else {
            refreshTime = interval * 60000L;
        }

        if (this.interval != refreshTime) {
            this.interval = refreshTime;
            updated = true;
        }

        if (isChanged(this.projectId, projectId)) {
            this.projectId = projectId;
            updated = true;
        }

        if (isChanged(this.assignable, assignable)) {
            this.assignable = assignable;
            updated = true;
        }

        if (password != null && isChanged(this.password, password)) {
            this.password = password;
            updated = true;
        }

        if (isChanged(this.propertiesText, properties)) {
            this.propertiesText = properties;
            updated = true;
        }

        return updated;
    }

    /**
     * Passes true as the default, so a status that does not parse leaves the daemon active.
     */
    private void applyActiveStatus(String status) {
        setActive(BooleanUtil.getStatusAsBoolean(status, true));
    }

    private static boolean isChanged(String oldValue, String newValue) {
        return !StringUtil.equals(oldValue, newValue);
    }

    public static boolean isEmpty() {
        return daemons.isEmpty();
    }

    /**
     * A stale cluster triggers a reload first; if that fails the cluster is invalidated again so a
     * later call retries. The array holds getName values, not the lower-cased keys, in HashMap
     * order.
     */
    public synchronized static String[] lists() {
        if (MailBoxDaemonCluster.isStaled()) {
            try {
                reload();
            } catch (Exception e) {
                MailBoxDaemonCluster.invalidate();
            }
        }

        String[] names = new String[daemons.size()];

        int i = 0;
        for (Iterator iter = daemons.keySet().iterator(); iter.hasNext(); ) {
            String key = (String) iter.next();

            MailBoxDaemon daemon = (MailBoxDaemon) daemons.get(key);
            names[i++] = daemon.getName();
        }

        return names;
    }

    /**
     * Flag order matters to callers polling getInitError and isConnected. If the entity load
     * throws, initError stays true and connected stays false. A MailException from one daemon
     * deactivates only that daemon and the loop goes on, but a DBException or InfoException from
     * start ends the loop and leaves connected false.
     */
    public synchronized static void loadAll() throws DBException, InfoException {
        connected = false;
        initError = true;
        try {
            loading = true;
            MailBoxEntity.loadAll();
        } finally {
            loading = false;
        }

        initError = false;

        for (Iterator iter = daemons.keySet().iterator(); iter.hasNext(); ) {
            String key = (String) iter.next();

            MailBoxDaemon daemon = (MailBoxDaemon) daemons.get(key);

            if (daemon.isActive()) {
                try {
                    daemon.start();
                } catch (MailException e) {
                    daemon.setActive(false);

                    Log.error(e);
                }
            }
        }

        connected = true;
    }

    /**
     * Marks the cluster valid before rebuilding, then drops every daemon and loads them again from
     * storage.
     */
    public synchronized static void reload() throws DBException, InfoException {
        MailBoxDaemonCluster.setValid();

        shutdown();

        loadAll();
    }

    /**
     * Cancels timers directly instead of calling stop, so neither the active flag nor the stored
     * status changes. iter.remove takes every entry out, including daemons that have no timer.
     */
    public synchronized static void shutdown() {
        for (Iterator iter = daemons.keySet().iterator(); iter.hasNext(); ) {
            String key = (String) iter.next();

            MailBoxDaemon daemon = (MailBoxDaemon) daemons.get(key);

            if (daemon != null && daemon.timer != null) {
                daemon.timer.cancel();
                daemon.timer = null;

                Log.info(decode("") + key + decode("") +
                        daemon.thread);
                daemon.thread = null;
            }

            iter.remove();
        }
    }

    /**
     * Blocks in three-second sleeps while a load is running, then reports whether the last load
     * failed. Interruptions are ignored.
     */
    public static boolean getInitError() {
        while (loading) {
            try {
                Thread.sleep(3000);
            } catch (Exception e) {
            }
        }

        return initError;
    }

    public static boolean isConnected() {
        return connected;
    }

    /**
     * The argument is lower-cased before lookup, so names are matched without regard to case.
     */
    public synchronized static MailBoxDaemon getInstance(String username) {
        return (MailBoxDaemon) daemons.get(normalizeKey(username));
    }

    public synchronized static MailBoxDaemon add(String host,
                                                 String username,
                                                 String projectId,
                                                 String assignable,
                                                 int interval,
                                                 String password,
                                                 String properties)
            throws DBException, InfoException {

        // Uses a null status and persisted=false, so a new entry is saved and, if active, started.
        return add(host, username, projectId, assignable,
                   interval, password, properties, null, false);
    }

    /**
     * With persisted=true the entry comes from storage. A new entry is only registered and
     * flagged, not saved or started, and loadAll starts it later. An existing entry is left
     * unchanged. With persisted=false a new entry is saved, an existing one is saved only when a
     * field changed, and either one is started if active.
     */
    public synchronized static MailBoxDaemon add(String host,
                                                 String username,
                                                 String projectId,
                                                 String assignable,
                                                 int interval,
                                                 String password,
                                                 String properties,
                                                 String status,
                                                 boolean persisted)
            throws DBException, InfoException {

        String key = makeKey(host, username);

        MailBoxDaemon daemon = (MailBoxDaemon) daemons.get(normalizeKey(key));

        if (daemon == null) {
            daemon = new MailBoxDaemon(host, username);
            // Registered before update and save, under the lower-cased key.
            daemons.put(normalizeKey(key), daemon);

            daemon.update(projectId, assignable, interval, password, properties);

            daemon.applyActiveStatus(status);

            if (!persisted) {
                MailBoxEntity.save(daemon);

                Log.info(decode("") +
                         key);
            } else {

                daemon.setPersisted(true);

                Log.info(decode("") +
                         daemon.getName() + decode("") +
                         daemon.isActive());
            }
        } else if (!persisted) {

            // Host and username are compared exactly, while the key ignores case. A change only in
            // letter case therefore updates and saves the stored values under the same entry.
            boolean bSave = false;
            if (isChanged(daemon.username, username)) {
                daemon.username = username;
                bSave = true;
            }

            if (isChanged(daemon.host, host)) {
                daemon.host = host;
                bSave = true;
            }

            if (daemon.update(projectId, assignable, interval, password,
                              properties) || bSave) {
                MailBoxEntity.save(daemon);
            }
        }

        // start is called even if a timer already runs; start cancels that timer and schedules
        // again.
        if (daemon.isActive() && !persisted) {
            try {
                daemon.start();
            } catch (MailException e) {
                daemon.setActive(false);

                Log.error(e);
            }
        }

        return daemon;
    }

    /**
     * The argument must match the stored key, for example the full username@host. stop runs before
     * the entity is deleted, and stop saves the status first if the daemon was active.
     */
    public synchronized static void delete(String username)
            throws DBException, InfoException {

        MailBoxDaemon daemon = (MailBoxDaemon)
                               daemons.remove(normalizeKey(username));

        if (daemon != null) {
            daemon.stop();

            MailBoxEntity.delete(daemon);

            Log.info(decode("") +
                     username);
        }
    }

    /**
     * Runs without the class lock, so a concurrent add or delete can break iteration. Each
     * ConcurrentModificationException restarts the scan after 100 ms, and after three attempts the
     * result is false.
     */
    protected static boolean isMailBoxEmail(EmailAddress email) {
        if (email == null || daemons.isEmpty()) {
            return false;
        }

        for (int i = 0; i < 3; i++) {
            try {
                for (Iterator iter = daemons.keySet().iterator();
                     iter.hasNext(); ) {
                    String key = (String) iter.next();

                    MailBoxDaemon daemon = (MailBoxDaemon) daemons.get(key);

                    if (daemon != null && email.equals(daemon.emailAddress)) {
                        return true;
                    }
                }

                return false;
            } catch (ConcurrentModificationException e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                }
            }
        }

        return false;
    }

    /**
     * A MailBox is reused only while its properties equal the freshly built ones. A failing test
     * marks the daemon inactive and rethrows before any rescheduling.
     */
    public synchronized void start()
            throws DBException, InfoException, MailException {
        Properties props = buildProperties();

        if (mailBox == null || !mailBox.getProperties().equals(props)) {
            mailBox = new MailBox(props);
        }

        try {
            mailBox.test();
        } catch (MailException e) {
            setActive(false);

            throw e;
        }

        if (timer != null) {
            timer.cancel();

            Log.info(thread + decode("") + getName() +
                     decode(""));
        }

        // A daemon Timer does not keep the JVM alive. thread is cleared so the next poll records
        // the new timer thread.
        timer = new Timer(true);
        thread = null;

        // Random start in 200 ms steps, from 30 steps up to interval/200 - 1 steps. For 300000 ms,
        // nextInt(1470) plus 30 gives 30..1499 steps, that is 6000..299800 ms, which spreads out
        // the first polls. nextInt needs a positive bound, so interval must be at least 6200 ms.
        long firstRun = (30 +
                         (new Random()).nextInt((int) (interval / 200) - 30)) * 200L;
        timer.schedule(new MailBoxDaemonTask(this), firstRun, interval);

        Log.info(decode("") + getName() +
                 decode("") + (int) (firstRun / 1000) +
                 decode("") + getRefreshTime());

        // Resets the overdue clock. Storage is written only when the active flag actually changes.
        markChecked();
        if (!active) {
            setActive(true);
            MailBoxEntity.updateStatus(this);
        }
    }

    /**
     * Dropping mailBox makes the next start build a new one.
     */
    public synchronized void stop() throws DBException, InfoException {
        if (timer != null) {
            timer.cancel();
            timer = null;

            Log.info(decode("") + getName() +
                    decode("") + thread);
            thread = null;
        }
        mailBox = null;

        if (active) {
            setActive(false);
            MailBoxEntity.updateStatus(this);
        }
    }

    private void markChecked() {
        lastCheck = System.currentTimeMillis();
    }

    /**
     * True once more than 86,400,000 ms have passed since lastCheck.
     */
    private boolean isOverdue() {
        long now = System.currentTimeMillis();

        //one day
        return (now - lastCheck) > 24 * 3600 * 1000;
    }

    /**
     * null passes through unchanged, which HashMap accepts as a key.
     */
    private static String normalizeKey(String key) {
        return key == null ? key : key.toLowerCase();
    }

    /**
     * username must be non-null for the StringBuffer constructor. A null host is appended as the
     * text "null".
     */
    private static String makeKey(String host, String username) {
        StringBuffer buf = new StringBuffer(username);
        buf.append('@');
        buf.append(host);

        return buf.toString();
    }

    /**
     * The stored text uses ';' between entries, so one line holds several key=value pairs. A parse
     * failure is logged and the fixed keys are still set.
     */
    private Properties buildProperties() {
        Properties props = new Properties();

        if (propertiesText != null) {
            try {
                props.load(StringUtil.makeInputStream(propertiesText.replace(';',
                        '\n')));
            } catch (Exception e) {
                Log.error(decode("") +
                          getName(),
                          e);
            }
        }

        // Key names for host and the other fixed keys are built from the prefix. These are set
        // after loading, so they replace any same keys from the text.
        String prefix = props.getProperty(decode(""),
                                          decode(""));
        StringBuffer sb = new StringBuffer(decode("")).append(prefix).append('.');

        props.setProperty(decode(""), prefix);
        props.setProperty(sb.append(decode("")).toString(), host);

        props.setProperty(decode(""), username);

        if (password != null) {
            props.setProperty(decode(""), password);
        }

        // Removes the last four characters of the built host key name and appends another suffix.
        // That key keeps any value from the text and otherwise gets a default.
        int len = sb.length();
        String unkey = sb.delete(len - 4, len).append(decode("")).toString();
        props.setProperty(unkey, props.getProperty(unkey, decode("")));

        return props;
    }

    public EmailAddress getEmailAddress() {
        return emailAddress;
    }

    /**
     * With '@' in the username the name is username@host, for example "a@b" on "h" gives "a@b@h";
     * otherwise it is the email address, or null.
     */
    public String getName() {
        if (username != null && username.indexOf('@') != -1) {
            return makeKey(host, username);
        } else {
            return emailAddress != null? emailAddress.getAddress() : null;
        }
    }

    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getAssignable() {
        return assignable;
    }

    /**
     * Truncates to whole minutes.
     */
    public int getRefreshTime() {
        return (int) (interval / 60000); //minute
    }

    public String getProperties() {
        return propertiesText;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean activeStatus) {
        this.active = activeStatus;
    }

    public boolean isPersisted() {
        return persisted;
    }

    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }

    // reload() takes the class lock, so it runs outside this lock (add and delete lock the class, then the instance)
    private void poll() {
        // Recorded on the first run after start, when start has cleared thread.
        if (this.thread == null) {
            this.thread = Thread.currentThread();

            Log.info(thread + decode("") + getName() +
                     decode(""));
        }

        try {
            // While another node is primary, this node skips the round and polls nothing.
            URL primaryUrl = ReloadableManager.getOtherPrimaryNode();

            if (primaryUrl != null) {
                if (Log.doDebug()) {
                    Log.debug(decode("") +
                              primaryUrl);
                }
                return;
            }

            // Reload replaces every daemon, this one included, so this round ends here.
            if (MailBoxDaemonCluster.isStaled()) {
                Log.info(decode(""));
                try {
                    reload();
                } catch (Exception e) {
                    MailBoxDaemonCluster.invalidate();
                }
                return;
            }
        } catch (Throwable e) {
            try {
                Log.error(e);
            } catch (Throwable e1) {
                e.printStackTrace();
            }
        }

        // Holds the daemon lock while reading and saving, so start and stop wait. wait() below
        // releases the lock.
        synchronized (this) {
        int n;
        try {
            byte[][] msgs = mailBox.read();

            n = msgs.length;
            for (int i = 0; i < n; i++) {
                // Each raw message becomes an issue for this daemon's project and assignable. The
                // slot is cleared after saving to drop the reference early.
                new EmailedIssue(projectId, assignable, msgs[i]).save();
                msgs[i] = null;
            }

            // After failures, each successful poll lowers errorCount by one and logs it. Otherwise
            // a summary is logged at most about once a day, and markChecked restarts that clock.
            if (this.errorCount > 0) {
                Log.info(decode("") + getName() +
                         decode("") + this.errorCount-- +
                         decode("") + n);
            } else if (isOverdue()) {
                Log.info(decode("") + getName() +
                         decode("") +
                         n);
                markChecked();
            } else if (Log.doDebug()) {
                Log.debug(decode("") + getName() +
                          decode("") +
                          n);
            }
        } catch (Throwable e) {
            try {
                // The first 19 failures are logged with their stack trace, later ones up to
                // maxFailures with only the message. Past maxFailures the daemon is stopped and
                // the admin is mailed.
                this.errorCount++;

                if (this.errorCount < 20) {
                    Log.error(decode("") + this.errorCount +
                              decode("") +
                              getName(), e);
                } else if (this.errorCount > maxFailures) {
                    MailBoxDaemon daemon = this;
                    daemon.stop();

                    Log.error(decode("") + this.errorCount +
                              decode("") + getName(), e);

                    String subject = decode("") + getName();
                    String statement = decode("") + e.getMessage();

                    Mailer.getMailer().send(SystemAdmin.getEmail(), subject, statement, false);
                } else {
                    Log.error(decode("") + this.errorCount +
                              decode("") +
                              getName() + decode("") + e.getMessage());
                }

                // Only errors whose message starts with one fixed prefix cause a back-off; all
                // others end the round.
                String errorMessage = e.getMessage();
                if (errorMessage == null
                        || !errorMessage.startsWith(decode(""))) {
                    return;
                }

                // For errorCount 3, wait = 240000 + 180000 = 420000 ms. The count is capped at 18.
                // Timer runs its tasks on one thread, so later rounds are delayed until this wait
                // ends.
                int wait = 240000 + 60000 *
                           (this.errorCount < 18 ? this.errorCount : 18);

                //wait from 5 min to 22 min, releasing this daemon's lock meanwhile
                wait(wait);
            } catch (Throwable e1) {
                // Prints the poll failure e, not the handling error e1.
                e.printStackTrace();
            }
        }
        }
    }

    /**
     * An active daemon without a timer is logged and reported dead. Otherwise the check schedules
     * an immediate extra poll, and a cancelled timer throws IllegalStateException, which is
     * reported as false.
     */
    public boolean isAlive() {
        if (active && timer == null) {
            Log.error(decode("") + getName() +
                      decode("") + thread);

            return false;
        }

        if (timer == null) {
            return false;
        }

        try {
            timer.schedule(new MailBoxDaemonTask(this), 0);

            return true;
        } catch (IllegalStateException e) {
            Log.error(thread + decode("") + getName() + decode(""));

            return false;
        }
    }

    /**
     * Manual run: loads all daemons, registers two entries as persisted (neither saved nor
     * started), lists them, tests address lookup, then toggles the first daemon with a 30-second
     * pause.
     */
    public static void main(String arg[]) throws Exception {
        loadAll();

        MailBoxDaemon.add(decode(""),
                decode(""), decode(""), null, 0,
        decode(""), null, decode(""), true);

        MailBoxDaemon.add(decode(""),
                decode(""), decode(""), null, 0,
        decode(""), null, decode(""), true);

        String[] list = MailBoxDaemon.lists();
        for (int i = 0; i < list.length; i++) {
            MailBoxDaemon md = MailBoxDaemon.getInstance(list[i]);

            System.out.println(list[i] + decode("") +
                               md.getName() +
                               decode("") +
                               md.isActive());
        }

        System.out.println(decode("") + isMailBoxEmail(new EmailAddress(decode(""))));

        if (list.length > 0) {
            MailBoxDaemon md = MailBoxDaemon.getInstance(list[0]);
            System.out.println(decode("") + md.getName() +
                               decode("") + md.isActive());

            if (md.isActive()) {
                md.stop();
                Thread.sleep(30000);
                md.start();
            } else {
                md.start();
                Thread.sleep(30000);
                md.stop();
            }
        }
    }

    /**
     * Package-level access to the private poll.
     */
    static void runPoll(MailBoxDaemon md) {
        md.poll();
    }

    // Reverses the per-character XOR applied to string literals.
    private static String decode(String s) {
        // The key repeats every five characters. XOR undoes itself, so the same loop maps both
        // ways. The outer loop runs once because its body returns.
        char[] chars = s.toCharArray();
        int len = chars.length;
        for (;;) {
            for (int i = 0; i < len; i++) {
                char b = chars[i];
                switch(i % 5) {
                    case 0: b ^= 117; break;
                    case 1: b ^= 126; break;
                    case 2: b ^= 48; break;
                    case 3: b ^= 87; break;
                    default: b ^= 42; break;
                }
                chars[i] = b;
            }
            return new String(chars);
        }
    }
}
