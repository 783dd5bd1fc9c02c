/*
 * Checks that StandAloneCompactService.init logs in from a keytab when Hadoop security is
 * Kerberos. It also checks that init refuses with a ServiceException while the principal or keytab
 * is missing. A KDC in a temporary folder issues the keytab for one principal.
 */
package org.apache.hive.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.util.Collections;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hive.stubs.StandInKdc;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StandAloneCompactServiceKerberosTest {

  private static final String PRINCIPAL = "hive/localhost@" + StandInKdc.REALM;

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static void assertInitRefused(HiveConf conf) {
    try {
      new StandAloneCompactService("Compact service").init(conf);
      fail("init should have failed");
    } catch (ServiceException e) {
      assertEquals("Unable to login to kerberos with given principal/keytab", e.getMessage());
    }
  }

  @Test
  public void initLogsInFromTheKeytabUnderKerberos() throws Exception {
    int port;
    // Binds port 0 to learn a free port, then closes the socket at once so the KDC can bind that
    // port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    StandInKdc kdc = new StandInKdc(folder.getRoot(), port,
        Collections.singletonMap(PRINCIPAL, "hive-password"));
    try {
      // Points the JVM's Kerberos setup at the KDC's krb5.conf and switches UserGroupInformation
      // to kerberos before any init, so the login below goes to that KDC.
      System.setProperty("java.security.krb5.conf", kdc.getKrb5Conf().getPath());
      Configuration security = new Configuration();
      security.set("hadoop.security.authentication", "kerberos");
      UserGroupInformation.setConfiguration(security);

      HiveConf conf = new HiveConf();
      conf.set("hive.server2.authentication.kerberos.principal", PRINCIPAL);
      // Only the principal is set, so init must fail on the empty keytab; next the keytab names a
      // file that does not exist.
      assertInitRefused(conf);
      conf.set("hive.server2.authentication.kerberos.keytab",
          new File(folder.getRoot(), "missing.keytab").getPath());
      assertInitRefused(conf);

      conf.set("hive.server2.authentication.kerberos.keytab", kdc.getKeytab().getPath());
      new StandAloneCompactService("Compact service").init(conf);
      assertEquals(PRINCIPAL, UserGroupInformation.getLoginUser().getUserName());
      assertTrue(UserGroupInformation.getLoginUser().isFromKeytab());
    } finally {
      kdc.stop();
    }
  }
}
