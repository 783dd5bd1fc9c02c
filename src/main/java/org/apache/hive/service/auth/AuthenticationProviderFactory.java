/*
 * Turns a method name into an AuthMethods value, then that value into a password provider. The
 * name must match a constant's name exactly, case included, so "basic" is refused. CAS passes the
 * name check, but getAuthenticationProvider has no provider for it and throws.
 */
package org.apache.hive.service.auth;

import javax.security.sasl.AuthenticationException;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hive.service.auth.basic.BasicAuthenticationProviderImpl;

/**
 * Gives the password provider of an authentication method.
 */
public final class AuthenticationProviderFactory {

  public enum AuthMethods {
    BASIC,
    CUSTOM,
    CAS;

    public static AuthMethods getValidAuthMethod(String authMethodStr)
        throws AuthenticationException {
      for (AuthMethods auth : AuthMethods.values()) {
        if (auth.name().equals(authMethodStr)) {
          return auth;
        }
      }
      throw new AuthenticationException("Not a valid authentication method");
    }
  }

  private AuthenticationProviderFactory() {
  }

  public static PasswdAuthenticationProvider getAuthenticationProvider(AuthMethods authMethod,
      HiveConf conf) throws AuthenticationException {
    // Compared with ==, so a null method also reaches the else branch and throws
    // AuthenticationException.
    if (authMethod == AuthMethods.BASIC) {
      return new BasicAuthenticationProviderImpl();
    } else if (authMethod == AuthMethods.CUSTOM) {
      return new CustomAuthenticationProviderImpl(conf);
    } else {
      throw new AuthenticationException("Unsupported authentication method");
    }
  }
}
