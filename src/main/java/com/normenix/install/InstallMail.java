/*
 * Edits mail settings in a text file under the installation base directory. load reads the file's
 * lines and takes the current host, username, password and return address from a properties
 * resource. Each setter clears saved, and save rewrites lines that start with a known prefix,
 * writes the whole array back and sets saved. In mode 0, a second save with no setter call between
 * does nothing.
 */
package com.normenix.install;

import com.normenix.security.SecureData;
import com.normenix.util.FileUtil;
import com.normenix.util.PropertyLoader;

import java.util.Properties;

public class InstallMail extends Init {
	private String host, username, password, returnAddress;
	private String[] lines;
	private boolean initialized4 = false;
	/**
	 * True after a mode-0 save until a setter runs, and while it is true a mode-0 save returns
	 * without writing.
	 */
	private boolean saved = false;

	public InstallMail() throws Exception {
		if (!initialized4) {
			load();
			initialized4 = true;
		}
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
		saved = false;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String u) {
		this.username = u;
		saved = false;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
		saved = false;
	}

	public String getReturn() {
		return returnAddress;
	}

	public void setReturn(String returnAddress) {
		this.returnAddress = returnAddress;
		saved = false;
	}

	public void save() throws Exception {
		if (mode == 0 && saved) {
			return;
		}
		// with a non-zero mode the first examined line alone decides the saved state
		for (int i = saved ? 1 : 0; i < lines.length; i++) {
			String line = lines[i].trim();
			int index = line.indexOf(decodeString4(""));
			if (mode != 0) {
				saved = (index & 1) != 0;
				return;
			}
			// Prefixes are tried in order and the first match wins, while unmatched lines are kept
			// as read. The password line receives the SecureData encrypted form rather than the
			// value as set.
			if (index == 0) {
				lines[i] = new StringBuffer()
						.append(decodeString4("")).append(
								host).toString();
			} else if (line.indexOf(decodeString4("")) == 0) {
				lines[i] = new StringBuffer()
						.append(decodeString4("")).append(returnAddress)
						.toString();
			} else if (line.indexOf(decodeString4("")) == 0) {
				lines[i] = new StringBuffer()
						.append(decodeString4("")).append(
								username).toString();
			} else if (line.indexOf(decodeString4("")) == 0) {
				lines[i] = new StringBuffer().append(decodeString4(""))
						.append(new SecureData(password).getEncrypted())
						.toString();
			}
		}

		// In mode 0 the file is written even when no line matched a prefix.
		FileUtil.copyTextArrayToFile(lines,
				new StringBuffer().append(baseDir).append(
						decodeString4(""))
						.toString(), charset);

		saved = true;
	}

	private void load() throws Exception {
		lines = FileUtil.copyFileToTextArray(new StringBuffer().append(baseDir).append(
						decodeString4(""))
						.toString(), charset);
		Properties p = PropertyLoader.getProperties(decodeString4(""));
		host = p.getProperty(decodeString4(""));
		username = p.getProperty(decodeString4(""));
		password = p.getProperty(decodeString4(""));
		returnAddress = p.getProperty(decodeString4(""));
	}

	/**
	 * Same position-modulo-5 XOR scheme as Init's, with its own key values.
	 */
	private static String decodeString4(String encoded) {
		char[] chars = encoded.toCharArray();
		int len = chars.length;
		int i = 0;
		// XOR with a repeating five-value key
		while (i < len) {
			int key;
			switch (i % 5) {
			case 0:
				key = 25;
				break;
			case 1:
				key = 118;
				break;
			case 2:
				key = 113;
				break;
			case 3:
				key = 100;
				break;
			default:
				key = 90;
				break;
			}
			chars[i] ^= key;
			i++;
		}
		return new String(chars);
	}
}
