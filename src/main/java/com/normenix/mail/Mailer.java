package com.normenix.mail;

import com.normenix.security.SecureData;
import com.normenix.util.BooleanUtil;
import com.normenix.util.Env;
import com.normenix.util.HtmlParser;
import com.normenix.util.PropertyLoader;
import com.normenix.util.log.Log;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Sends email messages through JavaMail.
 */
public class Mailer {

	private static final long MIN_TIMEOUT = 5000;

	private static final long MAX_TIMEOUT = 300000;

	private static Address[] defaultAddresses = null;

	private static EmailAddress defaultFromAddress = null;

	private boolean disabled = false;
	private Session session = null;
	private MailException initException = null;
	private boolean checkStoreFirst = false;
	private String charset = null;

	static private Mailer instance = new Mailer();

	// Classes whose code source is logged when a mail provider is missing
	static Class transportLogClass = null;
	static Class storeLogClass = null;

	/**
	 * Creates a Mailer object that can be used to send email messages.
	 */
	private Mailer() {
		try {
			// Read the mail properties file
			Properties props = PropertyLoader.getProperties(decodeString(""));
			disabled = BooleanUtil.getBoolean(props.getProperty(decodeString("")), false);

			charset = props.getProperty(decodeString(""));
			if (charset == null || charset.length() == 0) {
				charset = Env.getCharset();
			}

			String fromProp = props.getProperty(decodeString(""), decodeString(""));
			props.setProperty(decodeString(""), fromProp);
			String from = (String) props.remove(decodeString("") + fromProp + decodeString(""));
			if (from == null || from.length() == 0) {
				Log.warn(decodeString("") + fromProp + decodeString(""));
			} else {
				try {
					defaultAddresses = new Address[] { new InternetAddress(from) };
					defaultFromAddress = new EmailAddress(defaultAddresses[0].toString());
				} catch (AddressException e) {
					Log.error(decodeString("") + from, e);
				}
			}

			String smtpPrefix = decodeString("") + fromProp + '.';
			String enableSmtp = props.getProperty(smtpPrefix + decodeString(""));
			String smtpUser = props.getProperty(decodeString(""));
			String smtpPass = props.getProperty(decodeString(""));

			applyTimeoutDefault(props, smtpPrefix + decodeString(""), decodeString(""));
			applyTimeoutDefault(props, smtpPrefix + decodeString(""), decodeString(""));

			if (BooleanUtil.getBoolean(enableSmtp, true) && smtpUser != null && smtpUser.length() > 0) {
				props.setProperty(smtpPrefix + decodeString(""), decodeString(""));

				if (smtpPass != null && smtpPass.length() > 0) {
					SecureData secureData = new SecureData(smtpPass);
					if (secureData.isEncrypted()) {
						smtpPass = secureData.getDecrypted(decodeString(""));
					} else {
						secureData.updateProperty(decodeString(""), decodeString(""));
					}
				}

				String authValue = (String) props.remove(decodeString(""));
				if (authValue != null && authValue.equalsIgnoreCase(decodeString(""))
						&& !props.containsKey(decodeString(""))) {
					props.setProperty(decodeString(""), decodeString(""));
				}

				session = Session.getInstance(props, new PasswordAuthenticator(smtpUser, smtpPass));
			} else {
				props.setProperty(smtpPrefix + decodeString(""), decodeString(""));
				session = Session.getInstance(props);
			}

			checkStoreFirst = BooleanUtil.getBoolean(props.getProperty(decodeString("")), false);
			if (!checkStoreFirst) {
				checkStoreFirst = BooleanUtil.getBoolean(props.getProperty(decodeString("")), false);
			}

			String infoProp = smtpPrefix + decodeString("");
			StringBuffer msg = new StringBuffer(decodeString("")).append(infoProp).append(':').append(props.getProperty(infoProp));
			if (charset != null) {
				msg.append(decodeString("")).append(charset);
			} else {
				msg.append(decodeString(""));
			}
			Log.info(msg.toString());
		} catch (RuntimeException e) {
			initException = new MailException(decodeString(""), e);
		}
	}

	private void applyTimeoutDefault(Properties props, String propName, String timeoutValue) {
		long longValue = 0;
		String strValue = props.getProperty(propName);
		if (strValue != null) {
			try {
				longValue = Integer.parseInt(strValue);
			} catch (Exception ignore) {
			}
		}
		if (longValue < MIN_TIMEOUT || longValue > MAX_TIMEOUT) {
			props.setProperty(propName, timeoutValue);
		}
	}

	/**
	 * Returns a reference to the single Mailer object.
	 */
	static public Mailer getMailer() {
		return instance;
	}

	/**
	 * Returns the default From address for this JVM environment.
	 */
	static public EmailAddress getDefaultFromAddress() {
		return defaultFromAddress;
	}

	/**
	 * Returns true if this mail exception was caused by the mail server
	 * refusing to accept a connection.
	 */
	static public boolean isConnectionRefused(MailException me) {
		String allMsgs = me.getAllMessages();
		return allMsgs != null && allMsgs.indexOf(decodeString("")) != -1;
	}

	/**
	 * Returns true if email is disabled.
	 */
	public boolean isDisabled() {
		return disabled;
	}

	public void send(String toAddr, String subj, String body, boolean scan) throws MailException {
		sendWithDataSource(toAddr, subj, body, (DataSource[])null, scan);
	}

	public void sendWithFile(String toAddr, String subj, String body,
	                         String filePath, boolean scan) throws MailException {

		DataSource[] fileDS = null;
		if (filePath != null) {
			fileDS = new DataSource[] { new FileDataSource(filePath) };
		}
		sendWithDataSource(toAddr, subj, body, fileDS, scan);
	}

	public void sendWithDataSource(String toAddr, String subj, String body,
	                               DataSource[] files, boolean scan)
	                               throws MailException {
		try {
			Address[] toAddrs = new Address[] { new InternetAddress(toAddr) };
			send(toAddrs, subj, body, files, scan);
		} catch (MailException me) {
			throw me;
		} catch (AddressException e) {
			throw new MailException(decodeString("") + toAddr, e);
		}
	}

	/**
	 * Send an email notification to the specified email address(s).  The
	 * specified email addresses are placed in the TO field of the message.
	 */
	public void send(Collection toAddrs, String subj, String body, boolean scan) throws MailException {
		send((String)null, toAddrs, subj, body, scan);
	}

	/**
	 * Send an email notification to the specified email addresses.  The
	 * specified email addresses are placed in the TO field of the message.
	 */
	public void send(String fromAddr, Collection toAddrs, String subj,
									 String body, boolean scan) throws MailException {
		sendWithDataSource(fromAddr, toAddrs, subj, body, (DataSource[])null,
											 (Collection)null, (Collection)null, scan);
	}

	/**
	 * Send an email notification to the specified email address(s) with an
	 * optional file attachment.
	 */
	public void sendWithFile(Collection to, String subject, String body,
	                             String fileName, boolean scan) throws MailException {
		sendWithFile((String)null, to, subject, body, fileName, scan);
	}

	public void sendWithDataSource(Collection to, String subject, String body,
	                               DataSource[] files, Collection ccs,
	                               Collection bccs, boolean scan) throws MailException {
		sendWithDataSource((String)null, to, subject, body, files, ccs, bccs, scan);
	}

	public void sendWithFile(String fromAddr, Collection toAddrs, String subject, String body,
	                         String fileName, boolean scan) throws MailException {

		DataSource[] fileDS = null;
		if (fileName != null) {
			fileDS = new DataSource[] { new FileDataSource(fileName) };
		}
		sendWithDataSource(fromAddr, toAddrs, subject, body, fileDS, (Collection)null, (Collection)null, scan);
	}

	public void sendWithDataSource(String fromAddr, Collection toAddrs, String subject, String body,
	                         DataSource[] files, Collection ccAddrs, Collection bccAddrs, boolean scan)
	                         throws MailException {

		Address[] to = toAddresses(toAddrs);
		Address[] cc = toAddresses(ccAddrs);
		Address[] bcc = toAddresses(bccAddrs);
		if ((to == null || to.length == 0) &&
				(cc == null || cc.length == 0) &&
				(bcc == null || bcc.length == 0)) {

			return;
		}

		if (fromAddr == null) {
			send(to, subject, body, files, cc, bcc, scan);
		} else {
			try {
				send(new Address[] { new InternetAddress(fromAddr) }, to, subject, body,
						files, cc, bcc, scan);
			} catch (AddressException e) {
				Log.error(decodeString("") + fromAddr + decodeString("") + e.getMessage() + decodeString(""));
				send(to, subject, body, files, cc, bcc, scan);
			}
		}
	}

	/**
	 * Use this method to send one or more emails for which each email should
	 * not be combined into one email.  Each element of the collection is a
	 * String[] holding the addresses of one email.
	 */
	public void sendList(Collection toAddrs, String subj, String body, boolean scan) throws MailException {
		sendList((String)null, toAddrs, subj, body, scan);
	}

	/**
	 * Use this method to send one or more emails for which each email should
	 * not be combined into one email.  Each element of the collection is a
	 * String[] holding the addresses of one email.
	 */
	public void sendList(String fromAddr, Collection toAddrs, String subj,
	                       String body, boolean scan) throws MailException {
		sendListWithDataSource(fromAddr, toAddrs, subj, body, (DataSource[])null, scan);
	}

	/**
	 * Use this method to send one or more emails with an optional file
	 * attachment for which each email should not be combined into one email.
	 * Each element of the collection is a String[] holding the addresses of
	 * one email.  Use a <code>null</code> filepath if a file should not be
	 * attached to the mail.
	 */
	public void sendListWithFile(Collection toAddrs, String subject, String body,
	                               String fileName, boolean scan) throws MailException {
		sendListWithFile((String)null, toAddrs, subject, body, fileName, scan);
	}

	public void sendListWithDataSource(Collection toAddrs, String subject, String body,
	                                   DataSource[] files, boolean scan) throws MailException {
		sendListWithDataSource((String)null, toAddrs, subject, body, files, scan);
	}

	public void sendListWithFile(String fromAddr, Collection toAddrs, String subject, String body,
	                             String fileName, boolean scan) throws MailException {

		DataSource[] fileDS = null;
		if (fileName != null) {
			fileDS = new DataSource[] { new FileDataSource(fileName) };
		}
		sendListWithDataSource(fromAddr, toAddrs, subject, body, fileDS, scan);
	}

	/**
	 * Use this method to send one or more emails with optional attachments
	 * for which each email should not be combined into one email.  Each
	 * element of the collection is a String[] holding the addresses of one
	 * email.
	 */
	public void sendListWithDataSource(String fromAddr, Collection toAddrs, String subject, String body,
	                                   DataSource[] files, boolean scan) throws MailException {

		Address[][] addrsList = new Address[toAddrs.size()][];
		int idx = 0;
		for (Iterator iter=toAddrs.iterator(); iter.hasNext(); idx++) {
			addrsList[idx] = parseAddresses((String[])iter.next());
		}
		if (fromAddr == null) {
			send(addrsList, subject, body, files, scan);
		} else {
			try {
				send(new Address[] { new InternetAddress(fromAddr) },
						addrsList, subject, body, files, scan);
			} catch (AddressException e) {
				Log.error(decodeString("") + fromAddr + decodeString("") + e.getMessage() + decodeString(""));
				send(addrsList, subject, body, files, scan);
			}
		}
	}

	/**
	 * Send an email to the recipient(s) specified in the <code>toAddrs</code>
	 * param.
	 */
	public void send(Address[] toAddrs, String subj, String body,
									boolean scan) throws MailException {
		send((Address[])null, toAddrs, subj, body, (DataSource[])null, scan);
	}

	/**
	 * Send an email to the recipient(s) specified in the <code>toAddrs</code>
	 * param.
	 */
	public void send(Address[] fromAddrs, Address[] toAddrs, String subj, String body,
									 boolean scan) throws MailException {
		send(fromAddrs, toAddrs, subj, body, (DataSource[])null, scan);
	}

	/**
	 * Send an email message with an optional list of attached files
	 * to the specified recipient(s).
	 */
	public void send(Address[] toAddrs, String subj, String body,
										DataSource[] files, boolean scan) throws MailException {
		send(toAddrs, subj, body, files, (Address[])null,
			 (Address[])null, scan);
	}

	/**
	 * Send an email message with an optional list of attached files
	 * to the specified recipient(s).
	 */
	public void send(Address[] toAddrs, String subj, String body,
										DataSource[] files, Address[] ccAddrs, 
										Address[] bccAddrs, boolean scan) throws MailException {
		send((Address[])null, toAddrs, subj, body, files, ccAddrs, bccAddrs, 
			 scan);
	}

	/**
	 * Send an email message with an optional list of attached files
	 * to the specified recipient(s).
	 */
	public void send(Address[] fromAddrs, Address[] toAddrs, String subj, String body,
										DataSource[] files, boolean scan) throws MailException {
		send(fromAddrs, toAddrs, subj, body, files, (Address[])null,
				(Address[])null, scan);
	}

	/**
	 * Send an email message with an optional list of attached files
	 * to the specified recipient(s).
	 */
	public void send(Address[] fromAddrs, Address[] toAddrs, String subj, String body,
										DataSource[] files, Address[] ccAddrs, 
										Address[] bccAddrs, boolean scan)
										throws MailException
	{
		Transport tport = openTransport();
		if (fromAddrs == null) {
			fromAddrs = defaultAddresses;
		}

		try {
			deliverMessage(tport, toAddrs, fromAddrs, subj, body, files,
											ccAddrs, bccAddrs, scan);
		} finally {
			closeTransport(tport);
		}
	}

	/**
	 * Send emails to the list of recipient(s) specified by the <code>toAddrs</code>
	 * param, one email per element.
	 */
	public void send(Address[][] toAddrs, String subj, String body, 
									DataSource[] files, boolean scan) throws MailException {
		send((Address[])null, toAddrs, subj, body, files, scan);
	}

	/**
	 * Send emails to the list of recipient(s) specified by the <code>toAddrs</code>
	 * param, one email per element.
	 */
	public void send(Address[] fromAddrs, Address[][] toAddrs, String subj, String body, 
									 DataSource[] files, boolean scan) throws MailException {
		Transport tport = openTransport();
		if (fromAddrs == null) {
			fromAddrs = defaultAddresses;
		}

		try {
			for (int i=0; i < toAddrs.length; i++) {
				deliverMessage(tport, toAddrs[i], fromAddrs, subj, body, files, 
							  (Address[])null, (Address[])null, scan);
			}
		} finally {
			closeTransport(tport);
		}
	}

	// ...................................................................
	//	Private helpers
	// ...................................................................

	private Transport openTransport() throws MailException {
		if (session != null && initException == null) {
			if (checkStoreFirst) {
				connectStore();
			}

			Transport tport = null;
			try {
				tport = session.getTransport();
				tport.connect();
			} catch (NoSuchProviderException nspe) {
				Log.error(decodeString("") +
						(transportLogClass == null ?
						 (transportLogClass = Mailer.loadClass(decodeString(""))) :
						 transportLogClass).getProtectionDomain().getCodeSource().getLocation()
						+ System.getProperty(decodeString("")) + decodeString("") +
						session.getClass().getProtectionDomain().getCodeSource()
						.getLocation());

				throw new MailException(decodeString(""), nspe);
			} catch (MessagingException me) {
				throw new MailException(decodeString(""), me);
			}
			return tport;
		} else {
			throw initException;
		}
	}

	private void connectStore() throws MailException {
		Store store = null;
		try {
			store = session.getStore();
			store.connect();
		} catch (NoSuchProviderException nspe) {
			Log.error(decodeString("") +
					(storeLogClass == null ?
					 (storeLogClass = Mailer.loadClass(decodeString(""))) :
					 storeLogClass).getProtectionDomain().getCodeSource().getLocation()
					+ System.getProperty(decodeString("")) + decodeString("") +
					session.getClass().getProtectionDomain().getCodeSource()
					.getLocation());

			throw new MailException(decodeString(""), nspe);
		} catch (MessagingException me) {
			throw new MailException(decodeString(""), me);
		} finally {
			if (store != null) {
				try {
					store.close();
				} catch (Throwable t) {
				}
			}
		}
	}

	private void closeTransport(Transport tport) {
		if (tport != null) {
			try {
				tport.close();
			} catch (Throwable ignore) {
			}
		}
	}

	private void deliverMessage(
			Transport tport, Address[] toAddrs, Address[] fromAddrs, String subj,
			String body, DataSource[] files, Address[] ccAddrs, Address[] bccAddrs, boolean scan)
			throws MailException {

		if ((toAddrs == null || toAddrs.length == 0) &&
				(ccAddrs == null || ccAddrs.length == 0) &&
				(bccAddrs == null || bccAddrs.length == 0)) {

			return; // nothing to send
		}

		try {
			MimeMessage msg = new MimeMessage(session);
			if (toAddrs != null && toAddrs.length != 0) {
				msg.addRecipients(Message.RecipientType.TO, toAddrs);
			}
			if (ccAddrs != null && ccAddrs.length != 0) {
				msg.addRecipients(Message.RecipientType.CC, ccAddrs);
			}
			if (bccAddrs != null && bccAddrs.length != 0) {
				msg.addRecipients(Message.RecipientType.BCC, bccAddrs);
			}
			msg.addFrom(fromAddrs);
			msg.setReplyTo(fromAddrs);

			if (charset == null) {
				msg.setSubject(subj);
			} else {
				msg.setSubject(subj, charset);
			}
			msg.setSentDate(new java.util.Date());

			if (scan) {
				msg.setHeader(decodeString(""), "");
				msg.setHeader(decodeString(""), decodeString(""));
				msg.setHeader(decodeString(""), decodeString(""));
			}

			boolean html = false;
			if (body != null) {
				html = HtmlParser.isHtml(body);
			}

			if (html) {
				// Rebuild the body around the marked sections; newBody stays
				// null when nothing needs to be changed.
				String lowerBody = body.toLowerCase();
				int bodyLen = body.length();
				int lastIdx = 0;
				StringBuffer newBody = null;

				while (true) {
					int startIdx = lowerBody.indexOf(decodeString(""), lastIdx);
					int endIdx = lowerBody.indexOf(decodeString(""),
							startIdx > lastIdx ? startIdx : lastIdx) + 7;
					// 6 means the second search found nothing
					if (startIdx <= lastIdx && (endIdx == 6 || endIdx >= bodyLen)) {
						break;
					}

					if (newBody == null) {
						newBody = new StringBuffer();
					}
					if (startIdx > lastIdx) {
						newBody.append(decodeString("")).append(body.substring(lastIdx, startIdx))
							.append(decodeString(""));
						if (endIdx == 6 || endIdx == bodyLen) {
							newBody.append(body.substring(startIdx));
							break;
						}
						newBody.append(body.substring(startIdx, endIdx));
						if (lowerBody.indexOf(decodeString(""), endIdx) != -1) {
							lastIdx = endIdx;
							continue;
						}
						newBody.append(decodeString("")).append(body.substring(endIdx))
							.append(decodeString(""));
						break;
					} else {
						newBody.append(body.substring(lastIdx, endIdx));
						if (lowerBody.indexOf(decodeString(""), endIdx) != -1) {
							lastIdx = endIdx;
							continue;
						}
						newBody.append(decodeString("")).append(body.substring(endIdx))
							.append(decodeString(""));
						break;
					}
				}

				if (newBody != null) {
					body = newBody.toString();
				}
			}

			if (files == null || files.length <= 0) {
				msg.setContent(body, buildContentType(html));
			} else {
				Multipart mp = new MimeMultipart();

				MimeBodyPart mbp = new MimeBodyPart();
				mbp.setContent(body, buildContentType(html));
				mp.addBodyPart(mbp);

				for (int i=0; i < files.length; i++) {
					mbp = new MimeBodyPart();
					mbp.setDataHandler(new DataHandler(files[i]));
					mbp.setFileName(encodeFileName(files[i].getName(), charset));
					mp.addBodyPart(mbp);
				}
				msg.setContent(mp);
			}

			msg.saveChanges();

			Address[] validEmails = msg.getAllRecipients();
			tport.sendMessage(msg, validEmails);

			if (Log.doDebug() && validEmails != null) {
				StringBuffer bf = new StringBuffer(decodeString(""));
				for (int i=0; i < validEmails.length; i++) {
					bf.append(validEmails[i]).append(' ');
				}
				Log.debug(bf.toString());
			}
		} catch (MessagingException me) {
			throw new MailException(decodeString(""), me);
		}
	}

	private String buildContentType(boolean html) {
		StringBuffer bf = new StringBuffer();
		if (html) {
			bf.append(decodeString(""));
		} else {
			bf.append(decodeString(""));
		}
		if (charset != null) {
			bf.append(decodeString("")).append(charset);
		}
		return bf.toString();
	}

	private String encodeFileName(String fileName, String charset) {
		if (fileName != null) {
			try {
				fileName = MimeUtility.encodeText(fileName, charset, null);
			} catch (UnsupportedEncodingException ignore) {}
		}
		return fileName;
	}

	private Address[] toAddresses(Collection toAddrs) {
		if (toAddrs != null && !toAddrs.isEmpty()) {
			return parseAddresses((String[])toAddrs.toArray(new String[0]));
		} else {
			return null;
		}
	}

	private Address[] parseAddresses(String[] toAddrs) {
		if (toAddrs != null && toAddrs.length != 0) {
			Address[] addresses = new Address[ toAddrs.length ];
			String dest;
			int length = 0;
			for (int i=0; i < toAddrs.length; i++) {
				dest = toAddrs[i];
				if (dest != null && dest.trim().length() != 0) {
					try {
						addresses[length] = new InternetAddress(dest);
						length++;
					} catch (AddressException e) {
						Log.error(decodeString("") + dest + decodeString("") + e.getMessage());
					}
				}
			}

			if (length == 0) {
				return null;
			}

			Address[] valid = new Address[length];
			System.arraycopy(addresses, 0, valid, 0, length);
			return valid;
		} else {
			return null;
		}
	}

	/**
	 * Prints the command line usage.
	 */
	public static void usage() {
		System.out.println(decodeString(""));
		System.out.println(decodeString(""));
	}

	/**
	 * Sends a test message to the address given as the first argument,
	 * attaching the file named by the optional second argument.
	 */
	public static void main(String argv[]) throws Exception {
		if (argv.length < 1) {
			usage();
		} else {
			String user = argv[0].trim();
			if (user.indexOf('@') == -1) {
				usage();
			} else {
				Log.getLog().setOut(System.out);
				Mailer mailer = Mailer.getMailer();
				if (mailer.isDisabled()) {
					System.out.println(decodeString(""));
					return;
				}

				String filePath = null;
				if (argv.length > 1) {
					filePath = argv[1].trim();
				}

				String subject = decodeString("");
				String message = decodeString("");
				if (mailer.session != null) {
					mailer.session.setDebug(true);
				}
				mailer.sendWithFile(user, subject, message, filePath, false);
			}
		}
	}

	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

	// Restores an obfuscated string literal by XOR with a five-value key
	private static String decodeString(String data) {
		char[] encdata = data.toCharArray();
		int i = 0;
		while (i < encdata.length) {
			int key;
			switch (i % 5) {
				case 0:
					key = 54;
					break;
				case 1:
					key = 25;
					break;
				case 2:
					key = 50;
					break;
				case 3:
					key = 127;
					break;
				default:
					key = 69;
					break;
			}
			encdata[i] = (char) (encdata[i] ^ key);
			i++;
		}
		return new String(encdata);
	}
}
