/*
 * Example of the host's part for password authentication: asks AuthenticationProviderFactory for
 * the provider of a method, BASIC or CUSTOM, and checks a user's password with it.
 */
package org.apache.hive.examples;

import org.apache.hadoop.hive.common.LogUtils;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hive.service.auth.AuthenticationProviderFactory;
import org.apache.hive.service.auth.AuthenticationProviderFactory.AuthMethods;

public class PasswordAuthExample {

  /**
   * Arguments: BASIC or CUSTOM, the user and the password.
   */
  public static void main(String[] args) throws Exception {
    LogUtils.initHiveLog4j();
    try {
      AuthMethods method = AuthMethods.getValidAuthMethod(args[0]);
      AuthenticationProviderFactory.getAuthenticationProvider(method, new HiveConf())
          .Authenticate(args[1], args[2]);
      System.out.println("authenticated: " + args[1]);
    } catch (Exception e) {
      System.out.println("refused: " + e.getMessage());
    }
  }
}
