package org.apache.hive.service.auth;

import javax.security.sasl.AuthenticationException;

/**
 * Checks a user's password; returns when it is right and throws when it is not.
 */
public interface PasswdAuthenticationProvider {

  void Authenticate(String user, String password) throws AuthenticationException;
}
