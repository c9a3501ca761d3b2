/*
 * Provides a single process-wide logger. The private constructor runs once, when the class
 * initializes the static instance. It reads a properties resource to choose file or System.out
 * output, the enabled levels, a date pattern, alert mail settings and the error and line limits.
 * The static level methods filter on those flags and funnel into the synchronized write, which
 * prefixes each entry with a level tag and timestamp, prints the message and stack trace, then
 * counts the entry toward rotation. Rotation renames the current file with a date suffix and
 * reopens the path for appending, and error also sends a mail through Mailer when the error count
 * reaches its limit.
 */
package com.normenix.util.log;

import com.normenix.mail.Mailer;
import com.normenix.util.BooleanUtil;
import com.normenix.util.ClassLoaderUtil;
import com.normenix.util.FileUtil;
import com.normenix.util.PropertyLoader;
import com.normenix.util.ResourceFile;
import com.normenix.util.SystemProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.MissingResourceException;
import java.util.Properties;

/**
* Log class.
* A single application-wide log file</BR>
* <ul>
* <li>
* Writes are synchronized</li>

* <li>
* Error notification</li>

* <li>
* Log rotation</li>
* </ul>
*/
public class Log {
	/**
	 * Level codes passed to write; they choose the prefix tag and whether an entry counts toward
	 * the error limit or the line limit.
	 */
	private static final int DEBUG_LEVEL = 0;
	private static final int LOG_LEVEL = 1;
	private static final int INFO_LEVEL = 2;
	private static final int WARN_LEVEL = 3;
	private static final int ERROR_LEVEL = 4;
	private static final String fallbackTextF = "";
	private static final String fallbackTextG = "";
	private static final String fallbackTextH = "";
	private static final String fallbackTextI = "";
	private static final String fallbackTextJ = "";
	private static final String fallbackTextK = "";

	/**
	 * All level switches stay false unless the properties enable them.
	 */
	private static boolean logEnabled;
	private static boolean infoEnabled;
	private static boolean debugEnabled;
	private static boolean errorEnabled;
	private static boolean warnEnabled;

	private static DateFormat dateFormat;
	private static PrintWriter writer;
	private static String initError = null;
	private static String filePath;
	private static String alertAddress;
	private static String alertSubject;
	/**
	 * Both limits are stored one below the configured value; checkErrorRotation and checkRotation
	 * compare the running counts against them.
	 */
	private static int errorLimit;
	private static int sizeLimit;
	private static int errorCount;
	private static int lineCount;
	/**
	 * Must stay below the fields the constructor sets, because a static field declared with an
	 * initializer after this line would be reset once the constructor has run.
	 */
	private static final Log instance = new Log();
	static Class loaderClass;
	public static int initFlags = 0;

	public static final Log getLog() {
		return instance;
	}

	public void setOut(PrintWriter w) {
		setOut(w, null);
	}

	/**
	 * When x is given it is logged through info (only if info is enabled) before the old writer is
	 * closed; filePath is untouched, so a later rotation can replace w with a writer on that file.
	 */
	public void setOut(PrintWriter w, String x) {
		if (writer != null) {
			if (x != null) {
				info(x);
			}
			writer.close();
		}

		writer = w;
	}

	public void setOut(OutputStream o) {
		setOut(o, null);
	}

	public void setOut(OutputStream o, String x) {
		// Wraps the stream without autoflush; write flushes after every entry.
		setOut(new PrintWriter(o), x);
	}

	public static boolean doDebug() {
		return debugEnabled;
	}

	public static void setDebug(boolean yes) {
		debugEnabled = yes;
	}

	/**
	 * Get the current log configuration as a log line
	 */
	public static String currentLog() {
		StringBuffer s = new StringBuffer();

		// filePath is null in console mode, and also when the properties were missing, in which
		// case initError is shown instead.
		if (initError == null) {
			s.append(xorString(""))
		.append(xorString(""))
		.append(debugEnabled)
		.append(xorString(""))
		.append(logEnabled)
		.append(xorString(""))
		.append(infoEnabled)
		.append(xorString(""))
		.append(warnEnabled)
		.append(xorString(""))
		.append(errorEnabled)
		.append(xorString(""))
		.append((filePath != null) ? filePath : xorString(""));
		} else {
			s.append(xorString("")).append(initError);
		}
		return s.toString();
	}

	/**
	 * get the real filesystem path for where logfiles are stored
	 * @return The log path (parent of file)
	 */
	public static String getLogDir() {
		if (filePath == null) {
			return null;
		} else {
			return new File(filePath).getParent();
		}
	}

	public static String getFilePath() {
		return Log.filePath;
	}

	/**
	 * The "stderr" for the Log class.
	 */
	public static String getInitError() {
		// Once write or setOut has supplied a writer this returns null, even if initError was set.
		if (writer == null) {
			return initError;
		}
		return null;
	}

	//public methods to write at the various levels without
	//having to pass something for them
	public static void log(String m) {
		log(m, null);
	}

	public static void debug(String m) {
		debug(m, null);
	}

	public static void info(String m) {
		info(m, null);
	}

	public static void warn(String m) {
		warn(m, null);
	}

	public static void error(String m) {
		error(m, null);
	}

	//as above but with exceptions
	public static void log(Throwable error) {
		log(null, error);
	}

	public static void debug(Throwable error) {
		debug(null, error);
	}

	public static void info(Throwable error) {
		info(null, error);
	}

	public static void warn(Throwable error) {
		warn(null, error);
	}

	public static void error(Throwable error) {
		error(null, error);
	}

	//full public methods
	public static void log(String m, Throwable error) {
		// Log entries are also written when only debug is enabled.
		if (logEnabled || debugEnabled) {
			write(LOG_LEVEL, m, error);
		}
	}

	public static void debug(String m, Throwable error) {
		if (debugEnabled) {
			write(DEBUG_LEVEL, m, error);
		}
	}

	public static void info(String m, Throwable error) {
		if (infoEnabled) {
			write(INFO_LEVEL, m, error);
		}
	}

	public static void warn(String m, Throwable error) {
		if (warnEnabled) {
			write(WARN_LEVEL, m, error);
		}
	}

	public static void error(String m, Throwable error) {
		if (errorEnabled) {
			write(ERROR_LEVEL, m, error);
			// write has already advanced errorCount, so with the default limit of 499 the mail
			// goes out right after the 499th error since the last rotation, and the default
			// subject carries 500.
			if ((alertAddress != null) && (errorCount == errorLimit)) {
				try {
					String subject;

					if (alertSubject != null) {
						subject = alertSubject;
					} else {
						subject =
							new StringBuffer(xorString("")).append(errorLimit + 1)
								.toString();
					}
					Mailer.getMailer().send(
						alertAddress,
						subject,
						new StringBuffer(xorString("")).append(filePath).toString(),
						false);
				} catch (Exception mailError) {
					// Mail failures are reported only at debug level, so they never re-enter
					// error.
					debug(new StringBuffer(xorString("")).append(mailError.getMessage()).toString());
				}
			}
		}
	}

	/**
	 * Synchronized so entries from different threads don't interleave and the counters update
	 * together. When the constructor failed to open the file, filePath is still set, so each write
	 * retries opening it in append mode.
	 */
	private static synchronized void write(int level, String msg, Throwable error) {
		if ((writer == null) && (filePath != null)) {
			try {
				writer = new PrintWriter(new FileOutputStream(filePath, true));
			} catch (FileNotFoundException e) {
			}
		}

		if (writer != null) {
			StringBuffer s = new StringBuffer();

			switch (level) {
				case DEBUG_LEVEL :
					s.append(xorString(""));
					break;
				case LOG_LEVEL :
					s.append(xorString(""));
					break;
				case INFO_LEVEL :
					s.append(xorString(""));
					break;
				case WARN_LEVEL :
					s.append(xorString(""));
					break;
				case ERROR_LEVEL :
					// Error entries are preceded by a blank line.
					writer.println();
					s.append(xorString(""));
			}
			s.append(' ');
			if (dateFormat == null) {
				s.append(new java.util.Date());
			} else {
				s.append(dateFormat.format(new java.util.Date()));
			}
			s.append(xorString(""));
			writer.print(s.toString());
			// The prefix has no line end, so an entry with only a throwable starts its stack trace
			// on the prefix line.
			if (msg != null) {
				writer.println(msg);
			}
			if (error != null) {
				error.printStackTrace(writer);
			}
			writer.flush();

			//rotate file if we're over the limit
			if (level == ERROR_LEVEL) {
				// Errors count toward errorLimit and also bump lineCount, while other levels only
				// count lines against sizeLimit.
				checkErrorRotation();
			} else {
				checkRotation();
			}
		} else if (level == ERROR_LEVEL) {

			//never dump this if we're logging
			if (msg != null) {
				// Without any writer, only error entries reach the console; other levels are
				// dropped.
				System.out.println(msg);
			}
			if (error != null) {
				error.printStackTrace();
			}
		}
	}

	private static void checkErrorRotation() {
		// Rotates on the call after the count has reached the limit; in console mode rotate
		// changes nothing, so every later error calls it again.
		if (errorCount < errorLimit) {
			errorCount++;
			lineCount++;
		} else {
			rotate();
		}
	}

	private static void checkRotation() {
		if (lineCount < sizeLimit) {
			lineCount++;
		} else {
			rotate();
		}
	}

	private static void rotate() {
		// The rotated name is filePath, a dash and today's date; an existing file of that name is
		// never overwritten, and in that case the counters are reset and writing continues in the
		// current file.
		if ((writer != null) && (filePath != null)) {
			boolean reopen = false;

			try {
				String dateless =
					new StringBuffer(filePath).append('-')
						.append(new SimpleDateFormat(xorString("")).format(
							new java.util.Date()))
						.toString();

				File o;

				if (new File(dateless).exists()) {
					errorCount = 0;
					lineCount = 0;
					return;
				}
				if ((o = new File(filePath)).exists()) {
					// Setting reopen makes the finally block open a fresh writer on filePath,
					// which after a successful rename creates a new empty file.
					writer.close();
					reopen = true;
					o.renameTo(new File(dateless));
				}
				errorCount = 0;
				lineCount = 0;
			} catch (Exception noprob) {
			} finally {
				if (reopen) {
					try {
						writer =
							new PrintWriter(
								new FileOutputStream(filePath, true));
					} catch (FileNotFoundException nope) {
					}
				}
			}
		}
	}

	/**
	 * Reads the log configuration and opens the log output.
	 */
	private Log() {
		// If the properties resource is missing, the constructor stops here: every level stays
		// disabled and writer stays null, so nothing is logged and getInitError reports the
		// reason.
		String propertiesName = xorString("");
		Properties p = null;
		try {
			p = PropertyLoader.getProperties(propertiesName);
		} catch (MissingResourceException missing) {
			initError = new StringBuffer(xorString("")).append(missing.getMessage()).toString();
			return;
		}

		String outputMode = p.getProperty(xorString(""));
		String fileName = p.getProperty(xorString(""));
		String logSetting = p.getProperty(xorString(""));
		String infoSetting = p.getProperty(xorString(""));
		String debugSetting = p.getProperty(xorString(""));
		String errorSetting = p.getProperty(xorString(""));
		String warnSetting = p.getProperty(xorString(""));
		String dateSetting = p.getProperty(xorString(""));

		//log to a file only when the output mode matches, otherwise to System.out
		if ( ( outputMode != null ) && outputMode.equalsIgnoreCase(xorString("")) ) {

	    	//------------------------------------------
	    	//get the file name, toss surrounding spaces
	    	//------------------------------------------
			if ( ( fileName == null ) || ( fileName.trim().length() == 0 ) ) {
				// A blank or absent file name falls back to a built-in name.
				fileName = xorString("");
			}
			String logdir = fileName.trim();
			StringBuffer out = null;

			// A relative name goes under fullPath, in the directory above the one holding a
			// sibling resource of the properties file; if that file can't be resolved, the
			// fallback chain in the catch below is used.
			if ( !(new File( logdir ).isAbsolute())) {

				String fullPath = xorString("");

				try {
					String logSiblingErrMsg = new StringBuffer(propertiesName).append(xorString("")).toString();
					File dest = ResourceFile.getFile(logSiblingErrMsg);

					if ((dest == null) || (!dest.exists())) {
						//strip the last two segments of the resource URL
						String dir = ResourceFile.getURL(logSiblingErrMsg).toString();
						// Drops the last two path segments for the diagnostic, e.g.
						// file:/app/conf/log/x becomes file:/app/conf; this text is later written
						// as the log's first line.
						int i = dir.lastIndexOf('/');

						if (i != -1) {
							i = dir.lastIndexOf('/', i - 1);
						}
						if (i != -1) {
							dir = dir.substring(0, i);
						}
						out =
							new StringBuffer(xorString("")).append(dir)
								.append(xorString(""));
						// Thrown only to reach the fallback catch; RuntimeExceptions from the
						// ResourceFile calls land there too.
						throw new RuntimeException();
					}
					dest = dest.getParentFile();

					String logParent = dest.getParent();
					dest = new File(logParent, fullPath );
					if ( !dest.exists()  ) {
						dest.mkdir();
					}

					dest = new File(dest, logdir );
					logdir = dest.getPath();
				} catch (RuntimeException nothordft) {
					//fall back to other writable base directories
					String baseProperty = SystemProperties.getProperty(xorString(""));
					File base = null;

					if ( baseProperty != null ) {
						base = new File(baseProperty, fullPath);
						if ( !base.exists() || !FileUtil.canWrite(base) ) {
							base = null;
						}
					}

					if ( base != null ) {
						logdir = new File(base, logdir).getPath();
					} else {
						String path = System.getProperty(xorString(""));

						if ( path == null ) {
							path = System.getProperty(xorString(""));
							if ( path != null ) {
								path = new File(path, xorString("")).getPath();
							}
						}

						File candidate = null;

						if (path != null) {
							candidate = new File(path);
						}

						if ( ( candidate == null ) || !candidate.exists() || !FileUtil.canWrite(candidate) ) {
							path = System.getProperty(xorString(""));
							File logFile = new File(path).getParentFile();

							if ( logFile != null ) {
								// The search starts from the path's parent when it has one; if
								// nothing matches, path keeps the property value.
								logFile = findFile(new File(path).getParentFile(), xorString(""), xorString(""), 0);
							} else {
								logFile = findFile(new File(path), xorString(""), xorString(""), 0);
							}
							if ( logFile != null) {
								path = logFile.getPath();
							}
						}
						File logFileDir = new File(path, logdir);
						logdir = logFileDir.getPath();
						if (out == null) {
							out = new StringBuffer(xorString(""));
						}
						out.append(xorString(""))
							.append(ClassLoaderUtil.getClassLoader())
							.append(xorString(""));
						if (loaderClass == null) {
							// A NoClassDefFoundError from loadClass is not caught here and leaves
							// the constructor, so initialization of Log fails.
							loaderClass = loadClass(xorString(""));
						}
						out.append(loaderClass.getClassLoader());
						if ( baseProperty == null ) {
							out.append(xorString("")).append(xorString(""));
						} else {
							out.append(xorString("")).append(baseProperty);
						}
					}
				}
			}
			try {
				// Assigned before opening so that write can retry when the open fails here.
				filePath = logdir;
				writer = new PrintWriter(new FileOutputStream(logdir, true));
				if ( out != null ) {
					writer.println(out.toString());
				}

			} catch (FileNotFoundException e) {
				initError = new StringBuffer(xorString("")).append(e.toString()).toString();

			} catch (Exception e) {
				initError = new StringBuffer(xorString("")).append(e.toString()).toString();

			}
		} else {
			// Console mode leaves filePath null, so rotate never acts and the counters stop at
			// their limits.
			writer = new PrintWriter(System.out);
		}

		logEnabled = BooleanUtil.getBoolean(logSetting, false);
		debugEnabled = BooleanUtil.getBoolean(debugSetting, false);
		infoEnabled = BooleanUtil.getBoolean(infoSetting, false);
		warnEnabled = BooleanUtil.getBoolean(warnSetting, false);
		errorEnabled = BooleanUtil.getBoolean(errorSetting, false);

		if ((dateSetting != null) && (dateSetting.length() > 0)) {
			try {
				dateFormat = new SimpleDateFormat(dateSetting);
			} catch (RuntimeException circE) {
				// An invalid pattern falls back to a built-in pattern rather than Date.toString.
				dateFormat = new SimpleDateFormat(xorString(""));
			}
		}
		alertAddress = 
				p.getProperty(xorString(""));

		if ((alertAddress != null) && (alertAddress.trim().length() == 0)) {
			alertAddress = null;
		}

		try {
			// A missing or non-numeric value, or one below 2, ends as 499: for example 10 becomes
			// 9, while 1 becomes 0 and then 499.
			errorLimit = Integer.parseInt(p.getProperty(xorString("")));

			//exclusive limits
			errorLimit--;
		} catch (Exception letslook) {
		}

		if (errorLimit < 1) {
			errorLimit = 499;
		}

		try {
			// Same scheme as errorLimit, with 19999 as the default.
			sizeLimit = Integer.parseInt(p.getProperty(xorString("")));

			//exclusive limits
			sizeLimit--;
		} catch (Exception goforit) {
		}
		if (sizeLimit < 1) {
			sizeLimit = 19999;
		}
		alertSubject = 
				p.getProperty(xorString(""));
		if ((alertSubject == null) || (alertSubject.trim().length() == 0)) {
			alertSubject = null;
		}
	}

	/**
	 * Search a directory, and up to two levels of its subdirectories, for a matching entry
	 * @return The first match found, or null
	 */
	private File findFile(
		File directory,
		String file,
		String suffix,
		int level) {
		File out = null;
		
		// Direct matches from LogDirFilter win. Only when there are none does the search recurse
		// into the entries LogFileFilter accepts, with level capping the depth. listFiles returns
		// null for a non-directory, which counts as no match, and listing order decides which
		// match is returned first.
		File[] f = directory.listFiles(new LogDirFilter(this, file, suffix));

		if (( f == null) || (f.length == 0)) {
			if (level++ < 2) {
				f = directory.listFiles(new LogFileFilter(this, file, suffix));

				if (f != null) {
					for (int i = 0; i < f.length; i++) {
						out = findFile(f[i], file, suffix, level);
						if (out != null) {
							break;
						}
					}
				}
			}
		} else {
			out = f[0];
		}
		return out;
	}

	//log testing
	public static void main(String args[]) {
		// Prints only what the enabled levels allow, then the configuration line.
		debug(xorString(""));
		error(xorString(""), new Exception(xorString("")));
		System.out.println( currentLog() );
	}

	static Class loadClass(String cl) {
		try {
			// A missing class is rethrown as NoClassDefFoundError with the original exception as
			// its cause.
			return Class.forName(cl);
		} catch (ClassNotFoundException e) {
			Error ee = new NoClassDefFoundError();

			ee.initCause(e);
			throw ee;
		}
	}

	// Decodes an XOR-obfuscated string constant
	private static String xorString(String in) { 
    	// Each character is XORed with one of five keys chosen by index mod 5 (index 7 uses the
    	// case-2 key), so applying the method twice returns the input.
    	char[] chars = in.toCharArray(); 
    	int len = chars.length, i = 0;

    	while (i < len) {
    		int key;

    		switch ( i % 5 ) {
    			case 0:
    				key = 45;
    				break;
    			case 1:
    				key = 1;
    				break;
    			case 2:
    				key = 56;
    				break;
    			case 3:
    				key = 9;
    				break;
    			default:
    				key = 110;
    				break;
    		}
    		chars[ i ] = (char) ( chars[ i ] ^ key ); 
    		i++;
    	}
    	return new String(chars);	
    }
}
