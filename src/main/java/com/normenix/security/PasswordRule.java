package com.normenix.security;

/**
 * This is an interface for implementing rules for passwords.
 *
 */
interface PasswordRule
{
  /**
   * Check the given password against this rule.
   *
   */
  public boolean passRule(String password);

  /**
   * The message describing why a password failed this rule.
   *
   */
  public String failMessage();
}
