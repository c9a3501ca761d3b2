/*
 * Keeps a pool of JDBC connections for one configured database. The constructor reads driver, URL,
 * credentials, size and timeout settings from DBProperties keys prefixed by the pool and database
 * name, and may start a daemon Timer that runs periodic cleanup. Callers take connections with
 * checkout, which reuses the front of the available list, opens a new connection while under the
 * maximum, or waits for a checkin; they return them with checkin or push. A caller may first flag
 * a connection with setStaled so that its return triggers a refresh instead of reuse. shutdown
 * stops the timer, waits briefly for outstanding connections, closes idle ones and deregisters
 * JDBC drivers.
 */
package com.normenix.persistence;

import com.normenix.security.SecureData;
import com.normenix.util.Env;
import com.normenix.util.log.Log;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;

/**
 * JDBC1Pool is a wrapper to enable the DBAccess Layer to make
 * new connections quickly given the database name. Optional pooling
 * is provided as well.
 */

public class JDBC1Pool implements JDBCPool {

    private String poolName;
    private String databaseName;
    private Driver driver;
    private String url;
    private Properties connectionProperties;
    private int maxConnections;
    /**
     * Milliseconds that checkout waits for a free connection; loadConfiguration raises any value
     * of 100 or less to 15000.
     */
    private long checkoutTimeout;
    /**
     * Idle timeout and maintenance interval only enable periodic maintenance when both are
     * positive; either failing to parse sets both to 0.
     */
    private long idleTimeout;
    private long maintenanceInterval;
    /**
     * Idle connections, each wrapped in a PooledConnection; index 0 is the next one handed out by
     * checkout and the first one examined by refresh.
     */
    private ArrayList availableConnections;
    /**
     * Raw Connection objects currently handed out; its size is what maxConnections limits.
     */
    private HashSet checkedOutConnections;
    /**
     * Checked-out connections flagged through setStaled; they are dropped rather than reused when
     * released.
     */
    private HashSet staledConnections;
    /**
     * Set only when maintenance was off at construction; checkout then checks each reused
     * connection for being closed, because no timer prunes them.
     */
    private boolean timerDisabled = false;
    private Timer maintenanceTimer = null;
    private Thread maintenanceThread = null;
    /**
     * Non-null when configuration failed; checkout then throws with this message, and release and
     * setStaled do nothing.
     */
    private String initError = null;

    protected JDBC1Pool(String poolName) {
        this.poolName = poolName;
        this.databaseName = DBProperties.getDatabaseName(poolName);

        // A configuration failure does not escape the constructor: it is recorded in initError and
        // the method returns early, leaving the collections unset and the timer unstarted.
        try {
            loadConfiguration();
        } catch (DBException dbe) {
            Log.error(dbe);
            initError = decodeString("") + dbe.getMessage();
            return;
        } catch (RuntimeException rec) {
            Log.error(rec);
            initError = decodeString("") + poolName;
            return;
        }
        availableConnections = new ArrayList();
        checkedOutConnections = new HashSet();
        staledConnections = new HashSet();
        if (idleTimeout > 0 && maintenanceInterval > 0) {
            // The timer runs as a daemon so it does not keep the JVM alive; its first run and
            // every later run are maintenanceInterval milliseconds apart.
            maintenanceTimer = new Timer(true);
            maintenanceThread = null;
            maintenanceTimer.schedule(new PoolCleanupTask(this),
                                      maintenanceInterval, maintenanceInterval);
            Log.info(new StringBuffer(decodeString(""))
                .insert(48, maintenanceInterval).append(idleTimeout).toString());
        } else {
            Log.info(new StringBuffer(decodeString("")).insert(57,
                  maintenanceInterval).append(idleTimeout).toString());
            this.timerDisabled = true;
        }
    }

    public String getPoolName() {
        return poolName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Use this method to get a available or new connection object. If the
     * pooled objects are to be used, then it searches for a available
     * connection object from the pool. If no pooling is done or no connection
     * objects are available in the pool, it gets a new connection.
     * @return Connection
     * @throws DBException
     */
    public synchronized Connection checkout() throws DBException {
        if (initError != null) {
            throw new DBException(initError);
        }

        // Loops until a connection is obtained; each pass either reuses a pooled one, creates one,
        // or waits on this monitor for release to call notifyAll.
        Connection newConnection = null;
        long start = System.currentTimeMillis();
        while (newConnection == null) {
            if (availableConnections.size() > 0) {
                    PooledConnection pooledConnection = (PooledConnection)
                        availableConnections.remove(0);
                    // A stale connection at the front causes a full refresh and a restart of the
                    // maintenance timer before retrying. The removed wrapper is not put back.
                    if (idleTimeout > 0 && maintenanceInterval > 0 &&
                        PooledConnection.checkStale(pooledConnection)) {
                        refresh();
                        if (maintenanceTimer != null) {
                            maintenanceTimer.cancel();
                            Log.warn(maintenanceThread +
                                     decodeString(""));
                        } else {
                            Log.warn(decodeString(""));
                        }
                        // Restart and retry.
                        maintenanceTimer = new Timer(true);
                        maintenanceThread = null;
                        maintenanceTimer.schedule(
                            new PoolMaintenanceTask(this),
                            maintenanceInterval, maintenanceInterval);
                        // The recursive call runs under the same monitor, because Java monitors
                        // are reentrant. It adds its result to checkedOutConnections itself, so
                        // the add below sees a duplicate and the set leaves it unchanged.
                        newConnection = checkout();
                    } else if (timerDisabled &&
                               PooledConnection.isConnectionClosed(
                                pooledConnection)) {
                        // the pooled connection was closed; retry with the
                        // next one
                        newConnection = checkout();
                    } else {
                        newConnection = PooledConnection.getConnection(
                            pooledConnection);
                    }
            } else if (maxConnections == 0 ||
                       checkedOutConnections.size() < maxConnections) {
                // Either no maximum pool size has been specified or we're
                // under it, try to make a Connection
                newConnection = createConnection();
            }

            if (newConnection != null) {
                checkedOutConnections.add(newConnection);
            } else {
                // Control reaches here when the pool is full or createConnection returned null. A
                // checkin that wakes the wait early leads to another pass; for example, with a
                // 15000 ms timeout and a wake after 2000 ms, the loop retries. It gives up only
                // once more than checkoutTimeout has passed since the start.
                try {
                    wait(checkoutTimeout);
                } catch (InterruptedException ie) {
                    throw new DBException(decodeString("") ,ie);
                }
                if (checkoutTimeout > 0 &&
                    (System.currentTimeMillis() - start) > checkoutTimeout) {
                    throw new DBException(decodeString("") +
                            checkoutTimeout);
                }
            }
        }
        return newConnection;
    }

    /**
     * Shared by checkin and push. Connections not found in checkedOutConnections are ignored, so
     * releasing one twice, or releasing one that came from elsewhere, does nothing.
     */
    private void release(boolean push, Connection released) {
        if (initError != null) {
            return;
        }
        if (released != null) {
            if (checkedOutConnections.remove(released)) {
                // A connection flagged by setStaled is discarded instead of pooled, and the whole
                // available list is then refreshed.
                if (staledConnections.remove(released)) {
                    if (Log.doDebug()) {
                        Log.debug(decodeString("") + released);
                    }
                    refresh(); // staled detected. So super-refresh
                } else {
                    // check if the just released connection is fine or not
                    PooledConnection pooledConnection = new PooledConnection(
                        this, released, null);
                    if (!PooledConnection.isConnectionClosed(
                         pooledConnection)) {
                        if (push) {
                            // Push the connection to front of the available
                            // connections list so it would be selected/checked-
                            // out next, with a last used time just before
                            // that of the current front connection.
                            if (availableConnections.size() > 0) {
                                PooledConnection updatePC = (PooledConnection)
                                    availableConnections.get(0);
                                // Gives the pushed connection a last-used time three less than the
                                // current front's. For example, if the front has 1000, the pushed
                                // one gets 997, so it stays ordered as older than the front.
                                PooledConnection.setLastUsedOf(
                                    pooledConnection,
                                    PooledConnection.getLastUsed(
                                        updatePC) - 3);
                            }
                            availableConnections.add(0, pooledConnection);
                        } else {
                            availableConnections.add(pooledConnection);
                        }
                    }
                }
                // Wakes every thread waiting in checkout, so each can try again for the connection
                // just returned or for the freed slot under maxConnections.
                notifyAll();
            }
        }
    }
    /**
     * Use this method to return or free a connection object. The connection
     * is added to the end of the available connections list.
     * @param freeConnection Connection
     */
    public synchronized void checkin(Connection freeConnection) {
        release(false, freeConnection);
    }

    /**
     * Used to return a connection object to top of the list.
     * @param top Connection
     */
    public synchronized void push(Connection top) {
        release(true, top);
    }

    /**
     * Only records the flag. The effect comes when the same connection is later passed to checkin
     * or push.
     */
    public synchronized void setStaled(Connection staleConnection) {
        if (initError != null) {
            return;
        }
        if (staleConnection != null) {
            staledConnections.add(staleConnection);
        }
    }

    public int getPooledConnectionsAvailable() {
        return availableConnections.size();
    }

    public int getPooledConnectionsUnavailable() {
        return checkedOutConnections.size();
    }

    public int getPooledConnectionsStaled() {
        return staledConnections.size();
    }

    /**
     * Scans from the front of the available list and stops at the first connection that is expired
     * or healthy. For example, [closed, idle-timed-out, healthy, idle-timed-out] loses its first
     * two entries and keeps the last, which is not examined.
     */
    public synchronized void refresh() {
        int removedCnt = 0;
        while (availableConnections.size() > 0) {
            PooledConnection pooledConnection = (PooledConnection)
                availableConnections.get(0);

            // drop connections that are already closed
            if (PooledConnection.isConnectionClosed(pooledConnection)) {
                availableConnections.remove(0);
            } else if (PooledConnection.checkIdleTimedOut(pooledConnection)) {
                closeConnection(PooledConnection.getConnection(
                                pooledConnection));
                availableConnections.remove(0);
            } else if (PooledConnection.checkExpired(pooledConnection)) {
                // stop at the first expired connection
                break;
            } else {
                try {
                    // flush any pending transaction
                    if (!PooledConnection.getConnection(
                         pooledConnection).getAutoCommit()) {
                        PooledConnection.getConnection(
                            pooledConnection).commit();
                    }
                    break;
                } catch (SQLException se) {
                    // some problem with committing changes so check the
                    // next connection
                    availableConnections.remove(0);
                }
            }
            // Runs only on passes that removed the front entry, because the break statements skip
            // it; it is therefore a count of dropped connections.
            removedCnt++;
        }
        if (Log.doDebug()) {
            Log.debug(decodeString("") + removedCnt);
        }
    }

    /**
     * Closes and removes only idle connections; connections still checked out are left alone.
     */
    public synchronized void clearPool() {
        if (availableConnections != null && !availableConnections.isEmpty()) {
            int size = availableConnections.size();
            Iterator iterator = availableConnections.iterator();
            PooledConnection pooledConnection;
            while (iterator.hasNext()) {
                pooledConnection = (PooledConnection) iterator.next();
                iterator.remove();
                // Now close the connection
                closeConnection(PooledConnection.getConnection(
                                pooledConnection));
            }
            Log.info(decodeString("") + size);
        }
    }

    /**
     * Not synchronized, so checkins made during the sleep loop can still enter the monitor.
     */
    public void shutdown() {
        if (maintenanceTimer != null) {
            maintenanceTimer.cancel();
            maintenanceTimer = null;
            if (maintenanceThread != null) {
                Log.info(maintenanceThread + decodeString(""));
                maintenanceThread = null;
            }
        }
        try {
            // Polls once a second for up to ten seconds while connections are still checked out,
            // then proceeds regardless of how many remain.
            int maxtry = 10;
            for (int i = 0; (checkedOutConnections != null &&
                checkedOutConnections.size() != 0) &&
                i < maxtry; i++) {
                // wait up to 10 secs for checked out connections before
                // calling clearPool.
                Thread.sleep(1000);
            }
        } catch (Exception ignore) {
        }
        clearPool();
        // Deregisters every driver that DriverManager.getDrivers returns to this class, not only
        // this pool's driver.
        deregisterDrivers();
    }

    private void deregisterDrivers() {
        Driver drv;
        Enumeration drVers = DriverManager.getDrivers();
        while (drVers != null && drVers.hasMoreElements()) {
            drv = (Driver) drVers.nextElement();
            try {
                DriverManager.deregisterDriver(drv);
            } catch (SQLException ignore) {
            }
        }
    }

    /**
     * Records the first thread that runs maintenance so that later log lines can name it.
     */
    private void runMaintenance() {
        if (maintenanceThread == null) {
            maintenanceThread = Thread.currentThread();
            Log.info(maintenanceThread + decodeString(""));
        } else if (Log.doDebug()) {
            Log.debug(decodeString("") + maintenanceThread);
        }
        try {
            refresh();
        } catch (Throwable ex) {
            try {
                Log.error(ex);
            } catch (Throwable tbl) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Pending work is committed before close. Any SQLException is logged only at debug level and
     * otherwise swallowed, so callers such as refresh and clearPool keep going.
     */
    private void closeConnection(Connection conn) {
        try {
            // flush any pending transaction before closing the connection.
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
            // This closes all StateMents and ResultSets
            conn.close();
        } catch (SQLException se) {
            if (Log.doDebug()) {
                Log.debug( decodeString("") + getPoolName(), se);
            }
        }
    }

    /**
     * Returns a new connection, throws, or returns null. Null happens only when opening failed
     * while other connections are checked out, which makes checkout wait for one of those to come
     * back.
     */
    private Connection createConnection() throws DBException {
        Connection newConnection = null;
        long start = System.currentTimeMillis();
        try {
            newConnection = ConnectionManager.getConnection(driver, url,
                connectionProperties);
            if (newConnection == null) {
                String msg = new StringBuffer(decodeString(""))
                    .append(url)
                    .append(decodeString(""))
                    .append(driver.getClass().getName())
                    .append(decodeString(""))
                    .append(System.currentTimeMillis() - start).toString();
                    throw new DBException(msg);
            } else {
                long elapsed = System.currentTimeMillis() - start;
                // Only warns when opening a connection took at least checkoutTimeout milliseconds;
                // the connection is still used.
                if (elapsed >= checkoutTimeout) {
                    Log.warn(decodeString("")
                    + elapsed);
                }
                // Each new connection starts with auto-commit off, which is why closeConnection
                // and refresh commit before closing or reusing it.
                newConnection.setAutoCommit(false); // explicitly turn to false
            }
        } catch (SQLException se) {
            int cnt = checkedOutConnections.size();
            // With nothing checked out, no checkin could ever wake a waiter, so the failure is
            // thrown instead of waiting.
            if (cnt == 0) {
                String msg = new StringBuffer(decodeString("")).
                                append(url).
                                append(decodeString("")).
                append(connectionProperties.getProperty(decodeString(""))).
                append(decodeString("")).
                append(decodeString("")).
                append(decodeString("")).
                append(System.currentTimeMillis() - start).toString();
                    throw new DBException(msg, se);
            }
            Log.warn(se.getMessage() + decodeString("")
                + cnt + decodeString("") +
                (System.currentTimeMillis() - start));
        }
        return newConnection;
    }

    private void loadConfiguration() throws DBException {
        Properties properties = DBProperties.getProperties();

        // Every setting is looked up under the prefix poolName.databaseName, followed by a
        // separator and a key suffix.
        String pool_db_name = new StringBuffer().append(getPoolName()).
                              append('.').append(getDatabaseName()).toString();

        String driver_name_prop =
            properties.getProperty(pool_db_name + decodeString(""));
        String url_prop =
            properties.getProperty(pool_db_name + decodeString(""));
        this.url = adjustUrl(url_prop, getDatabaseName());
        String username_prop =
            properties.getProperty(pool_db_name + decodeString(""));
        String password_prop =
            properties.getProperty(pool_db_name + decodeString(""));
        String maxconn_prop =
            properties.getProperty(pool_db_name + decodeString(""));
        String timeout_prop =
            properties.getProperty(pool_db_name + decodeString(""));
        String login_timeout_prop =
            properties.getProperty(pool_db_name + decodeString(""));
        String idle_timeout_prop =
            properties.getProperty(pool_db_name + decodeString(""));
        String pool_cleanup_interval =
            properties.getProperty(pool_db_name + decodeString(""));
        // A missing value makes parseInt throw NumberFormatException just as malformed text does,
        // so an absent maximum falls back to 0, meaning unlimited.
        try {
            this.maxConnections = Integer.parseInt(maxconn_prop);
        } catch (NumberFormatException nfe) {
            maxConnections = 0;
        }
        try {
            // On a parse failure the field keeps its previous value, which is 0 on first load; the
            // next check then replaces it with 15000.
            checkoutTimeout = Long.parseLong(timeout_prop);
        } catch (NumberFormatException nfe) {
            ;
        }
        if (checkoutTimeout <= 100) // adjust if extreme value
        {
            checkoutTimeout = 15000L;
        }
        // For example, an idle timeout of 60000 with a missing interval leaves both at 0, so the
        // constructor disables the timer.
        try {
            idleTimeout = Long.parseLong(idle_timeout_prop);
            maintenanceInterval = Long.parseLong(pool_cleanup_interval);
        } catch (NumberFormatException nfe) {
            idleTimeout = 0;
            maintenanceInterval = 0;
        }
        // A missing driver class name is the only missing setting that aborts configuration here.
        if (driver_name_prop == null) {
            String str = decodeString("") + pool_db_name + decodeString("");
            Log.error(str);
            throw new DBException(str);
        }
        try {
            driver = (Driver) Class.forName(driver_name_prop).newInstance();
        } catch (Exception e) {
            Log.error(decodeString("") + pool_db_name +
                decodeString("") + driver_name_prop +
                decodeString(""), e);
            throw new DBException(decodeString(""));
        }
        int timeout = 0;
        try {
            timeout = Integer.parseInt(login_timeout_prop);
        } catch (NumberFormatException nex) {
            ;
        }
        // Values above 60 are read as milliseconds and anything that ends up at or below zero
        // becomes 10 seconds. For example, 5000 becomes 5, 30 stays 30, and 90 becomes 0 and then
        // 10.
        if (timeout > 60) // treat large values as milliseconds
        {
            timeout = timeout / 1000;
        }
        if (timeout <= 0) {
            timeout = 10; // 10 second timeout by default
        }
        // This sets the login timeout for all of DriverManager in the JVM, not just for this pool.
        DriverManager.setLoginTimeout(timeout); // this takes secs only!

        connectionProperties = new Properties();
        // The password is added only if a username is set.
        if (username_prop != null) {
            connectionProperties.setProperty(decodeString(""), username_prop);
            if (password_prop != null) {
                SecureData secLogin = new SecureData(password_prop);
                // An encrypted password is decrypted before use; if decryption reports an error,
                // it is logged and the returned value is still used.
                if (secLogin.isEncrypted()) {
                    password_prop = secLogin.getDecrypted(decodeString(
                        ""));
                    if (secLogin.getError() != null) {
                        Log.error(decodeString(""), secLogin.getError());
                    }
                } else {
                    secLogin.updateProperty(decodeString(""),
                                      new StringBuffer().append(pool_db_name).
                                      append(decodeString("")).toString());
                }
                connectionProperties.setProperty(decodeString(""), password_prop);
            }
        }
        Log.info(new StringBuffer(decodeString("")).append(pool_db_name).append(decodeString("")).append(driver_name_prop).append(decodeString("")).append(url).append(decodeString("")).append(username_prop).append(decodeString("")).toString());
    }

    /**
     * Changes the URL only when the environment charset matches one specific value. It then
     * appends options for the configured database type that the lower-cased URL does not already
     * contain.
     */
    private String adjustUrl(String url_prop, String databaseName) {
        String charSet = Env.getCharset();
        if (charSet != null && charSet.equals(decodeString(""))) {
            // append database specific options that the URL does not set yet
            String urlLower = url_prop.toLowerCase();
            if (databaseName.equals(decodeString(""))) {
                StringBuffer appn = null;
                if (urlLower.indexOf(decodeString("")) == -1) {
                    appn = new StringBuffer(decodeString(""));
                }
                if (urlLower.indexOf(decodeString("")) == -1) {
                    if (appn == null) {
                        appn = new StringBuffer();
                    }
                    appn.append(decodeString(""));
                }
                if (appn != null) {
                    url_prop = url_prop + appn.toString();
                }
            } else if (databaseName.equals(decodeString(""))) {
                if (urlLower.indexOf(decodeString("")) == -1) {
                    url_prop += decodeString("");
                }
            } else if (databaseName.equals(decodeString("")) &&
                       urlLower.indexOf(decodeString("")) ==
                       -1) {
                // Chooses between two suffixes depending on whether the URL already has a '?'
                // query part.
                if (urlLower.indexOf('?') == -1) {
                    url_prop += decodeString("");
                } else {
                    url_prop += decodeString("");
                }
            }
        }
        return url_prop;
    }

    /**
     * Manual run: checks out a connection, commits and returns it, sleeps 20 seconds, refreshes so
     * that idle timeouts can apply, then checks out again.
     */
    public static void main(String[] s) throws Exception {
        JDBC1Pool myPool = new JDBC1Pool(decodeString(""));
        Connection conn = myPool.checkout();
        System.out.println(decodeString("")+ conn);
        conn.commit();
        myPool.checkin(conn);
        Thread.sleep(20000);
        myPool.refresh();
        conn = myPool.checkout();
        System.out.println(
            decodeString("")+ conn);
    }

    /**
     * These static helpers let other classes in this package run maintenance and read the timing
     * settings while the fields stay private.
     */
    static void runMaintenanceOf(JDBC1Pool pool) {
        pool.runMaintenance();
    }

    static long getIdleTimeoutOf(JDBC1Pool pool) {
        return pool.idleTimeout;
    }

    static long getMaintenanceIntervalOf(JDBC1Pool pool) {
        return pool.maintenanceInterval;
    }
    
    /**
     * Applying the same XOR to its own output gives back the input; an empty source yields an
     * empty string.
     */
    private static String decodeString(String source) {
        char[] chars = source.toCharArray();
        int ch;
        // XOR each character with a five-character repeating key
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
            case 0:
                ch = 'E';
                break;
            case 1:
                ch = 44;
                break;
            case 2:
                ch = 'I';
                break;
            case 3:
                ch = 'G';
                break;
            default:
                ch = 124;
                break;
            }
            chars[i] = (char) (chars[i] ^ ch);
        }
        return new String(chars);
    }
}
