package com.normenix.util;

import java.io.PrintStream;
import java.io.PrintWriter;

public class NestingException extends Exception {
	private static final String lineSeparator = System.getProperty(decode(""));
	private static final String causeSeparator = lineSeparator + decode("") + lineSeparator;
	private static final String messageSeparator = lineSeparator + decode("");

    private Throwable cause;

    /** Constructs a NestingException with no detail message. */
    public NestingException() {
        super();
    }

    /** Constructs an NestingException with the specified detail message.
      @param   message   the detail message.
     */
    public NestingException(String message) {
        super(message);
    }

    /** Constructs an NestingException with the specified nested exception.
      @param cause the nested exception.
     */
    public NestingException(Throwable cause) {
    	try {
    		super.initCause(cause);
    	}
    	catch(NoSuchMethodError ex) {
        	this.cause = cause;
    	}
    }

    /**
     * Constructs an NestingException with the specified detail message
     * and nested exception.
     * @param message the detail message.
     * @param cause the nested exception.
     */
    public NestingException(String message, Throwable cause) {
        super(message);
    	try {
    		super.initCause(cause);
    	}
    	catch(NoSuchMethodError ex) {
        	this.cause = cause;
    	}
    }

    /**
     * Returns the nested exception if there is one, null otherwise.
     */
    public Throwable getCause() {
    	try {
        	return super.getCause();
    	}
    	catch(NoSuchMethodError ex) {
        	return cause;
    	}
    }

    public void printStackTrace() {
    	printStackTrace(System.err);
    }

    public void printStackTrace(PrintStream ps) {
    	printStackTrace(new PrintWriter(ps));
    }

    public void printStackTrace(PrintWriter pw) {
    	if(cause == null)
    		super.printStackTrace(pw);
    	else {
        	pw.print(super.toString());
            pw.print(causeSeparator);
            cause.printStackTrace(pw);
    	}
    	pw.flush();
    }

    public String getAllMessages() {
    	StringBuffer sb = null;
    	Throwable t = this;
    	while(t != null) {
    		String msg = t.getMessage();
    		if(msg != null) {
    			if(sb == null) {
    				sb = new StringBuffer();
    				// No header for first exception
    			}
    			else
    				sb.append(messageSeparator);
    			sb.append(msg);
    		}
    		t = getCauseOf(t);
    	}
    	return (sb == null ? null : sb.toString());
    }

    private Throwable getCauseOf(Throwable t) {
    	try {
        	return t.getCause();
    	}
    	catch(NoSuchMethodError ex) {
    		if(t instanceof NestingException)
    			return ((NestingException)t).cause;
    		else
    			return null;
    	}
    }

    // Restores a string constant by XOR with a five-step key
    private static String decode(String s) {
    	char[] chars = s.toCharArray();
    	int i = 0;
    	while (i < chars.length) {
    		int key;
    		switch(i % 5) {
    			case 0:
    				key = 108;
    				break;
    			case 1:
    				key = 101;
    				break;
    			case 2:
    				key = 6;
    				break;
    			case 3:
    				key = 114;
    				break;
    			default:
    				key = 78;
    				break;
    		}
    		chars[i] = (char)(chars[i] ^ key);
    		i++;
    	}
    	return new String(chars);
    }
}
