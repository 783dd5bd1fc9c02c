package org.apache.hive.service.auth;

import java.io.IOException;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Kerberos login of the server itself.
 */
public class HiveAuthFactory {

  private HiveAuthFactory() {
  }

  /**
   * Logs in from the keytab with the server's principal, _HOST standing for this host.
   */
  public static void loginFromKeytab(HiveConf hiveConf) throws IOException {
    String principal = hiveConf.getVar(HiveConf.ConfVars.HIVE_SERVER2_KERBEROS_PRINCIPAL);
    String keyTabFile = hiveConf.getVar(HiveConf.ConfVars.HIVE_SERVER2_KERBEROS_KEYTAB);
    if (principal.isEmpty()) {
      throw new IOException(HiveConf.ConfVars.HIVE_SERVER2_KERBEROS_PRINCIPAL.varname + " is not set");
    }
    if (keyTabFile.isEmpty()) {
      throw new IOException(HiveConf.ConfVars.HIVE_SERVER2_KERBEROS_KEYTAB.varname + " is not set");
    }
    UserGroupInformation.loginUserFromKeytab(
        SecurityUtil.getServerPrincipal(principal, "0.0.0.0"), keyTabFile);
  }
}
