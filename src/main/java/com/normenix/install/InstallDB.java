/*
 * Holds the database settings for an installer and writes them back to a settings text file. The
 * constructor calls loadSettings, which splits each listed system's connection URL into an 8-slot
 * record kept in systemSettings. setSystem then picks one record, and every getter and setter
 * below reads or edits it through the settings field. When a driver path is set, setDriverJar
 * turns it into a classpath. save tests the connection, rewrites the matching lines in fileLines
 * and writes them out. createTable then builds the tables and the admin account, either through
 * TableManager or through the class that testConnection loaded. The call order this needs is
 * setSystem first, then setDriverJar when an external driver is used, then save before
 * createTable.
 */
package com.normenix.install;

import com.normenix.persistence.TableManager;
import com.normenix.security.SecureData;
import com.normenix.util.FileUtil;
import com.normenix.util.PropertyLoader;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class InstallDB extends Init {

    /**
     * Systems offered for selection, built by makePair; each key is also a key of systemSettings
     * and a segment of the property names read in loadSettings.
     */
    private Pair pairs[];
    private String system;
    /**
     * Maps a system key to its String[8] record: 0 driver class, 1 database, 2 host, 3 username, 4
     * password, 5 port, 6 URL suffix, 7 set only for a driver outside the known systems.
     */
    private Map systemSettings;
    /**
     * Record of the selected system; it is the same array stored in systemSettings, so the setters
     * change the map entry in place, and it stays null until setSystem is called.
     */
    private String settings[];
    private String driverPath;
    private String driverFile1;
    private String driverFile2;
    private String driverFile3;
    /**
     * Path list joined with sysPropertyTwo; when null or empty, testConnection and createTable use
     * TableManager in the current class loader instead of a separate loader.
     */
    private String classpath;
    private String adminPassword;
    private String adminEmail;
    /**
     * Lines of the settings file read by loadSettings; save edits selected entries and writes the
     * whole array back.
     */
    private String fileLines[];
    /**
     * Class loaded by testConnection from the driver classpath; createTable needs it when
     * classpath is set.
     */
    private Class driverClass;
    private boolean initialized2 = false;
    /**
     * Static, so after one successful copy in this JVM every later copyDriver call on any instance
     * returns without copying.
     */
    private static boolean driverCopied = false;
    /**
     * Holds the single Class that loadClass2 returned first; once set, each later lookup in
     * testConnection and createTable returns it.
     */
    static Class classCache;

    /**
     * Because settings stays null until setSystem runs, any settings-based getter called right
     * after construction throws NullPointerException.
     */
    public InstallDB() throws Exception {
        if (!initialized2) {
            loadSettings();
            initialized2 = true;
        }
    }

    public Pair[] getList() {
        return pairs;
    }

    /**
     * Linear search for the selected system; the result stays 0 when no key matches, so the first
     * entry doubles as the default, e.g. keys [a, b, c] with system "c" give 2.
     */
    public int selectedIndex() {
        int idx = 0;
        for (int i = 0; i < pairs.length; i++)
            if (pairs[i].key.equals(system)) {
                idx = i;
                break;
            }

        return idx;
    }

    public String getSystem() {
        return system;
    }

    /**
     * An unknown key gets a new all-null record that is stored in the map, so later setter calls
     * persist; slot 7 being null means isOtherDriver reports false for it.
     */
    public void setSystem(String driver) {
        system = driver;
        settings = (String[]) (String[]) systemSettings.get(driver);
        if (settings == null) {
            settings = new String[8];
            systemSettings.put(driver, settings);
        }
    }

    public String getDriver() {
        return settings[0];
    }

    private String getUrlSuffix() {
        return settings[6];
    }

    /**
     * Reverses the parsing in loadSettings: for an other-driver record the database slot already
     * holds the full URL and is returned as is, otherwise a prefix plus host, port and database
     * are joined in the order each system expects.
     */
    private String buildUrl() {
        if (isOtherDriver()) {
            return getDatabase();
        }
        String mUrl = getDriver();
        StringBuffer url = new StringBuffer();
        if (isAccess()) {
            url.append(decodeString2("")).append(getDatabase());
        } else if (isMysql()) {
            url.append(decodeString2("")).append(getHost()).append(':').append(getPort()).append('/')
                    .append(getDatabase());
        } else if (isMssql()) {
            // The URL shape here is chosen by the driver class name in slot 0; if none of the four
            // tests matches, only the suffix ends up in the URL.
            if (mUrl.startsWith(decodeString2(""))) {
                url.append(decodeString2("")).append(getHost()).append(':').append(getPort())
                        .append(decodeString2("")).append(getDatabase());
            } else if (mUrl.startsWith(decodeString2(""))) {
                url.append(decodeString2("")).append(getHost()).append(':').append(getPort())
                        .append(decodeString2("")).append(getDatabase());
            } else if (mUrl.startsWith(decodeString2(""))) {
                url.append(decodeString2("")).append(getHost()).append(':').append(getPort())
                        .append(decodeString2("")).append(getDatabase());
            } else if (mUrl.endsWith(decodeString2(""))) {
                url.append(decodeString2("")).append(getHost()).append(':').append(getPort()).append('/')
                        .append(getDatabase());
            }
        } else if (isOracle()) {
            // This layout separates port and database with a colon, e.g. host "h", port "5000",
            // database "orcl" give prefix + "h:5000:orcl".
            url.append(decodeString2("")).append(getHost()).append(':').append(getPort()).append(':')
                    .append(getDatabase());
        } else if (decodeString2("").equals(system) || decodeString2("").equals(system)) {
            url.append(decodeString2("")).append(system).append(decodeString2(""));
            // The host segment is optional; with a null or empty host the URL is prefix + system +
            // separator + database.
            if (getHost() != null && getHost().length() > 0) {
                url.append(getHost()).append('/');
            }
            url.append(getDatabase());
        } else if (decodeString2("").equals(system)) {
            url.append(decodeString2("")).append(getHost()).append(':').append(getPort()).append('/')
                    .append(getDatabase());
        } else if (decodeString2("").equals(system)) {
            url.append(decodeString2("")).append(getHost()).append(':').append(getPort()).append('/')
                    .append(getDatabase());
        } else if (decodeString2("").equals(system)) {
            url.append(decodeString2("")).append(getDatabase());
        }
        // loadSettings keeps the suffix together with its leading ',', '?', ';' or '&', so it is
        // appended without adding a separator, e.g. "h:5000/app" plus "?x=1" gives
        // "h:5000/app?x=1".
        String urlSuffix = getUrlSuffix();
        if (urlSuffix != null) {
            url.append(urlSuffix);
        }
        return url.toString();
    }

    public String getDriverPath() {
        return driverPath;
    }

    /**
     * A null path is ignored and the previous value is kept; otherwise surrounding whitespace is
     * removed before setDriverJar builds a File from it.
     */
    public void setDriverPath(String path) {
        if (path != null)
            driverPath = path.trim();
    }

    public String getHost() {
        return settings[2];
    }

    public void setHost(String host) {
        settings[2] = host;
    }

    public String getPort() {
        return settings[5];
    }

    public void setPort(String port) {
        settings[5] = port;
    }

    public String getUsername() {
        return settings[3];
    }

    public void setUsername(String username) {
        settings[3] = username;
    }

    public String getDatabase() {
        return settings[1];
    }

    public void setDatabase(String db) {
        settings[1] = db;
    }

    public String getPassword() {
        return settings[4];
    }

    public void setPassword(String password) {
        settings[4] = password;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public String getAdminEmail() {
        return adminEmail;
    }

    public void setAdminEmail(String adminEmail) {
        this.adminEmail = adminEmail;
    }

    /**
     * Runs testConnection first, so a failed connection throws before any line changes or the file
     * is written; lines that match no key stay unchanged, and no key that is missing from the file
     * gets added.
     */
    public void save() throws Exception {
        testConnection();
        String drivername = decodeString2("");
        String urlname = (new StringBuffer()).append(decodeString2("")).append(system).append(decodeString2("")).toString();
        String username = (new StringBuffer()).append(decodeString2("")).append(system).append(decodeString2("")).toString();
        String password = (new StringBuffer()).append(decodeString2("")).append(system).append(decodeString2("")).toString();
        // Only the first line that starts with the driver key is replaced, because of the break;
        // the new value is the key followed directly by the selected system.
        for (int i = 0; i < fileLines.length; i++)
            if (fileLines[i].trim().indexOf(drivername) == 0) {
                fileLines[i] = (new StringBuffer()).append(drivername).append(system).toString();
                break;
            }

        // Each trimmed line is checked for the selected system's URL, username and password keys;
        // indexOf(...) == 0 means the line starts with the key.
        for (int i = 0; i < fileLines.length; i++) {
            String line = fileLines[i].trim();
            if (line.indexOf(urlname) == 0)
                fileLines[i] = (new StringBuffer()).append(urlname).append('=').append(buildUrl()).toString();
            else if (line.indexOf(username) == 0)
                fileLines[i] = (new StringBuffer()).append(username).append('=').append(getUsername()).toString();
            else if (line.indexOf(password) == 0) {
                // The stored password is passed through SecureData and its encrypted form is
                // written, so the file gets the output of getEncrypted rather than the field
                // value.
                SecureData secureData = new SecureData(getPassword());
                fileLines[i] = (new StringBuffer()).append(password).append('=').append(secureData.getEncrypted()).toString();
            }
        }

        // Writes every line, changed or not, back to a file under the inherited baseDir using the
        // inherited charset.
        FileUtil.copyTextArrayToFile(fileLines, (new StringBuffer()).append(baseDir).append(decodeString2("")).toString(), charset);
    }

    // Reads the settings of every listed system and splits its connection URL
    // into database, host, port and the remaining URL suffix.
    private void loadSettings() throws Exception {
        pairs = makePair(decodeString2(""));
        fileLines = FileUtil.copyFileToTextArray((new StringBuffer()).append(baseDir).append(decodeString2("")).toString(), charset);
        Properties props = PropertyLoader.getProperties(decodeString2(""));
        // The currently configured system comes from the properties, so selectedIndex and the
        // getters start out pointing at it once setSystem is called with it.
        system = (String) props.get(decodeString2(""));
        systemSettings = new HashMap();
        for (int j = 0; j < pairs.length; j++) {
            String driver = pairs[j].key;
            String mDriver = props.getProperty((new StringBuffer()).append(decodeString2("")).append(driver).append(decodeString2("")).toString());
            String mUrl = props.getProperty((new StringBuffer()).append(decodeString2("")).append(driver).append(decodeString2("")).toString());
            String mUsername = props.getProperty((new StringBuffer()).append(decodeString2("")).append(driver).append(decodeString2("")).toString());
            String mPassword = props.getProperty((new StringBuffer()).append(decodeString2("")).append(driver).append(decodeString2("")).toString());
            String mDatabase = null;
            String mHost = null;
            String mPort = null;
            String mSuffix = null;
            String driverOri = null;
            if (decodeString2("").equals(driver) || decodeString2("").equals(driver)) {
                if (mUrl != null) {
                    // Everything after the last colon is the database, and a comma starts the
                    // suffix, which keeps the comma, e.g. "x:y:data,opt" gives database "data" and
                    // suffix ",opt"; host and port stay null.
                    int mi = mUrl.lastIndexOf(':');
                    if (mi > 0) {
                        mDatabase = mUrl.substring(mi + 1);
                        mi = mDatabase.indexOf(',');
                        if (mi != -1) {
                            mSuffix = mDatabase.substring(mi);
                            mDatabase = mDatabase.substring(0, mi);
                        }
                    }
                }
            } else if (decodeString2("").equals(driver)) {
                if (mUrl != null) {
                    // The database is the part after the last slash, with an optional '?' suffix;
                    // host and port lie between two characters past the last marker and that
                    // slash, e.g. "h:5000" gives host "h" and port "5000".
                    int slash = mUrl.lastIndexOf('/');
                    if (slash > 0) {
                        mDatabase = mUrl.substring(slash + 1);
                        int mi = mDatabase.indexOf('?');
                        if (mi != -1) {
                            mSuffix = mDatabase.substring(mi);
                            mDatabase = mDatabase.substring(0, mi);
                        }
                        String hostPort = mUrl.substring(mUrl.lastIndexOf(decodeString2("")) + 2, slash);
                        int colon = hostPort.indexOf(':');
                        // colon > 0 rejects a colon at index 0, so text such as ":5000" is taken
                        // whole as the host and the port falls back to a constant.
                        if (colon > 0) {
                            mHost = hostPort.substring(0, colon);
                            mPort = hostPort.substring(colon + 1);
                        } else {
                            mHost = hostPort;
                            mPort = decodeString2("");
                        }
                    }
                }
            } else if (decodeString2("").equals(driver) && mDriver != null) {
                if (mDriver.startsWith(decodeString2(""))) {
                    if (mUrl != null) {
                        // The text after the first ';' holds properties: a token that contains the
                        // marker supplies the database (the text after its '='), and the other
                        // tokens are joined back with ';' into the suffix.
                        int startIdx = mUrl.indexOf(';');
                        if (startIdx > 0) {
                            StringTokenizer tokenizer = new StringTokenizer(mUrl.substring(startIdx + 1), "");
                            StringBuffer buffer = new StringBuffer();
                            while (tokenizer.hasMoreTokens()) {
                                String token = tokenizer.nextToken();
                                String lower = token.toLowerCase();
                                if (lower.indexOf(decodeString2("")) == -1) {
                                    buffer.append(';').append(token);
                                } else {
                                    mDatabase = token.substring(token.indexOf('=') + 1);
                                }
                            }
                            if (buffer.length() > 0) {
                                mSuffix = buffer.toString();
                            }
                            // Host and port are taken from just before the first ';', so
                            // "h:5000;..." gives host "h" and port "5000".
                            String hostPort = mUrl.substring(mUrl.lastIndexOf(decodeString2("")) + 2, startIdx);
                            int colon = hostPort.indexOf(':');
                            if (colon > 0) {
                                mHost = hostPort.substring(0, colon);
                                mPort = hostPort.substring(colon + 1);
                            } else {
                                mHost = hostPort;
                                mPort = decodeString2("");
                            }
                        }
                    }
                } else if (mDriver.startsWith(decodeString2(""))) {
                    if (mUrl != null) {
                        int mi2 = mUrl.indexOf('?');
                        // Host and port start eight characters past the last marker and end at the
                        // '?' that opens the query; the mi2 > iRef test requires the query to
                        // follow them.
                        int iRef = mUrl.lastIndexOf(decodeString2("")) + 8;
                        if (iRef > 0 && mi2 > iRef) {
                            StringTokenizer tokenizer = new StringTokenizer(mUrl.substring(mi2 + 1), "");
                            StringBuffer sBuffer = new StringBuffer();
                            while (tokenizer.hasMoreTokens()) {
                                String token = tokenizer.nextToken();
                                String lower = token.toLowerCase();
                                // As with the ';' form, a token that contains the marker gives the
                                // database, and the other tokens are joined with '&' into the
                                // suffix.
                                if (lower.indexOf(decodeString2("")) == -1) {
                                    sBuffer.append('&').append(token);
                                } else {
                                    mDatabase = token.substring(token.indexOf('=') + 1);
                                }
                            }
                            if (sBuffer.length() > 0) {
                                mSuffix = sBuffer.toString();
                            }
                            String hostPort = mUrl.substring(iRef, mi2);
                            int colon = hostPort.indexOf(':');
                            if (colon > 0) {
                                mHost = hostPort.substring(0, colon);
                                mPort = hostPort.substring(colon + 1);
                            } else {
                                mHost = hostPort;
                                mPort = decodeString2("");
                            }
                        }
                    }
                } else if (mDriver.endsWith(decodeString2(""))) {
                    if (mUrl != null) {
                        int slash = mUrl.lastIndexOf('/');
                        int iRef = mUrl.lastIndexOf(decodeString2("")) + 2;
                        int semi = mUrl.indexOf(';');
                        // slash > iRef requires a path after the host part; the database is taken
                        // from between that slash and the first ';', and the ';' stays at the
                        // start of the suffix.
                        if (iRef > 0 && slash > iRef) {
                            if (semi != -1) {
                                mDatabase = mUrl.substring(slash + 1, semi);
                                mSuffix = mUrl.substring(semi);
                            } else {
                                mDatabase = mUrl.substring(slash + 1);
                            }
                            String hostPort = mUrl.substring(iRef, slash);
                            int colon = hostPort.indexOf(':');
                            if (colon > 0) {
                                mHost = hostPort.substring(0, colon);
                                mPort = hostPort.substring(colon + 1);
                            } else {
                                mHost = hostPort;
                                mPort = decodeString2("");
                            }
                        }
                    }
                }
            } else if (decodeString2("").equals(driver) && mDriver != null && mDriver.startsWith(decodeString2(""))) {
                if (mUrl != null) {
                    // The database follows the last colon, and host and port sit between the last
                    // '@' and that colon, e.g. "...@h:5000:orcl" gives host "h", port "5000",
                    // database "orcl"; without an '@', lastIndexOf returns -1 and the slice starts
                    // at index 0.
                    int colonIdx = mUrl.lastIndexOf(':');
                    if (colonIdx > 0) {
                        mDatabase = mUrl.substring(colonIdx + 1);
                        String hostPort = mUrl.substring(mUrl.lastIndexOf('@') + 1, colonIdx);
                        int colon = hostPort.indexOf(':');
                        if (colon > 0) {
                            mHost = hostPort.substring(0, colon);
                            mPort = hostPort.substring(colon + 1);
                        } else {
                            mHost = hostPort;
                            mPort = decodeString2("");
                        }
                    }
                }
            } else if (decodeString2("").equals(driver) || decodeString2("").equals(driver)) {
                if (mUrl != null) {
                    int slash = mUrl.lastIndexOf('/');
                    if (slash > 0) {
                        int semi = mUrl.indexOf(';');
                        if (semi == -1) {
                            mDatabase = mUrl.substring(slash + 1);
                        } else {
                            mSuffix = mUrl.substring(semi);
                            mDatabase = mUrl.substring(slash + 1, semi);
                        }
                        int iRef = mUrl.lastIndexOf(decodeString2(""));
                        String hostPort = null;
                        // A host part exists only when the slash lies more than two characters
                        // past the marker; otherwise hostPort stays null and both host and port
                        // end up null.
                        if (slash > iRef + 2) {
                            hostPort = mUrl.substring(iRef + 2, slash);
                        }
                        int colon;
                        if (hostPort != null && (colon = hostPort.indexOf(':')) > 0) {
                            mHost = hostPort.substring(0, colon);
                            mPort = hostPort.substring(colon + 1);
                        } else if (hostPort == null || hostPort.indexOf(':') != -1) {
                            mHost = null;
                            mPort = null;
                        } else {
                            mHost = hostPort;
                            mPort = null;
                        }
                    }
                }
            } else if (decodeString2("").equals(driver)) {
                if (mUrl != null) {
                    int slash = mUrl.lastIndexOf('/');
                    if (slash > 0) {
                        mDatabase = mUrl.substring(slash + 1);
                        int mi = mDatabase.indexOf('?');
                        if (mi != -1) {
                            mSuffix = mDatabase.substring(mi);
                            mDatabase = mDatabase.substring(0, mi);
                        }
                        String hostPort = mUrl.substring(mUrl.lastIndexOf(decodeString2("")) + 2, slash);
                        int colon = hostPort.indexOf(':');
                        if (colon > 0) {
                            mHost = hostPort.substring(0, colon);
                            mPort = hostPort.substring(colon + 1);
                        } else {
                            mHost = hostPort;
                            mPort = decodeString2("");
                        }
                    }
                }
            } else if (decodeString2("").equals(driver) && mDriver != null && mDriver.startsWith(decodeString2(""))) {
                if (mUrl != null) {
                    int slash = mUrl.lastIndexOf('/');
                    if (slash > 0) {
                        mDatabase = mUrl.substring(slash + 1);
                        // Same split as the slash-separated forms above, except that host and port
                        // start four characters past the last marker and no suffix is separated.
                        String hostPort = mUrl.substring(mUrl.lastIndexOf(decodeString2("")) + 4, slash);
                        int colon = hostPort.indexOf(':');
                        if (colon > 0) {
                            mHost = hostPort.substring(0, colon);
                            mPort = hostPort.substring(colon + 1);
                        } else {
                            mHost = hostPort;
                            mPort = decodeString2("");
                        }
                    }
                }
            } else {
                // Any other driver keeps its whole URL in the database slot.
                driverOri = decodeString2("");
                mDatabase = mUrl;
            }
            // The slot order must match the getters and setters that read the record through
            // settings.
            String record[] = new String[8];
            record[0] = mDriver;
            record[1] = mDatabase;
            record[2] = mHost;
            record[3] = mUsername;
            record[4] = mPassword;
            record[5] = mPort;
            record[6] = mSuffix;
            // Slot 7 is non-null only in the fallback branch above, which is what isOtherDriver
            // tests.
            record[7] = driverOri;
            systemSettings.put(driver, record);
        }
    }

    /**
     * copyDriver skips copying for exactly these two systems.
     */
    public boolean hasDriver() {
        return isAccess() || isMysql();
    }

    public boolean isAccess() {
        return decodeString2("").equals(system);
    }

    public boolean isMysql() {
        return decodeString2("").equals(system);
    }

    public boolean isMssql() {
        return decodeString2("").equals(system);
    }

    /**
     * An other-driver record never counts as this system, even when its key matches.
     */
    public boolean isPointBase() {
        return !isOtherDriver() && decodeString2("").equals(system);
    }

    /**
     * This decides the three-file directory layout that setDriverJar and copyDriver use; it
     * requires the selected system to be MSSQL, not an other driver, and a driver name with the
     * given prefix.
     */
    public boolean isSQL2000() {
        return !isOtherDriver() && isMssql() && getDriver().startsWith(decodeString2(""));
    }

    public boolean isOracle() {
        return decodeString2("").equals(system);
    }

    /**
     * Slot 7 is set only by the fallback branch of loadSettings, so new records made by setSystem
     * always report false.
     */
    public boolean isOtherDriver() {
        return settings[7] != null;
    }

    /**
     * Checks driverPath and builds classpath from it; driverPath must have been set first, because
     * new File(null) throws NullPointerException.
     */
    public void setDriverJar() throws Exception {
        File driverFile = new File(driverPath);
        if (!driverFile.exists()) {
            String type = decodeString2("");
            throw new Exception(type);
        }
        // Outside the three-file case the path must be a single file rather than a directory, and
        // that file becomes the whole classpath.
        if (!isSQL2000() && driverFile.isDirectory()) {
            String type = decodeString2("");
            throw new Exception(type);
        }
        // In the three-file case the path must be a directory that holds all three named files,
        // and their paths are joined with sysPropertyTwo, the same separator testConnection splits
        // on.
        if (isSQL2000()) {
            if (driverFile.isFile()) {
                String type = decodeString2("");
                throw new Exception(type);
            }
            File file1 = null;
            File file2 = null;
            File file3 = null;
            Object obj = null;
            Object obj1 = null;
            Object obj2 = null;
            // The || chain stops at the first missing file, so the later File variables may stay
            // null, but the exception is thrown before they are used.
            if (!(file1 = new File(driverPath, decodeString2(""))).exists() || !(file2 = new File(driverPath, decodeString2(""))).exists() || !(file3 = new File(driverPath, decodeString2(""))).exists()) {
                String type = decodeString2("");
                throw new Exception(type);
            }
            driverFile1 = file1.getPath();
            driverFile2 = file2.getPath();
            driverFile3 = file3.getPath();
            classpath = (new StringBuffer()).append(driverFile1).append(sysPropertyTwo).append(driverFile2).append(sysPropertyTwo).append(driverFile3).toString();
        } else {
            classpath = driverPath;
        }
    }

    /**
     * Copies the driver file or files into a lib directory under homeDir; the static flag is set
     * only after every copy returns, so a copy that throws leaves it false and a later call tries
     * again.
     */
    public void copyDriver() throws Exception {
        if (hasDriver())
            return;
        if (driverCopied)
            return;
        String libDir = (new StringBuffer(homeDir)).append(sysPropertyOne).append(decodeString2("")).toString();
        if (isSQL2000()) {
            FileUtil.cp(driverFile1, libDir);
            FileUtil.cp(driverFile2, libDir);
            FileUtil.cp(driverFile3, libDir);
        } else {
            FileUtil.cp(driverPath, libDir);
        }
        driverCopied = true;
    }

    /**
     * Finds the usable password, runs the connection test and throws an Exception carrying any
     * non-null error text; returning normally means the test reported no error.
     */
    private void testConnection() throws Exception {
        String password = null;

        password = getPassword();
        SecureData secureData = new SecureData(password);
        // A password that SecureData reports as encrypted is decrypted before use, so the test
        // always receives the decrypted text.
        if (secureData.isEncrypted()) {
            password = secureData.getDecrypted(decodeString2(""));
        }
        String errMsg = null;
        // An error from SecureData is reported on its own, and no connection test is run.
        if (secureData.getError() != null) {
            errMsg = (new StringBuffer()).append(decodeString2("")).append(password).append(decodeString2("")).append(secureData.getError().getMessage()).toString();
        } else
        if (classpath == null || classpath.length() == 0)
            errMsg = (new TableManager()).test(getDriver(), buildUrl(), getUsername(), password);
        else {
            // The tokenizer splits on the same separator that setDriverJar used to join the paths;
            // count ends up equal to the list size because each token is counted as it is added.
            StringTokenizer tokenizer = new StringTokenizer(classpath, sysPropertyTwo);
            ArrayList classpathList = new ArrayList(tokenizer.countTokens());
            int count = 0;
            for (; tokenizer.hasMoreTokens(); classpathList.add(tokenizer.nextToken()))
                count++;

            // Three extra slots are kept for the two directories under homeDir and for baseDir,
            // which follow the driver entries.
            URL urls[] = new URL[count + 3];
            for (int i = 0; i < count; i++) {
                File file = new File((String) classpathList.get(i));
                urls[i] = FileUtil.toURL(file);
            }

            StringBuffer path = (new StringBuffer(homeDir)).append(sysPropertyOne).append(decodeString2("")).append(sysPropertyOne).append(decodeString2(""));
            int length = path.length();
            String libPath = path.toString();
            // libPath has to be copied out before delete changes the shared buffer; altPath keeps
            // all but the last 11 characters of libPath and ends with another segment.
            String altPath = path.delete(length - 11, length).append(decodeString2("")).toString();
            urls[count] = FileUtil.toURL(new File(libPath));
            urls[count + 1] = FileUtil.toURL(new File(altPath));
            urls[count + 2] = FileUtil.toURL(new File(baseDir));
            // Using the parent of the context loader keeps the new loader from delegating to the
            // context loader itself, so the test class and the driver are both resolved from the
            // listed URLs.
            ClassLoader parent = Thread.currentThread().getContextClassLoader().getParent();
            ClassLoader loader = new URLClassLoader(urls, parent);
            driverClass = loader.loadClass(decodeString2(""));
            Class types[] = new Class[4];
            types[0] = classCache == null ? (classCache = (loadClass2(decodeString2("")))) : classCache;
            types[1] = classCache == null ? (classCache = (loadClass2(decodeString2("")))) : classCache;
            types[2] = classCache == null ? (classCache = (loadClass2(decodeString2("")))) : classCache;
            types[3] = classCache == null ? (classCache = (loadClass2(decodeString2("")))) : classCache;
            String values[] = new String[4];
            values[0] = getDriver();
            values[1] = buildUrl();
            values[2] = getUsername();
            values[3] = password;
            // Passing the String[] as the argument array gives the method four String arguments,
            // matching the four-entry types array; newInstance needs a public no-argument
            // constructor, and the returned String is the error, with null meaning success.
            errMsg = (String) driverClass.getMethod(decodeString2(""), types).invoke(driverClass.newInstance(), values);
        }
        if (errMsg != null)
            throw new Exception(errMsg);
        else
            return;
    }

    /**
     * Builds the tables and the admin account; a null or blank admin password is rejected before
     * any database work.
     */
    public void createTable() throws Exception {
        if (adminPassword == null || adminPassword.trim().length() == 0) {
            String err = decodeString2("");
            throw new Exception(err);
        }
        String errMsg = null;
        if (classpath == null || classpath.length() == 0) {
            TableManager tManager = new TableManager();
            errMsg = tManager.createTables();
            // The admin account is created only when table creation returned no error.
            if (errMsg == null)
                errMsg = tManager.createAdmin(adminPassword, adminEmail);
        } else
        if (driverClass != null) {
            Object object = driverClass.newInstance();
            // A null parameter-type array and a null argument array select and call a method that
            // takes no arguments; the same instance then gets the admin call, so any state it
            // keeps carries over from table creation.
            errMsg = (String) driverClass.getMethod(decodeString2(""), ((Class []) (null))).invoke(object, ((Object []) (null)));
            if (errMsg == null) {
                Class types[] = new Class[2];
                types[0] = classCache == null ? (classCache = (loadClass2(decodeString2("")))) : classCache;
                types[1] = classCache == null ? (classCache = (loadClass2(decodeString2("")))) : classCache;
                String values[] = new String[2];
                values[0] = adminPassword;
                values[1] = adminEmail;
                errMsg = (String) driverClass.getMethod(decodeString2(""), types).invoke(object, values);
            }
        } else
        if (driverClass == null)
            errMsg = decodeString2("");
        if (errMsg != null)
            throw new Exception(errMsg);
        else
            return;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
     * cause attached, which lets callers use it inside expressions; Class.forName resolves through
     * this class's own loader, not the URLClassLoader built in testConnection.
     */
    static Class loadClass2(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(classnotfoundexception);
        }
    }

    // Reverses the string encoding by XOR-ing each character with a repeating five-value key.
    private static String decodeString2(String encodedString) {
        char[] chars = encodedString.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            int n;
            // The key position is i % 5, so the five values repeat every five characters, e.g.
            // index 7 uses the third value.
            switch (i % 5) {
                case 0: {
                    n = 30;
                    break;
                }
                case 1: {
                    n = 6;
                    break;
                }
                case 2: {
                    n = 118;
                    break;
                }
                case 3: {
                    n = 61;
                    break;
                }
                default: {
                    n = 56;
                    break;
                }
            }
            // XOR with the same value is its own inverse, so applying the function again to its
            // output gives back the input.
            chars[i] = (char) (chars[i] ^ n);
            ++i;
        }
        return new String(chars);
    }
}
