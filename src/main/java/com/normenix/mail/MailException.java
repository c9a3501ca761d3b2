package com.normenix.mail;

import com.normenix.util.NestingException;

/**
 * Exception to report mail related error
 */
public class MailException extends NestingException {

	/**
	 * Constructs a <code>MailException</code> with <code>null</code> as its
	 * error detail message.
	 */
	public MailException() {
		super();
	}

	/**
	 * Constructs a <code>MailException</code> with the specified detail
	 * message.
	 * 
	 * @param message
	 *            the detail message (which is saved for later retrieval by the
	 *            {@link #getMessage()}method).
	 */
	public MailException(String message) {
		super(message);
	}

	/**
	 * Constructs a <code>MailException</code> with the specified cause.
	 * 
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()}method). (A <tt>null</tt> value is permitted,
	 *            and indicates that the cause is nonexistent or unknown.)
	 */
	public MailException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs a <code>MailException</code> with the specified detail
	 * message and cause.
	 * 
	 * @param message
	 *            the detail message (which is saved for later retrieval by the
	 *            {@link #getMessage()}method).
	 * @param cause
	 *            the cause (which is saved for later retrieval by the
	 *            {@link #getCause()}method). (A <tt>null</tt> value is permitted,
	 *            and indicates that the cause is nonexistent or unknown.)
	 */
	public MailException(String message, Throwable cause) {
		super(message, cause);
	}

}
