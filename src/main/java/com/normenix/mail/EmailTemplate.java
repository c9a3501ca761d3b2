/*
 * Holds an email subject and body, either as one shared default loaded from two files or as
 * per-message overrides built by subclasses. The shared instance loads in init, and getInstance
 * calls reload once invalidate has marked it expired. The getters of an override fall back to that
 * instance for any part left null. Subjects are cut to their first line, and bodies lose an
 * attachment marker, which sets attachmentFlag.
 */
package com.normenix.mail;

import com.normenix.util.Env;
import com.normenix.util.FileUtil;
import com.normenix.util.Reloadable;
import com.normenix.util.log.Log;

import java.io.IOException;

public class EmailTemplate extends Reloadable {
	private String subject;
	private String body;
	private String address;
	private boolean loaded = false;
	private boolean attachmentFlag = false;

	private static final String blank = "";
	public static int mode;
	private static final EmailTemplate instance = new EmailTemplate();

	private EmailTemplate() {
		init();
	}

	protected void init() {
		loadFromFile(decodeString(""), decodeString(""));
	}

	public static final EmailTemplate getInstance() {
		if (instance.isExpired()) {
			instance.reload();
		}
		return instance;
	}

	public static void invalidate() {
		instance.setExpired();
	}

	/**
	 * Addresses without '@' become null, and blank subjects or bodies become null, so the getters
	 * serve the default for those parts.
	 */
	protected EmailTemplate(String address, String subject, String body) {
		this.address = trimAddress(address);
		this.subject = trimSubject(subject);
		this.body = stripAttachmentMarker(body);
	}

	public String getSubject() {
		return (subject == null) ? instance.subject : subject;
	}

	public String getBody() {
		return (body == null) ? instance.body : body;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * True for the file-loaded default, and for an override that sets none of the three parts.
	 */
	public boolean isDefault() {
		return loaded ||
			address == null && subject == null && body == null;
	}

	public boolean getAttachmentFlag() {
		return attachmentFlag;
	}
	public void setAttachmentFlag(boolean flag) {
		attachmentFlag = flag;
	}

	public boolean equals(EmailTemplate email) {
		if (this == email) return true;
		if(email == null) return false;
		// Subjects compare after trimming. Bodies compare after trimming, after one decoded
		// sequence is replaced by '\n', and after each remaining '\r' is replaced by '\n', so
		// line-ending style alone does not make two bodies differ.
		return ((this.subject == null && email.subject == null) ||
		        ((this.subject != null && email.subject != null) &&
		         this.subject.trim().equals(email.subject.trim()))) &&
			((this.body == null && email.body == null) ||
		         ((this.body != null && email.body != null) &&
		          this.body.trim().replace(decodeString(""),"\n").replace("\r","\n")
		          .equals(email.body.trim().replace(decodeString(""),"\n").replace("\r","\n")))) &&
		        this.attachmentFlag == email.attachmentFlag;
	}

	/**
	 * On a read failure the error is only logged and loaded stays false. A subject read before a
	 * failing body read is kept, but untrimmed.
	 */
	protected void loadFromFile(String subject, String body) {
		try {
			String charset = Env.getCharset();
			this.subject = FileUtil.read(subject,charset);
			this.body = FileUtil.read(body,charset);
			this.subject = trimSubject(this.subject);
			this.body = stripAttachmentMarker(this.body);
			loaded = true;
		} catch (IOException e) {
			Log.error(e);
		}
	}

	private String trimAddress(String address) {
		if (address == null || address.indexOf('@') == -1) address = null;
		return (address == null) ? address : address.trim();
	}

	private String trimSubject(String subject) {
		if (subject != null) {
			if ((subject = subject.trim()).length() == 0) {
			  subject = null;
			} else {
				// Characters 13 and 10 are CR and LF, and the subject ends at the first of either;
				// for example 'Hi\r\nthere' gives 'Hi'.
				int i = subject.indexOf(13);
				if (i != -1) {
					subject = subject.substring(0, i);
				}
				i = subject.indexOf(10);
				if (i != -1) {
					subject = subject.substring(0, i);
				}
			}
		}
		return subject;
	}

	// Removes the attachment marker from the body and records that it was present.
	private String stripAttachmentMarker(String body) {
		if (body == null || body.trim().length() == 0) {
			body = null;
		} else {
			int i = body.indexOf(decodeString(""));
			if(i != -1) {
				attachmentFlag = true;
				// Cuts 11 characters starting where the marker begins, and only its first
				// occurrence is taken out. The flag is never cleared here, so it stays true across
				// later calls.
				body = body.substring(0, i) + body.substring(i + 11);
			}
		}
		return body;
	}

	// Decodes an obfuscated string constant by XOR with a repeating five-key pattern.
	private static String decodeString(String p) {
		char[] c = p.toCharArray();
		int l = c.length;
		boolean fl = l != 1;
	for (int i = 0;;) {
		if (fl) {
			if (i < l) {
				fl = false;
			} else {
				return new String(c);
			}
			continue;
		}
		c[i] ^= 
		(i % 5 == 0) ? 16 :
		(i % 5 == 1) ? 98 :
		(i % 5 == 2) ? 55 :
		(i % 5 == 3) ? 117 :
		63;
		i++;
		fl = true;
	}
	}
}
