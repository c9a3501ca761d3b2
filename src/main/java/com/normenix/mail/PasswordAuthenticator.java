/*
 * Supplies a JavaMail session with one user name and password, fixed at construction, whenever the
 * session asks for credentials.
 */
package com.normenix.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Simply uses user/password authentication.
 */
public class PasswordAuthenticator extends Authenticator {
    private String user;
    private String password;

    public PasswordAuthenticator(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * Builds a new PasswordAuthentication from the stored pair on each call.
     */
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }
}
