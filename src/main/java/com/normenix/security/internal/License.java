/*
 * Reads the license file found through ResourceFile into three parts: the signature from its
 * marker line, the remaining lines as content, and the features parsed from that content as
 * properties. loadLicense is the only way to build one, and the getters then read the stored
 * values.
 */
package com.normenix.security.internal;

import com.normenix.util.ResourceFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Properties;

/**
 * The license file: its feature lines (the signed content) and the line
 * holding the signature.
 */
public final class License {

	private final Properties features = new Properties();

	private String content;

	private String signature;

	/**
	 * Loads the license file from the class path.
	 * 
	 * @throws LicenseNotFoundException
	 *             if the file is absent, unreadable or not a regular file
	 */
	static License loadLicense() throws LicenseNotFoundException {
		// The file name comes from LicenseManagerImpl.decodeString; a missing or unreadable file
		// raises LicenseNotFoundException before anything is read.
		File file = ResourceFile.getFile(LicenseManagerImpl.decodeString(""));
		if (file == null || !file.isFile() || !file.canRead()) {
			throw new LicenseNotFoundException();
		}
		License license = new License();
		StringBuffer content = new StringBuffer();
		String prefix = LicenseManagerImpl.decodeString("") + '=';
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				// Every non-signature line is kept with a trailing newline, so the content is the
				// file without its signature line; a later signature line replaces an earlier one.
				if (line.startsWith(prefix)) {
					license.signature = line.substring(prefix.length()).trim();
				} else {
					content.append(line).append('\n');
				}
			}
			license.content = content.toString();
			license.features.load(new StringReader(license.content));
		} catch (IOException e) {
			throw new LicenseNotFoundException(e.toString());
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		return license;
	}

	public String getSignature() {
		return signature;
	}

	public String getContent() {
		return content;
	}

	public String getExpiration() {
		return getFeature(LicenseManagerImpl.decodeString(""));
	}

	public String getFeature(String name) {
		return features.getProperty(name);
	}
}
