package com.normenix.security.internal;

import com.normenix.security.MD5;
import com.normenix.util.Reloadable;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class LicenseManagerImpl extends LicenseManager {

	private static final int MILLIS_PER_DAY = 24 * 3600 * 1000;

	private License license = null;

	protected LicenseManagerImpl() {
		try {
			license = License.loadLicense();
		} catch (LicenseNotFoundException e) {
			// it is expected, not a problem
		}
	}

	/**
	 * Returns true if no license could be loaded.
	 */
	public boolean isMissing() {
		return license == null;
	}

	/**
	 * Checks licenses detail correctness. Verifies whether it has been
	 * hand-tamped.
	 */
	public boolean isValid() throws GeneralSecurityException {
		boolean b = reloadingEnabled;
		String signature = (license == null) ? null : license.getSignature();
		String content = (license == null) ? null : license.getContent();
		boolean res;

		if (signature == null || signature.length() == 0) {
			return false;
		}
		if (content == null || content.length() == 0) {
			return false;
		}
		res = verifySignature(content,
				ByteHex.convert(signature),
				ByteHex.convert(decodeString("")));
		if (!res) {
			return false;
		}
		if (daysLeft() < 0) {
			return false;
		}
		res = true;
		if (b) {
			Reloadable.flag = !Reloadable.flag;
		}
		return res;
	}

	/** Returns the MD5 hash of the text prefixed with a fixed string. */
	public String hash(String text) {
		return MD5.hash(new StringBuffer().append(decodeString("")).append(text).toString());
	}

	/**
	 * Returns number of days left before the license expires. Returns 0 if the
	 * expiration is blank or contains the marker checked below, and -1 if it is
	 * missing or cannot be parsed.
	 */
	public int daysLeft() {
		String date = (this.license != null) ? this.license.getExpiration() : null;
		int days = 0;
		if (date == null) {
			days = -1;
		} else if (date.trim().length() != 0 && date.indexOf(decodeString("")) == -1) {
			days = -1;
			try {
				days = (int) ((parseDate(date).getTime() - System.currentTimeMillis()) / MILLIS_PER_DAY) + 1;
			} catch (Exception e) {
			}
		}
		return days;
	}

	public String getFeature(String name) {
		return (this.license != null) ? this.license.getFeature(name) : null;
	}

	/**
	 * Verifies correctness of encrypted signature on content.
	 * 
	 * @param content
	 *            String to be validated.
	 * @param signature
	 *            byte array with encrypted signature.
	 * @param keyBytes
	 *            byte array with public key for decryption.
	 * 
	 * @return true if signature on content is correct.
	 */
	private boolean verifySignature(String content, byte[] signature, byte[] keyBytes) throws GeneralSecurityException {
		Signature sig = Signature.getInstance(decodeString(""));
		sig.initVerify(KeyUtil.getPublic(keyBytes));
		sig.update(content.getBytes());
		return sig.verify(signature);
	}

	/**
	 * Parses the given date string, falling back to a second format if the
	 * first one fails.
	 */
	private Date parseDate(String date) throws Exception {
		try {
			return new SimpleDateFormat(decodeString("")).parse(date);
		} catch (Exception e) {
			return new SimpleDateFormat(decodeString("")).parse(date);
		}
	}

	private static final String HIDDEN_TEXT = "";

	/** Decodes a string by XOR-ing each character with a repeating five-value key. */
	static String decodeString(String input) {
		final char[] chars = input.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
			case 0:
				key = 97;
				break;
			case 1:
				key = 64;
				break;
			case 2:
				key = 121;
				break;
			case 3:
				key = 64;
				break;
			default:
				key = 50;
				break;
			}
			chars[i] ^= (char) key;
			i++;
		}

		return new String(chars);
	}

}
