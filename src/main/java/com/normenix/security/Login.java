/*
 * Declares a contract for username-and-password sign-in and checking its outcome.
 */
package com.normenix.security;

public interface Login {

	/**
	 * Failures surface as any thrown exception; no specific type is declared.
	 */
	void login(String username, String password) throws Exception;

	boolean isAuthenticated();

}
