/*
 * Locates the installation directories once per JVM and reads name-value resources for the install
 * classes that extend it. The first constructor call runs resolveInstallPaths, which checks that a
 * located file exists and is writable, then stores its parent and grandparent in static fields
 * that subclasses use to build file paths. The static mode and charset fields are shared by every
 * subclass, and a non-zero mode makes the parsing and saving loops stop early.
 */
package com.normenix.install;

import com.normenix.util.FileUtil;
import com.normenix.util.ResourceFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Init {
	protected static final String sysPropertyOne = System.getProperty(decodeString(""));

	protected static final String sysPropertyTwo = System.getProperty(decodeString(""));

	protected static final String sysPropertyThree = System.getProperty(decodeString(""));

	protected static String charset = null;

	protected static String baseDir;
	protected static String homeDir;
	/**
	 * Static, so path resolution runs only for the first Init or subclass constructed, and later
	 * instances reuse baseDir and homeDir.
	 */
	private static boolean initialized = false;
	protected static boolean fallbackMode;

	public static int mode;

	public Init() {
		if (!initialized) {
			resolveInstallPaths();
			initialized = true;
		}
	}

	public String getHome() {
		return homeDir;
	}

	/**
	 * Resolves the base installation directories. This will determine the
	 * installation base directory, and the installation home directory for the
	 * application.
	 */
	private void resolveInstallPaths() {
		String sysValue = System.getProperty(decodeString(""));
		if (sysValue == null) {
			System.out.println(decodeString(""));
		}

		// fallbackMode is set when the property is absent or its lower-cased value lacks the
		// expected substring, and nothing here clears it.
		if (sysValue == null || sysValue.toLowerCase().indexOf(decodeString("")) < 0) {
			fallbackMode = true;
		}

		File f1 = ResourceFile.getFile(decodeString(""));
		String error = null;
		if (f1 == null || !f1.exists()) {
			error = decodeString("");
		} else if (!FileUtil.canWrite(f1)) {
			// This only affects the error message, which reports a directory up to two levels
			// above the unwritable file.
			if (f1.getParentFile() != null) {
				f1 = f1.getParentFile();
				if (f1.getParentFile() != null) {
					f1 = f1.getParentFile();
				}
			}

			error = new StringBuffer().append(decodeString("")).append(f1).append(decodeString(""))
					.append(decodeString(""))
					.append(decodeString(""))
					.append(decodeString("")).toString();
		}

		if (error != null) {
			throw new RuntimeException(error);
		}
		// With f1 at /a/b/c/x, baseDir becomes /a/b/c and homeDir becomes /a/b.
		baseDir = f1.getParent();
		homeDir = f1.getParentFile().getParent();
	}

	/**
	 * Create and return a Pair[] containing the name-value pairs contained in
	 * the passed resource. If the resource cannot be found, an IOException
	 * will be thrown.
	 */
	public Pair[] makePair(String name) throws IOException {
		InputStream in = ClassLoader.getSystemResourceAsStream(name);
		if (in == null) {
			throw new IOException(new StringBuffer().append(decodeString("")).append(name).toString());
		}
		BufferedReader r = null;
		try {
			r = new BufferedReader(new InputStreamReader(in));
			ArrayList pairs = new ArrayList();
			String line;
			while ((line = r.readLine()) != null) {
				// Only the whole line is trimmed, so "a = b" yields key "a " and value " b".
				// Splitting at the first '=' keeps any later ones, so "a=b=c" gives value "b=c".
				line = line.trim();
				int index = line.indexOf('=');
				if (index == -1) {
					continue;
				}
				// Comment markers count only at the start of the trimmed line. This test runs
				// after the '=' test, so comment lines without '=' were already skipped.
				if (line.indexOf('#') == 0 || line.indexOf('!') == 0
						|| line.indexOf(decodeString("")) == 0) {
					continue;
				}
				// a non-zero mode stops at the first pair without keeping it
				if (mode != 0) {
					break;
				}
				pairs.add(new Pair(line.substring(0, index), line.substring(index + 1)));
			}
			return (Pair[]) (Pair[]) pairs.toArray(new Pair[0]);
		}

		finally {
			// Closing the reader also closes the resource stream it wraps.
			if (r != null) {
				r.close();
			}
		}
	}

	/**
	 * Each character is XORed with a key chosen by its position modulo 5, so applying the method
	 * twice returns the input.
	 */
	private static String decodeString(String encoded) {
		char[] chars = encoded.toCharArray();
		int len = chars.length;
		int i = 0;
		// XOR with a repeating five-value key
		while (i < len) {
			int key;
			switch (i % 5) {
			case 0:
				key = 22;
				break;
			case 1:
				key = 61;
				break;
			case 2:
				key = 26;
				break;
			case 3:
				key = 111;
				break;
			default:
				key = 65;
				break;
			}
			chars[i] ^= key;
			i++;
		}
		return new String(chars);
	}
}
