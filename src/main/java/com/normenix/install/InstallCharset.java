/*
 * Toggles a unicode setting in a text file under the installation base directory. The
 * constructor's load reads the file's lines and sets the flag from a property compared
 * case-insensitively. setUnicode changes only the flag, and save rewrites matching lines, writing
 * the file back only when one changed.
 */
package com.normenix.install;

import com.normenix.util.FileUtil;
import com.normenix.util.PropertyLoader;

import java.util.Properties;

public class InstallCharset extends Init {
	private boolean unicode;
	private String[] lines;
	private boolean initialized2 = false;

	public InstallCharset() throws Exception {
		if (!initialized2) {
			load();
			initialized2 = true;
		}
	}

	public boolean isUnicode() {
		return unicode;
	}

	public void setUnicode(boolean unicode) {
		this.unicode = unicode;
	}

	public void save() throws Exception {
		boolean changes = false;

		for (int i = 0; i < lines.length; i++) {

			String line = lines[i].trim();

			// A non-zero mode ends the loop at the first line, so nothing changes and nothing is
			// written.
			if (mode == 0) {
				int index = line.indexOf(decodeString2(""));
				if(index != -1) {
					// When unicode is on, any line containing the marker is replaced unless it
					// already equals the fixed line. When it is off, only a matching line that
					// starts with a second prefix is replaced.
					if (this.unicode) {
						if (!line.equals(decodeString2(""))) {
							lines[i] = decodeString2("");

							changes = true;
						}
					} else {
						if (line.indexOf(decodeString2("")) == 0) {
							lines[i] = decodeString2("");
							changes = true;
						}
					}
				}
			} else {
				break;
			}
		}

		if (changes) {
			FileUtil.copyTextArrayToFile(lines,
					new StringBuffer().append(baseDir)
							.append(decodeString2("")).toString(), charset);
		}
	}

	private void load() throws Exception {
		lines = FileUtil.copyFileToTextArray(new StringBuffer().append(baseDir).append(
				decodeString2("")).toString(),
				charset);
		Properties p = PropertyLoader.getProperties(decodeString2(""));
		unicode = decodeString2("").equalsIgnoreCase(p
				.getProperty(decodeString2("")));
	}

	private static String decodeString2(String encoded) {
		char[] chars = encoded.toCharArray();
		int len = chars.length;
		int i = 0;
		// XOR with a repeating five-value key
		while (i < len) {
			int key;
			switch (i % 5) {
			case 0:
				key = 34;
				break;
			case 1:
				key = 38;
				break;
			case 2:
				key = 56;
				break;
			case 3:
				key = 51;
				break;
			default:
				key = 9;
				break;
			}
			chars[i] ^= key;
			i++;
		}
		return new String(chars);
	}
}
