/*
 * Stand-in for the SQL server's shims Utils, which are the host's: the current user, and the
 * values of a SASL server definition.
 */
package org.apache.hadoop.hive.shims;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import org.apache.hadoop.security.UserGroupInformation;

public class Utils {

  private Utils() {
  }

  public static UserGroupInformation getUGI() throws LoginException, IOException {
    return UserGroupInformation.getCurrentUser();
  }

  /**
   * What a server hands to TSaslServerTransport.Factory.addServerDefinition.
   */
  public static class TSaslServerDefinition {
    public final String mechanism;
    public final String protocol;
    public final String serverName;
    public final Map<String, String> props;
    public final CallbackHandler cbh;

    public TSaslServerDefinition(String mechanism, String protocol, String serverName,
        Map<String, String> props, CallbackHandler cbh) {
      this.mechanism = mechanism;
      this.protocol = protocol;
      this.serverName = serverName;
      this.props = props;
      this.cbh = cbh;
    }
  }
}
