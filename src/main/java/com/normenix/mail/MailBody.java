package com.normenix.mail;

import com.normenix.util.DateFormater;
import com.normenix.util.FileNameEncoder;
import com.normenix.util.FileUtil;
import com.normenix.util.Reloadable;
import com.normenix.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

public class MailBody {
	protected static final String defaultValueA = "";

	protected static final String defaultValueB = "";

	private static final String defaultValueC = "";

	private static final String defaultValueD = "";

	private static final String defaultValueE = "";

	private static final String defaultValueF = "";

	private static final String defaultValueG = "";

	private static final String defaultValueH = "";

	private static final String defaultValueI = "";

	private static final String defaultValueJ = "";

	private static final String defaultValueK = "";

	private static final String defaultValueL = "";

	private static final String defaultValueM = "";

	private static final String defaultValueN = "";

	private static final String defaultValueO = "";

	private StringBuffer plainText;

	private StringBuffer htmlText;

	private HashMap attachmentMap;

	private String charset;

	private String subject;

	private String[] received;

	private String header;

	private String cc;

	private String to;

	private Date date;

	private boolean urgent;

	private EmailAddress sender;

	private final static String lineSeparator = System.getProperty(MailBody
			.decodeString(""));

	static Class classCache;

	/**
	 * Creates new mail body instance from specified text
	 * 
	 * @param text
	 *            the text that represents mail data
	 * @throws MailException
	 *             if mail body content is invalid
	 */
	public MailBody( final String text ) throws MailException {

		parse2(text.getBytes());
	}

	/**
	 * Creates new mail body instance and fills it with data available in
	 * specified stream
	 * 
	 * @param in
	 *            the input stream that provides mail body binary content
	 * @throws MailException
	 *             if mail body content is invalid
	 */
	public MailBody( final InputStream in ) throws MailException {

		try {
			parse2(readAll(in));
		} catch (IOException e) {
			throw new MailException(e);
		}
	}

	/**
	 * Creates new mail body instance from specified mail data bytes
	 * 
	 * @param mailContent
	 *            the binary content of the mail body
	 * @throws MailException
	 *             if mail body content is invalid
	 */
	public MailBody( final byte[] mailContent ) throws MailException {

		parse2(mailContent);
	}

	private void parse2( final byte[] data ) throws MailException {

		plainText = new StringBuffer();
		htmlText = new StringBuffer();
		attachmentMap = new HashMap();

		try {
			BodyPart part = new MimeBodyPart(new ByteArrayInputStream(data));

			Enumeration list = part.getAllHeaders();
			StringBuffer header = new StringBuffer();

			while (list.hasMoreElements()) {
				Header h = (Header) list.nextElement();
				header.append(h.getName()).append(':').append(' ').append(
					h.getValue()).append('\n');
			}
			this.header = header.toString();

			String[] temp = part.getHeader(MailBody.decodeString(""));

			if (temp != null) {
				sender = new EmailAddress(decodeText(temp[0]));
			}

			temp = part.getHeader(MailBody.decodeString(""));

			if (temp != null && temp.length > 0) {
				subject = decodeText(temp[0]);
			}

			temp = part.getHeader(MailBody.decodeString(""));

			if (temp != null) {
				received = new String[temp.length];
				for (int i = 0; i < received.length; i++) {
					received[i] = decodeText(temp[i]);
				}
			}

			temp = part.getHeader(MailBody.decodeString(""));

			if (temp != null) {
				try {
					date = DateFormater.getRFC822().parse(decodeText(temp[0]));
				} catch (Exception e) {
				}
			}

			temp = part.getHeader(MailBody.decodeString(""));

			if (temp != null) {
				to = parseAddresses(decodeText(temp[0]));
			}

			temp = part.getHeader(MailBody.decodeString(""));

			if (temp != null) {
				cc = parseAddresses(decodeText(temp[0]));
			}

			temp = part.getHeader(MailBody.decodeString(""));

			if (temp != null && temp.length > 0 && temp[0] != null
					&& temp[0].length() > 0) {
				char c = decodeText(temp[0]).charAt(0);
				c = (char) ((c & (c == '1' ? 1 : 0)) != 0 ? 1 : 0);
				urgent = (c & 1) != 0;
			}

			String contentType = null;
			if (!urgent) {
				temp = part.getHeader(MailBody.decodeString(""));

				if (temp != null && temp[0] != null) {
					contentType = temp[0].toLowerCase();
					urgent = (contentType
							.equals(MailBody.decodeString("")));
				}
			}

			if (!urgent) {
				// the first matching header value wins
				temp = part.getHeader(MailBody.decodeString(""));

				if (temp != null && temp[0] != null) {
					contentType = (contentType == null) ? temp[0].toLowerCase()
							: contentType;
					urgent = (contentType
							.equals(MailBody.decodeString("")));
				}
			}

			processPart(part);
		} catch (Exception e) {
			Log
					.error(MailBody.decodeString("")
							+ e.toString());

			attachmentMap.clear();
			String name = uniqueFileName(MailBody.decodeString(""));

			appendText(MailBody
					.decodeString("")
					+ name, false);
			attachmentMap.put(name, new MailBody.Attachment(this, name, MailBody
					.decodeString(""), data));
		}
	}

	private String decodeText( final String text ) throws IOException {
		return text != null ? MimeUtility.decodeText(text) : text;
	}

	private String parseAddresses( final String addrsString ) {

		if (addrsString == null) {
			return null;
		}

		StringBuffer addr = null;
		StringTokenizer st = new StringTokenizer(addrsString, MailBody
				.decodeString(""));

		while (st.hasMoreTokens()) {
			String token = st.nextToken();

			if (token != null && token.indexOf('@') != -1) {
				EmailAddress ea = new EmailAddress(token);
				if (addr == null) {
					addr = new StringBuffer();
				} else {
					addr.append(';');
				}
				addr.append(ea.getAddress());
			}
		}

		return addr != null ? addr.toString() : null;
	}

	/**
	 * Gets the sender's email address from this mail body
	 * 
	 * @return the sender's email address
	 */
	public EmailAddress getEmailAddress() {
		return sender;
	}

	/**
	 * Gets the user part of sender's email address.
	 * 
	 * @return the user part of sender's email address.
	 * @see com.normenix.mail.MailBody#getEmailAddress()
	 * @see com.normenix.mail.EmailAddress#getUser()
	 */
	public String getUser() {
		return sender.getUser();
	}

	/**
	 * Sets the name of the sender
	 * 
	 * @param name
	 *            the String that represents the name of the sender
	 * @see com.normenix.mail.MailBody#getEmailAddress()
	 * @see com.normenix.mail.EmailAddress#setName(java.lang.String)
	 */
	public void setName( final String name ) {
		sender.setName(name);
	}

	/**
	 * Gets the name of the sender
	 * 
	 * @return the name of the sender
	 * @see com.normenix.mail.MailBody#getEmailAddress()
	 * @see com.normenix.mail.EmailAddress#getName()
	 */
	public String getName() {
		return sender.getName();
	}

	/**
	 * Gets the address part of sender's email
	 * 
	 * @return the address part of sender's email
	 * @see com.normenix.mail.MailBody#getEmailAddress()
	 * @see com.normenix.mail.EmailAddress#getAddress()
	 */
	public String getAddress() {
		return sender.getAddress();
	}

	/**
	 * Gets the the sender's full email address
	 * 
	 * @return the sender's full email address
	 * @see com.normenix.mail.MailBody#getEmailAddress()
	 * @see com.normenix.mail.EmailAddress#getFrom()
	 */
	public String getFrom() {
		return sender.getFrom();
	}

	/**
	 * Gets mail subject.
	 * 
	 * @return the mail subject.
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * Gets the receiving servers that handled this mail
	 * 
	 * @return <code>null</code> if the mail body has no such entries, else a
	 *         string array that represents receiving servers
	 */
	public String[] getReceived() {
		return received;
	}

	/**
	 * gets the recipients of the mail
	 * 
	 * @return <code>null</code> if there are no recipients in the mail, the
	 *         recepients of the mail
	 */
	public String getTo() {
		return to;
	}

	/**
	 * Gets the recipients of the mail that should be carbon copied
	 * 
	 * @return <code>null</code> if there are no such recipients in the mail,
	 *         the recepients of the mail that should be carbon copied
	 */
	public String getCC() {
		return cc;
	}

	/**
	 * Gets date/time of this email
	 * 
	 * @return the date/time when mail sent
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * get mail importance.
	 * 
	 * @return <code>true</code> if the mail flagged as important, else return
	 *         <code>false</code>
	 * 
	 */
	public boolean isUrgent() {
		return urgent;
	}

	/**
	 * gets the message text. If the message includes plain text parts, they
	 * are returned, else the html text is returned
	 * 
	 * @return the message text
	 */
	public String getText() {
		return plainText.length() > 0 ? plainText.toString() : htmlText
				.toString();
	}

	/**
	 * Returns charset of this mail body.
	 * 
	 * @return the charset of this mail body
	 */
	public String getCharset() {
		return charset;
	}

	/**
	 * Gets all supported attachments of this mail.
	 * 
	 * @return the collection of the supported attachments
	 * @see MailBody.Attachment
	 */
	public Collection getAttachments() {
		return attachmentMap.values();
	}

	/**
	 * Gets email header.
	 * 
	 * @return the string that represents the mail header
	 */
	public String getHeader() {
		return header;
	}

	private void processPart( final BodyPart part ) throws IOException,
			MessagingException {
		Object content = part.getContent();
		boolean saved = part.getFileName() == null;

		if (content != null) {

			if (part.isMimeType(MailBody.decodeString(""))) {
				try {
					Multipart multi = (Multipart) content;
					int partCount = multi.getCount();

					for (int i = 0; i < partCount; i++) {
						processPart(multi.getBodyPart(i));
					}
				} catch (ClassCastException ex) {
					// log where the content class and the expected class were
					// loaded from, then keep the raw part as plain text
					Log.error(ex.toString()
							+ System
									.getProperty(MailBody.decodeString(""))
							+ MailBody.decodeString("")
							+ content.getClass()
							+ MailBody
									.decodeString("")
							+ content.getClass().getProtectionDomain()
									.getCodeSource().getLocation()
							+ System
									.getProperty(MailBody
											.decodeString(""))
							+ MailBody
									.decodeString("")
							+ (classCache == null ? (classCache = loadClass(MailBody
									.decodeString("")))
									: classCache).getProtectionDomain()
									.getCodeSource().getLocation());
					addPlainText(new String(readAll(part.getInputStream())));
				}
				return;
			}
			if (saved && part.isMimeType(MailBody.decodeString(""))) {
				addPlainText((String) content);
			} else if (saved && part.isMimeType(MailBody.decodeString(""))) {
				// use this text only if there are no plain text parts
				if (plainText.length() == 0) {
					addHtmlText((String) content);
				}
			} else {
				// save this part if application supports it as attachment
				saveAttachment(part);
			}
		}
	}

	private void addPlainText( final String text ) {
		appendText(text, true);
	}

	private void appendText( final String text, final boolean append ) {

		final int len = plainText.length();
		if (len > 0) {

			if (append) {
				plainText.append(lineSeparator);
			} else {
				plainText.delete(0, len);
			}
		}
		plainText.append(WinMail.remove(text));
	}

	private void addHtmlText( final String html ) {
		if (htmlText.length() > 0) {
			htmlText.append(lineSeparator);
		}
		htmlText.append(html);
	}

	private String extractQuotedValue( final String header ) {

		String value = null;
		if (header != null) {
			StringTokenizer st = new StringTokenizer(header, MailBody
					.decodeString(""));

			while (st.hasMoreTokens()) {
				String token = st.nextToken();

				if (token.indexOf(MailBody
						.decodeString("")) != -1) {
					final int pos = token.indexOf('=');

					if (pos > 0) {
						if (token.length() > pos) {
							value = token.substring(pos + 1);
							final int start = value.indexOf('"');

							if (start != -1) {
								final int end = value.indexOf('"', start + 1);

								if (end > start + 1) {
									value = value.substring(start + 1, end);
								} else {
									value = null;
								}
							} else {
								value = value.indexOf(' ') == 0 ? value.trim()
										: value;
							}
						}
					}
					break;
				}
			}
		}
		return value;
	}

	/**
	 * Saves attachment to the local store.
	 * 
	 * @param part
	 *            part that contains the attachment
	 * @throws IOException
	 *             if operation could not be completed
	 */
	private void saveAttachment( final BodyPart part )
			throws MessagingException, IOException {

		String filename = decodeText(part.getFileName());
		if (filename == null) {

			if (part.isMimeType(MailBody.decodeString(""))
					|| part.isMimeType(MailBody
							.decodeString(""))) {
				return;
			}
			filename = MailBody.decodeString("");
		}

		String contentType = part.getContentType();
		int pos = contentType.indexOf(';');
		if (pos > 0) {
			contentType = contentType.substring(0, pos);
		}
		byte[] content = readAll(part.getInputStream());
		filename = uniqueFileName(filename);
		attachmentMap.put(filename, new MailBody.Attachment(this, filename,
				contentType, content));
	}

	private byte[] readAll( final InputStream in ) throws IOException {

		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			int c;

			while ((c = in.read()) != -1) {
				out.write(c);
			}
			return out.toByteArray();
		} finally {

			if (in != null) {
				in.close();
			}
		}
	}

	private String uniqueFileName( final String filename ) {

		return FileNameEncoder.getUniqueFileName(filename, attachmentMap);
	}

	/**
	 * Runs test
	 * 
	 * @param args
	 *            arguments
	 * @throws Exception
	 *             if test failed
	 */
	public static void main( String[] args ) throws Exception {

		String in = MailBody.decodeString("");
		if (args != null && args.length > 0 && args[0].trim().length() > 0) {
			in = args[0];
		}
		String mailBody = FileUtil.read(in, null);
		MailBody body = new MailBody(mailBody);

		System.out.println(MailBody.decodeString("") + body.getHeader());
		System.out.println(MailBody
				.decodeString(""));
		String[] received = body.getReceived();
		if (received != null) {
			for (int i = 0; i < received.length; i++) {
				System.out.println(MailBody
						.decodeString("") + received[i]);
			}
		}
		System.out.println(MailBody.decodeString("") + body.getDate());
		System.out.println(MailBody.decodeString("") + body.getTo());
		System.out.println(MailBody.decodeString("")
				+ body.getCC());
		System.out.println(MailBody.decodeString("") + body.getUser());
		System.out.println(MailBody.decodeString("") + body.getName());
		System.out.println(MailBody.decodeString("")
				+ body.getAddress());
		System.out.println(MailBody.decodeString("")
				+ body.getSubject());

		System.out.println(MailBody.decodeString(""));
		System.out.println(MailBody
				.decodeString("") + body.getText());

		Iterator it = body.getAttachments().iterator();
		System.out.println(MailBody
				.decodeString(""));
		while (it.hasNext()) {
			MailBody.Attachment attachment = (MailBody.Attachment) it.next();
			System.out.println(attachment.getName() + MailBody.decodeString("")
					+ attachment.getType());
		}
	}

	static Class loadClass( String className ) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

	private static String decodeString( String text ) {

		char[] chars = text.toCharArray();

		final int length = chars.length;

		int index = 0;

		// xor every character with a five value key; always touches the first
		// character
		while (index < length) {
			int key;

			switch (index % 5) {
				case 0:
					key = 15;
					break;
				case 1:
					key = 20;
					break;
				case 2:
					key = 12;
					break;
				case 3:
					key = 48;
					break;
				default:
					key = 113;
			}
			chars[index] = (char) (chars[index] ^ key);

			index++;
		}

		return new String(chars);

	}

	/** this class represents mime attachment */
	public static class Attachment {

		private final MailBody owner;

		private String name;

		private String type;

		private byte[] content;

		public Attachment( final MailBody owner, final String name,
			final String type, final byte[] content ) {
			int mode = EmailTemplate.mode;
			this.owner = owner;

			this.name = name;
			this.type = type;
			this.content = content;
			if ( Reloadable.reloadingEnabled ) {
			EmailTemplate.mode = ++ mode;
			}
		}

		/** gets the name of this attachment */
		public String getName() {
			return name;
		}

		/** gets mime type of this attachment */
		public String getType() {
			return type;
		}

		/** gets binary content of this attachment */
		public byte[] getContent() {
			return content;
		}
	}
}
